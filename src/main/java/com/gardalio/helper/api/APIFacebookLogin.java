/*
 * Sends an access token to a fixed web-service endpoint on a background task and collects the
 * children of the reply's FacebookLoginResponse element into a tag-to-text map. login sets the
 * shared url field, builds the form fields and starts XMLParse, which posts and parses off the
 * main thread without any progress dialog. The reply succeeds only when its stato field equals the
 * string 1, and then the callback receives the whole map. Every other outcome, including network
 * and parse failures, reaches onAPIFacebookLoginError with an empty string. The context must be an
 * AppCompatActivity, since results are delivered through a cast to one.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class APIFacebookLogin {
	protected Context context;
	/**
	 * May be null, in which case results are dropped.
	 */
	private APIFacebookLoginCallback mFragmentCallback;
	
	public interface APIFacebookLoginCallback {
		public void onAPIFacebookLoginOk(HashMap<String, String> result);
		public void onAPIFacebookLoginError(String error);
	}
	
	/**
	 * Kept per instance; set on each login call before the task starts.
	 */
	private String url = "";

	public APIFacebookLogin(Context context, APIFacebookLoginCallback fragmentCallback){
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}//end public APIFacebookLogin(...)

	public void login(String accessToken){
		((DataManager)context.getApplicationContext()).getStateManager();
		url = "https://mobile.service.example/iphone/WSC_Iphone.asmx/_FacebookLogin";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("accessToken", accessToken));
		// password is always sent empty, and cons_indmer and cons_procom are always sent as 1; the
		// caller controls only the token.
		params.add(new BasicNameValuePair("password", ""));
		params.add(new BasicNameValuePair("cons_indmer", "1"));
		params.add(new BasicNameValuePair("cons_procom", "1"));
		if(Constants.DEBUG){Log.d("APIFacebookLogin", url);}
		// execute() with no arguments passes an empty array, not null, so the form entity is
		// always attached.
		new XMLParse(params).execute();
	}//end public void login(...)

	private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
		private List<NameValuePair> param;

		public XMLParse(List<NameValuePair> mparam){
			param = mparam;
		}//end XMLParse(List<NameValuePair> param)

		@Override
		protected void onPreExecute() {
			// No dialog or other feedback is shown here, so the caller sees nothing from this
			// class until a callback fires.
			super.onPreExecute();
		}//end protected void onPreExecute()
		
		@Override
		protected HashMap<String, String> doInBackground(String... arg) {
			try {
				HashMap<String, String> curDict = null;
				HttpParams httpParameters = new BasicHttpParams();
				// 30000 ms allows 30 seconds to connect and 30 seconds of socket inactivity; a
				// timeout ends the request with null.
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
				// The whole body is read into memory as a string before parsing begins.
				String responseBody = EntityUtils.toString(entity);
				try{
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(responseBody));
					String text = null;
					int eventType = xpp.getEventType();
					String tagName = null;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						tagName=xpp.getName();
						switch (eventType) {
						case XmlPullParser.START_TAG:
							text = "";
							// The map starts only at the FacebookLoginResponse element; a reply
							// without it leaves curDict null, stores nothing, and ends with null.
							if(tagName.equals("FacebookLoginResponse")){
								curDict = new HashMap<>();
							}
							break;
						case XmlPullParser.TEXT:
							text=xpp.getText();
							break;
						case XmlPullParser.END_TAG:
							// The closing response tag returns the map at once, so content after
							// it is ignored.
							if(tagName.equals("FacebookLoginResponse"))return(curDict);
							// Each closing child tag takes its own text, so an empty element is
							// stored empty.
							if(curDict != null && tagName != null && text != null){
								curDict.put(tagName, text);
							}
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
			// null here covers network errors, parse errors and replies that never close a
			// FacebookLoginResponse element.
			return(null);
		}//end protected HashMap<String, String> doInBackground(String... arg)

		protected void onPostExecute(final HashMap<String, String> result) {  
			// stato must be exactly the string 1: a map with stato=1 succeeds, while stato=0, a
			// missing stato or a null map all take the error path.
			if(result == null || !result.containsKey("stato") || !result.get("stato").equals("1")){
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							// The error callback never receives detail; its argument is always an
							// empty string.
							mFragmentCallback.onAPIFacebookLoginError("");
						}
					}
				});
			}else{
				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mFragmentCallback != null){
							// The whole map is passed on, so callers can read any other field
							// returned with a successful login.
							mFragmentCallback.onAPIFacebookLoginOk(result);
						}
					}
				});
			}
		}//end protected void onPostExecute(final HashMap<String, String> result)

	}//end private class XMLParse
}//end public class APIFacebookLogin
