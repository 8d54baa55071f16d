/*
 * Posts a form-encoded parameter list to a web method on an AsyncTask with a blocking progress
 * dialog, scans the XML reply for the first int element and passes its trimmed text, or an error,
 * to the callback. post stores the url in a field that the task reads in its background step,
 * while the parameters travel inside the task itself. The Context must be an AppCompatActivity, as
 * the dialog and the final cast rely on it.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.webtic2.R;

import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Registers a new user: posts the form built by RegistratiFragment and hands the text of the first
 * "int" element (the result code) to the callback on the UI thread.
 */
public class APIRegistrazione {

	private String url = "";

	protected Context context;

	public interface APIRegistrazioneCallback {
		void onAPIRegistrazioneOk(String esito);
		void onAPIRegistrazioneError(String error);
	}

	private APIRegistrazioneCallback mFragmentCallback;

	public APIRegistrazione(Context context, APIRegistrazioneCallback fragment) {
		this.context = context;
		mFragmentCallback = fragment;
	}

	public void didRegistrazione(List<NameValuePair> params) {
		post("_registrazione", params);
	}

	/** Posts the form to the method and hands on the text of the first "int" element. */
	void post(String method, List<NameValuePair> params) {
		url = "https://mobile.service.example/iphone/WSC_Iphone.asmx/" + method;
		if (Constants.DEBUG) Log.d("APIRegistrazione", url);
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
			pDialog = new ProgressDialog(context);
			pDialog.setMessage(context.getString(R.string.Sending));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpPost httpPost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				// 30-second connect and read limits; the user cannot dismiss the dialog meanwhile.
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				httpPost.setEntity(new UrlEncodedFormEntity(param));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				String rspXml = EntityUtils.toString(httpResponse.getEntity());

				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(new StringReader(rspXml));
				String text = null;
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					// text is cleared at each start tag, so when the int element closes it holds
					// only that element's own text, for example "1" for an int element containing
					// 1.
					if (eventType == XmlPullParser.START_TAG)
						text = null;
					else if (eventType == XmlPullParser.TEXT)
						text = xpp.getText();
					else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("int"))
						return text == null ? null : text.trim();
					eventType = xpp.next();
				}
			} catch (Throwable t) {
				// Any failure, from building the form entity to parsing, yields null.
				t.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			((AppCompatActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					if (mFragmentCallback == null)
						return;
					// Only a null result is an error; every non-null code, whatever its value,
					// goes to onAPIRegistrazioneOk for the caller to interpret.
					if (result == null)
						mFragmentCallback.onAPIRegistrazioneError("");
					else
						mFragmentCallback.onAPIRegistrazioneOk(result);
				}
			});
		}
	}
}
