/*
 * Fetches the film list for the current cinema, or for cinema "0" in single-cinema mode, and hands
 * it to a callback sorted by title. getFullData writes the request URL into the url field and
 * starts an XMLParse task. Its doInBackground reads that field, downloads the XML and turns each
 * "Films" element into a map from child tag name to text. onPreExecute and onPostExecute run on
 * the UI thread around it: they show a blocking progress dialog, then call onAPIGetFilmsOk with
 * the sorted list or onAPIGetFilmsError. The context must be an AppCompatActivity whose
 * application object is a DataManager, since both are cast.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIGetFilms {

	/**
	 * Called from onPostExecute once the task has finished; every error call in this class passes
	 * an empty string as the status.
	 */
	public static interface APIGetFilmsCallback {
		public void onAPIGetFilmsOk(ArrayList<HashMap<String, String>> films);
		public void onAPIGetFilmsError(String status);
	}

	protected Context context;
	/**
	 * Kept per instance; a second call on the same instance before the task reads it can
	 * redirect the earlier request.
	 */
	private String url = "";
	private APIGetFilmsCallback mFragmentCallback;

	public APIGetFilms(Context context, APIGetFilmsCallback fragmentCallback)
	{
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}
	/**
	 * Returns at once, and the result arrives only through the callback. Outside single-cinema
	 * mode the state manager must hold a current cinema, or the get call throws
	 * NullPointerException. For cinema 12 the URL ends in id_cinema=12.
	 */
	public void getFullData()
	{
		DataManager dM = (DataManager)context.getApplicationContext();
		MyStateManager mM = dM.getStateManager();
		String idcinema = Constants.SingleCinema ? "0" : mM.getCurCinema().get("id_cinema");
		url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/_getFilmsFG?id_cinema=" + idcinema;
		if("0".equals("8888"))
		{
			url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/_getFilms?id_cinema=" + idcinema;
		}
		if(Constants.DEBUG)
			Log.d("APIGetFilms",  url);
		// The task is given no arguments; doInBackground reads url when it runs.
		new XMLParse().execute();
	}

	/**
	 * Orders film maps case-insensitively, so "alien" and "Alien" compare equal and "b" sorts
	 * after "A".
	 */
	public class CustomComparator implements Comparator<HashMap<String, String>> {
		@Override
		public int compare(HashMap<String, String> a, HashMap<String, String> b) {
			// Sorts on the normalised title, which the parser sets on every film it keeps.
			return a.get("TitoloFilm2").compareToIgnoreCase( b.get("TitoloFilm2") );
		}
	}

	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Each execute uses a new task, so pDialog starts null and a dialog is shown. It is
			// not cancellable and stays until onPostExecute dismisses it on either outcome.
			if (pDialog == null || pDialog.isShowing() == false) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Loading));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		protected ArrayList<HashMap<String, String>> doInBackground(String... args)
		{
			ArrayList<HashMap<String, String>> filmList = new ArrayList<HashMap<String, String>>();
			try
			{
				HashMap<String, String> curDict = null;

				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts are 30000 ms, 30 seconds each. A timeout is an
				// IOException and ends in the error callback.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				// The whole body is read into memory and parsed whatever the HTTP status was. A
				// body that is not XML makes the parser throw, and the inner catch then leads to a
				// null result.
				String xml = EntityUtils.toString(httpEntity);

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = factory.newPullParser();
					parser.setInput(new StringReader(xml));

					String lastElement = null;
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String name = parser.getName();

						switch (eventType){
							case XmlPullParser.START_TAG:
								lastElement = "";
								// Elements before the first Films start tag are ignored because
								// curDict is still null. A new map at each Films start keeps the
								// films separate.
								if(name.equals("Films")) {
									curDict = new HashMap<String, String>();
								}
								break;
							case XmlPullParser.END_TAG:
								if(name.equals("Films")){
									// Empty "Films" elements and films without a title are skipped,
									// so every film in the list has a "TitoloFilm2" to sort on.
									if(curDict.isEmpty() == false && curDict.get("TitoloFilm") != null) {
										if(curDict.containsKey("TitoloFilm") && curDict.get("TitoloFilm") != null)
											curDict.put("TitoloFilm2", MyStateManager.fixFilmName(curDict.get("TitoloFilm")));

										filmList.add(curDict);
									}
								} else if (name.equals("filmList")){
									// The list is returned only at the closing filmList tag. If
									// the document ends without one, the loop finishes and the
									// method returns null, which is reported as an error even when
									// films were parsed.
									return filmList;
								} else if(curDict != null && name != null && lastElement != null) {
									// Stores the element's own text, so a child with no text of
									// its own is stored empty.
									curDict.put(name, lastElement);
								}
								break;
							// Whitespace between tags also arrives as TEXT, so lastElement can
							// hold it until the next start tag clears it.
							case XmlPullParser.TEXT:
								lastElement = parser.getText();
								break;
						}
						eventType = parser.next();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached after any caught failure, or when no filmList element closes.
			return null;
		}

		protected void onPostExecute(final ArrayList<HashMap<String, String>> films)
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// Only null counts as failure; an empty list still goes to onAPIGetFilmsOk.
			if(films == null) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetFilmsError("");
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						// Sorts the returned list in place, so the callback receives that same
						// list object ordered by TitoloFilm2.
						Collections.sort(films, new CustomComparator());
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetFilmsOk(films);
						}
					}
				});
			}
		}

	}
}
