/*
 * Binds feed items into rows holding an optional image, a title, a plain-text description and a
 * date-and-author line. Every text view is either set or cleared on each bind, so a recycled row
 * never shows the previous item's text. The row's holder is stored as its tag, and a row click is
 * forwarded to the base adapter's item listener. Picasso callbacks adjust the visibility of the
 * image and progress views and redraw the list when they change it.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.webtic2.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.jsoup.Jsoup;

public class OACAdapter<T extends HashMap<String,String>> extends CommonAdapter<T> {

	private Fragment fParent;
	
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};

    protected View.OnClickListener infoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            infoActionClickListener.onClick(v);
        }
    };
	
	public OACAdapter() {
		super();
	}

	public OACAdapter(Context context) {
		super(context);
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	public View getView(int position, View convertView, ViewGroup parent) {

        final T t = items.get(position);
        // The image callbacks below keep this row's own holder.
        final PointsHolder holder;

        if (convertView == null) {
			
			convertView = View.inflate(context, R.layout.fragment_oac_cell, null);
			
	       	holder = new PointsHolder();
        	holder.t = t;
        	holder.position = position; 

        	holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
        	holder.progress = (ProgressBar) convertView.findViewById(R.id.cell_image_progress);
        	holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
        	holder.description = (TextView) convertView.findViewById(R.id.cell_descr);
        	holder.data = (TextView) convertView.findViewById(R.id.cell_data);
        	
        	convertView.setTag(holder);
        	convertView.setOnClickListener(onClickListener);
        	convertView.setClickable(true);
        	
        } else {
        	// Reassigning the entry and position keeps the recycled row's clicks tied to the item
        	// it now shows.
        	holder = (PointsHolder) convertView.getTag();
        	holder.t = t;
        	holder.position = position; 
        }
        
		HashMap<String,String> point = holder.t;
		
		// The image loads only when enclosure_url is non-null; otherwise image and progress are
		// set GONE so the row collapses. Only the success callback makes the image visible again
		// once a recycled row has hidden it. A callback redraws the list only when it changes the
		// row, so an image already in memory, which calls back at once, does not redraw it again.
		if (point.containsKey("enclosure_url") && point.get("enclosure_url") != null) {
			Picasso.with(context).load(point.get("enclosure_url")).into(holder.image, new com.squareup.picasso.Callback() {
		        @Override
		        public void onSuccess() {
		        	if (holder.progress != null && holder.image != null
		        			&& (holder.progress.getVisibility() != View.INVISIBLE || holder.image.getVisibility() != View.VISIBLE)) {
		        		holder.progress.setVisibility(View.INVISIBLE);
	            		holder.image.setVisibility(View.VISIBLE);
	            		notifyDataSetChanged();
		        	}
	            }
		        
		        // A failed load removes both image and progress with GONE, collapsing the row as
		        // if there were no image URL.
		        @Override
			    public void onError() {
		        	if (holder.progress != null && holder.image != null
		        			&& (holder.image.getVisibility() != View.GONE || holder.progress.getVisibility() != View.GONE)) {
		        		holder.image.setVisibility(View.GONE);
		        		holder.progress.setVisibility(View.GONE);
			        	notifyDataSetChanged();
		        	}
			    }
			});
        } else {
        	holder.image.setVisibility(View.GONE);
        	holder.progress.setVisibility(View.GONE);
        }
		
		// An empty or missing title clears the view rather than leaving a recycled row's old
		// title.
		if (point.containsKey("title") && !point.get("title").equals("")) {
			holder.nome.setText(point.get("title"));
		} else holder.nome.setText("");
		
		if (point.containsKey("description") && !point.get("description").equals("")) {
			// Jsoup parses the HTML and returns only its text, so "<p>Hi <b>there</b></p>" is
			// shown as "Hi there".
			holder.description.setText(Jsoup.parse(point.get("description")).text());
		} else holder.description.setText("");
		
		// pubDate is shown exactly as given. A non-empty author is appended after " | ", giving
		// "pubDate | author".
		if (point.containsKey("pubDate") && point.get("pubDate") != null) {
			String mdata = point.get("pubDate");
			if (point.containsKey("author") && point.get("author") != null && !point.get("author").equals("")) {
				mdata = mdata + " | " + point.get("author");
			}
			holder.data.setText(mdata);
		} else holder.data.setText("");
		
		return convertView;
		
	}
	
	public void setFParent(Fragment f) {
		fParent = f;
	}
	
	public class PointsHolder {
		
		public TextView nome, description, data;
		public ImageView image;
		public ProgressBar progress;
        public T t;
		public int position;
		
    }

}
