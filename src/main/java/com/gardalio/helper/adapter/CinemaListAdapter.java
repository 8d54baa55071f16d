/*
 * Binds a flat list of cinema maps into cells that show name, address, city, an optional distance
 * and a static map image. Each row keeps a holder in its view's tag, while the item list and the
 * listener registration come from CommonAdapter. Distance text is written only when setFParent has
 * supplied the locate fragment. A tapped row passes its view, tagged with the holder, to the item
 * listener.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.webtic2.CinemaLocalizzaFragment;
import com.gardalio.webtic2.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

public class CinemaListAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {
	
	/**
	 * Holds the holder of the row being bound right now; each getView call reassigns it before
	 * using it.
	 */
	private PointsHolder holder;
	private Fragment fParent;
	
	/**
	 * Caches a row's views together with its current map and position, so a click receiver can
	 * read them from the view's tag.
	 */
	public class PointsHolder {
        public T t;
        public int position;
        public TextView nome;
        public ImageView image;
        public TextView address;
        public TextView citta;
        public TextView distance;
    }

	public CinemaListAdapter() {
		super();
	}
	
	public CinemaListAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T t = items.get(position);

        // On a row's first use, the views are looked up and the click listener attached once; both
        // stay with the view when it is recycled.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_cinema_cell, null);
            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;
            holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
            holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
            holder.distance = (TextView) convertView.findViewById(R.id.cell_distance);
            holder.address = (TextView) convertView.findViewById(R.id.cell_address);
    		holder.citta = (TextView) convertView.findViewById(R.id.cell_citta);
            convertView.setTag(holder);
    		convertView.setOnClickListener(onClickListener);
    		convertView.setClickable(true);
        } else {
            // On a recycled row only the map and position change; the text fields below are set
            // again.
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        HashMap<String, String> point = holder.t;
        
		if (point.containsKey("cinema") && !point.get("cinema").equals(""))
			holder.nome.setText(WordUtils.capitalize(point.get("cinema").toLowerCase()).replace("Uci ", "UCI "));
		else holder.nome.setText("");
		if (point.containsKey("indirizzo") && !point.get("indirizzo").equals(""))
			holder.address.setText(WordUtils.capitalize(point.get("indirizzo").toLowerCase()));
		else holder.address.setText("");
		if (point.containsKey("citta") && !point.get("citta").equals("") && point.containsKey("provincia") && !point.get("provincia").equals(""))
			holder.citta.setText(WordUtils.capitalize(point.get("citta").toLowerCase()+", "+point.get("provincia").toLowerCase()));
		else holder.citta.setText("");
			
		// Commas become dots, so "45,43" becomes "45.43". The map must hold both the latitudine
		// and longitudine keys.
		String lat = point.get("latitudine").replace(",", ".");
		String lng = point.get("longitudine").replace(",", ".");
		// A row without a distance shows none.
		if (fParent != null && fParent instanceof CinemaLocalizzaFragment){
			if (point.get("distance") != null){
				holder.distance.setText("("+point.get("distance")+" km)");
			} else holder.distance.setText("");
		}
		// Uses the same static map request as the other cinema cells: centred on the coordinates,
		// with a red marker there.
		String imgUrl = "http://maps.google.com/maps/api/staticmap?center="+lat+","+lng+"&size=195x142&zoom=15&maptype=roadmap&format=png&markers=color:red|"+lat+","+lng+"&sensor=false";
        Picasso.with(context).load(imgUrl).into(holder.image);
        
        return convertView;
    }
	
	/**
	 * Decides whether rows show distance, so set it before the list binds.
	 */
	public void setFParent(Fragment f){
		fParent = f;
	}
	
	/**
	 * Receives taps on the whole row; the tapped view's tag is its PointsHolder.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			itemActionClickListener.onClick(v);
		}
	};
	
	protected View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			infoActionClickListener.onClick(v);
		}
	};
}
