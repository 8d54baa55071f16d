package com.justintag.jitsdk;

import java.util.ArrayList;

/** Stand-in for the JitSDK notification callback: receives the ids of the new notifications. */
public interface CheckNotificationListener {
	void OnSuccess(ArrayList<Double> notificationIds);
}
