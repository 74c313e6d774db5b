/*
 * Stand-in for the backend that the installer (app.launch.Launcher) talks to, which can't be had here.
 * It receives:
 *   - smartattach reports:    GET <base>service/ir?status=<code>&os=..[&sid=..][&es=..]   (-b <base>)
 *   - checkconnection pings:  GET, or POST with a small body, to any path                  (-url / -backendUrl)
 *   - remotelogs uploads:     POST <url>?name=<file>&tag=<n>&md5=<hex> with the file's bytes
 * It listens on 127.0.0.1 only, prints each request (method, path, query, body length), answers 200,
 * and stores each upload in the folder named on its command line after checking its MD5
 * (400 if the MD5 does not match, 503 if no upload folder was given).
 *
 * Usage: java -cp target/classes backend.BackendStandIn <port> [<upload folder>]   (port 0: any free port)
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BackendStandIn {

	/** every line printed so far, for tests that start the stand-in in their own JVM */
	public final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final File uploadFolder;

	private BackendStandIn(int port, File uploadFolder) throws IOException {
		this.uploadFolder = uploadFolder;
		if (uploadFolder != null) {
			uploadFolder.mkdirs();
		}
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	public static BackendStandIn start(int port, File uploadFolder) throws IOException {
		return new BackendStandIn(port, uploadFolder);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void print(String line) {
		printed.add(line);
		System.out.println(line);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();

		print(method + " " + path + " " + (query == null ? "-" : query) + " body=" + body.length);

		int status = 200;
		String answer = "OK";
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());

		if ("POST".equals(method) && params.containsKey("md5")) {
			String sentName = params.get("name");
			String name = (sentName == null) ? "" : new File(sentName).getName();
			String md5 = md5Hex(body);

			if (uploadFolder == null) {
				status = 503;
				answer = "no upload folder";
			} else if (!md5.equalsIgnoreCase(params.get("md5"))) {
				status = 400;
				answer = "md5 mismatch: got " + md5 + ", sent " + params.get("md5");
			} else if (name.isEmpty() || name.equals(".") || name.equals("..")) {
				status = 400;
				answer = "bad file name";
			} else {
				File stored = new File(uploadFolder, name);
				try {
					Files.write(stored.toPath(), body);
					answer = "stored " + stored.getPath() + " (" + body.length + " bytes, tag " + params.get("tag") + ", md5 " + md5 + " ok)";
				} catch (IOException e) {
					status = 500;
					answer = "could not store " + stored.getPath() + ": " + e;
				}
			}

			print("  upload " + status + ": " + answer);
		}

		byte[] response = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, response.length);
		OutputStream os = exchange.getResponseBody();
		os.write(response);
		os.close();
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();

		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}

		return params;
	}

	private static String md5Hex(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.out.println("Usage: backend.BackendStandIn <port> [<upload folder>]");
			System.exit(1);
		}

		File uploadFolder = (args.length > 1) ? new File(args[1]) : null;

		BackendStandIn standIn = start(Integer.parseInt(args[0]), uploadFolder);
		standIn.print("Backend stand-in listening on http://127.0.0.1:" + standIn.port() + "/"
				+ (uploadFolder == null ? " (no upload folder)" : ", storing uploads in " + uploadFolder.getPath()));
	}
}
