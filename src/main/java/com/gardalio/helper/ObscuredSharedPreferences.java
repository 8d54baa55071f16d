/*
 * Reads and writes string preferences through a wrapped SharedPreferences, storing each value as
 * Base64 of its UTF-8 bytes, so getString decodes what the Editor encoded.
 */
package com.gardalio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Wraps the given SharedPreferences and stores its values Base64-obscured.
 */
public class ObscuredSharedPreferences {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final SharedPreferences delegate;

	public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
		this.delegate = delegate;
	}

	public String getString(String key, String defValue) {
		// A missing key returns defValue; a stored value that is not valid Base64 makes
		// Base64.decode throw IllegalArgumentException.
		String v = delegate.getString(key, null);
		return v != null ? new String(Base64.decode(v, Base64.NO_WRAP), UTF8) : defValue;
	}

	public Editor edit() {
		return new Editor(delegate.edit());
	}

	public static class Editor {
		private final SharedPreferences.Editor delegate;

		Editor(SharedPreferences.Editor delegate) {
			this.delegate = delegate;
		}

		public Editor putString(String key, String value) {
			// value must not be null, since getBytes is called on it.
			delegate.putString(key, Base64.encodeToString(value.getBytes(UTF8), Base64.NO_WRAP));
			return this;
		}

		public boolean commit() {
			return delegate.commit();
		}
	}
}
