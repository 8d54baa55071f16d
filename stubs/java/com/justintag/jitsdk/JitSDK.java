package com.justintag.jitsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the JitSDK: keeps the barcode limit in memory and reads notification ids from the
 * classpath resource jitsdk.properties (key notifications, comma list) in place of its server;
 * each id is reported as new once per process.
 */
public class JitSDK {

	private static JitSDK instance;

	private final Set<Double> reported = new HashSet<Double>();
	private int barcodeLimit;

	public static synchronized JitSDK getInstance(Context context) {
		if (instance == null)
			instance = new JitSDK();
		return instance;
	}

	public void setBarcodeLimit(int limit) {
		barcodeLimit = limit;
	}

	public int getBarcodeLimit() { return barcodeLimit; }

	/** A test's own call: forgets what was reported, so the next check reports every listed id again. */
	public void forgetReported() {
		reported.clear();
	}

	public void CheckNewNotification(final CheckNotificationListener listener) {
		final ArrayList<Double> fresh = new ArrayList<Double>();
		for (String id : readIds().split(",")) {
			if (id.trim().isEmpty())
				continue;
			Double value = Double.valueOf(id.trim());
			if (reported.add(value))
				fresh.add(value);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.OnSuccess(fresh);
			}
		});
	}

	private String readIds() {
		InputStream in = getClass().getClassLoader().getResourceAsStream("jitsdk.properties");
		if (in == null)
			return "";
		try {
			Properties values = new Properties();
			values.load(in);
			in.close();
			return values.getProperty("notifications", "");
		} catch (IOException e) {
			return "";
		}
	}
}
