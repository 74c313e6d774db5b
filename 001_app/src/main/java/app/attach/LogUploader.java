package app.attach;

import java.io.File;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/*
 * uploads the files of a log folder to the backend, one HTTP POST per file,
 * each with the MD5 hex of its bytes so the receiver can check it
 */
public final class LogUploader {

	/*
	 * sends one file's payload; true if the backend accepted it (HTTP 200)
	 */
	static boolean upload(UrlRemoteEndpoint endpoint, String fileName, TaggedPayload payload) throws Exception {
		byte[] bytes = payload.getPayload();
		String target = endpoint.getUrl().toString();

		StringBuilder url = new StringBuilder(target);
		url.append(target.indexOf('?') == -1 ? '?' : '&');
		url.append("name=").append(URLEncoder.encode(fileName, "UTF-8"));
		url.append("&tag=").append(payload.getTag());
		url.append("&md5=").append(HexEncoder.toHexString(Md5Hasher.hashBytes(bytes)));

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(UPLOAD_TIMEOUT);
		connection.setReadTimeout(UPLOAD_TIMEOUT);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setFixedLengthStreamingMode(bytes.length);

		OutputStream os = connection.getOutputStream();
		os.write(bytes);
		os.close();

		boolean accepted = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		connection.disconnect();

		return accepted;
	}

	/*
	 * sends every regular file of the folder; returns the exit code
	 */
	static int run(String[] args) {
		String folderName = ConnectionChecker.getArgument(args, "-folder");
		String url = ConnectionChecker.getArgument(args, "-url");
		String backendUrl = ConnectionChecker.getArgument(args, "-backendUrl");
		boolean verbose = Boolean.parseBoolean(ConnectionChecker.getArgument(args, "-verbose"));

		String target = (url == null || url.isEmpty()) ? backendUrl : url;
		File folder = (folderName == null) ? null : new File(folderName);

		if (!SystemUtils.isExistingDirectory(folder) || target == null || target.isEmpty()) {
			System.out.println("Usage: remotelogs -folder <log folder> (-url <upload url> | -backendUrl <upload url>) [-verbose true]");
			return 1;
		}

		UrlRemoteEndpoint endpoint;
		try {
			endpoint = new UrlRemoteEndpoint(new URL(target));
		} catch (Exception e) {
			System.out.println("Bad upload url: " + target);
			return 1;
		}

		Authenticator.setDefault(new ProxyCredentialsAuthenticator());

		File[] files = folder.listFiles();
		Arrays.sort(files);

		int tag = 0;
		int sent = 0;
		int failed = 0;

		for (File file : files) {
			if (!SystemUtils.isRegularFile(file)) {
				continue;
			}

			try {
				TaggedPayload payload = new TaggedPayload(tag++, Files.readAllBytes(file.toPath()));

				if (verbose) {
					System.out.println("Sending " + file.getPath() + " (" + payload.getPayload().length + " bytes) to " + target);
				}

				if (upload(endpoint, file.getName(), payload)) {
					sent++;
				} else {
					failed++;
					System.out.println("Not accepted: " + file.getPath());
				}
			} catch (Exception e) {
				failed++;
				System.out.println("Failed sending " + file.getPath() + " - " + e);
			}
		}

		if (verbose) {
			System.out.println("Sent " + sent + " files, " + failed + " failed");
		}

		return (failed == 0) ? 0 : 1;
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	private static final int UPLOAD_TIMEOUT = 30 * 1000;
}
