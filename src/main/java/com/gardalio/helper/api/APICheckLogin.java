/*
 * Checks an email and password against a login web service and hands back the text of the reply's
 * int element. checkLogin sets the shared url field, packs the credentials into form pairs and
 * starts a background task with them. The task shows a non-cancelable progress dialog, POSTs the
 * pairs form-encoded, and scans the XML reply with a pull parser until the first closing int tag.
 * onPostExecute dismisses the dialog and calls the Ok callback with that text, or the Error
 * callback with an empty string, after casting the context to AppCompatActivity.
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

public class APICheckLogin {

	private String url = "";

	protected Context context;

	public interface APICheckLoginCallback {
		void onAPICheckLoginOk(String result);
		void onAPICheckLoginError(String error);
	}

	private APICheckLoginCallback mFragmentCallback;

	public APICheckLogin(Context context, APICheckLoginCallback fragment) {
		this.context = context;
		mFragmentCallback = fragment;
	}

	public void checkLogin(String email, String password) {

		url = "https://mobile.service.example/iphone/WSC_Iphone.asmx/_checkLogin";

		// The credentials are sent as the form fields email and pwd.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("pwd", password));

		if (Constants.DEBUG) Log.d("APICheckLogin", url);

		// The pairs travel through the task's constructor, not through execute's varargs.
		new XMLParse(params).execute();

	}

	private class XMLParse extends AsyncTask<String, String, String> {

		private List<NameValuePair> param;
		private ProgressDialog pDialog;

		public XMLParse(List<NameValuePair> parameters) {
			param = parameters;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				HttpPost httpPost = new HttpPost(url);

				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are in milliseconds, 30 seconds each for connecting and for
				// reading.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				if (params != null){
					// UrlEncodedFormEntity serialises the pairs as name=value joined by &, for
					// example email=a%40b.c&pwd=x; its constructor can throw
					// UnsupportedEncodingException, which is caught below.
					httpPost.setEntity(new UrlEncodedFormEntity(param));
				}

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();

				String rspXml = EntityUtils.toString(httpEntity);

				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();

					xpp.setInput( new StringReader( rspXml ) );
					int eventType = xpp.getEventType();

					// Holds the most recent text node, so when </int> arrives it holds that
					// element's content; for example, <int>1</int> returns "1". For an empty
					// <int/> it holds whatever text came earlier, or null if there was none.
					String currentText = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// getName is null for text events, which is why only the END_TAG case
						// dereferences it.
						String name = xpp.getName();

						switch (eventType){
							case XmlPullParser.START_TAG:
								break;
							case XmlPullParser.TEXT:
								currentText = xpp.getText();
								break;
							case XmlPullParser.END_TAG:
								if (name.equals("int")) {
									// Returns on the first closing int tag; the rest of the
									// document is not read.
									return currentText;
								}
								break;
						}
						eventType = xpp.next();
					}
				}
				catch (Throwable t) {
					// Any parser error, including one from a null response string, is swallowed
					// here and execution falls through to the null return.
					t.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null is reported to the caller as the error callback.
			return null;

		}

		@Override
		protected void onPostExecute(final String result){

			// dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			if (result == null) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							// The error callback always gets an empty string, so callers cannot
							// tell a network failure from a reply with no int element.
							mFragmentCallback.onAPICheckLoginError( "");
						}
					}
				});
			}
			else {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPICheckLoginOk( result );
						}
					}
				});
			}

		}

	}

}
