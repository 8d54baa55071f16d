/*
 * Fetches a user's bookings for one cinema from a web service, parses the XML reply into a list of
 * string maps, and hands the list to a callback on the UI thread. getFullData builds the request
 * URL from the cinema id and the stored username, then starts an AsyncTask. The task shows a
 * blocking progress dialog, runs the HTTP GET and pull parsing in the background, and dismisses
 * the dialog when done. A successful parse is sorted by CODICE_RITIRO before
 * onAPIGetInfoPrenotazioniOk, and every network or parse failure reaches
 * onAPIGetInfoPrenotazioniError with an empty string. The context must be an AppCompatActivity,
 * since the result path casts it to one.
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
import java.util.Collections;
import java.util.Comparator;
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

public class APIGetInfoPrenotazioni {
    protected Context context = null;

    /**
     * A success may carry an empty list when the reply closes InfoIdordini without containing any
     * Ordini element.
     */
    public interface APIGetInfoPrenotazioniCallback {
        void onAPIGetInfoPrenotazioniOk(ArrayList<HashMap<String, String>> response);
        void onAPIGetInfoPrenotazioniError(String response);
    }
    private APIGetInfoPrenotazioniCallback mFragmentCallback;

    private String url = "";

    public APIGetInfoPrenotazioni(Context context, APIGetInfoPrenotazioniCallback fragmentCallback) {
        this.context = context;
        mFragmentCallback = fragmentCallback;
    }

    public void getFullData(String idcinema) {
        MyStateManager stateman = ((DataManager)context.getApplicationContext()).getStateManager();
        // The username is URI-encoded so characters such as + or @ reach the server intact, while
        // idcinema is appended exactly as given.
        url = "https://api.tickets.example/iphone/WSC_Iphone.asmx/_getAllTransactionFromEmail?idcinema=" + idcinema + "&email=" + Uri.encode(stateman.getUsername());
        if (Constants.DEBUG) Log.d("APIGetInfoPrenotazioni", url);
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog is built only when none is showing, and it is non-cancelable, so the user
            // waits until the request finishes or fails.
            if ((pDialog == null) || (!pDialog.isShowing())) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }


        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... unused) {
            ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> dict = null;
            int event;
            String text=null;
            String nm = null;

            try {
                HttpParams httpParameters = new BasicHttpParams();
                // Connection and read timeouts are both 30000 ms, so a stalled server makes the
                // task give up after 30 seconds and return null.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams
                        .setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();

                String xml = EntityUtils.toString(httpEntity);

                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();

                    xpp.setInput(new StringReader(xml));
                    event = xpp.getEventType();

                    while (event != XmlPullParser.END_DOCUMENT) {
                        nm = xpp.getName();
                        // Every start tag resets text to "", so an element with no content is
                        // stored as an empty string rather than the previous element's text.
                        if (event == XmlPullParser.START_TAG) {
                            text = "";
                            // An Ordini start opens a fresh map, which the end tags of its child
                            // elements then fill until the matching Ordini end tag.
                            if (nm.equals("Ordini")) {
                                dict = new HashMap<String, String>();
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if (nm.equals("Ordini")) {
                                // Orders without child fields are dropped. Example:
                                // <Ordini><CODICE_RITIRO>AB12</CODICE_RITIRO></Ordini> puts
                                // CODICE_RITIRO=AB12 into the map, then adds the map to result.
                                if (!dict.isEmpty()) {
                                    result.add(dict);
                                }
                            } else if (nm.equals("InfoIdordini")) {
                                // The closing InfoIdordini tag is the only path that returns a
                                // list, which may be empty.
                                return result;
                            } else if ((dict!=null) && (nm != null) && (text != null)) {
                                dict.put(nm, text);
                            }
                        }else if (event == XmlPullParser.TEXT) {
                            // text keeps the latest TEXT event, so whitespace between child tags
                            // also overwrites it.
                            text = xpp.getText();
                        }
                        event = xpp.next();
                    }
                    // A document that ends without closing InfoIdordini counts as a failure
                    return null;
                } catch (Throwable t) {
                    t.printStackTrace();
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
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> ll) {
            // The dialog is dismissed before branching, so it closes on both success and failure.
            if ((pDialog != null)&&(pDialog.isShowing())) pDialog.dismiss();
            if (ll != null) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Sorting is done here, right before the callback. runOnUiThread runs the
                        // Runnable at once because onPostExecute is already on the UI thread.
                        Collections.sort(ll, new CustomComparator());
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetInfoPrenotazioniOk(ll);
                    }
                });
            }else{
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Every kind of failure arrives as the same empty string, so callers
                        // cannot tell a timeout from a malformed reply.
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetInfoPrenotazioniError("");
                    }
                });
            }
        }
    }

    /**
     * Orders records by their CODICE_RITIRO value ignoring case, e.g. ab1 before AB2. Every record
     * must carry that key, because compare calls a method on it directly.
     */
    public class CustomComparator implements Comparator<HashMap<String, String> >
    {
        public int compare(HashMap<String, String> o1, HashMap<String, String>  o2)
        {
            return o1.get("CODICE_RITIRO").compareToIgnoreCase(o2.get("CODICE_RITIRO"));
        }
    }

}
