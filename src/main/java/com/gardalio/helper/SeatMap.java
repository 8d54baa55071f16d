/*
 * Mutable model of one seat on a seat map. It holds the seat's own data, status, sector, price
 * list, tariff and ticket maps, side flags, image and screen rectangle, plus public price and
 * booking fields written directly. Setters store the given objects without copying them.
 */
package com.gardalio.helper;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

public class SeatMap {
	private HashMap<String, String> posto = null;
	private String status = null;
	private HashMap<String, Object> settore = null;
	private ArrayList<HashMap<String, String>> prezzo = null;
	private Boolean isDx = false;
	private Boolean isSx = false;
	private Drawable image = null;
	/**
	 * Public fields read and written directly; they start as 0, false, 0 and "0".
	 */
	public float price = 0;
	public boolean isBooking = false;
	public int idVend = 0;
	public String idbiglietto = "0";
	private Rect rect = null;
	private HashMap<String, String> tariffa = null;
	private HashMap<String, Object> ticketo = null;
	
    //GETTER E SETTER
	public void setPosto(HashMap<String, String> id) {
		posto = id;
	}
	public HashMap<String, String> getPosto() {
		return posto;
	}
	public void setStatus(String value) {
		// Trims the value, so a null status throws NullPointerException.
		status = value.trim();
	}
	public String getStatus() {
		return status;
	}	
	public void setSettore(HashMap<String, Object> value) {
		settore = value;
	}
	public HashMap<String, Object> getSettore() {
		return settore;
	}	
	public void setPrezzo(ArrayList<HashMap<String, String>> value) {
		prezzo = value;
	}
	/**
	 * Returns a new list without the entries whose tipo is SKIN; the stored list is unchanged and
	 * the kept maps are shared. prezzo must already be set and every entry needs a tipo, or this
	 * throws.
	 */
	public ArrayList<HashMap<String, String>> getPrezzo() {
		ArrayList<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < prezzo.size(); i++) {
			if (!prezzo.get(i).get("tipo").equals("SKIN"))
				tmp.add(prezzo.get(i));
		}
		return tmp;
	}	
	public void setImage(Drawable value) {
		image = value;
	}
	public Drawable getImage() {
		return image;
	}
	public void setIsDx(Boolean value) {
		isDx = value;
	}
	public Boolean getIsDx() {
		return isDx;
	}
	public void setIsSx(Boolean value) {
		isSx = value;
	}
	public Boolean getIsSx() {
		return isSx;
	}	
	public void setRect(Rect value) {
		rect = value;
	}
	public Rect getRect() {
		return rect;
	}
	public void setTariffa(HashMap<String, String> value) {
		tariffa = value;
	}
	public HashMap<String, String> getTariffa() {
		return tariffa;
	}	
	public void setTicketo(HashMap<String, Object> value) {
		ticketo = value;
	}
	public HashMap<String, Object> getTicketo() {
		return ticketo;
	}	
}
