package com.quatabex.smarthomeclient.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts the one-line JSON frames exchanged with the gateway to and from maps.
 */
public class JSONUtil {

	public static String toJson(Map map) {
		return new JSONObject(map).toString();
	}

	/**
	 * Values stay as sent; a nested list stays a JSONArray, whose toString gives its JSON again.
	 */
	public static Map getMapFromJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, object.get(key));
			}
			return map;
		} catch (JSONException e) {
			throw new IllegalArgumentException(json, e);
		}
	}

	/**
	 * Each object of the array becomes a map whose values are strings.
	 */
	public static List<Map> getListFromJson(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<Map> list = new ArrayList<Map>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = object.keys(); keys.hasNext();) {
					String key = keys.next();
					map.put(key, object.getString(key));
				}
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			throw new IllegalArgumentException(json, e);
		}
	}
}
