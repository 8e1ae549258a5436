// Part of the messaging-server stand-in (see StubServer): JSON helpers over Android's org.json, whose
// JSONException is checked.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.*;

import org.json.*;

final class J {
	private J() {
	}

	/** An object from key, value pairs; a null value leaves its key out. */
	static JSONObject o(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value instanceof Collection<?> c ? new JSONArray(c) : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static List<String> strings(JSONArray a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
		return out;
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null) out.add(o);
		}
		return out;
	}

	static List<String> keys(JSONObject o) {
		List<String> out = new ArrayList<>();
		for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
		return out;
	}

	static JSONObject date(long millis) {
		return o("$date", millis);
	}

	/** The server's ISO form: UTC, with six digits of fraction (microseconds). */
	static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis)) + String.format(Locale.US, ".%06d", millis % 1000 * 1000);
	}

	/** Reads a date in the ISO form (the fraction in seconds), a {"$date": ms} object or a number; -1 if none. */
	static long parseDate(Object value) {
		if (value instanceof JSONObject d) return d.optLong("$date", -1);
		if (value instanceof Number n) return n.longValue();
		if (value instanceof String s && !s.isEmpty()) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				long base = f.parse(s.length() >= 19 ? s.substring(0, 19) : s).getTime();
				int dot = s.indexOf('.');
				return base + (dot > 0 ? Long.parseLong((s.substring(dot + 1).replaceAll("\\D.*", "") + "000").substring(0, 3)) : 0);
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}
}
