/*
 * Asks the server to send an account-confirmation email to an address and returns the server's
 * reply message through a callback. sendEmail writes the GET URL into the shared url field and
 * then starts a background task. The task shows a progress dialog, fetches and reads the JSON
 * reply off the UI thread, then dismisses the dialog and calls one of the two callback methods.
 * The context must be an AppCompatActivity, because the result step casts it.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

import java.io.IOException;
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
import org.json.JSONObject;

public class APIActivationEmail {

	/**
	 * Holds the request URL that doInBackground reads, so sendEmail must assign it before the task
	 * starts.
	 */
	private String url = "";
	
	protected Context context;

	public interface APIActivationEmailCallback {
		void onAPIActivationEmailOk(String result);
		void onAPIActivationEmailError(String error);
	}

	/**
	 * May be null; both delivery paths check it before calling.
	 */
	private APIActivationEmailCallback mFragmentCallback;

	public APIActivationEmail(Context context, APIActivationEmailCallback fragment) {
		this.context = context;
		mFragmentCallback = fragment;
	}

	public void sendEmail(String email) {

		// Uri.encode percent-escapes the address, so characters such as + or @ arrive as %2B and
		// %40 and do not break the query string.
		url = "https://www.service.example/wtjsonservices.ashx?wtid=sendConfirmAccount&email=" + Uri.encode(email);

		if (Constants.DEBUG) Log.d("APIActivationEmail", url);

		// Each call creates a new task, because an AsyncTask instance can be executed only once.
		new XMLParse().execute();

	}

	private class XMLParse extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				// Not cancelable, so the user cannot dismiss the dialog while the request is in
				// flight; only onPostExecute closes it.
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				HttpGet httpGet = new HttpGet(url);

				HttpParams httpParameters = new BasicHttpParams();
				// Both timeouts are in milliseconds: 30000 gives 30 seconds to connect and 30
				// seconds of silence while reading.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();

				String rspJson = EntityUtils.toString(httpEntity);
				if (rspJson != null) {
					try {
						JSONObject jsonRoot = new JSONObject(rspJson);
						// Expects a body shaped like {"userdata":{"Message":"..."}}; a missing key
						// or a non-object value throws, is caught below, and ends in the null
						// return.
						JSONObject userdata = (JSONObject) jsonRoot.get("userdata");
						if (userdata != null) {
							return  userdata.getString("Message");
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null stands for any network, HTTP or JSON failure, and onPostExecute turns it into
			// the error callback.
			return null;

		}

		@Override
		protected void onPostExecute(final String result){

			// dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// The error callback receives an empty string whatever the cause.
			if (result == null) {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIActivationEmailError( "");
						}
					}
				});
			}
			else {
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIActivationEmailOk( result );
						}
					}
				});
			}

		}

	}

}
