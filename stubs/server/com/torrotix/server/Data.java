/*
 * Part of the stand-in backend (see Backend): the in-memory state, one table a JsonArray of records whose fields are
 * named as the client's models name them. Seeded from seed.json beside this file; files (images, uploads, the app's
 * download) are served from memory as well.
 */
package com.torrotix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Data {

	public final Set<String> tokens = new HashSet<String>();
	/** Files served under /emall: uploads and the app's download, by path. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final JsonObject tables;
	private int lastId = 1000;

	public Data() {
		InputStream in = Data.class.getResourceAsStream("seed.json");
		tables = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** The records of a table, created empty where the seed has none. */
	public JsonArray table(String name) {
		if (!tables.has(name)) {
			tables.add(name, new JsonArray());
		}
		return tables.getAsJsonArray(name);
	}

	/** The records of a table whose field has the value. */
	public List<JsonObject> where(String table, String field, String value) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement element : table(table)) {
			JsonObject record = element.getAsJsonObject();
			if (value.equals(str(record, field))) {
				found.add(record);
			}
		}
		return found;
	}

	/** The first record of a table whose field has the value, or null. */
	public JsonObject find(String table, String field, String value) {
		List<JsonObject> found = where(table, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Like find, but refuses the request where there is no such record. */
	public JsonObject need(String table, String field, String value) {
		JsonObject record = find(table, field, value);
		if (record == null) {
			throw new Backend.Fail("没有此记录");
		}
		return record;
	}

	/** Adds a record under a new id in the field idField, and returns it. */
	public JsonObject insert(String table, String idField, JsonObject record) {
		record.addProperty(idField, newId());
		table(table).add(record);
		return record;
	}

	public String newId() {
		return String.valueOf(++lastId);
	}

	/** A field as a string, "" where it is missing or null. */
	public static String str(JsonObject record, String field) {
		JsonElement value = record.get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	public static double num(JsonObject record, String field) {
		try {
			return Double.parseDouble(str(record, field));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One page of a list; pages start at 1, and page 0 means the first. */
	public static <T> List<T> page(List<T> list, int pageNo, int pageSize) {
		int from = (Math.max(pageNo, 1) - 1) * pageSize;
		if (pageSize <= 0 || from >= list.size()) {
			return pageSize <= 0 ? list : new ArrayList<T>();
		}
		return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + pageSize)));
	}

	/** The great-circle distance in km between two points, as the client shows it ("%.2f"). */
	public static String distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return String.format(Locale.ROOT, "%.2f", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/** Money as the client shows it. */
	public static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * A served file: an upload or the download where one is kept under the path, else the placeholder image
	 * named by the part of the file name before '_' (image/goods_3.png → images/goods.png).
	 */
	public byte[] file(String path) {
		if (files.containsKey(path)) {
			return files.get(path);
		}
		if (!path.startsWith("/image/")) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int cut = name.indexOf('_');
		InputStream in = Data.class.getResourceAsStream("images/" + (cut < 0 ? name : name.substring(0, cut) + ".png"));
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
