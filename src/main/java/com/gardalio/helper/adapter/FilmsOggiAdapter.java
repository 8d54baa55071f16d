/*
 * Binds film entries, each a map of strings, into recycled rows that show a poster, title,
 * description and running time. Each row keeps a holder of its views as its tag. The row and the
 * showtimes button forward clicks to the base adapter's item listener, and the info button
 * forwards them to the info listener. Every one of these views carries the holder, so a handler
 * reads the entry and its position from it. The poster URL is built either from the entry's title
 * hash or from the state manager's current cinema plus the film code, and Picasso loads it
 * asynchronously.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class FilmsOggiAdapter<T extends HashMap<String,String>> extends CommonAdapter<T> {

	private Fragment fParent;
	
	/**
	 * itemActionClickListener is looked up only when a click happens, so it uses whatever listener
	 * the base adapter holds at that moment, even one set after this adapter was built.
	 */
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
	
	public FilmsOggiAdapter() {
		super();
	}

	public FilmsOggiAdapter(Context context) {
		super(context);
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	public View getView(int position, View convertView, ViewGroup parent) {

        // The position indexes the base adapter's items list directly; there are no header or
        // section offsets.
        final T t = items.get(position);
        // The image callbacks below keep this row's own holder.
        final PointsHolder holder;

        if (convertView == null) {
			
			convertView = View.inflate(context, R.layout.fragment_film_cell, null);
			
	       	holder = new PointsHolder();
        	// The holder stores the entry and position so that a click handler, given the holder
        	// through a view's tag, knows which film was tapped.
        	holder.t = t;
        	holder.position = position; 

        	holder.image = (ImageView) convertView.findViewById(R.id.cell_image);
        	holder.progress = (ProgressBar) convertView.findViewById(R.id.cell_image_progress);
        	holder.nome = (TextView) convertView.findViewById(R.id.cell_nome);
        	holder.description = (TextView) convertView.findViewById(R.id.cell_descr);
        	holder.durata = (TextView) convertView.findViewById(R.id.cell_durata);
        	holder.scheda = (Button) convertView.findViewById(R.id.cell_scheda);
        	holder.orari = (Button) convertView.findViewById(R.id.cell_orari);

        	convertView.setTag(holder);
        	convertView.setOnClickListener(onClickListener);
        	convertView.setClickable(true);
        	
        } else {
        	// A recycled row keeps its holder but must point it at the new entry. Otherwise clicks
        	// and the field reads below would use the film the row showed before.
        	holder = (PointsHolder) convertView.getTag();
        	holder.t = t;
        	holder.position = position; 
        }

        // The buttons are rewired on every bind, for new and recycled rows alike. Their tag is the
        // holder, not the entry, so handlers read holder.t.
        holder.scheda.setTag(holder);
        holder.scheda.setOnClickListener(infoClickListener);
        holder.scheda.setClickable(true);
        
        holder.orari.setTag(holder);
        holder.orari.setOnClickListener(onClickListener);
        holder.orari.setClickable(true);
        
        MyStateManager mydata = ((DataManager)context.getApplicationContext()).getStateManager();
		
		HashMap<String,String> point = holder.t;
		
			// A hash makes idcinema and iCodFilm stay "0". With no hash, no current cinema and
			// SingleCinema off, all three values keep these defaults.
			String url = "";
			String idcinema = "0";
			String iCodFilm = "0"; 
			String hash="";
			
			// A missing key, a null value and an empty hash are treated the same and fall through
			// to the cinema and film-code branch.
			if (point.containsKey("HashTitoloFilm") && point.get("HashTitoloFilm") != null && !point.get("HashTitoloFilm").equals("")) {
				hash = point.get("HashTitoloFilm");
			} else {
				if (mydata.getCurCinema() != null) {
					idcinema = mydata.getCurCinema().get("id_cinema");
					iCodFilm = point.get("iCodFilm");
				} else {
					if (Constants.SingleCinema) {
						idcinema = "0";
						iCodFilm = point.get("iCodFilm");
					}
				}
			}
			
			// For example, hash "abc" gives idcinema=0&idevento=0&hash=abc. With no hash, cinema
			// "12" and film "345", it gives idcinema=12&idevento=345 with an empty hash.
			url = "http://mobile.posters.example/iphone/HandlerLocandina.ashx?idcinema=" + idcinema + "&idevento=" + iCodFilm + "&t=0&i=png-s&hash=" + hash;
			
			// Either outcome hides the progress bar. A failed load shows the non_poster drawable
			// in place of the poster. The list is redrawn only when the row changed: a redraw binds
			// the row again, and an image already in memory calls back at once.
			Picasso.with(context).load(url).into(holder.image, new com.squareup.picasso.Callback() {
		        @Override
		        public void onSuccess() {
		        	if (holder.progress != null && holder.image != null
		        			&& (holder.progress.getVisibility() != View.INVISIBLE || holder.image.getVisibility() != View.VISIBLE)) {
		        		holder.progress.setVisibility(View.INVISIBLE);
	            		holder.image.setVisibility(View.VISIBLE);
	            		notifyDataSetChanged();
		        	}
	            }
		        
		        @Override
			    public void onError() {
		        	if (holder.progress != null && holder.image != null) {
		        		boolean changed = holder.progress.getVisibility() != View.INVISIBLE || holder.image.getVisibility() != View.VISIBLE;
			        	holder.progress.setVisibility(View.INVISIBLE);
			        	holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.non_poster));
			        	holder.image.setVisibility(View.VISIBLE);
	            		if (changed) notifyDataSetChanged();
		        	}
			    }
			});
		
		// Each text is set only when its key is present and non-empty; otherwise the view's
		// current text is left as it is.
		if (point.containsKey("TitoloFilm") && !point.get("TitoloFilm").equals("")) {
			holder.nome.setText(point.get("TitoloFilm"));
		}
		
		if (point.containsKey("Descrizione") && !point.get("Descrizione").equals("")) {
			holder.description.setText(point.get("Descrizione"));
		}
		
		if (point.containsKey("Durata") && !point.get("Durata").equals("")) {
			// The localized label is wrapped in <b> and followed by the raw value. A value of 120
			// renders as a bold label and colon, then 120.
			holder.durata.setText(Html.fromHtml("<b>" + context.getString(R.string.Durata) + ":</b> " + point.get("Durata")));
		}
					
		return convertView;
		
	}
	
	public void setFParent(Fragment f) {
		fParent = f;
	}
	
	/**
	 * An inner class, not a static nested one, so that it can hold an entry of the adapter's type
	 * T. It caches the row's views to spare a findViewById lookup on every bind.
	 */
	public class PointsHolder {
		
		public TextView nome, description, durata;
		public ImageView image;
		public ProgressBar progress;
		public Button scheda, orari;
        public T t;
		public int position;
		
    }

}
