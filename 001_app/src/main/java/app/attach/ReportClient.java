/*
 * Sends status codes to a configured backend as HTTP GET requests, using static settings. Reports
 * are dropped until setReportBaseUrl is called, and the service id and operating-system tag are
 * added to each one.
 */
package app.attach;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A class which reports agent installer status to the remote end, if so configured.
 */
public final class ReportClient {
	public static void setServiceId(String serviceId) {
		ReportClient.serviceId = serviceId;
		
		Log.info("Using service id " + serviceId + " for reports");
	}


	public static void setReportBaseUrl(String reportBaseUrl) {
		ReportClient.reportBaseUrl = reportBaseUrl;

		Log.info("Using " + reportBaseUrl + " for reports");
	}

	public static void reportStatus(int code) {
		sendReport(code, null);
	}
	
	/**
	 *
	 * Sends a status update to the backend, if so configured
	 */
	public static void sendReport(int code, String statusTag) {
		// After two failed sends, every later report is skipped for the rest of the run.
		if ((reportBaseUrl == null) || (failureCount >= 2)) // give up after two failures
			return;

		try {
			StringBuilder dataToSend = new StringBuilder();

			dataToSend.append("status=").append(code);
			dataToSend.append("&os=").append(osName);

			if (serviceId != null) {
				dataToSend.append("&sid=").append(serviceId);
			}

			if (statusTag != null) {
				dataToSend.append("&es=").append(
						URLEncoder.encode(statusTag, "UTF8"));
			}

			// The path is appended to the base with no separator. A base ending in "/" gives
			// <base>service/ir?status=401&os=nix&sid=...&es=...
			String urlExt = "service/ir?" + dataToSend.toString();
			URL reportURL = new URL(reportBaseUrl + urlExt);
			HttpURLConnection connection = (HttpURLConnection) reportURL
					.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset", "utf-8");
			connection.setConnectTimeout((int) 3 * 1000);

			// Opening the response stream is what sends the request; the body itself is not read.
			InputStream responseStream = connection.getInputStream();
			responseStream.close();

		} catch (Throwable ex) {
			// Any error, including an HTTP error status that makes getInputStream throw, counts
			// toward the two-failure limit.
			failureCount++;
		}
	}
	
	private static String serviceId;

	private static String reportBaseUrl;
	
	private static String osName;
	
	private static int failureCount = 0;
	
	static {
		if (SystemUtils.isWindows()) {
			osName = "win";
		} else if (SystemUtils.isMac()) {
			osName = "osx";
		} else {
			osName = "nix";
		}
	}

}
