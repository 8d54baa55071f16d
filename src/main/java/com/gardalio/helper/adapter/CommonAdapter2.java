/*
 * Works like CommonAdapter but over maps whose values are Objects, so items can carry non-string
 * data. It holds the item list, the inflation context and item and info click receivers for
 * subclasses to route taps to. setItem replaces the list and rebinds, and positions serve as ids.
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

public class CommonAdapter2<T extends HashMap<String, Object>> extends BaseAdapter {

	private int defaultBgColor;
	private int selectedBgColor;
	protected Context context;
	protected ArrayList<T> items;
	protected OnItemActionClickListener itemActionClickListener;
	protected OnItemActionClickListener infoActionClickListener;
	
	public interface OnItemActionClickListener { void onClick(View view); }
	
	public CommonAdapter2(){}
	
	/**
	 * Besides storing the context, this starts an empty list; the no-argument constructor leaves
	 * the list null, which getCount treats as empty.
	 */
	public CommonAdapter2(Context context){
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
		// Valid only for positions below getCount, which is all the list view requests.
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
	 * Inflates the header layout and keeps item and position in a holder tag, but writes no
	 * content into the row.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T t = items.get(position);

        if(convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_film_header, null);
            // The value is in pixels, the unit setMinimumHeight takes.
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
	 * Stores the caller's list directly, so edits made to it later need a fresh notify to appear.
	 */
	public void setItem(ArrayList<T> itms){
		items = itms;
    	notifyDataSetChanged();
    }
	
	/**
	 * Passes the tapped view on to the item receiver, which must already be registered.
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
	
	public void setInfoActionClickListener(
			OnItemActionClickListener infoActionClickListener) {
		this.infoActionClickListener = infoActionClickListener;
	}

}
