/*
 * Fetches one film's details, looked up either by a title hash or by cinema and film ids, and
 * passes them to a callback as a map from tag name to text. Both entry points set the shared url
 * field and start an XMLParse task. The task downloads the XML and collects the descendants of the
 * first "evento" element. A blocking dialog is shown on the UI thread during the request.
 * Afterwards the task calls onAPIGetInfoFilmOk with a non-empty map or onAPIGetInfoFilmError with
 * an empty status. The context must be an AppCompatActivity.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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

public class APIGetInfoFilm {

	public static interface APIGetInfoFilmCallback {
		public void onAPIGetInfoFilmOk(HashMap<String, String> infoFilm);
		public void onAPIGetInfoFilmError(String status);
	}

	protected Context context;
	/**
	 * Kept per instance, so the two request methods share one URL; the most recent
	 * assignment wins for any task of this instance not yet running.
	 */
	private String url = "";
	private APIGetInfoFilmCallback mFragmentCallback;

	public APIGetInfoFilm(Context context, APIGetInfoFilmCallback fragmentCallback)
	{
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}
	/**
	 * Casts the application context to DataManager, so it must be one. The hash is appended
	 * without encoding and must already be valid in a query string; hash abc gives a URL ending in
	 * hash_titolo=abc.
	 */
	public void getInfoFromHash(String hash)
	{
		DataManager dM = (DataManager) context.getApplicationContext();
		dM.getStateManager();
		url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/_getInfoFilmFromHash?hash_titolo=" + hash;
		if(Constants.DEBUG)
			Log.d("APIGetInfoFilm",  url);

		new XMLParse().execute();
	}

	/**
	 * Ids are appended as given: idCinema 12 and idFilm 345 give idcinema=12&idfilm=345. This
	 * method reads no application state.
	 */
	public void getInfoFromIdCinemaAndFilm(String idCinema, String idFilm)
	{
		url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/_getInfoFilm?idcinema=" + idCinema + "&idfilm=" + idFilm;
		if(Constants.DEBUG)
			Log.d("APIGetInfoFilm",  url);
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A new task starts with pDialog null, so the non-cancellable dialog is shown and
			// remains until onPostExecute dismisses it.
			if (pDialog == null || pDialog.isShowing() == false) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Loading));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		protected HashMap<String, String> doInBackground(String... args)
		{
			try
			{
				HashMap<String, String> curDict = null;

				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts are 30 seconds each; a timeout is an IOException and
				// leads to the error callback.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet httpGet = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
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
								// Each evento start tag opens a fresh map. Elements closing before
								// the first one are ignored because curDict is null.
								if(name.equals("evento")) {
									curDict = new HashMap<String, String>();
								}
								break;
							case XmlPullParser.END_TAG:
								if(name.equals("evento")){
									// Returns at the first closing evento, so later ones are never
									// read. Nested descendants are flattened into the map, and a
									// repeated tag name keeps its last value.
									return curDict;
								} else if(curDict != null && name != null && lastElement != null) {
									// Each closing tag records its own text, so an empty child is
									// recorded empty.
									curDict.put(name, lastElement);
								}
								break;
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
			// Reached on a caught failure, or when no evento element closes.
			return null;
		}

		protected void onPostExecute(final HashMap<String, String> infoFilm)
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// An evento element with no children gives an empty map, which is reported as an error
			// just like null.
			if(infoFilm == null || infoFilm.size() == 0) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetInfoFilmError("");
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetInfoFilmOk(infoFilm);
						}
					}
				});
			}
		}
	}
}
