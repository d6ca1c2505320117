/*
 * Stand-in for the game's score server, which cannot be had here: a small HTTP server on this
 * machine that keeps the uploaded scores in memory, per game. It is not the real server.
 *
 *   java stubs/ScoreServer.java PORT
 *
 * The game reaches it through its JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT); a proxied request still carries the path /hiscores/....
 *   /hiscores/upload.php?game=G&name=N&score=S&...  stores the entry, answers its rank among G's
 *   /hiscores/download.php?game=G                     answers G's top ten, a name line then a score
 *                                                     line each, best first
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	/** Per game, its entries best first; an entry ranks below the earlier ones of equal score. */
	private final Map<String, List<String[]>> scores = new HashMap<>();

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/hiscores/upload.php", exchange -> server.answer(exchange, server.upload(query(exchange))));
		http.createContext("/hiscores/download.php", exchange -> server.answer(exchange, server.download(query(exchange))));
		http.start();
		System.out.println("score server on 127.0.0.1:" + args[0]);
	}

	synchronized String upload(Map<String, String> query) {
		List<String[]> entries = scores.computeIfAbsent(query.get("game"), game -> new ArrayList<>());
		int score = Integer.parseInt(query.get("score"));
		int rank = 0;
		while (rank < entries.size() && Integer.parseInt(entries.get(rank)[1]) >= score) {
			rank++;
		}
		entries.add(rank, new String[] {query.get("name"), String.valueOf(score)});
		return String.valueOf(rank + 1);
	}

	synchronized String download(Map<String, String> query) {
		StringBuilder table = new StringBuilder();
		List<String[]> entries = scores.getOrDefault(query.get("game"), new ArrayList<>());
		for (int i = 0; i < Math.min(10, entries.size()); i++) {
			table.append(entries.get(i)[0]).append('\n').append(entries.get(i)[1]).append('\n');
		}
		return table.toString();
	}

	void answer(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int is = pair.indexOf('=');
			if (is > 0) {
				query.put(pair.substring(0, is), URLDecoder.decode(pair.substring(is + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
