// Stand-in server for the two remote services this project asks, which can't be had here:
// the PDS gateway (/pds/...) and the CCS REST service (/<ccs.rest_service_name>/api/...).
// It answers from the data files beside it: series.csv, ccs-items.json and sql-columns.json.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StandInServer {

	public static final int PORT = 8000;

	private static HttpServer server;

	/** series name "instance@attribute" -> records in time order */
	private final Map<String, List<JSONObject>> series = new HashMap<String, List<JSONObject>>();
	private final List<String> instances = new ArrayList<String>();
	private final List<String> attributes = new ArrayList<String>();
	private final JSONArray items;
	private final JSONObject sqlColumns;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on port " + PORT);
	}

	/** Starts the server once per JVM. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final StandInServer data = new StandInServer("stubs");
		Properties config = new Properties();
		try (InputStream in = StandInServer.class.getResourceAsStream("/config.properties")) {
			config.load(in);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/pds/", exchange -> data.pds(exchange));
		server.createContext("/" + config.getProperty("ccs.rest_service_name") + "/api/", exchange -> data.ccs(exchange));
		server.start();
	}

	StandInServer(String dir) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(dir, "series.csv"), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			String[] field = line.split(",");
			if (!instances.contains(field[0])) {
				instances.add(field[0]);
			}
			if (!attributes.contains(field[1])) {
				attributes.add(field[1]);
			}
			JSONObject record = new JSONObject();
			record.put("timestamp", Long.parseLong(field[2]));
			record.put("value", field[3]);
			record.put("quality", Integer.parseInt(field[4]));
			series.computeIfAbsent(field[0] + "@" + field[1], name -> new ArrayList<JSONObject>()).add(record);
		}
		for (List<JSONObject> records : series.values()) {
			records.sort((a, b) -> Long.compare(a.getLongValue("timestamp"), b.getLongValue("timestamp")));
		}
		items = JSON.parseArray(new String(Files.readAllBytes(Paths.get(dir, "ccs-items.json")), StandardCharsets.UTF_8));
		sqlColumns = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dir, "sql-columns.json")), StandardCharsets.UTF_8));
	}

	private void pds(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/pds/".length());
		Map<String, String> query = query(exchange);
		if ("id".equals(call)) {
			String name = query.get("instance") + "@" + query.get("attribute");
			if (!series.containsKey(name)) {
				answer(exchange, 404, "unknown series " + name);
				return;
			}
			JSONObject id = new JSONObject();
			id.put("instId", instances.indexOf(query.get("instance")) + 1);
			id.put("propId", attributes.indexOf(query.get("attribute")) + 1);
			answer(exchange, 200, id.toJSONString());
			return;
		}
		List<JSONObject> records = series.get(seriesName(query));
		if (records == null) {
			answer(exchange, 404, "unknown series " + query.get("instId") + "/" + query.get("propId"));
			return;
		}
		JSONArray found = new JSONArray();
		if ("records".equals(call)) {
			long start = Long.parseLong(query.get("start"));
			long end = Long.parseLong(query.get("end"));
			long intervals = Long.parseLong(query.get("intervals"));
			for (JSONObject record : records) {
				long time = record.getLongValue("timestamp");
				if (start <= time && time < end && (intervals == 0 || (time - start) % intervals == 0)) {
					found.add(record);
				}
			}
		} else if ("raw".equals(call)) {
			for (String time : query.get("times").split(",")) {
				JSONObject latest = latestAt(records, Long.parseLong(time));
				if (latest != null) {
					latest = (JSONObject) latest.clone();
					latest.put("timestamp", Long.parseLong(time));
					found.add(latest);
				}
			}
		} else if ("snapshot".equals(call)) {
			found.add(records.get(records.size() - 1));
		} else {
			answer(exchange, 404, "unknown call " + call);
			return;
		}
		answer(exchange, 200, found.toJSONString());
	}

	private String seriesName(Map<String, String> query) {
		try {
			return instances.get(Integer.parseInt(query.get("instId")) - 1) + "@"
					+ attributes.get(Integer.parseInt(query.get("propId")) - 1);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JSONObject latestAt(List<JSONObject> records, long time) {
		JSONObject latest = null;
		for (JSONObject record : records) {
			if (record.getLongValue("timestamp") <= time) {
				latest = record;
			}
		}
		return latest;
	}

	private void ccs(HttpExchange exchange) throws IOException {
		String rawPath = exchange.getRequestURI().getRawPath();
		String call = rawPath.substring(rawPath.indexOf("/api/") + "/api/".length());
		Map<String, String> query = query(exchange);
		JSONObject answer = new JSONObject();
		if ("query".equals(call)) {
			JSONObject item = "item".equals(query.get("type")) ? item(query.get("code")) : null;
			answer.put("result", item == null ? new JSONObject() : item);
		} else if ("query/relation".equals(call)) {
			JSONArray conditions = JSON.parseArray(query.get("query_condition"));
			JSONArray found = new JSONArray();
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				if (isUnder(item, query.get("upper_node"), "all".equals(query.get("scope"))) && matches(item, conditions)) {
					found.add(item);
				}
			}
			JSONObject result = new JSONObject();
			result.put("items", found);
			answer.put("result", result);
		} else if (call.startsWith("sql_columns/") && call.indexOf('/', "sql_columns/".length()) < 0) {
			String code = URLDecoder.decode(call.substring("sql_columns/".length()).replace("+", "%2B"), "UTF-8");
			if (!sqlColumns.containsKey(code)) {
				answer(exchange, 404, "unknown statement " + code);
				return;
			}
			answer.put("code", code);
			answer.put("columns", sqlColumns.getJSONArray(code));
		} else {
			answer(exchange, 404, "unknown call " + call);
			return;
		}
		answer(exchange, 200, answer.toJSONString());
	}

	private JSONObject item(String code) {
		for (int i = 0; i < items.size(); i++) {
			if (items.getJSONObject(i).getString("code").equals(code)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** A direct child of upperNode, or with all any descendant. */
	private boolean isUnder(JSONObject item, String upperNode, boolean all) {
		for (JSONObject parent = item(item.getString("parent")); parent != null; parent = all ? item(parent.getString("parent")) : null) {
			if (parent.getString("code").equals(upperNode)) {
				return true;
			}
		}
		return false;
	}

	/** Every field of every condition object equals the item's. */
	private static boolean matches(JSONObject item, JSONArray conditions) {
		for (int i = 0; conditions != null && i < conditions.size(); i++) {
			for (Map.Entry<String, Object> field : conditions.getJSONObject(i).entrySet()) {
				if (!String.valueOf(field.getValue()).equals(item.getString(field.getKey()))) {
					return false;
				}
			}
		}
		return true;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				(status == 200 ? "application/json" : "text/plain") + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
