package com.belmenix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the crash report server, which can't be had here. It accepts the form post that
 * CrashReporter.sendReport makes, keeps each report decoded ("key: value" lines) in a file of its
 * own in the given folder and answers 200.
 *
 * Run: java stubs/test/java/com/belmenix/stubs/ReportServer.java [port] [folder]
 * then start the app with -Dreport.url=http://127.0.0.1:port/report/new
 */
public class ReportServer {

	private final HttpServer server;
	private final File folder;
	private int count;

	public ReportServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = readAll(exchange.getRequestBody());
			File report = save(new String(body, StandardCharsets.UTF_8));
			byte[] answer = ("OK " + report.getName()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized File save(String form) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			text.append(URLDecoder.decode(pair.substring(0, eq), "UTF-8")).append(": ")
					.append(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")).append('\n');
		}
		File file = new File(folder, "report-" + System.currentTimeMillis() + "-" + (++count) + ".txt");
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("report saved: " + file);
		return file;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		File folder = new File(args.length > 1 ? args[1] : "target/reports");
		ReportServer server = new ReportServer(port, folder);
		System.out.println("report server on http://127.0.0.1:" + server.getPort() + "/report/new, saving to " + folder);
	}
}
