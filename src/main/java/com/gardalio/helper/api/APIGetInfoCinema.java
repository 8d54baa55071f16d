/*
 * Loads the details of the current cinema, or of cinema "0" in single-cinema mode, and passes them
 * to a callback as a flat map from tag name to text. getFullData writes the request URL into the
 * url field and starts an XMLParse task. The task downloads the XML and collects the descendants
 * of the first "InfoCinema" element. A blocking dialog is shown on the UI thread during the
 * request. Afterwards the task calls onAPIGetInfoCinemaOk with a non-empty map or
 * onAPIGetInfoCinemaError with an empty status. The context must be an AppCompatActivity whose
 * application object is a DataManager.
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

public class APIGetInfoCinema {

	public static interface APIGetInfoCinemaCallback {
		public void onAPIGetInfoCinemaOk(HashMap<String, String> infoCinema);
		public void onAPIGetInfoCinemaError(String status);
	}

	protected Context context;
	/**
	 * Kept per instance; a later call on the same instance overwrites the URL before an
	 * earlier task reads it.
	 */
	private String url = "";
	private APIGetInfoCinemaCallback mFragmentCallback;

	public APIGetInfoCinema(Context context, APIGetInfoCinemaCallback fragmentCallback)
	{
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}
	/**
	 * Returns at once; for cinema 12 the URL ends in _getInfoCinema?idcinema=12. Outside
	 * single-cinema mode a current cinema must be set, or the get call throws
	 * NullPointerException.
	 */
	public void getFullData()
	{
		DataManager dM = (DataManager)context.getApplicationContext();
		MyStateManager mM = dM.getStateManager();
		String idcinema = Constants.SingleCinema ? "0" : mM.getCurCinema().get("id_cinema");
		url = "http://mobile.cinemaapi.example/iphone/WSC_Iphone.asmx/_getInfoCinema?idcinema=" + idcinema;
		if(Constants.DEBUG)
			Log.d("APIGetInfoCinema",  url);
		// No arguments are passed; the task reads url when it runs.
		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Each task starts with pDialog null, so the non-cancellable dialog is shown and stays
			// until onPostExecute dismisses it.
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
				// ends in the error callback.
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
								// Elements closing before this start tag are dropped, because
								// curDict stays null until here.
								if(name.equals("InfoCinema")) {
									curDict = new HashMap<String, String>();
								}
								break;
							case XmlPullParser.END_TAG:
								if(name.equals("InfoCinema")){
									// Returns at the first closing InfoCinema, so later InfoCinema
									// elements are never read. Nested descendants are flattened
									// into one map, and a repeated tag name keeps its last value.
									return curDict;
								} else if(curDict != null && name != null && lastElement != null) {
									// The value is the element's own text, empty when the child
									// element is empty.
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
			// Reached on a caught failure, or when no InfoCinema element closes.
			return null;
		}

		protected void onPostExecute(final HashMap<String, String> infoCinema)
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// An InfoCinema element with no children yields an empty map, which is treated the
			// same as a failure.
			if(infoCinema == null || infoCinema.size() == 0) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetInfoCinemaError("");
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetInfoCinemaOk(infoCinema);
						}
					}
				});
			}
		}
	}
}
