/*
 * Feeds an ExpandableListView with past orders grouped by cinema: the header list gives the group
 * order and names, and each name keys its list of order maps in the child map. Every accessor goes
 * through children() or the header list, so group and child counts agree with the rows drawn.
 * getChildView turns raw fields into display text and keeps the raw text when a date or amount
 * does not parse; setItems swaps both collections and asks the list to redraw.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Order history: one group per cinema name, whose children are that cinema's "Reservation" maps
 * (titolo, data_evento dd-MM-yyyy, ora_evento, posti, importo). Either collection may be null,
 * which shows nothing. View only: children are not selectable.
 */
public class StoricoOrdiniAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader;
	private HashMap<String, List<HashMap<String, Object>>> _listDataChild;

	public StoricoOrdiniAdapter(Context context, List<String> listDataHeader,
								HashMap<String, List<HashMap<String, Object>>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	/**
	 * Resolves a group position to its order list through the header name; null when either
	 * collection is null or the name has no entry, which getChildrenCount turns into zero
	 * children.
	 */
	private List<HashMap<String, Object>> children(int groupPosition) {
		if (_listDataHeader == null || _listDataChild == null)
			return null;
		return _listDataChild.get(_listDataHeader.get(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children(groupPosition) != null ? children(groupPosition).get(childPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are unique only inside a group, which matches hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(_context).inflate(R.layout.fragment_storicoordini_cell, parent, false);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> order = (HashMap<String, Object>) getChild(groupPosition, childPosition);

		((TextView) convertView.findViewById(R.id.cell_titolo)).setText(text(order, "titolo").toUpperCase());

		String data = text(order, "data_evento");
		try {
			// Rewrites the dd-MM-yyyy date as weekday, day, month name and year in the default
			// locale; an empty or differently shaped value throws ParseException and is shown
			// unchanged.
			data = new SimpleDateFormat("EEEE dd MMMM yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(data));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		((TextView) convertView.findViewById(R.id.cell_data)).setText(data + " - " + text(order, "ora_evento"));

		((TextView) convertView.findViewById(R.id.cell_posti)).setText(_context.getString(R.string.Posti) + ": " + text(order, "posti"));

		String importo = text(order, "importo");
		try {
			// For example importo "7.5" becomes "7,50 €": two decimals, with a dot separator
			// turned into a comma; text that parseFloat rejects, such as "" or "7,5", is shown
			// unchanged.
			importo = new DecimalFormat("0.00").format(Float.parseFloat(importo)).replace(".", ",") + " \u20ac";
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		((TextView) convertView.findViewById(R.id.cell_totale)).setText(_context.getString(R.string.Totale) + ": " + importo);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children(groupPosition) != null ? children(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return _listDataHeader != null ? _listDataHeader.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return _listDataHeader != null ? _listDataHeader.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(_context).inflate(R.layout.fragment_storicoordini_group, parent, false);

		((TextView) convertView.findViewById(R.id.cell_text)).setText((String) getGroup(groupPosition));

		ImageView arrow = (ImageView) convertView.findViewById(R.id.cell_arrow);
		// The arrow is set on every bind, since a recycled group view may still show the other
		// state.
		arrow.setImageDrawable(_context.getResources().getDrawable(isExpanded ? R.drawable.expandableimage_top : R.drawable.expandableimage_bottom));

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	public void setItems(List<String> listDataHeader, HashMap<String, List<HashMap<String, Object>>> listChildData) {
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		notifyDataSetChanged();
	}

	private static String text(HashMap<String, Object> t, String key) {
		// A null map or a null value gives an empty string, so the formatting above always has
		// text to work on.
		return t == null || t.get(key) == null ? "" : t.get(key).toString().trim();
	}
}
