package com.gardalio.helper;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker dialog opened on the arguments Year, Month (0-based) and Day; the chosen date goes
 * to the listener.
 */
@SuppressLint("ValidFragment")
public class DatePickerDialogFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener listener;

	public DatePickerDialogFragment() {
	}

	/**
	 * Only this constructor sets the listener; the empty one leaves it null.
	 */
	public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown; with no bundle this throws, and a
		// missing key gives 0.
		Bundle args = getArguments();
		return new DatePickerDialog(getActivity(), listener, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
	}

}
