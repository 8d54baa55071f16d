/*
 * FrameLayout that watches touches passing through it and tells a listener when a press lasted
 * longer than 200 ms, taken as the user moving the map; shorter taps do not notify. Every event
 * still reaches the children.
 */
package com.gardalio.helper;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

	public interface UpdateMapAfterUserInterection {
		void onUpdateMapAfterUserInterection();
	}

	public UpdateMapAfterUserInterection updateMapAfterUserInterection;

	private static final long SCROLL_TIME = 200L; // 200 milliseconds
	private long lastTouched = 0;

	public TouchableWrapper(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getAction() is compared unmasked, so further fingers' pointer down and up events carry
		// other values and are ignored.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			break;

		case MotionEvent.ACTION_UP:
			final long now = SystemClock.uptimeMillis();
			// Strictly more than 200 ms: down at 1000 and up at 1150 gives no call, up at 1250
			// gives one. With no listener set nothing is called.
			if (now - lastTouched > SCROLL_TIME
					&& updateMapAfterUserInterection != null) {
				updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
			}
			break;
		}
		// The event is always passed on, so the wrapped map still gets every touch.
		return super.dispatchTouchEvent(ev);
	}
	
	/*SETTER*/
	public void setUpdateMapAfterUserInterection(UpdateMapAfterUserInterection listener) {
        this.updateMapAfterUserInterection = listener;
    }
}
