/*
 * Asks a payment web service which credit cards are enabled for a cinema and delivers them as a
 * list of maps, one per CreditCard element. getFullData picks the cinema id, writes the URL into
 * the url field and starts XMLParse. That task shows a progress dialog, downloads and pull-parses
 * the XML in the background, and returns null on any network or parse failure. On the UI thread it
 * dismisses the dialog and calls the error callback for both a failure and an empty list;
 * otherwise it delivers the cards.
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
import java.util.ArrayList;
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

public class APIGetCardEnabled {
    protected Context context;
    private String url = "";
    private APIGetCardEnabledCallback mFragmentCallback = null;

    public APIGetCardEnabled(Context pcontext, APIGetCardEnabledCallback fragmentCallback) {
        this.context = pcontext;
        this.mFragmentCallback = fragmentCallback;
    }

    public void getFullData() {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        // With Constants.SingleCinema set, the id is always "0". Otherwise the id_cinema value of
        // the state manager's current cinema is appended as is.
        url = "https://checkout.cinema-api.example/iphone/WSC_Payment_SSB.asmx/getCardEnabled?idcinema=" + (Constants.SingleCinema ? "0" : stateManager.getCurCinema().get("id_cinema"));
        if (Constants.DEBUG)
            Log.d("APIGetCardEnabled", url);
        new XMLParse().execute();
    }

    public interface APIGetCardEnabledCallback {
        public void onAPIGetCardEnabledOk(ArrayList<HashMap<String, String>> list);

        public void onAPIGetCardEnabledError(String message);
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // Not cancelable; only onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            ArrayList<HashMap<String, String>> result = new ArrayList<>();
            try {
                HashMap<String, String> curDict = null;
                HttpParams httpParameters = new BasicHttpParams();
                // Both timeouts are 30000 ms. Exceeding either raises an IOException, which yields
                // null.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);

                String xml;
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                xml = EntityUtils.toString(httpEntity);

                XmlPullParser parser;
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    parser = factory.newPullParser();
                    parser.setInput(new StringReader(xml));

                    // Holds the latest text content. It is cleared at every start tag below.
                    String lastText = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Clearing here means an empty element such as <Code/> is stored
                                // as "" rather than reusing the text of the element before it.
                                lastText = "";
                                if (name.equals("CreditCard")) {
                                    curDict = new HashMap<>();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("CreditCard")) {
                                    // A CreditCard with no child values is not added.
                                    if (!curDict.isEmpty()) {
                                        result.add(curDict);
                                    }
                                } else if (name.equals("gruppiList")) {
                                    // The closing gruppiList tag ends parsing and is the only path
                                    // that returns the list. A document without it falls through
                                    // to return null.
                                    return result;
                                } else if (curDict != null && name != null && lastText != null) {
                                    curDict.put(name, lastText);
                                }
                                break;
                            case XmlPullParser.TEXT:
                                lastText = parser.getText();
                                break;
                        }

                        event = parser.next();
                    }
                } catch (Throwable e) {
                    // Any parse exception discards the cards collected so far.
                    e.printStackTrace();
                    return null;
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

            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> ll) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Zero cards counts as an error here, so the Ok callback always gets at least one
            // card.
            if (ll == null || ll.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetCardEnabledError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetCardEnabledOk(ll);
                        }
                    }
                });
            }
        }
    }
}
