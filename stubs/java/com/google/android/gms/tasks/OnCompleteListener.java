package com.google.android.gms.tasks;

/** Stand-in for the task completion listener of the tasks stand-in. */
public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
