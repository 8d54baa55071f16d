package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for Firebase Remote Config: fetch reads the classpath resource remoteconfig.properties
 * in place of the Firebase server; activateFetched makes those values the active ones.
 */
public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;

	private Properties fetched;
	private Properties active = new Properties();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	/**
	 * The argument is ignored; Firebase serves a cached fetch until it expires.
	 */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		InputStream in = getClass().getClassLoader().getResourceAsStream("remoteconfig.properties");
		if (in == null)
			return new Task<Void>(false);
		try {
			Properties values = new Properties();
			values.load(in);
			in.close();
			fetched = values;
			return new Task<Void>(true);
		} catch (IOException e) {
			return new Task<Void>(false);
		}
	}

	public boolean activateFetched() {
		if (fetched == null)
			return false;
		active = fetched;
		fetched = null;
		return true;
	}

	public String getString(String key) {
		return active.getProperty(key, "");
	}
}
