/*
 * Binds booking entries, maps from strings to objects, into rows that show the booking type, event
 * date, time and hall, title, a CODE_128 barcode of the pickup code, total price, seats and pickup
 * code. A holder of the row's views is stored as the row's tag and also kept in an adapter field
 * that each bind overwrites. A row click goes to the base adapter's item listener. Values are cast
 * to String as they are read, and the barcode bitmap comes from the application's state manager.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MyPrenotazioniAdapter<T extends HashMap<String,Object>> extends CommonAdapter2<T> {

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
	
	/**
	 * This field is shared by every bind: each getView call overwrites it with the holder of the
	 * row it is binding.
	 */
	private PointsHolder holder;
	
	public MyPrenotazioniAdapter() {
		super();
	}

	public MyPrenotazioniAdapter(Context context) {
		super(context);
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	public View getView(int position, View convertView, ViewGroup parent) {

        T t = items.get(position);

        if (convertView == null) {
			
			convertView = View.inflate(context, R.layout.fragment_myprenotazioni_cell, null);
			
	       	holder = new PointsHolder();
        	holder.t = t;
        	holder.position = position; 
        	
			holder.tipo = (TextView) convertView.findViewById(R.id.cell_tipo);
			holder.data = (TextView) convertView.findViewById(R.id.cell_data);
			holder.titolo = (TextView) convertView.findViewById(R.id.cell_titolo);
			holder.totale = (TextView) convertView.findViewById(R.id.cell_totale);
			holder.posti = (TextView) convertView.findViewById(R.id.cell_posti);
			holder.codice = (TextView) convertView.findViewById(R.id.cell_codice);
			holder.barcode = (ImageView) convertView.findViewById(R.id.cell_barcode);
        	
        	convertView.setTag(holder);
        	convertView.setOnClickListener(onClickListener);
        	convertView.setClickable(true);
        	
        } else {
        	// A recycled row's holder is pointed at the new entry and position so that clicks
        	// report the booking now shown.
        	holder = (PointsHolder) convertView.getTag();
        	holder.t = t;
        	holder.position = position; 
        }
        
        MyStateManager mydata = ((DataManager)context.getApplicationContext()).getStateManager();
		
		HashMap<String,Object> point = holder.t;
		
        // A null entry returns the row unchanged, still showing whatever it was last bound to.
        if (point!=null) {
			
			// Only the three known type strings set a label, each upper-cased; any other value
			// leaves tipo's text as it was.
			if (point.get("TIPO_PRENOTAZIONE").equals("PRENOTAZIONE")) {
				holder.tipo.setText(context.getString(R.string.TipoPrenotazione).toUpperCase());
			} else if (point.get("TIPO_PRENOTAZIONE").equals("CINECARD")) {
				holder.tipo.setText(context.getString(R.string.TipoCinecard).toUpperCase());
			} else if (point.get("TIPO_PRENOTAZIONE").equals("CREDIT CARD")) {
				holder.tipo.setText(context.getString(R.string.TipoAcquisto).toUpperCase());
			}
			
			// DataEvento is read as dd-MM-yyyy and shown in long form with weekday and month names
			// in the default locale. A date that does not parse is logged and shown as it came.
			SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy");
			Date data = null;

			try {
				data = date.parse((String)point.get("DataEvento"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat dateForDisplaying = new SimpleDateFormat("EEEE dd MMMM yyyy");
			String giorno = data != null ? dateForDisplaying.format(data) : (String)point.get("DataEvento");
			
			// The hall name is upper-cased and its "SALA " prefix removed, so "Sala 3" becomes
			// "3". A null or empty Sala falls back to the raw iCodSala value.
			if (point.get("Sala")!=null && !point.get("Sala").equals("")) {
				holder.data.setText(Html.fromHtml(giorno + " - " + point.get("OraEvento") + " - <b>" + context.getString(R.string.Sala) + ":</b> " + point.get("Sala").toString().toUpperCase().replace("SALA ", "")));
			} else {
				holder.data.setText(Html.fromHtml(giorno + " - " + point.get("OraEvento") + " - <b>" + context.getString(R.string.Sala) + ":</b> " + point.get("iCodSala")));
			}
			
			holder.titolo.setText(((String)point.get("Titolo")).toUpperCase());
			
			//generiamo il barcode
			try {
				// No bitmap is set when encoding throws WriterException, so the image view keeps
				// its previous content.
				holder.barcode.setImageBitmap(mydata.encodeAsBitmap((String)point.get("CODICE_RITIRO"), BarcodeFormat.CODE_128, 600, 300));
				
			} catch (WriterException e) {
				e.printStackTrace();
			}
			
			// DecimalFormat uses the default locale's symbols, and the replace turns any dot into
			// a comma. For example, "12.5" parses to 12.5, formats as "12.50" and is shown as
			// "12,50 €".
			DecimalFormat nf = new DecimalFormat("0.00");
		    holder.totale.setText(Html.fromHtml("<b>" + context.getString(R.string.Totale) + ":</b> " + nf.format(Float.parseFloat((String)point.get("prezzoTotale"))).replace(".", ",") + " €"));
			
			holder.posti.setText(Html.fromHtml("<b>" + context.getString(R.string.Posti) + ":</b> " + point.get("listaPosti")));
			holder.codice.setText(Html.fromHtml("<b>" + context.getString(R.string.CodiceRitiro) + ":</b> " + point.get("CODICE_RITIRO")));
		}
					
		return convertView;
		
	}
	
	public void setFParent(Fragment f) {
		fParent = f;
	}
	
	public class PointsHolder {
		
        public T t;
        public int position;
		public TextView tipo, titolo, data, totale, posti, codice;
		public ImageView barcode;
		
    }

}
