/*
 * Stand-in for the course server that the app logs in to and whose lists its pages show; the real
 * one can't be had. Plain JDK, on loopback, with its users and lists in courses.tsv beside it.
 * Start from the project root: java stubs/server/courseserver/CourseServer.java <port> [data file]
 */
package courseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseServer {

	public static final String DATA = "stubs/server/courseserver/courses.tsv";

	private final Map<String, List<String[]>> records = new HashMap<>();

	private CourseServer(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\t");
			records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
		}
	}

	/** Starts the server on loopback; port 0 takes a free one. */
	public static HttpServer start(int port, Path data) throws IOException {
		CourseServer server = new CourseServer(data);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/mobile_getuserinfo.action", server::login);
		http.createContext("/mobile_getvideolist.action",
				ex -> server.list(ex, "video", "videoName", "teacher", "videoUrl", "info"));
		http.createContext("/mobile_getlivinglist.action",
				ex -> server.list(ex, "living", "livingName", "livecontent", "living_url", "author"));
		http.createContext("/mobile_getclassroomlist.action",
				ex -> server.list(ex, "classroom", "livingName", "cr_id", "living_url"));
		http.start();
		return http;
	}

	public static void main(String[] args) throws IOException {
		HttpServer http = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATA));
		System.out.println("Course server on http://127.0.0.1:" + http.getAddress().getPort() + "/");
	}

	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		for (String[] user : records.getOrDefault("user", List.of())) {
			if (user[1].equals(form.get("username")) && user[2].equals(form.get("password"))) {
				send(ex, "{\"message\":\"登录成功\",\"sysuserid\":" + quote(user[3]) + "}");
				return;
			}
		}
		send(ex, "{\"message\":\"用户名或密码错误\",\"sysuserid\":\"\"}");
	}

	private void list(HttpExchange ex, String kind, String... names) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String[] record : records.getOrDefault(kind, List.of())) {
			json.append(json.length() > 1 ? ",{" : "{");
			for (int i = 0; i < names.length; i++) {
				json.append(i > 0 ? "," : "").append(quote(names[i])).append(':').append(quote(record[i + 1]));
			}
			json.append('}');
		}
		send(ex, json.append(']').toString());
	}

	/** The url-encoded form in the request's body; the address's query is not read. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
