/*
 * Builds a GET request for a show list from the shared state manager's current cinema and film,
 * then runs it on an AsyncTask that shows a blocking progress dialog, downloads the XML, flattens
 * each record into a string map and passes the list or an error to the callback. getData stores
 * the url in a field that the task reads when its background step runs. The Context must be an
 * AppCompatActivity, since the dialog and the final cast rely on it.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches the shows of the current film (iCodFilm) at the current cinema: one map per
 * "Programmazione" record, list ended by "ProgrammazioneList"; callbacks run on the UI thread.
 */
public class APIGetProgrammazione {

	public static interface APIGetProgrammazioneCallback {
		public void onAPIGetProgrammazioneOk(ArrayList<HashMap<String, String>> array);
		public void onAPIGetProgrammazioneError(String error);
	}

	protected Context context;
	private String url = "";
	private APIGetProgrammazioneCallback mFragmentCallback;

	public APIGetProgrammazione(Context context, APIGetProgrammazioneCallback fragmentCallback)
	{
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}

	public void getFullData()
	{
		// APIGetProgrammazioneFromFilm calls getData with another method, parameter and film key;
		// this one sends iCodFilm as idfilm.
		getData("_getProgrammazione", "idfilm", "iCodFilm");
	}

	/** Asks the method for the current cinema, sending the current film's filmKey as param. */
	void getData(String method, String param, String filmKey)
	{
		MyStateManager mM = ((DataManager)context.getApplicationContext()).getStateManager();
		// Single-cinema builds always send idcinema 0; otherwise the current cinema map, and in
		// every case the current film map, must already be set in the state manager.
		String idcinema = Constants.SingleCinema ? "0" : mM.getCurCinema().get("id_cinema");
		url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/" + method + "?idcinema=" + Uri.encode(idcinema)
				+ "&" + param + "=" + Uri.encode(mM.getCurFilm().get(filmKey));
		if(Constants.DEBUG)
			Log.d("APIGetProgrammazione", url);
		// AsyncTask.execute must be called on the UI thread, where onPreExecute then shows the
		// dialog.
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getString(R.string.Loading));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected ArrayList<HashMap<String, String>> doInBackground(String... args)
		{
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				// 30-second limits for connecting and for each read; the dialog cannot be
				// cancelled, so the user waits up to these.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
				HttpEntity httpEntity = httpResponse.getEntity();
				String xml = EntityUtils.toString(httpEntity);

				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new StringReader(xml));
				HashMap<String, String> curDict = null;
				String text = null;
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					switch (eventType){
						case XmlPullParser.START_TAG:
							// text is cleared at every start and end tag, so only the text
							// directly inside a leaf element is stored and whitespace between tags
							// is dropped.
							text = null;
							if(name.equals("Programmazione"))
								curDict = new HashMap<String, String>();
							break;
						case XmlPullParser.TEXT:
							text = parser.getText();
							break;
						case XmlPullParser.END_TAG:
							if(name.equals("Programmazione")){
								if(curDict != null && !curDict.isEmpty())
									list.add(curDict);
								curDict = null;
							} else if (name.equals("ProgrammazioneList")){
								// The list is returned only when ProgrammazioneList closes; a
								// document that ends without it leaves the loop and yields null,
								// which reports an error.
								return list;
							} else if(curDict != null && text != null) {
								// Each leaf inside a record becomes key = element name, value =
								// trimmed text; a repeated name keeps the last value, and empty
								// elements add no key.
								curDict.put(name, text.trim());
							}
							text = null;
							break;
					}
					eventType = parser.next();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(final ArrayList<HashMap<String, String>> array)
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			((AppCompatActivity)context).runOnUiThread(new Runnable() {
				public void run() {
					if(mFragmentCallback == null)
						return;
					// null reports an error with an empty message; an empty list still counts as
					// success.
					if(array == null)
						mFragmentCallback.onAPIGetProgrammazioneError("");
					else
						mFragmentCallback.onAPIGetProgrammazioneOk(array);
				}
			});
		}
	}
}
