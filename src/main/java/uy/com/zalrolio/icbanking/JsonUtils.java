/*
 * Static helpers that turn a possibly null JsonValue into a typed Java value, returning the
 * caller's default only when the value is null. A present value always goes through the library's
 * own conversion, so a value of another JSON type does not fall back to the default.
 */
package uy.com.zalrolio.icbanking;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

class JsonUtils {
	private JsonUtils() {
		
	}
	
	/**
	 * Null usually comes from a missing member, for example asInt(obj.get("n"), 0) yields 0 when
	 * "n" is absent, because JsonObject.get returns null then.
	 */
	public static JsonObject asObject(JsonValue value, JsonObject defaultValue) {
		return value != null ? value.asObject() : defaultValue;
	}
	
	public static JsonArray asArray(JsonValue value, JsonArray defaultValue) {
		return value != null ? value.asArray() : defaultValue;
	}
	
	public static int asInt(JsonValue value, int defaultValue) {
		return value != null ? value.asInt() : defaultValue;
	}
	
	public static long asLong(JsonValue value, long defaultValue) {
		return value != null ? value.asLong() : defaultValue;
	}
	
	public static float asFloat(JsonValue value, float defaultValue) {
		return value != null ? value.asFloat() : defaultValue;
	}
	
	public static double asDouble(JsonValue value, double defaultValue) {
		return value != null ? value.asDouble() : defaultValue;
	}
	
	public static String asString(JsonValue value, String defaultValue) {
		return value != null ? value.asString() : defaultValue;
	}
	
	public static boolean asBoolean(JsonValue value, boolean defaultValue) {
		return value != null ? value.asBoolean() : defaultValue;
	}
}
