/*
 * Rows here ignore taps and the item's action id, while the real QuickAction reports a tapped item
 * to its OnActionItemClickListener and draws an arrow toward the anchor.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/** Replacement for the quick-action popup: a PopupWindow listing its items as rows (icon and title) under an anchor view. */
public class QuickAction extends PopupWindow {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Context context;
	private final LinearLayout rows;

	public QuickAction(Context context, int orientation) {
		super(context);
		this.context = context;
		rows = new LinearLayout(context);
		rows.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		setContentView(rows);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		TextView row = new TextView(context);
		row.setText(action.getTitle());
		row.setTextColor(Color.BLACK);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		row.setCompoundDrawablePadding(pad);
		row.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		rows.addView(row);
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
