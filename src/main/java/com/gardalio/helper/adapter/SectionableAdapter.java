package com.gardalio.helper.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter that lays out sectioned data as a grid: each list row is the row layout, whose
 * header TextView shows the section title on a section's first row only, and whose item holder
 * ViewGroup holds the cells. resizeMode 0 (the only mode) keeps as many cells per row as the
 * holder has children in the row layout; cells past the end of a section are hidden. Each visible
 * cell is bound by bindView with the item's position in the flat data.
 */
public abstract class SectionableAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int rowLayoutID;
	private int headerID;
	private int itemHolderID;
	private int cellsPerRow = 0;

	public SectionableAdapter(LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID, int resizeMode) {
		this.inflater = inflater;
		this.rowLayoutID = rowLayoutID;
		this.headerID = headerID;
		this.itemHolderID = itemHolderID;
	}

	protected abstract int getDataCount();

	protected abstract int getSectionsCount();

	protected abstract int getCountInSection(int index);

	protected abstract int getTypeFor(int position);

	protected abstract String getHeaderForSection(int section);

	protected abstract void bindView(View convertView, int position);

	/**
	 * Inflates the row layout once and counts the holder's children, never fewer than 1. Example:
	 * a holder with 3 children gives 3 cells per row.
	 */
	private int getCellsPerRow() {
		if (cellsPerRow == 0) {
			View row = inflater.inflate(rowLayoutID, null, false);
			cellsPerRow = Math.max(1, ((ViewGroup) row.findViewById(itemHolderID)).getChildCount());
		}
		return cellsPerRow;
	}

	/**
	 * Rounds up: 7 items at 3 per row need 3 rows. An empty section gets 0 rows and so no header.
	 */
	private int getRowsInSection(int section) {
		return (getCountInSection(section) + getCellsPerRow() - 1) / getCellsPerRow();
	}

	@Override
	public int getCount() {
		int rows = 0;
		for (int s = 0; s < getSectionsCount(); s++)
			rows += getRowsInSection(s);
		return rows;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(rowLayoutID, parent, false);

		// Find the section of this row, its row index inside the section and the flat position of
		// the section's first item.
		int section = 0;
		int row = position;
		int first = 0;
		// The last section takes any remaining rows. Example: sections of 4 and 5 items at 3 per
		// row have 2 rows each; list row 3 is section 1, row 1, first item 4.
		while (section < getSectionsCount() - 1 && row >= getRowsInSection(section)) {
			row -= getRowsInSection(section);
			first += getCountInSection(section);
			section++;
		}

		TextView header = (TextView) convertView.findViewById(headerID);
		if (row == 0) {
			header.setText(getHeaderForSection(section));
			header.setVisibility(View.VISIBLE);
		} else {
			header.setVisibility(View.GONE);
		}

		ViewGroup holder = (ViewGroup) convertView.findViewById(itemHolderID);
		int count = getCountInSection(section);
		// Loops over the holder's actual children; every row comes from the same layout, so this
		// equals cellsPerRow.
		for (int i = 0; i < holder.getChildCount(); i++) {
			View cell = holder.getChildAt(i);
			int index = row * getCellsPerRow() + i;
			if (index < count) {
				cell.setVisibility(View.VISIBLE);
				bindView(cell, first + index);
			} else {
				// INVISIBLE rather than GONE keeps the space of empty cells, so a short last row
				// stays aligned with the grid.
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}
}
