/*
 * Turns a map into single-line JSON object text by handing it to org.json's JSONObject; the two
 * methods differ only in the value type they accept.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * Maps to JSON object text for request bodies.
 */
public class JsonUtil {

	/** JSON object of the map; nested maps, lists and arrays become JSON objects and arrays. */
	public static String map2Json(Map<String, Object> map) {
		return new JSONObject(map).toString();
	}

	/** JSON object of a string map. */
	public static String toJson(Map<String, String> map) {
		return new JSONObject(map).toString();
	}
}
