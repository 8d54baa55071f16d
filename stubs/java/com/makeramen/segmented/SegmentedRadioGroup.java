package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** Replacement for the segmented control: a RadioGroup whose buttons can be disabled and dimmed together. */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisabled(boolean disabled) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(!disabled);
	}

	public void changeAlpha(int alpha) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setAlpha(alpha / 255f);
	}
}
