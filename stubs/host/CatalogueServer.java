// Stand-in for the apps' catalogue web server (not to be had): serves the sample catalogue in
// stubs/catalogue on localhost, at the address the url strings name.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CatalogueServer {
	public static final int PORT = 38423;
	private static final String BASE = "http://localhost:" + PORT;
	private static final Path ROOT = Paths.get("stubs/catalogue").toAbsolutePath().normalize();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	// Robolectric loads this class once per sandbox; a system property is seen by all of them.
	private static final String STARTED = "host.CatalogueServer.started";

	private CatalogueServer() {
	}

	public static String baseUrl() {
		return BASE;
	}

	public static synchronized void start() {
		if (System.getProperty(STARTED) != null) {
			return;
		}
		try {
			if (!Files.isDirectory(ROOT)) {
				throw new IOException("catalogue folder not found: " + ROOT);
			}
			HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			server.createContext("/", CatalogueServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "catalogue-server");
				t.setDaemon(true);
				return t;
			}));
			// The server's dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		System.setProperty(STARTED, BASE);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/ringtone_xml.zip")) {
				send(ex, "application/zip", zip());
			} else if (path.startsWith("/ring/")) {
				sendFile(ex, ROOT.resolve("ring"), path.substring(6), "audio/wav");
			} else if (path.startsWith("/ico/")) {
				sendFile(ex, ROOT.resolve("ico"), path.substring(5), "image/png");
			} else if (path.equals("/store.html")) {
				send(ex, "text/html; charset=utf-8", page("All rings", rings("")));
			} else if (path.equals("/search")) {
				String q = query(ex.getRequestURI().getRawQuery());
				send(ex, "text/html; charset=utf-8", page("Search: " + q, rings(q)));
			} else {
				notFound(ex);
			}
		} finally {
			ex.close();
		}
	}

	private static String query(String raw) {
		if (raw != null) {
			for (String part : raw.split("&")) {
				if (part.startsWith("q=")) {
					return URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	/** Paths of the ring files below stubs/catalogue/ring whose file names contain q (any case). */
	private static List<String> rings(String q) throws IOException {
		Path ringDir = ROOT.resolve("ring");
		try (Stream<Path> files = Files.walk(ringDir)) {
			return files.filter(Files::isRegularFile)
					.filter(p -> p.getFileName().toString().toLowerCase().contains(q.toLowerCase()))
					.map(p -> ringDir.relativize(p).toString().replace('\\', '/'))
					.sorted()
					.collect(Collectors.toList());
		}
	}

	private static byte[] page(String title, List<String> rings) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(esc(title))
				.append("</title></head><body>\n<h1>").append(esc(title)).append("</h1>\n");
		if (rings.isEmpty()) {
			sb.append("<p>No rings found.</p>\n");
		} else {
			sb.append("<ul>\n");
			for (String ring : rings) {
				String url = esc(BASE + "/ring/" + ring);
				sb.append("<li>").append(esc(ring))
						.append(" <a href=\"javascript:apkshare.audit('").append(url).append("')\">Play</a>")
						.append(" <a href=\"javascript:apkshare.download('").append(url).append("')\">Download</a>")
						.append("</li>\n");
			}
			sb.append("</ul>\n");
		}
		sb.append("<p><a href=\"").append(BASE).append("/store.html\">All rings</a></p>\n</body></html>\n");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** ringtone_xml.zip, packed from stubs/catalogue/ringtone_xml (entries "ringtone_xml/..."). */
	private static byte[] zip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(ROOT.resolve("ringtone_xml"))) {
			for (Path p : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				ZipEntry entry = new ZipEntry(ROOT.relativize(p).toString().replace('\\', '/'));
				// The file's own time, so that every request (and every Range part) gets the same bytes.
				entry.setTime(Files.getLastModifiedTime(p).toMillis());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(p));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void sendFile(HttpExchange ex, Path dir, String rel, String type) throws IOException {
		Path file = dir.resolve(rel).normalize();
		if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
			notFound(ex);
			return;
		}
		send(ex, type, Files.readAllBytes(file));
	}

	private static void notFound(HttpExchange ex) throws IOException {
		byte[] body = "Not found\n".getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		respond(ex, 404, body, 0, body.length);
	}

	/** Sends body, or the part a "Range: bytes=a-b" header asks for. */
	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			respond(ex, 200, body, 0, body.length);
			return;
		}
		Matcher m = RANGE.matcher(range.trim());
		long len = body.length;
		long from;
		long to;
		// Only one range is read here. A header this pattern does not match gets from = len and so
		// a 416 with no body; examples are a list such as bytes=0-9,20-29 or a bare bytes=-. HTTP
		// also lets a server ignore such a header and send the whole body with 200.
		if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
			from = len;
			to = -1;
		} else if (m.group(1).isEmpty()) {
			from = Math.max(0, len - Long.parseLong(m.group(2)));
			to = len - 1;
		} else {
			from = Long.parseLong(m.group(1));
			to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
		}
		if (from >= len || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
			respond(ex, 416, new byte[0], 0, 0);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		respond(ex, 206, body, (int) from, (int) (to - from + 1));
	}

	private static void respond(HttpExchange ex, int code, byte[] body, int off, int count) throws IOException {
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", Integer.toString(count));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		// A length of 0 would mean chunked encoding; -1 means an empty body with Content-Length 0.
		ex.sendResponseHeaders(code, count == 0 ? -1 : count);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, off, count);
		}
	}
}
