/*
 * Requests an order identifier from the payment service for the current cinema, or for "0" in
 * single-cinema mode, and passes it to a callback. getIdOrdine stores the HTTPS URL in the url
 * field and starts an XMLParse task. The task downloads the reply and takes the last text read
 * before the first closing "string" tag as the id. A blocking dialog is shown on the UI thread
 * during the request. Afterwards the task calls onAPIGetIdOrdineOk with a non-empty id or
 * onAPIGetIdOrdineError with an empty status. The context must be an AppCompatActivity whose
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

public class APIGetIdOrdine {

	public static interface APIGetIdOrdineCallback {
		public void onAPIGetIdOrdineOk(String idOrdine);
		public void onAPIGetIdOrdineError(String status);
	}

	protected Context context;
	/**
	 * Kept per instance, so overlapping calls on one instance read whichever URL was set last.
	 */
	private String url = "";
	private APIGetIdOrdineCallback mFragmentCallback;

	public APIGetIdOrdine(Context context, APIGetIdOrdineCallback fragmentCallback)
	{
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}
	/**
	 * Returns at once. For cinema 12 the URL ends in getIdOrdine?idcinema=12. Outside
	 * single-cinema mode a current cinema must be set, or the get call throws
	 * NullPointerException.
	 */
	public void getIdOrdine()
	{
		DataManager dM = (DataManager) context.getApplicationContext();
		MyStateManager mM = dM.getStateManager();
		String idcinema = Constants.SingleCinema ? "0" : mM.getCurCinema().get("id_cinema");
		url = "https://checkout.cinemaapi.example/iphone/WSC_Payment_SSB.asmx/getIdOrdine?";
		url += "idcinema=" + idcinema;
		if(Constants.DEBUG)
			Log.d("APIGetIdOrdine",  url);

		new XMLParse().execute();
	}

	private class XMLParse extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A fresh task starts with pDialog null, so the non-cancellable dialog is shown and
			// stays until onPostExecute dismisses it.
			if (pDialog == null || pDialog.isShowing() == false) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		protected String doInBackground(String... args)
		{
			try
			{
				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts are 30 seconds each. A timeout surfaces as an
				// IOException and leads to the error callback.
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
							// Start tags don't clear lastElement, so it holds the most recent text
							// in the document, wherever that text came from.
							case XmlPullParser.START_TAG:
								break;
							case XmlPullParser.END_TAG:
								// For a reply of <string>ABC</string> this returns "ABC". If no
								// text has been read before the closing tag, lastElement is still
								// null.
								if (name.equals("string")){
									return lastElement;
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
			// Reached on any caught failure, or when no string element closes; onPostExecute then
			// reports an error.
			return null;
		}

		protected void onPostExecute(final String idOrdine)
		{
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// Logged even when DEBUG is off; String.valueOf prints "null" for a missing id.
			Log.d("APIGetIdOrdine",  String.valueOf(idOrdine));

			// Both null and the empty string count as failure, so the success callback only ever
			// gets a non-empty id.
			if(idOrdine == null || idOrdine.equals("")) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetIdOrdineError("");
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if(mFragmentCallback!=null){
							mFragmentCallback.onAPIGetIdOrdineOk(idOrdine);
						}
					}
				});
			}
		}
	}
}
