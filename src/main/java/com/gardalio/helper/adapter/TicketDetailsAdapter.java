/*
 * Binds each ticket map of the inherited item list to one reused row, turning the raw date, hall
 * and price fields into display text. The fiscal flag decides only whether the fare and seal lines
 * are filled; setLine hides any line whose value is empty, so one layout serves both kinds of
 * rows.
 */
package com.gardalio.helper.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.webtic2.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Ticket lines of one booking or purchase, one row per seat. fiscal=false: the booking's own
 * ElencoBiglietti rows; fiscal=true: the "Ticket" records of APIGetTransactionInfo, which also
 * carry the fare (Biglietto) and the fiscal seal (SigilloFiscale). Rows are not clickable.
 */
public class TicketDetailsAdapter<T extends HashMap<String, Object>> extends CommonAdapter2<T> {

	private Fragment fParent;
	private boolean fiscal = false;

	public TicketDetailsAdapter(Context context) {
		super(context);
	}

	public void setFParent(Fragment f) {
		fParent = f;
	}

	public void setFiscal(boolean fiscal) {
		this.fiscal = fiscal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_ticketdetails_cell, parent, false);

		HashMap<String, Object> t = items.get(position);

		((TextView) convertView.findViewById(R.id.cell_titolo)).setText(text(t, "Titolo").toUpperCase());

		String data = text(t, "DataEvento");
		try {
			data = new SimpleDateFormat("EEEE dd MMMM yyyy").format(new SimpleDateFormat("dd-MM-yyyy").parse(data));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An empty Sala falls back to iCodSala; otherwise "Sala 3" or "sala 3" becomes "3".
		String sala = text(t, "Sala").equals("") ? text(t, "iCodSala") : text(t, "Sala").toUpperCase().replace("SALA ", "");
		((TextView) convertView.findViewById(R.id.cell_data)).setText(data + " - " + text(t, "OraEvento") + " - "
				+ context.getString(R.string.Sala) + ": " + sala);

		((TextView) convertView.findViewById(R.id.cell_posto)).setText(context.getString(R.string.Posto) + ": " + text(t, "IdPosto"));

		TextView prezzo = (TextView) convertView.findViewById(R.id.cell_prezzo);
		if (text(t, "Prezzo").equals("")) {
			prezzo.setVisibility(View.GONE);
		} else {
			// Prezzo and Supplemento must be plain numbers with a dot separator, since a
			// NumberFormatException here is not caught; for example "8.00" plus "1.50" shows "9,50
			// €".
			float value = Float.parseFloat(text(t, "Prezzo"));
			if (!text(t, "Supplemento").equals(""))
				value += Float.parseFloat(text(t, "Supplemento"));
			prezzo.setText(context.getString(R.string.Prezzo) + ": " + new DecimalFormat("0.00").format(value).replace(".", ",") + " \u20ac");
			prezzo.setVisibility(View.VISIBLE);
		}

		// Outside fiscal mode both values are empty, so these lines stay hidden even if the map
		// carries the keys.
		setLine((TextView) convertView.findViewById(R.id.cell_tariffa), R.string.Tariffa, fiscal ? text(t, "Biglietto") : "");
		setLine((TextView) convertView.findViewById(R.id.cell_sigillo), R.string.SigilloFiscale, fiscal ? text(t, "SigilloFiscale") : "");

		return convertView;
	}

	private void setLine(TextView view, int label, String value) {
		view.setText(context.getString(label) + ": " + value);
		// Visibility is set on every bind because a recycled row may hold a line shown for another
		// ticket.
		view.setVisibility(value.equals("") ? View.GONE : View.VISIBLE);
	}

	private static String text(HashMap<String, Object> t, String key) {
		// t must not be null; a missing or null value gives an empty string.
		return t.get(key) == null ? "" : t.get(key).toString().trim();
	}
}
