/*
 * Sends caller-built payment form fields to a fixed endpoint on a background task and turns the
 * reply's ResponsePayment element into a tag-to-text map. executePayment sets the shared url field
 * and starts XMLParse. XMLParse shows a non-cancelable progress dialog, posts and parses off the
 * main thread, and dismisses the dialog. A reply counts as success only when its Error field is
 * the string false and its Esito field is 00. Otherwise the error callback gets the reply's
 * errorMessage, or an empty string. The context must be an AppCompatActivity, because it is cast
 * to one when results are delivered.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APIExecutePayment {
	protected Context context;
	/**
	 * May be null, in which case results are silently dropped.
	 */
	private APIExecutePaymentCallback mFragmentCallback;
	public interface APIExecutePaymentCallback {
		public void onAPIExecutePaymentOk(HashMap<String, String> result);
		public void onAPIExecutePaymentError(String error);
	}
	
	/**
	 * Kept per instance and overwritten by each executePayment call.
	 */
	private String url = "";

	public APIExecutePayment(Context context,
			APIExecutePaymentCallback fragmentCallback){
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}

	/**
	 * The list is kept by the task without copying and encoded on the background thread, so it
	 * must already hold every field the endpoint expects.
	 */
	public void executePayment(List<NameValuePair> params){
		url = "https://checkout.service.example/iphone/WSC_Payment_SSB.asmx/executePayment";
		if(Constants.DEBUG){Log.d("APIExecutePayment", url);}
		// execute() with no arguments passes an empty array, not null, so the request body is
		// always set from params.
		new XMLParse(params).execute();
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
		private List<NameValuePair> param;
		private ProgressDialog pDialog = null ;

		public XMLParse(List<NameValuePair> mparam){
			param = mparam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is null for each new task, so a fresh dialog is always created; it cannot be
			// dismissed by the user while the request runs.
			if ((pDialog == null) || (!pDialog.isShowing())) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected HashMap<String, String> doInBackground(String... arg) {
			try {
				HashMap<String, String> curDict = null;
				HttpParams httpParameters = new BasicHttpParams();
				// 30000 ms means 30 seconds to connect and 30 seconds of socket inactivity before
				// an exception ends the request with null.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost(url);
				if (arg != null)
					httppost.setEntity(new UrlEncodedFormEntity(param));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);
				// The shutdown comes only after EntityUtils.toString has read the whole body into
				// a string; placed earlier, the body could no longer be read.
				client.getConnectionManager().shutdown();
				try{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(responseBody));
					String text = null;
					int eventType = xpp.getEventType();
					String tagName;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						tagName=xpp.getName();
						switch (eventType) {
						case XmlPullParser.START_TAG:
							text = "";
							// The map exists only between the opening and closing ResponsePayment
							// tags, so elements outside that element are never stored.
							if(tagName.equals("ResponsePayment"))curDict = new HashMap<String, String>();
							break;
						case XmlPullParser.TEXT:
							text=xpp.getText();
							break;
						case XmlPullParser.END_TAG:
							// The closing ResponsePayment tag returns the map at once, so anything
							// after it is ignored; if the element never appears, curDict stays
							// null and the method ends with null.
							if(tagName.equals("ResponsePayment"))return(curDict);
							// Stores the element's text under the closing tag's name; a child with
							// no text of its own is stored empty, and a repeated tag keeps only its
							// last value.
							if(curDict != null && tagName != null && text != null)curDict.put(tagName, text);
							break;
						}
						eventType = xpp.next();
					}
				}catch (Throwable t) {
					// Parse failures are only printed, and control falls through to return null.
					t.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Network errors, parse errors and replies without a complete ResponsePayment element
			// all end here as null.
			return(null);
		}//end protected HashMap<String, String> doInBackground(String... arg)

		protected void onPostExecute(final HashMap<String, String> result) {
			if (pDialog!=null && pDialog.isShowing()) pDialog.dismiss();
			// Checks are exact string matches. {Error=false, Esito=00} passes, while {Error=false,
			// Esito=05, errorMessage=x} fails and reports x. A null map, a missing Error or Esito,
			// or values such as False or 0 also fail.
			if(result == null || result.get("Error") == null || !result.get("Error").equals("false") || result.get("Esito") == null || !result.get("Esito").equals("00")){
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							// A failure without an errorMessage field, including a null map,
							// reports an empty string.
							if(result == null || result.get("errorMessage") == null){
								mFragmentCallback.onAPIExecutePaymentError("");
							}else{
								mFragmentCallback.onAPIExecutePaymentError(result.get("errorMessage"));
							}
						}
					}
				});
			}else{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							// The callback receives the whole map, so callers can read any other
							// field of the ResponsePayment element.
							mFragmentCallback.onAPIExecutePaymentOk(result);
						}
					}
				});
			}
		}//end protected void onPostExecute(final HashMap<String, String> result)

	}//end private class XMLParse

}//end public class APIExecutePayment
