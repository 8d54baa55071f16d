package com.suru.myp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/** Replacement for the month/year picker: a dialog with a month (1-12) and a year (this year to +15) wheel. */
public class MonthYearPicker {

	private final Activity activity;
	private NumberPicker month;
	private NumberPicker year;
	private AlertDialog dialog;

	public MonthYearPicker(Activity activity) {
		this.activity = activity;
	}

	public void build(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		Calendar now = Calendar.getInstance();
		month = new NumberPicker(activity);
		month.setMinValue(1);
		month.setMaxValue(12);
		month.setValue(now.get(Calendar.MONTH) + 1);
		year = new NumberPicker(activity);
		year.setMinValue(now.get(Calendar.YEAR));
		year.setMaxValue(now.get(Calendar.YEAR) + 15);
		year.setValue(now.get(Calendar.YEAR));
		LinearLayout wheels = new LinearLayout(activity);
		wheels.setGravity(Gravity.CENTER);
		wheels.addView(month);
		wheels.addView(year);
		dialog = new AlertDialog.Builder(activity)
				.setView(wheels)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, negativeListener)
				.create();
	}

	public int getSelectedMonth() {
		return month.getValue();
	}

	public int getSelectedYear() {
		return year.getValue();
	}

	public void show() {
		dialog.show();
	}
}
