/*
 * Probes an HTTP endpoint from the command line and exits with status 0 if it answers 200, or 1
 * otherwise. main picks the URL, pingWithRetries calls pingUrl up to three times, and pingUrl
 * opens the connection, optionally posts a six-byte body, and in verbose mode reads the response
 * through readAll.
 */
package app.attach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/*
 * a connection checker which allows testing basic connectivity to the backend
 */
public final class ConnectionChecker {
	/*
	 * a command line lookup for the main function
	 */
	static String getArgument(String[] args, String key) {
		// Returns the token right after the first occurrence of key. The loop stops one short of
		// the end, so a key given last with no value yields null. For {"-url", "u", "-verbose",
		// "true"}, the key "-verbose" gives "true".
		if (args == null)
			return null;

		for (int i = 0; i < args.length - 1; i++) {
			if (key.equals(args[i]))
				return args[i + 1];
		}

		return null;
	}
	
	/*
	 * attempts to open the url as a connection, possibly sending data
	 */
	private static boolean pingUrl(String pingUrlString, boolean verbose, boolean uploadData) {
		try {
			Authenticator.setDefault(new ProxyCredentialsAuthenticator());
			
			URL pingUrl = new URL(pingUrlString);
			URLConnection connection = pingUrl.openConnection();

			// A non-HTTP URL fails this cast, and the ClassCastException lands in the catch below
			// as a failed ping.
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setConnectTimeout(PING_TIMEOUT);
			httpConnection.setReadTimeout(PING_TIMEOUT);
			httpConnection.setUseCaches(false);

			if (uploadData) {
				// Enabling output makes HttpURLConnection send a POST. Fixed-length streaming must
				// be set before getOutputStream is called.
				connection.setDoOutput(true);

				connection.setRequestProperty("Content-Length", Integer.toString(PROBE_PAYLOAD.length));
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				httpConnection.setFixedLengthStreamingMode(PROBE_PAYLOAD.length);

				OutputStream os = connection.getOutputStream();
				os.write(PROBE_PAYLOAD);
				os.flush();
				os.close();
			}

			// Only status 200 counts; any other code, including other 2xx codes, returns false.
			boolean success = httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK;

			if ((success) && (verbose)) {
				InputStream respStream = httpConnection.getInputStream();
				byte[] response = readAll(respStream);
				respStream.close();
				
				System.out.println("Bytes received in response: " + response.length);
			}

			return success;
		} catch (Throwable ex) {
			// Any failure, such as a timeout after PING_TIMEOUT, becomes false. The stack trace is
			// printed only in verbose mode.
			if (verbose) {
				ex.printStackTrace();
			}

			return false;
		}
	}
	
	/*
	 * reads the whole stream into a byte array
	 */
	static private byte[] readAll(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] responseBuffer = new byte[BLOCK_SIZE];
		
		int bytesRead = 0;
		// Copies in BLOCK_SIZE chunks until read returns -1, so it waits until the server closes
		// the stream or the read timeout fires.
		while ((bytesRead = inputStream.read(responseBuffer)) != -1) {
			out.write(responseBuffer, 0, bytesRead);
		}
		
		return out.toByteArray();
	}
	
	/* 
	 * Test if a successful ping arrives by simply retrying multiple times for a period of time
	 */
	private static boolean pingWithRetries(String pingUrl, boolean verbose, boolean uploadData) {
		if (verbose) {
			System.out.println("Testing connection to: " + pingUrl);
		}
		
		// The one-second pause also follows the last failure, so a dead endpoint costs three
		// attempts plus three sleeps.
		for (int i = 0; i < PING_RETRIES; i++) {
			if (pingUrl(pingUrl, verbose, uploadData)) {
				if (verbose) {
					System.out.println("\t Success");
				}
				
				return true;
			}
			if (verbose) {
				System.out.println("\t Failed " + i + " times");
			}
			try {
				// An interrupt during the pause ends the whole process with status 1.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				System.out.println("Sleep failed");
				System.exit(1);
			}
		}
		
		System.out.println("Ping has not arrived");
		
		return false;
	}
	
	public static void main(String[] args) {
		String url = getArgument(args, "-url");		
		String verboseString = getArgument(args, "-verbose");
		String uploadDataString = getArgument(args, "-post");
		String backendURLString = getArgument(args, "-backendUrl");
		
		// Boolean.parseBoolean accepts only "true" in any case, so "-verbose yes" leaves verbose
		// off.
		boolean verbose = (verboseString != null) && Boolean.parseBoolean(verboseString);
		boolean uploadData = (uploadDataString != null) && Boolean.parseBoolean(uploadDataString);
				
		// -url wins over -backendUrl, and DEFAULT_URL is used only when both are missing or empty.
		final String pingUrl = (url == null || url.isEmpty()) ? 
							   ( (backendURLString == null || backendURLString.isEmpty()) ? 
									DEFAULT_URL : 
									backendURLString ) :
								url;

		if (pingWithRetries(pingUrl, verbose, uploadData))
			System.exit(0);
		else
			System.exit(1);
	}
	
	/**
	 * Milliseconds, applied to both the connect and the read timeout.
	 */
	private static final int PING_TIMEOUT = 5 * 1000;
	
	private static final int PING_RETRIES = 3;
	
	private static final String DEFAULT_URL = "https://backend.example/service/png";
	
	private static final byte[] PROBE_PAYLOAD = { 
			0, 1, 2, 3, 4, 5
	};
	
	private static final int BLOCK_SIZE = 1024;
}
