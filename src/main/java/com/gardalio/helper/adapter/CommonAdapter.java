/*
 * Acts as the base list adapter over an ArrayList of string maps, extended by the cinema and film
 * adapters, which override getView. It owns the item list, the context used for inflation, and two
 * click receivers, one for items and one for info, that subclasses route taps to. setItem swaps
 * the list and triggers a rebind, and an item's position doubles as its id.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonAdapter<T extends HashMap<String, String>> extends BaseAdapter {

	private int defaultBgColor;
	private int selectedBgColor;
	protected Context context;
	protected ArrayList<T> items;
	protected OnItemActionClickListener itemActionClickListener;
	protected OnItemActionClickListener infoActionClickListener;
	
	public interface OnItemActionClickListener { void onClick(View view); }
	
	public CommonAdapter (){}
	
	/**
	 * This constructor also starts an empty list. The no-argument one leaves items and context
	 * null, so getCount reports zero until setItem is called.
	 */
	public CommonAdapter(Context context){
		this.context = context;
		defaultBgColor = context.getResources().getColor(R.color.defaultBgCellColor);
		selectedBgColor = context.getResources().getColor(R.color.selectedBgCellColor);
		items = new ArrayList<T>();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// The list view asks only for positions below getCount; any other position throws from the
		// list.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder {
        public T t;
        public int position;
        public TextView title;
    }

	/**
	 * The default row is the inflated header layout, with a holder that tracks item and position;
	 * this method binds no text.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T t = items.get(position);

        if(convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_film_header, null);
            // setMinimumHeight takes pixels, so 35 means 35 pixels on any density.
            convertView.setMinimumHeight(35);
            ViewHolder holder = new ViewHolder();
            holder.t = t;
            holder.position = position;
            convertView.setTag(holder);
    		convertView.setOnClickListener(onClickListener);
    		convertView.setClickable(true);
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }
        
        return convertView;
    }
	
	/**
	 * Keeps the given list itself, not a copy, so later edits to it show only after another
	 * notify.
	 */
	public void setItem(ArrayList<T> itms){
		items = itms;
    	notifyDataSetChanged();
    }
	
	/**
	 * Forwards the tapped row view; setItemActionClickListener must run before the first tap.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};
	
	public void setItemActionClickListener(
			OnItemActionClickListener itemActionClickListener) {
		this.itemActionClickListener = itemActionClickListener;
	}
	
	/**
	 * Only subclasses route taps to this receiver; the base getView never does.
	 */
	public void setInfoActionClickListener(
			OnItemActionClickListener infoActionClickListener) {
		this.infoActionClickListener = infoActionClickListener;
	}
}
