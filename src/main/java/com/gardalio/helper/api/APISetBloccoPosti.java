/*
 * Locks the seats currently selected in the shared state for a session by posting a form-encoded
 * request and reporting success or failure through a callback. bloccoPosti joins the seat ids,
 * sets the url field and starts XMLParse. The task shows a blocking dialog, posts the form off the
 * main thread and returns the text of the first short element in the reply. A reply of 0 counts as
 * success. Anything else, including no reply at all, is reported as an error.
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
import com.gardalio.helper.SeatMap;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetBloccoPosti {
	protected Context context;
	/**
	 * Set by bloccoPosti before the task starts and read in doInBackground on the background
	 * thread.
	 */
	private String url = "";
	private APISetBloccoPostiCallback mFragmentCallback;

	public APISetBloccoPosti(Context context, APISetBloccoPostiCallback fragmentCallback) {
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}

	/**
	 * Expects at least one seat in getCurPosti. The ids are joined with ; and the trailing
	 * separator is cut off, so seats A1 and A2 give A1;A2. With an empty list, substring(0, -1)
	 * throws StringIndexOutOfBoundsException.
	 */
	public void bloccoPosti(String session) {
		DataManager state = ((DataManager)this.context.getApplicationContext());
		MyStateManager stateManager = state.getStateManager();

		url = "https://mobile.boxoffice.example/iphone/WSC_Iphone.asmx/setBloccoPostiIPH";
		if (Constants.DEBUG) Log.d("APISetBloccoPosti", url);

		String elencoposti = "";
		SeatMap posto;
		for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
			posto = stateManager.getCurPosti().get(i);
			elencoposti = elencoposti + posto.getPosto().get("idposto") + ";";
		}
		elencoposti = elencoposti.substring(0, elencoposti.length()-1);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Cinema and event ids are read from the current cinema and event maps in the state
		// manager, next to the session passed in by the caller.
		params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
		params.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
		params.add(new BasicNameValuePair("sSessionId", session));
		params.add(new BasicNameValuePair("listaPosti", elencoposti));

		new XMLParse(params).execute();
	}

	private class XMLParse extends AsyncTask<String, String, String> {
		private List<NameValuePair> param;
		private ProgressDialog pDialog;

		public XMLParse(List<NameValuePair> p) {
			param=p;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
			if (pDialog==null || (pDialog!=null && pDialog.isShowing() == false)) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}
		protected String doInBackground(String... params) {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts are both 30000 ms, so an unresponsive server ends in
				// an IOException and a null result.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(url);
				// The form body is the name/value list built by bloccoPosti, URL-encoded.
				if (params!=null) httpPost.setEntity(new UrlEncodedFormEntity(param));

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				String xmlStr = EntityUtils.toString( httpEntity );
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

		        	xpp.setInput( new StringReader( xmlStr ) ); // pass input whatever xml you have
		            int eventType = xpp.getEventType();
		            String currentTag = null, currentText = null;
		            // Only the first short element matters: its text is returned at its end tag,
		            // which ends the loop early. A reply without one falls through to null.
		            while (eventType != XmlPullParser.END_DOCUMENT){
		            	currentTag = xpp.getName();
			           	if(eventType == XmlPullParser.START_TAG){
			           	}else if(eventType == XmlPullParser.END_TAG){
			           		if(currentTag.equals("short")){
			           			return currentText;
			           		}
			           	}else if(eventType == XmlPullParser.TEXT){
			           		currentText = xpp.getText();
			           	}
					    eventType = xpp.next();
		            } // while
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
			// Reached on any network or parse failure, or when the reply had no short element.
			return null;
		}

		@Override
		protected void onPostExecute( final String result ) {
			if (pDialog!=null && pDialog.isShowing()) pDialog.dismiss();
			Log.d("APISetBloccoPosti", String.valueOf(result));

			// Success needs the exact text 0. In every failure case the error callback receives an
			// empty string.
			if (result != null && result.equals("0")) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetBloccoPostiOk(result);
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetBloccoPostiError("");
						}
					}
				});
			}
		}
	}

	/**
	 * Both methods run on the main thread. onAPISetBloccoPostiOk receives the status text, which
	 * is 0.
	 */
	public interface APISetBloccoPostiCallback {
		public void onAPISetBloccoPostiOk(String status);

		public void onAPISetBloccoPostiError(String error);
	}
}
