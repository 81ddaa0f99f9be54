/*
 * Stand-in for the game server that the SDK reports to, on 127.0.0.1 at the port of the report
 * addresses in SaoPatchUtils.properties. It keeps the body of each POST, answers the update
 * check ({"verCode":..} in the body) and serves the update file on GET, honouring Range.
 */
package server;

import com.renvelix.game.util.SaoPatchUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class GameServer {

	/** The body of each POST, in the order received. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/** The status that reports are answered with. */
	public volatile int status = 200;
	/** The version code of the latest build that the update check offers. */
	public volatile int latestVersion = 1;
	public volatile boolean splitInstall = false;
	/** The update file served on GET. */
	public volatile byte[] updateFile = new byte[0];
	/** When not -1, the next GET sends only this many bytes, then drops the connection. */
	public volatile int dropAfter = -1;
	/** When not -1, the next GET sends this many bytes, waits a second, then sends the rest. */
	public volatile int stallAfter = -1;

	private final HttpServer http;

	private GameServer() throws IOException {
		int port = URI.create(SaoPatchUtils.getString(1)).getPort();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static GameServer start() throws IOException {
		return new GameServer();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				serveFile(ex);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reports.add(body);
			String answer = "{\"result\":\"ok\"}";
			JSONObject json = new JSONObject(body);
			if (json.has("verCode")) {
				boolean update = latestVersion > json.getInt("verCode");
				answer = new JSONObject().put("update", String.valueOf(update))
						.put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/update/game.apk")
						.put("isSplitInstall", String.valueOf(splitInstall)).toString();
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		} catch (Exception e) {
			ex.sendResponseHeaders(400, -1);
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex) throws IOException {
		byte[] file = updateFile;
		int start = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			start = Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().add("Content-Range",
					"bytes " + start + "-" + (file.length - 1) + "/" + file.length);
		}
		int length = file.length - start;
		ex.sendResponseHeaders(range != null ? 206 : 200, length);
		OutputStream out = ex.getResponseBody();
		int drop = dropAfter, stall = stallAfter;
		dropAfter = stallAfter = -1;
		int first = Math.min(drop >= 0 ? drop : stall >= 0 ? stall : length, length);
		out.write(file, start, first);
		out.flush();
		if (stall >= 0) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (drop < 0) {
			out.write(file, start + first, length - first);
		}
		ex.close(); // after a drop, fewer bytes than announced: the connection is dropped
	}
}
