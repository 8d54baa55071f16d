/*
 * Holds app-wide session state in one object: the cinema, film, event, seats, prices, promo, login
 * and home-tab choices that screens set and read through plain accessors, plus a few static flags
 * shared by every instance. It also bundles helpers. One is a per-install random id, cached in a
 * static field and kept in SharedPreferences. Another is a favourite-cinema list stored as one
 * serialized string under the key CinemaPrefs2. The rest tidy cinema and film names, draw ZXing
 * barcodes into a Bitmap and tint drawables with colour resources. Each favourites method reopens
 * the preferences and reads or rewrites the whole list, so nothing is cached between calls.
 */
package com.gardalio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.gardalio.webtic2.R;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;

public class MyStateManager {

	/*PUBLIC PROPERTY*/
	public Tracker tracker;
	/**
	 * Static, so these flags and ids belong to the class and are shared by all instances. They
	 * start as false and empty strings.
	 */
	public static Boolean showCinema = false;
	public static String showCinemaId = "";
	public static Boolean showFilm = false;
	public static Boolean showSchedaFilm = false;
	public static String showFilmId = "";
	
	
	public BaseContainerFragment curFragment;
	/**
	 * In-memory list kept through its accessors. It is separate from the stored favourites that
	 * getPreferiti reads, and neither is updated from the other here.
	 */
	private ArrayList<HashMap<String,String>> preferitiCinema;
	private HashMap<String,String> curCinema;
	private HashMap<String,String> curCinemaInfo;
	private HashMap<String,Object> curMap;
	private HashMap<String,String> curFilm;
	private HashMap<String,String> curEvento;
	private ArrayList<SeatMap> curPosti;
	private String acquistaprenota;
	private Location coordCur;
	private float curPrezzo = 0;
	private float curPrezzoPromo = 0;
	private HashMap<String, Object> promo;
	private String username;
	private String password;
	private boolean isLogged;
	private int homeTab;
	private int homeSubTab = -1;
		
	/*GETTER AND SETTER*/
	public Tracker getTracker() {
		return tracker; 
	}
	public void setCurFragment(BaseContainerFragment value) {
		curFragment = value;
	}
	public BaseContainerFragment getCurFragment() {
		return curFragment;
	}	
	public void setPreferitiCinema(ArrayList<HashMap<String,String>> value) {
		preferitiCinema = value;
	}
	public ArrayList<HashMap<String,String>> getPreferitiCinema() {
		return preferitiCinema;
	}
	public void setCurCinema(HashMap<String,String> value) {
		curCinema = value;
	}
	public HashMap<String,String> getCurCinema() {
		return curCinema;
	}
	public void setCurCinemaInfo(HashMap<String,String> value) {
		curCinemaInfo = value;
	}
	public HashMap<String,String> getCurCinemaInfo() {
		return curCinemaInfo;
	}
	public void setCurMap(HashMap<String,Object> value) {
		curMap = value;
	}
	public HashMap<String,Object> getCurMap() {
		return curMap;
	}
	public void setCurFilm(HashMap<String,String> value) {
		curFilm = value;
	}
	public HashMap<String,String> getCurFilm() {
		return curFilm;
	}	
	public void setCurEvento(HashMap<String,String> value) {
		curEvento = value;
	}
	public HashMap<String,String> getCurEvento() {
		return curEvento;
	}
	public void setCurPosti(ArrayList<SeatMap> value) {
		curPosti = value;
	}
	public ArrayList<SeatMap> getCurPosti() {
		return curPosti;
	}
	public void setCoordCur(Location loc) {
		coordCur = loc;
	}
	public Location getCoordCur() {
		return coordCur;
	}	
	public void setAcquistaprenota(String value) {
		acquistaprenota = value;
	}
	public String getAcquistaprenota() {
		return acquistaprenota;
	}
	public void setCurPrezzo(float value) {
		curPrezzo = value;
	}
	public float getCurPrezzo() {
		return curPrezzo;
	}	
	public void setCurPrezzoPromo(float value) {
		curPrezzoPromo = value;
	}
	public float getCurPrezzoPromo() {
		return curPrezzoPromo;
	}
	public void setPromo(HashMap<String,Object> value) {
		promo = value;
	}
	public HashMap<String,Object> getPromo() {
		return promo;
	}
	public void setUsername(String value) {
		username = value;
	}
	public String getUsername() {
		return username;
	}	
	public void setPassword(String value) {
		password = value;
	}
	public String getPassword() {
		return password;
	}	
	public void setIsLogged(boolean value) {
		isLogged = value;
	}
	public boolean getIsLogged() {
		return isLogged;
	}
	public void setHomeTab(int value) {
		homeTab = value;
	}
	public int getHomeTab() {
		return homeTab;
	}
	public void setHomeSubTab(int value) {
		homeSubTab = value;
	}
	public int getHomeSubTab() {
		return homeSubTab;
	}
	
	/*UDID*/
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static String uniqueID = null;	
	/**
	 * Returns the same id on every call and across restarts. The static field is checked first,
	 * then the preferences file. Only if both are empty is a random UUID created, and it is
	 * committed synchronously before it is returned.
	 */
	public String GetUdid(Context context) {
	    if (uniqueID == null) {
	        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
	        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
	        if (uniqueID == null) {
	            uniqueID = UUID.randomUUID().toString();
	            SharedPreferences.Editor editor = sharedPrefs.edit();
	            editor.putString(PREF_UNIQUE_ID, uniqueID);
	            editor.commit();
	        }
	    }
	    return uniqueID;
	}	
	
	/*PREFERITI CINEMA*/
	public ArrayList<HashMap<String,String>> getPreferiti(Context context) {		
		// Each call wraps the CinemaPrefs2 file anew and reads the whole list back. The default is
		// a serialized empty list, so a first run yields an empty list rather than null.
		ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, context.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE));
		ArrayList<HashMap<String,String>> preferiti = null;
		try {
			preferiti = (ArrayList<HashMap<String,String>>) ObjectSerializer.deserialize(pref.getString("CinemaPrefs2", ObjectSerializer.serialize(new ArrayList<HashMap<String,String>>())));
		} catch (Exception e) {
			e.printStackTrace();
			// A stored value that cannot be read counts as no favourites, as addPreferiti does.
			preferiti = new ArrayList<HashMap<String,String>>();
		}
		return preferiti;
	}	
	/**
	 * Replaces the stored list with group as one value. If serialization throws, commit still runs
	 * with nothing put, so the old list stays.
	 */
	public void savePreferiti(Context context, ArrayList<HashMap<String,String>> group) {
		ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, context.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE));
		ObscuredSharedPreferences.Editor editor = pref.edit();
		try {
			editor.putString("CinemaPrefs2", ObjectSerializer.serialize(group));
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
	}		
	/**
	 * Appends group to the stored list and writes the list back. Nothing checks for an entry with
	 * the same id_cinema, so adding the same cinema twice stores two entries.
	 */
	public void addPreferiti(Context context, HashMap<String,String> group) {
		ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, context.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE));
		ObscuredSharedPreferences.Editor editor = pref.edit();
		ArrayList<HashMap<String,String>> preferiti = null;
		try {
			preferiti = (ArrayList<HashMap<String,String>>) ObjectSerializer.deserialize(pref.getString("CinemaPrefs2", ObjectSerializer.serialize(new ArrayList<HashMap<String,String>>())));
		} catch (Exception e) {
			e.printStackTrace();
			preferiti = new ArrayList<HashMap<String,String>>();
		}
		if (preferiti != null) {
			preferiti.add(group);
			try {
				editor.putString("CinemaPrefs2", ObjectSerializer.serialize(preferiti));
			} catch (Exception e) {
				e.printStackTrace();
			}
			editor.commit();
		}
	}
	/**
	 * Rewrites the list without any entry whose id_cinema equals group's, so all duplicates go
	 * together. If group has no id_cinema, nothing matches and the list is written back unchanged.
	 */
	public void delPreferiti(Context context, HashMap<String,String> group) {
		ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, context.getSharedPreferences("CinemaPrefs2", Context.MODE_PRIVATE));	
		ObscuredSharedPreferences.Editor editor = pref.edit();		
		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String,String>> p = getPreferiti(context);
		// Assumes every entry has an id_cinema key; otherwise this throws.
		for (int i = 0; i < p.size(); i++) {
			HashMap<String, String> itm = p.get(i);
			if (!itm.get("id_cinema").equals(group.get("id_cinema"))) {
				result.add(itm);			
			}
		}		
		try {
			editor.putString("CinemaPrefs2", ObjectSerializer.serialize(result));
		} catch (Exception e) {
			e.printStackTrace();
		}	
		editor.commit();	
	}	
	/**
	 * Linear scan that stops at the first entry with the same id_cinema. An empty store gives
	 * false.
	 */
	public boolean isPreferito(Context context, HashMap<String,String> cine) {
		boolean res = false;	
		ArrayList<HashMap<String,String>> p = getPreferiti(context);
		for (int i = 0; i < p.size(); i++) {
			if (p.get(i).get("id_cinema").equals(cine.get("id_cinema"))) {
				res = true;
				break;
			}
		}
		return res;
	}


	/*FIX NAME*/
	public String normalizeUciCinemaName(String cine) {
		String res = "UCI Cinemas ";
		if (!cine.toLowerCase().contains("gloria"))
			res = WordUtils.capitalize((res + cine.trim().toLowerCase().replace("uci ", ""))
					.replace("45 moncalieri", "moncalieri")
					.replace("cinemas ", "")).replace("Uci ", "UCI ");
		else 
			res = cine;
		return res;
	}
	/**
	 * Uppercases the title and strips known format tags from its start.
	 */
	public static String fixFilmName(String name) {
		String newname = name.toUpperCase();
		ArrayList<String> filters = new ArrayList<String>();
		filters.add("(O.V.) - ");
		filters.add("(O.V.) ");
		filters.add("IMAX 3D - ");
		filters.add("IMAX - ");
		filters.add("IMAX ");
		filters.add("3D - IMAX ");
		filters.add("3D - ");
		filters.add("3D ");
		filters.add("2D - ");
		filters.add("2D ");
		filters.add("ATMOS - ");
		filters.add("ATMOS ");
		// Each filter is tried once, in list order, against the name as already stripped. '(O.V.)
		// 3D - Dune' becomes '(O.V.) 3D - DUNE', then '3D - DUNE', then 'DUNE'. A tag listed
		// earlier than one it follows stays: '3D - (O.V.) X' ends as '(O.V.) X'.
		for (int i = 0; i < filters.size(); i++) {
			// startsWith only gates the step; replace then removes every occurrence of the tag,
			// including any later in the title.
			if (newname.startsWith(filters.get(i)))
				newname = newname.replace(filters.get(i), "");
		}
		return newname;
	}
	
	/*BARCODE*/
	public Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {		
	    // Null contents give null, and so does a format the writer rejects (the catch below). A
	    // WriterException from encoding reaches the caller.
	    if (contents == null) {
	        return null;
	    }
	    Map<EncodeHintType, Object> hints = null;
	    // A character-set hint is passed only when some character needs it; otherwise the writer
	    // keeps its default.
	    String encoding = guessAppropriateEncoding(contents);
	    if (encoding != null) {
	        hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
	        hints.put(EncodeHintType.CHARACTER_SET, encoding);
	    }
	    MultiFormatWriter writer = new MultiFormatWriter();
	    BitMatrix result;
	    try {
	        result = writer.encode(contents, format, img_width, img_height, hints);
	    }
	    catch (IllegalArgumentException iae) {
	        // Unsupported format
	        return null;
	    }
	    int width = result.getWidth();
	    int height = result.getHeight();
	    // Row-major buffer: the module at (x, y) sits at y * width + x, the layout setPixels reads
	    // with stride width.
	    int[] pixels = new int[width * height];
	    for (int y = 0; y < height; y++) {
	        int offset = y * width;
	        for (int x = 0; x < width; x++) {
	            pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
	        }
	    }
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    return bitmap;
	  }
	/**
	 * Returns UTF-8 as soon as any character is above 0xFF, outside the single-byte ISO-8859-1
	 * range. Text entirely within that range, or empty text, gives null, so no hint is set.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
	    for (int i = 0; i < contents.length(); i++) {
	        if (contents.charAt(i) > 0xFF) {
	            return "UTF-8";
	        }
	    }
	    return null;
	}
	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;
	
	/*SCALE COLORS*/
	public Drawable setPrimaryDrawableColor(Context context, Drawable mDrawable) {		
	    // Tints the drawable in place with PrimaryTextColor and returns the same object.
	    int iColor = context.getResources().getColor(R.color.PrimaryTextColor);
	    // Pulls each channel out as a 0..255 value: for 0xFF336699, red is 0x330000 / 0xFFFF = 51,
	    // green 0x6600 / 0xFF = 102 and blue 0x99 = 153.
	    int red = (iColor & 0xFF0000) / 0xFFFF;
	    int green = (iColor & 0xFF00) / 0xFF;
	    int blue = iColor & 0xFF;
	    // The matrix zeroes every input colour and adds the channels as constant offsets, while
	    // the alpha row copies the source alpha. Each pixel thus takes the resource colour and
	    // keeps its own transparency.
	    float[] matrix = { 0, 0, 0, 0, red
	                     , 0, 0, 0, 0, green
	                     , 0, 0, 0, 0, blue
	                     , 0, 0, 0, 1, 0 };
	    ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
	    mDrawable.setColorFilter(colorFilter);
		return mDrawable;
	}
	public Drawable setActionBarDrawableColor(Context context, Drawable mDrawable) {		
	    // Same tinting as setPrimaryDrawableColor, using NavigationTextColor.
	    int iColor = context.getResources().getColor(R.color.NavigationTextColor);
	    int red = (iColor & 0xFF0000) / 0xFFFF;
	    int green = (iColor & 0xFF00) / 0xFF;
	    int blue = iColor & 0xFF;
	    float[] matrix = { 0, 0, 0, 0, red
	                     , 0, 0, 0, 0, green
	                     , 0, 0, 0, 0, blue
	                     , 0, 0, 0, 1, 0 };
	    ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
	    mDrawable.setColorFilter(colorFilter);
		return mDrawable;
	}

}
