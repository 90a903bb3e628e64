/*
 * Wraps org.json calls so they return null instead of throwing. Each helper catches JSONException
 * and returns null, except optBoolean, which returns false. Callers test the result rather than
 * handle exceptions. concatArrays and sortArray build new arrays and only read their inputs.
 */
package com.prisafen.irrigationremote.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

	public static JSONObject parseObject(String json) {
		JSONObject object = null;
		try {
			// Only JSONException is caught; a top-level value of another type raises
			// ClassCastException from this cast.
			object = (JSONObject) new JSONTokener(json).nextValue();
		}
		catch (JSONException e) {
			
		}
		return object;
	}
	
	public static JSONArray parseArray(String json) {
		JSONArray array = null;
		try {
			array = (JSONArray) new JSONTokener(json).nextValue();
		}
		catch (JSONException e) {
			
		}
		return array;
	}

	public static Boolean optBoolean(JSONObject object, String key) {
		// A missing or non-boolean key gives false, so callers can't tell absent from false.
		Boolean value = false;
		try {
			value = object.getBoolean(key);
		}
		catch (JSONException e) {
			
		}
		return value;
	}
	
	public static Double optDouble(JSONObject object, String key) {
		Double value = null;
		try {
			value = object.getDouble(key);
		}
		catch (JSONException e) {
			
		}
		return value;
	}
	
	public static Integer optInt(JSONObject object, String key) {
		Integer value = null;
		try {
			// Gives null when the key is missing or its value can't be read as an int.
			value = object.getInt(key);
		}
		catch (JSONException e) {
			
		}
		return value;
	}
	
	public static String optString(JSONObject object, String key) {
		String value = null;
		try {
			value = object.getString(key);
		}
		catch (JSONException e) {
			
		}
		return value;
	}
	
	public static JSONArray optJSONArray(JSONObject object, String key) {
		JSONArray value = null;
		try {
			value = object.getJSONArray(key);
		}
		catch (JSONException e) {
			
		}
		return value;
	}

	public static JSONObject getJSONObjectAt(JSONArray jsonArray, int i) {
		JSONObject obj = null;
		try {
			obj = jsonArray.getJSONObject(i);
		}
		catch (JSONException e) {
			
		}
		return obj;
	}

	public static Integer getIntAt(JSONArray jsonArray, int i) {
		Integer value = null;
		try {
			value = jsonArray.getInt(i);
		}
		catch (JSONException e) {
			
		}
		return value;
	}

	public static JSONArray concatArrays(JSONArray ...arrays) {
		final JSONArray result = new JSONArray();
		for (JSONArray array : arrays) {
			// Elements are copied in argument order, so [1,2] and [3] give [1,2,3].
			for (int i = 0; i < array.length(); ++i) {
				try {
					result.put(array.get(i));
				}
				catch (JSONException e) {
				}
			}
		}
		return result;
	}

	public static JSONArray sortArray(JSONArray jsonArray, Comparator sorter) {
		List<Object> list = new ArrayList<Object>(jsonArray.length());
		for (int i = 0; i < jsonArray.length(); ++i ) {
			// opt gives null for a JSON null, so the comparator must accept null elements.
			list.add(jsonArray.opt(i));
		}
		// Collections.sort is stable, so elements the comparator calls equal keep their original
		// order.
		Collections.sort(list, sorter);
		JSONArray result = new JSONArray();
		for (Object o : list) {
			result.put(o);
		}
		return result;
	}
	
}
