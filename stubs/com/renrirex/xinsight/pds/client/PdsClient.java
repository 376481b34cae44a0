// Stand-in for the PDS client library, which can't be had here: only the members this project calls.
// It asks the stand-in PDS gateway of stubs/standin over HTTP.
package com.renrirex.xinsight.pds.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renrirex.xinsight.pds.client.exceptions.PdsDataException;
import com.renrirex.xinsight.pds.client.model.PdsPropertyName;
import com.renrirex.xinsight.pds.client.model.PdsRecordKey;
import com.renrirex.xinsight.pds.client.model.PdsRecordValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdsClient {

	private final String baseUrl;
	private int timeOut = 10000;

	public PdsClient(String host, int port) {
		this.baseUrl = "http://" + host + ":" + port + "/pds/";
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = (int) timeOut;
	}

	/** The series' key, or null when the gateway knows no such series. */
	public PdsRecordKey getIdByName(String token, String instance, String attribute) {
		try {
			String body = call("id?instance=" + URLEncoder.encode(instance, "UTF-8") + "&attribute="
					+ URLEncoder.encode(attribute, "UTF-8"));
			JSONObject id = JSON.parseObject(body);
			return new PdsRecordKey(id.getLongValue("instId"), id.getLongValue("propId"));
		} catch (PdsDataException e) {
			return null;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The keys of the names the gateway knows. */
	public Map<PdsPropertyName, PdsRecordKey> getIdByNames(String token, PdsPropertyName[] names) {
		Map<PdsPropertyName, PdsRecordKey> keys = new HashMap<PdsPropertyName, PdsRecordKey>();
		for (PdsPropertyName name : names) {
			PdsRecordKey key = getIdByName(token, name.getInstance(), name.getAttribute());
			if (key != null) {
				keys.put(name, key);
			}
		}
		return keys;
	}

	/** Records with start <= t < end on the grid start + k * intervals; every record there when intervals is 0. */
	public PdsRecordScanner getRecords(String token, PdsRecordKey key, long start, long end, long intervals)
			throws PdsDataException {
		return new PdsRecordScanner(records("records?" + keyQuery(key) + "&start=" + start + "&end=" + end
				+ "&intervals=" + intervals));
	}

	/** For each time, the series' value then, stamped with that time; times before the first record are left out. */
	public List<PdsRecordValue> getRawRecords(String token, PdsRecordKey key, long[] times) throws PdsDataException {
		StringBuilder query = new StringBuilder("raw?").append(keyQuery(key)).append("&times=");
		for (int i = 0; i < times.length; i++) {
			query.append(i > 0 ? "," : "").append(times[i]);
		}
		return records(query.toString());
	}

	/** The series' latest record. */
	public PdsRecordValue getSnapshot(String token, PdsRecordKey key) throws PdsDataException {
		List<PdsRecordValue> latest = records("snapshot?" + keyQuery(key));
		if (latest.isEmpty()) {
			throw new PdsDataException("no record of series " + key.getInstId() + "/" + key.getPropId());
		}
		return latest.get(0);
	}

	private static String keyQuery(PdsRecordKey key) throws PdsDataException {
		if (key == null) {
			throw new PdsDataException("record key is null");
		}
		return "instId=" + key.getInstId() + "&propId=" + key.getPropId();
	}

	private List<PdsRecordValue> records(String query) throws PdsDataException {
		JSONArray array;
		try {
			array = JSON.parseArray(call(query));
		} catch (IOException e) {
			throw new PdsDataException("PDS gateway failed: " + e.getMessage());
		}
		List<PdsRecordValue> records = new ArrayList<PdsRecordValue>();
		for (int i = 0; i < array.size(); i++) {
			JSONObject record = array.getJSONObject(i);
			records.add(new PdsRecordValue(record.getLongValue("timestamp"), record.getString("value"),
					record.getIntValue("quality")));
		}
		return records;
	}

	/** GET baseUrl + query; a 404 answer throws PdsDataException with the gateway's message. */
	private String call(String query) throws IOException, PdsDataException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + query).openConnection();
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		String text = body.toString("UTF-8");
		if (status == 404) {
			throw new PdsDataException(text);
		}
		if (status >= 400) {
			throw new IOException("HTTP " + status + ": " + text);
		}
		return text;
	}
}
