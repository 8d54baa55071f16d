/*
 * Posts an email and password as a form to a fixed web-service endpoint on a background task, and
 * hands the text of the reply's closing int element to a caller-supplied callback. disableLogin
 * stores the endpoint in the shared url field and starts a new XMLParse task. That task shows a
 * non-cancelable progress dialog, runs the POST and the XML pull parse off the main thread, then
 * dismisses the dialog. It then calls onAPIDisableLoginOk with the text, or onAPIDisableLoginError
 * with an empty string.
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

public class APIDisableLogin {
	/**
	 * Used for the progress dialog and string lookup, and cast to AppCompatActivity to deliver
	 * results, so it must be an AppCompatActivity.
	 */
	protected Context context;
	/**
	 * May be null; each delivery checks it, and without it the result is dropped.
	 */
	private APIDisableLoginCallback mFragmentCallback;
	
	public interface APIDisableLoginCallback {
		public void onAPIDisableLoginOk(String result);
		public void onAPIDisableLoginError(String error);
	}
	
	/**
	 * One per instance; each call sets it just before starting its task.
	 */
	private String url = "";

	public APIDisableLogin(Context context, APIDisableLoginCallback fragmentCallback){
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}//end public APIDisableLogin(...)

	/**
	 * Each call starts its own task, so two quick calls send two requests, show two dialogs and
	 * report twice to the same callback.
	 */
	public void disableLogin(String email, String password){
		url = "https://mobile.service.example/iphone/WSC_Iphone.asmx/_disableLogin";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("pwd", password));
		if(Constants.DEBUG){Log.d("APIDisableLogin", url);}
		// execute() with no arguments hands doInBackground an empty array, not null, so the form
		// entity is always attached.
		new XMLParse(params).execute();
	}//end public void disableLogin(...)

	private class XMLParse extends AsyncTask<String, String, String> {
		private List<NameValuePair> param;
		private ProgressDialog pDialog = null ;
		
		public XMLParse(List<NameValuePair> mparam){
			param = mparam;
		}//end XMLParse(List<NameValuePair> param)

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog starts null for each new task, so this branch always creates a fresh dialog;
			// setCancelable(false) stops the back key from closing it while the request runs.
			if ((pDialog == null) || (!pDialog.isShowing())) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}//end protected void onPreExecute()
		
		@Override
		protected String doInBackground(String... arg) {
			try {
				HttpPost httppost = new HttpPost(url);
				HttpParams httpParameters = new BasicHttpParams();
				// 30000 ms gives 30 seconds to connect and 30 seconds of socket silence; exceeding
				// either ends the request with a null result.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				if (arg != null)
					httppost.setEntity(new UrlEncodedFormEntity(param));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				String responseBody = EntityUtils.toString(entity);
				try{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(responseBody));
					// text is not cleared at opening tags, so at a closing tag it holds the latest
					// text event seen before it, including whitespace between elements.
					String text = null;
					int eventType = xpp.getEventType();
					String tagName = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						tagName=xpp.getName();
						switch (eventType) {
						case XmlPullParser.START_TAG:
							break;
						case XmlPullParser.TEXT:
							text=xpp.getText();
							break;
						case XmlPullParser.END_TAG:
							// Returns at the first closing int element, so a body like
							// <int>0</int> yields "0". An empty int element yields whatever text
							// came before it, and a reply with no int element ends the loop and
							// falls through to null.
							if(tagName.equals("int"))return(text);
							break;
						}
						eventType = xpp.next();
					}
				}catch (Throwable t) {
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
			// null is the only failure signal: network errors, parse errors and replies without an
			// int element all reach onPostExecute as null.
			return(null);
		}//end protected String doInBackground(String... arg)

		protected void onPostExecute(final String result) {  
			// The dialog is dismissed before either callback runs.
			if (pDialog!=null && pDialog.isShowing()) pDialog.dismiss();
			if(result == null){
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							// Failures carry no detail; the error string is always empty.
							mFragmentCallback.onAPIDisableLoginError("");
						}
					}
				});
			}else{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							mFragmentCallback.onAPIDisableLoginOk(result);
						}
					}
				});
			}
		}//end protected void onPostExecute(final String result)

	}//end private class XMLParse
}//end public class APIDisableLogin
