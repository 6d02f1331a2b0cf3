/*
 * Stand-in for the statistics servlet (weblogger) the game uploads to, which cannot be had here:
 * a small HTTP server on loopback. It reads each request as the servlet does, a gzip stream of a
 * serialized List of StatisticsItem, keeps and prints the entries, and answers a gzip serialized
 * String: empty for success, an error text for a request it cannot read.
 */
package statisticsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.renlezo.shipnav.commonstatistics.model.StatisticsItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StatisticsServer {
	private final HttpServer server;
	private final List<StatisticsItem> receivedItems = new ArrayList<>();

	/**
	 * Listens on the loopback port, 0 for any free one.
	 */
	public StatisticsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/weblogger/WebLoggerServlet";
	}

	public synchronized List<StatisticsItem> getReceivedItems() {
		return new ArrayList<>(receivedItems);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer = "";
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(exchange.getRequestBody()))) {
			List<?> items = (List<?>) in.readObject();
			synchronized (this) {
				for (Object item : items) {
					receivedItems.add((StatisticsItem) item);
					print((StatisticsItem) item);
				}
			}
		} catch (Exception e) {
			answer = "Could not read the statistics: " + e;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(body))) {
			out.writeObject(answer);
		}
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
	}

	private void print(StatisticsItem item) {
		System.out.println("statistics: " + item.getEntryTimestamp() + " " + item.getAppID() + " " + item.getAppVersion()
				+ " level " + item.getLevelID() + " '" + item.getLevelState() + "' pos " + item.getLevelPos()
				+ " remaining " + item.getLevelRemainingSeconds() + "s fps " + item.getFps() + " draw " + item.getDrawDuration()
				+ " system " + item.getSystemType());
	}

	public static void main(String[] args) throws IOException {
		StatisticsServer server = new StatisticsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Statistics stand-in listening on " + server.getUrl());
	}
}
