/*
 * Persists a ContentValues map in private SharedPreferences. write clears everything and replaces
 * it in one commit, and read rebuilds a ContentValues from the stored entries.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The last authentication result, kept in the app's SharedPreferences under the given name.
 */
public class AuthCache {
	private final SharedPreferences prefs;

	public AuthCache(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public ContentValues read() {
		ContentValues values = new ContentValues();
		// Booleans, ints and longs keep their type. Floats and string sets come back as their
		// toString text, so a round trip can change the type of a value.
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			Object v = e.getValue();
			if (v instanceof Boolean) {
				values.put(e.getKey(), (Boolean) v);
			} else if (v instanceof Integer) {
				values.put(e.getKey(), (Integer) v);
			} else if (v instanceof Long) {
				values.put(e.getKey(), (Long) v);
			} else if (v != null) {
				values.put(e.getKey(), v.toString());
			}
		}
		return values;
	}

	/**
	 * Replaces what was cached; null values are left out.
	 */
	public void write(ContentValues values) {
		// Clearing first means keys that are absent from values are dropped rather than kept from
		// the previous write.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (String key : values.keySet()) {
			Object v = values.get(key);
			if (v instanceof Boolean) {
				editor.putBoolean(key, (Boolean) v);
			} else if (v instanceof Integer) {
				editor.putInt(key, (Integer) v);
			} else if (v instanceof Long) {
				editor.putLong(key, (Long) v);
			} else if (v != null) {
				// Any other non-null type, such as Double or Float, is stored as its toString
				// text.
				editor.putString(key, v.toString());
			}
		}
		// commit writes synchronously and blocks the caller until the preferences file is saved.
		editor.commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}
}
