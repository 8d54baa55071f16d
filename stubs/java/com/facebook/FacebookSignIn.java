package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the Facebook sign-in: hands the access token of the classpath resource
 * stubs.properties (key facebook.access_token) in place of a Facebook login; no service is reached.
 * Without a token the sign-in counts as cancelled.
 */
public class FacebookSignIn {

	public interface Callback {
		void onSuccess(String accessToken);
		void onCancel();
	}

	public static void logIn(Activity activity, final Callback callback) {
		final String token = readToken();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (token != null && !token.isEmpty())
					callback.onSuccess(token);
				else
					callback.onCancel();
			}
		});
	}

	private static String readToken() {
		InputStream in = FacebookSignIn.class.getClassLoader().getResourceAsStream("stubs.properties");
		if (in == null)
			return null;
		try {
			Properties values = new Properties();
			values.load(in);
			in.close();
			return values.getProperty("facebook.access_token");
		} catch (IOException e) {
			return null;
		}
	}
}
