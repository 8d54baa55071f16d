/*
 * Buys the seats currently held in the shared state by sending one SOAP request and reporting the
 * parsed reply through a callback. acquistaPosti reads the seat list from the application's state
 * manager and builds the envelope from the given parameters plus one entry per eligible seat. It
 * then stores the endpoint in the url field and starts XMLParse. The task shows a blocking
 * progress dialog, posts the envelope off the main thread and flattens the reply into a map. It
 * hands that map to onAPISetAcquistoPostiTktOk or onAPISetAcquistoPostiTktError.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class APISetAcquistoPostiTkt {
	/**
	 * Must be an AppCompatActivity whose application object is a DataManager, because
	 * acquistaPosti and onPostExecute cast it to both.
	 */
	protected Context context;
	/**
	 * Written by acquistaPosti and read later by XMLParse.doInBackground, so it has to be set
	 * before the task is started.
	 */
	private String url = "";
	private APISetAcquistoPostiTktCallback mFragmentCallback;

	public APISetAcquistoPostiTkt(Context context, APISetAcquistoPostiTktCallback fragmentCallback) {
		this.context = context;
		mFragmentCallback = fragmentCallback;
	}

	/**
	 * Each parameter except elencoPosti becomes a child element named after the parameter, in list
	 * order, with its value XML-escaped. The seat list is built from stateManager.getCurPosti()
	 * instead of from the parameters.
	 */
	public void acquistaPosti(List<NameValuePair> params) {
		DataManager state = ((DataManager)this.context.getApplicationContext());
		MyStateManager stateManager = state.getStateManager();

		url = "https://mobile.boxoffice.example/iphone/WSC_Iphone.asmx";
		if (Constants.DEBUG) Log.d("APISetAcquistoPostiTkt", url);

        String soap="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soap=soap+"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soap=soap+" <soap:Body>\n";
        soap=soap+"  <setAcquistoPostiIPHTrackIdTKT xmlns=\"http://boxoffice.example/\">\n";

        int i;
       	for (i=0; i < params.size(); i++) {
       		if (!params.get(i).getName().equals("elencoPosti"))
       			soap=soap+"   <"+params.get(i).getName()+">"+xmlText(params.get(i).getValue())+"</"+params.get(i).getName()+">\n";
       	}
       	soap=soap+"   <listaPosti>\n";
		SeatMap posto;
       	// A seat is sent only when its sector map has odp and its seat map has idposto. Other
       	// seats are left out without notice, so listaPosti can end up empty.
       	for (i=0; i < stateManager.getCurPosti().size(); i++) {
       		posto = stateManager.getCurPosti().get(i);
       		if (posto.getSettore() != null && posto.getSettore().containsKey("odp")) {
       			if (posto.getPosto() != null && posto.getPosto().containsKey("idposto")) {

					// The seat's own idbiglietto is the default ticket id, and a non-null PriceId
					// in the ticketo map replaces it. For example, idbiglietto 3 with PriceId 9
					// sends 9.
					String idbiglietto = posto.idbiglietto;
					if (posto.getTicketo() != null && posto.getTicketo().get("PriceId") != null)
						idbiglietto = posto.getTicketo().get("PriceId").toString();
					soap=soap+"     <cPosto>\n";
					soap=soap+"      <idBiglietto>"+idbiglietto+"</idBiglietto>\n";
	       			soap=soap+"      <settore>"+posto.getSettore().get("odp").toString()+"</settore>\n";
	       			soap=soap+"      <codicePosto>" + posto.getPosto().get("idposto") + "</codicePosto>\n";
					// The coupon and the customer charge are written as a pair, only when both are
					// present. With just one of them, neither element is written.
					if (posto.getTicketo() != null && posto.getTicketo().get("CouponId") != null && posto.getTicketo().get("CustomerCharge") != null) {
						soap=soap+"      <codice_ticketo>"+ posto.getTicketo().get("CouponId").toString() + "</codice_ticketo>\n";
						soap=soap+"      <pagaCliente>" + posto.getTicketo().get("CustomerCharge").toString() + "</pagaCliente>\n";
					}
					soap=soap+"     </cPosto>\n";
				}
       		}
       	}
        soap=soap+"   </listaPosti>\n";
        soap=soap+"  </setAcquistoPostiIPHTrackIdTKT>\n";
        soap=soap+" </soap:Body>\n";
		soap=soap+"</soap:Envelope>\n";

		// The network call and the parsing run on the task's background thread, so this method
		// returns at once.
		new XMLParse(soap).execute();
	}

	/**
	 * htmlEncode escapes <, >, & and quote characters so a value cannot break the envelope's
	 * markup. A null value becomes the text null through String.valueOf.
	 */
	private static String xmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
		private ProgressDialog pDialog;
		private String soapMessage;

		public XMLParse(String msg) {
			soapMessage=msg;
		}

		/**
		 * A non-cancelable dialog keeps the user from acting until onPostExecute dismisses it.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			if (pDialog==null || (pDialog!=null && pDialog.isShowing() == false)) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}
		/**
		 * Returns null when sending the request or reading the body throws. Otherwise it returns
		 * the map parsed from the reply, even when parsing stops part way.
		 */
		protected HashMap<String, Object> doInBackground(String... params) {
			HashMap<String, Object> curDict = new HashMap<String, Object>();
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// Both the connect timeout and the read timeout are 30000 ms. A stalled server
				// therefore fails the call after 30 seconds with an IOException, and the result is
				// null.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(url);

				StringEntity se = new StringEntity(soapMessage, "UTF-8");
				httpPost.setEntity(se);
				// The SOAPAction header names the same operation as the body element
				// setAcquistoPostiIPHTrackIdTKT, so the two have to change together.
				httpPost.addHeader("SOAPAction","http://boxoffice.example/setAcquistoPostiIPHTrackIdTKT");
				httpPost.addHeader("Content-Type","text/xml");

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				String xmlStr = EntityUtils.toString( httpEntity );
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp;
					xpp = factory.newPullParser();
		        	xpp.setInput( new StringReader( xmlStr ) ); // pass input whatever xml you have
		            int eventType = xpp.getEventType();
		            String currentTag = null, currentText = null;
		            boolean isVendite = false;
		            List<HashMap<String,String>> vendite = new ArrayList<HashMap<String,String>>();
		            HashMap<String, String> vend = new HashMap<String, String>();
		            // Each element's text goes into curDict under its tag name, except inside
		            // iListVendite. There, each cVend becomes its own map of child tag to text,
		            // and the finished list is stored under iListVendite. For example,
		            // <esito>true</esito> gives esito -> true.
		            while (eventType != XmlPullParser.END_DOCUMENT){
		            	currentTag = xpp.getName();
			           	if(eventType == XmlPullParser.START_TAG){
			           		// Resetting the text at each start tag makes an empty element store an
			           		// empty string instead of the previous element's text.
			           		currentText="";
			           		if(currentTag.equals("iListVendite")) {
			           			isVendite = true;
							} else if (currentTag.equals("cVend")) {
								vend = new HashMap<String, String>();
							}
			           	}else if(eventType == XmlPullParser.END_TAG){
			           		if(currentTag.equals("iListVendite")){
			           			curDict.put(currentTag, vendite);
			           			isVendite = false;
			           		} else if (currentTag.equals("cVend")) {
								vendite.add(vend);
							} else if (isVendite) {
								vend.put(currentTag, currentText);
							} else if (currentTag != null && currentText != null)
			           			curDict.put(currentTag, currentText);
			           	}else if(eventType == XmlPullParser.TEXT){
			           		currentText = xpp.getText();
			           	}
					    eventType = xpp.next();
		            } // while
					return curDict;
				} catch (Throwable t) {
			        t.printStackTrace();
			        // keep whatever was parsed before the failure
			        return curDict;
			    }

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute( final HashMap<String, Object> result ) {
			if (pDialog!=null && pDialog.isShowing()) pDialog.dismiss();
			if (Constants.DEBUG && result != null) Log.d("SetAcquistoPostiTkt", result.toString());

			// Only the exact string true under esito counts as success. A missing key, any other
			// value or a null result goes to the error callback.
			if (result != null && result.get("esito") != null && result.get("esito").equals("true")) {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPISetAcquistoPostiTktOk(result);
						}
					}
				});
			} else {
				((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							// The server's DescrizioneErrore is passed on when present. Otherwise
							// the callback gets an empty string, which also covers a failed
							// request.
							if (result != null && result.get("DescrizioneErrore") != null)
								mFragmentCallback.onAPISetAcquistoPostiTktError(result.get("DescrizioneErrore").toString());
							else
								mFragmentCallback.onAPISetAcquistoPostiTktError("");
						}
					}
				});
			}
		}
	}

	/**
	 * Both methods are called on the main thread. The success map holds the flattened reply, with
	 * iListVendite as a list of maps.
	 */
	public interface APISetAcquistoPostiTktCallback {
		public void onAPISetAcquistoPostiTktOk(HashMap<String, Object> status);

		public void onAPISetAcquistoPostiTktError(String error);
	}
}
