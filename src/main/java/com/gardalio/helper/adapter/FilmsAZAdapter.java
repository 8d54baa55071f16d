/*
 * Binds a film list that mixes section headers and film rows. A map with a "section" value becomes
 * a header row; any other map becomes a film cell with poster, title, description, duration and
 * the scheda and orari buttons. The poster request uses the film's own hash if it has one, else
 * the current cinema from the application's state manager, else the single-cinema setting. Picasso
 * fills the poster and toggles the progress view through callbacks that ask for a rebind when the
 * row changed. The row and the orari button reach the item listener and the scheda button reaches
 * the info listener, each tagged with the row holder.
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

public class FilmsAZAdapter<T extends HashMap<String, String>> extends CommonAdapter<T> {
	
	private Fragment fParent;
	
	public class PointsHolder {
        public T t;
        public int position;
        public TextView nome;
        public ImageView image;
        public ProgressBar progress;
        public TextView description;
        public TextView durata;
        public Button scheda;
        public Button orari;
    }

	public FilmsAZAdapter() {
		super();
	}
	
	public FilmsAZAdapter(Context context) {
		super(context);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Returns type 1 for section headers and 0 for films; with a count of two types, header
		// and film layouts are never recycled into each other.
		return items.get(position).get("section") != null ? 1 : 0;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T t = items.get(position);
        // The image callbacks below keep this row's own holder.
        final PointsHolder holder;

        if(convertView == null) {
        	// Layout is chosen only when inflating; the view types above hand back a recycled view
        	// only to a row of the same type.
        	if (t.get("section") != null)
        		convertView = View.inflate(context, R.layout.fragment_film_header, null);
        	else
        		convertView = View.inflate(context, R.layout.fragment_filmaz_cell, null);
            holder = new PointsHolder();
            holder.t = t;
            holder.position = position;
            // In the header layout these lookups return null; a section row only shows its text.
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
            // A recycled view of the same type keeps its looked-up views; only the map and
            // position change.
            holder = (PointsHolder) convertView.getTag();
            holder.t = t;
            holder.position = position;
        }

        // Header rows return here, so the film-only holder fields, which are null in that layout,
        // are never touched.
        if (t.get("section") != null) {
        	((TextView) convertView.findViewById(R.id.cell_section)).setText(t.get("section"));
        	return convertView;
        }

        HashMap<String, String> point = holder.t;
        
        // Both buttons carry the row holder, so the receivers read the film map and its position
        // from the tapped button.
        holder.scheda.setTag(holder);
        holder.scheda.setOnClickListener(infoClickListener);
        holder.scheda.setClickable(true);
        
        holder.orari.setTag(holder);
        // Orari taps go to the same item listener as taps on the row itself.
        holder.orari.setOnClickListener(onClickListener);
        holder.orari.setClickable(true);
        
        // The application context must be a DataManager, or this cast throws.
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        
        // These defaults, an empty hash and zeros, stay in the request when no branch below
        // matches.
        String hash = "";
        String idcinema = "0";
        String icodfilm = "0";
        // A non-blank HashTitoloFilm wins; otherwise the current cinema's id pairs with iCodFilm;
        // otherwise single-cinema mode uses cinema 0. For example, with no hash, a current cinema
        // id of "12" and iCodFilm "345", the request carries idcinema=12, idevento=345 and an
        // empty hash.
        if (point.containsKey("HashTitoloFilm") && point.get("HashTitoloFilm") != null && !point.get("HashTitoloFilm").trim().equals("")){
        	hash = point.get("HashTitoloFilm");
        } else if (stateManager.getCurCinema() != null){
        	idcinema = stateManager.getCurCinema().get("id_cinema");
        	icodfilm = point.get("iCodFilm");
        } else if (Constants.SingleCinema){
        	idcinema = "0";
        	icodfilm = point.get("iCodFilm");
        }
        
		// The query carries idcinema, idevento and hash exactly as chosen above.
		String imgUrl = "http://mobile.posterhost.example/iphone/HandlerLocandina.ashx?idcinema="+idcinema+"&idevento="+icodfilm+"&t=0&i=png-s&hash="+hash;
        // The callback updates the row it was started for.
        Picasso.with(context).load(imgUrl).into(holder.image, new Callback(){
			@Override
			public void onSuccess() {
				// The null checks cover a layout without these views; work happens only while the
				// progress still shows or the image is still hidden.
				if(holder.progress != null && holder.image != null
						&& (holder.progress.getVisibility() != View.INVISIBLE || holder.image.getVisibility() != View.VISIBLE)) { 
					holder.progress.setVisibility(View.INVISIBLE); 
					holder.image.setVisibility(View.VISIBLE);
					// Redraws only when the row changed: a redraw binds the row again, and an
					// image already in memory calls back at once.
					notifyDataSetChanged();
				} 
			}
			@Override
			public void onError() {
				// On failure the placeholder drawable replaces the poster. The rebind happens only
				// when visibility changed, so the load a rebind starts, if it fails again,
				// triggers no further rebind.
				if(holder.progress != null && holder.image != null) { 
					boolean changed = holder.progress.getVisibility() != View.INVISIBLE || holder.image.getVisibility() != View.VISIBLE;
					holder.progress.setVisibility(View.INVISIBLE); 
					holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.non_poster));
					holder.image.setVisibility(View.VISIBLE);
					if(changed) notifyDataSetChanged();
				} 
			}
        });
        
		// Each text field is written only when its key holds a non-empty value.
		if (point.containsKey("TitoloFilm") && !point.get("TitoloFilm").equals(""))
			holder.nome.setText(point.get("TitoloFilm"));
		if (point.containsKey("Descrizione") && !point.get("Descrizione").equals(""))
			holder.description.setText(point.get("Descrizione"));
		// The R.string.Durata label is rendered in bold before the value, so "120" shows as that
		// label, a colon, then 120.
		if (point.containsKey("Durata") && !point.get("Durata").equals(""))
			holder.durata.setText(Html.fromHtml("<b>"+context.getString(R.string.Durata)+":</b> "+point.get("Durata")));
			
        return convertView;
    }
	
	public void setFParent(Fragment f){
		fParent = f;
	}
	
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks for null, so a tap before a listener is set does nothing.
			if (itemActionClickListener != null)
				itemActionClickListener.onClick(v);
		}
	};
	
	protected View.OnClickListener infoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same guard for the info receiver, which gets scheda taps tagged with the row holder.
			if (infoActionClickListener != null)
				infoActionClickListener.onClick(v);
		}
	};
}
