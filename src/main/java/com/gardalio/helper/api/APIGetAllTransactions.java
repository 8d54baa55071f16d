/*
 * Fetches the signed-in user's reservations from a web service by email and delivers them as a
 * list of maps, one per Reservation element. getFullData reads the username from the application's
 * MyStateManager, builds the URL into the url field and starts XMLParse. That task shows a
 * progress dialog, downloads and pull-parses the XML in the background, and returns null on any
 * failure. Back on the UI thread it dismisses the dialog, rewrites cinema names containing "uci "
 * through the state manager, and then calls the Ok or Error callback.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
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

public class APIGetAllTransactions {
    protected Context context;
    private String url = "";
    private APIGetAllTransactionsCallback mFragmentCallback = null;

    public APIGetAllTransactions(Context pcontext, APIGetAllTransactionsCallback fragmentCallback) {
        this.context = pcontext;
        this.mFragmentCallback = fragmentCallback;
    }

    public void getFullData()
    {
        // The application object must be a DataManager. Uri.encode escapes the username so
        // characters such as @ or + survive in the query string.
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();
        url = "https://mobile.cinema-api.example/iphone/WSC_Iphone.asmx/_getAllTransactionFromWebDbByEmail?idgroup=0&email=" + Uri.encode(stateManager.getUsername());
        if(Constants.DEBUG)
            Log.d("APIGetAllTransactions",url);
        new XMLParse().execute();
    }

    public interface APIGetAllTransactionsCallback {
        public void onAPIGetAllTransactionsOk(ArrayList<HashMap<String, Object>> list);
        public void onAPIGetAllTransactionsError(String message);
    }

    /**
     * Map values are typed Object, but the parser only ever stores Strings in them.
     */
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {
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
        protected ArrayList<HashMap<String, Object>> doInBackground(String... args) {
            ArrayList<HashMap<String, Object>> result = new ArrayList<>();
            try{
                HashMap<String, Object> curDict = null;
                HttpParams httpParameters = new BasicHttpParams();
                // Connect and read timeouts are both 30000 ms. Exceeding either raises an
                // IOException, and the result becomes null.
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

                    // Keeps the text of the last TEXT event. Each END_TAG other than Reservation
                    // and InfoReservations stores it under the tag name in the current reservation
                    // map.
                    String lastText = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // A fresh map is started for each reservation, so values never mix
                                // between entries.
                                if (name.equals("Reservation")) {
                                    curDict = new HashMap<>();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("Reservation")) {
                                    // A reservation with no child values is dropped.
                                    if (!curDict.isEmpty()) {
                                        result.add(curDict);
                                    }
                                } else if (name.equals("InfoReservations")){
                                    // The closing InfoReservations tag is the only path that
                                    // returns the collected list. Without it the loop reaches
                                    // END_DOCUMENT and the method returns null, which is reported
                                    // as an error.
                                    return result;
                                }
                                else if(curDict != null && name != null && lastText != null) {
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
                    // Any parse exception discards every reservation read so far.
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
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> ll) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            // Null marks a failure. An empty list still goes to the Ok callback.
            if (ll == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllTransactionsError("");
                        }
                    }
                });
            } else {

                // The loop below changes the maps in ll in place, so the callback receives the
                // renamed entries.
                MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

                for(int i=0;i<ll.size();i++)
                {
                    HashMap<String,Object> cine = ll.get(i);
                    // This reads cinema from every reservation, so each one must carry that tag.
                    // The check is case-insensitive and needs the trailing space: "UCI Roma"
                    // lowercases to "uci roma" and matches, while "Lucida" does not.
                    if (cine.get("cinema").toString().toLowerCase().contains("uci ")) {
                        String newname=stateManager.normalizeUciCinemaName(cine.get("cinema").toString());
                        cine.remove("cinema");
                        cine.put("cinema",newname);
                    }
                }

                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllTransactionsOk(ll);
                        }
                    }
                });
            }
        }
    }
}
