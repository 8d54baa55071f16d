/*
 * Binds a list of cinema maps into cells that show name, address, city, a static map image and a
 * rempref image. Each row's holder sits in the view's tag and is also set as the tag of the
 * rempref image. Both click paths therefore hand the receiver the same holder, with the row's
 * current map and position. Row taps go to the item listener and rempref taps go to the info
 * listener, both registered through CommonAdapter.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaPreferitiListAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {
	
	/**
	 * Refers to the holder of the row currently being bound; each getView call reassigns it.
	 */
	private PointsHolder holder;
	private Fragment fParent;
	
	/**
	 * Caches a row's views, its map and its position for reuse and for click receivers that read
	 * the tag.
	 */
	public class PointsHolder {
        public T t;
        public int position;
        public TextView nome;
        public ImageView image;
        public ImageView rempref;
        public TextView address;
        public TextView citta;
    }

	public CinemaPreferitiListAdapter() {
		super();
	}
	
	public CinemaPreferitiListAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T t = items.get(position);

        // A new row: the views are looked up and the row listener attached once, since both stay
        // with the view when it is recycled.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_cinemapreferiti_cell, null);
            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;
            holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
            holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
            holder.address = (TextView) convertView.findViewById(R.id.cell_address);
    		holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);
    		holder.rempref = (ImageView) convertView.findViewById(R.id.cell_rempref);
            convertView.setTag(holder);
    		convertView.setOnClickListener(onClickListener);
    		convertView.setClickable(true);
        } else {
            // A recycled row: only the data and position are refreshed; the view references stay
            // valid.
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }
        
        // The rempref image carries the same holder as the row, so its receiver reads the row's
        // current map and position.
        holder.rempref.setTag(holder);
        // Taps here go to the info listener, apart from the row's item listener.
        holder.rempref.setOnClickListener(infoClickListener);
        holder.rempref.setClickable(true);

        HashMap<String, String> point = holder.t;
        
		// Empty or missing fields show empty, not a recycled row's text.
		if (point.containsKey("cinema") && !point.get("cinema").equals(""))
			holder.nome.setText(WordUtils.capitalize(point.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
		else holder.nome.setText("");
		if (point.containsKey("indirizzo") && !point.get("indirizzo").equals(""))
			holder.address.setText(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
		else holder.address.setText("");
		if (point.containsKey("citta") && !point.get("citta").equals("") && point.containsKey("provincia") && !point.get("provincia").equals(""))
			holder.citta.setText(WordUtils.capitalize(point.get("citta").toLowerCase()+", "+point.get("provincia").toLowerCase()));
		else holder.citta.setText("");
			
		// Commas become dots, so "45,43" becomes "45.43". Both coordinate keys must be present in
		// the map.
		String lat = point.get("latitudine").replace(",", ".");
		String lng = point.get("longitudine").replace(",", ".");
		// Requests a static map centred on the cinema with a red marker at its coordinates, sized
		// 195x142 at zoom 15.
		String imgUrl = "http://maps.google.com/maps/api/staticmap?center="+lat+","+lng+"&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|"+lat+","+lng+"&sensor=false";
        Picasso.with(context).load(imgUrl).into(holder.image);
        
        return convertView;
    }
	
	public void setFParent(Fragment f){
		fParent = f;
	}
	
	/**
	 * Receives row taps; the tapped view's tag is the row's PointsHolder.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};
	
	/**
	 * Receives rempref taps; that view's tag is the same PointsHolder as its row's.
	 */
	protected View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			infoActionClickListener.onClick(v);
		}
	};
}
