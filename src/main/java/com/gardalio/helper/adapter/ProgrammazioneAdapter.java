/*
 * Shows showtimes grouped by date. sections holds one Date per section, and items holds one list
 * of showtime maps per section at the same index. The overridden hooks map a flat position, which
 * runs through the sections in order, to a section and an entry. Tapping a showtime passes the
 * view and its map to the info listener.
 */
package com.gardalio.helper.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.grantland.widget.AutofitTextView;

public class ProgrammazioneAdapter extends SectionableAdapter {
	
	private Activity activity;
    protected ArrayList<Date> sections;
	protected ArrayList<ArrayList<HashMap<String, String>>> items;

	public ProgrammazioneAdapter(Activity activity, LayoutInflater inflater, int rowLayoutID, int headerID,  int itemHolderID, int resizeMode, ArrayList<ArrayList<HashMap<String, String>>> itemList, ArrayList<Date> sectionList) {
		super(inflater, rowLayoutID, headerID, itemHolderID, resizeMode);
		
		this.activity = activity;
		this.sections = sectionList;
		this.items = itemList;
	}
	
	/**
	 * This setter does not refresh the list. Calling setItem afterwards, which does, redraws once
	 * both lists are in step.
	 */
	public void setSection(ArrayList<Date> sectionList) {
		this.sections = sectionList;
	}
	
	public void setItem(ArrayList<ArrayList<HashMap<String, String>>> itemList) {
		this.items = itemList;
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		// Subtracts each section's size until the position falls inside one. With sizes [3,2],
		// position 4 skips the first section (4-3=1) and returns items[1][1]; a position past the
		// end returns null.
		int i;
		for(i = 0; i < items.size(); i++) {
			if(position < items.get(i).size()) 
				return items.get(i).get(position);
			position -= items.get(i).size();
		}
		return null;
	}

	@Override
	protected int getDataCount() {
		// The total number of showtimes across all sections; headers are not counted.
		int total = 0;
		for(int i = 0; i < this.items.size(); i++) {
			total += this.items.get(i).size();
		}
		return total;
	}
	
	@Override
	protected int getSectionsCount() {
		return sections == null ? 0 : sections.size();
	}

	@Override
	protected int getCountInSection(int index) {
		return items == null ? 0 : items.get(index).size();
	}

	@Override
	protected int getTypeFor(int position) {
		// Returns the index of the section containing the flat position. With sizes [3,2],
		// position 3 gives 1, and any position at or beyond 5 gives -1.
		int section;
		int runningTotal = 0;
		int sectionSize;
		for (section = 0; section < items.size(); section ++) {

			sectionSize = items.get(section).size();
			if (position < runningTotal + sectionSize) {
				return section;
			}
			runningTotal += sectionSize;
		}
		return -1;
	}

	@Override
	protected String getHeaderForSection(int section) {
		// The section's date is formatted with the weekday and month names of the default locale.
		Date data = this.sections.get(section);
		SimpleDateFormat dateForDisplaying = new SimpleDateFormat("EEEE dd MMMM yyyy");
		return dateForDisplaying.format(data);
	}
	
	@Override
	protected void bindView(View convertView, int position) {
		 
		final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
		TextView ora = (TextView) convertView.findViewById(R.id.item_title);
		ora.setText(item.get("sOraInizio"));
 
		AutofitTextView sala = (AutofitTextView) convertView.findViewById(R.id.item_sala);
		
		if (item.get("sala")!=null && !item.get("sala").equals("")) {
			// The label is lower-cased and the hall name loses its "SALA " prefix, so "Sala 2"
			// shows as "sala 2".
			sala.setText(activity.getString(R.string.Sala).toLowerCase() + " " + item.get("sala").toUpperCase().replace("SALA ", ""));	
		} else {
			sala.setText(activity.getString(R.string.Sala).toLowerCase() + " " + item.get("iCodSala"));
		}
		
		Log.d("SALA", sala.getText().toString());
		
		// A new listener is set on every bind and captures this item, so a recycled view always
		// reports the showtime it currently shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			 
			 public void onClick(View v) {
				 infoActionClickListener.onClick(v,item);
			 }
			 
		});
		
	}
	
	/**
	 * Read only at click time, so it must be set before the first showtime is tapped.
	 */
	protected OnItemActionClickListener infoActionClickListener;
	
	public void setInfoActionClickListener(OnItemActionClickListener t) {
		infoActionClickListener = t;
	}
	
	public interface OnItemActionClickListener {
		
		public void onClick(View v, HashMap<String, String> item);
		
	}
}
