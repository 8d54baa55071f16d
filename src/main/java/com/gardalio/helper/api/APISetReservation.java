/*
 * Sends the seats selected in the shared state to the cinema web service as a reservation and
 * returns the service's reply fields. getFullData builds the seat list and form parameters from
 * MyStateManager and starts an XMLParse task. The task posts the form and reads the flat fields
 * inside the results element into a map. onPostExecute passes a non-empty map to the Ok callback,
 * while a failed request or an empty or missing map goes to the Error callback with an empty
 * message.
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

public class APISetReservation {

    private String url = "";
    protected Context context;
    private APISetReservationCallback mFragmentCallback;

    /**
     * The context must be an AppCompatActivity, since results are delivered through its
     * runOnUiThread; it also hosts the progress dialog.
     */
    public APISetReservation(Context context, APISetReservationCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public interface APISetReservationCallback {

        void onAPISetReservationOk(HashMap<String, String> ev);

        void onAPISetReservationError(String message);
    }

    /**
     * Needs a current cinema, a current event and at least one selected seat in the state manager.
     */
    public void getFullData()
    {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

        url = "https://mobile.cinemaservice.example/iphone/WSC_Iphone.asmx/_setReservationTRMTrackId";
        String elencoposti = "";
        for (int i = 0; i < stateManager.getCurPosti().size(); i++) {
            SeatMap posto = stateManager.getCurPosti().get(i);
            // Each seat becomes its idposto, then its ticket id in brackets, then a semicolon;
            // seats 101 with ticket 5 and 102 with ticket 7 give "101[5];102[7];".
            elencoposti = elencoposti + posto.getPosto().get("idposto") + "[" + posto.idbiglietto + "];";
        }
        // Dropping the last character removes the trailing semicolon, leaving "101[5];102[7]";
        // with no seats the string is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        elencoposti = elencoposti.substring(0, elencoposti.length() - 1);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", stateManager.getCurCinema().get("id_cinema")));
        params.add(new BasicNameValuePair("iCodEvento", stateManager.getCurEvento().get("iCodEvento")));
        params.add(new BasicNameValuePair("termType", "ANDROID"));
        // The username is sent under the udid field, and the reservation name is sent empty.
        params.add(new BasicNameValuePair("udid",  stateManager.getUsername()));
        params.add(new BasicNameValuePair("nominativo", ""));
        params.add(new BasicNameValuePair("elencoPosti", elencoposti));
        params.add(new BasicNameValuePair("trackid", "11"));
        if (Constants.DEBUG) Log.d("APISetReservation", url);
        new XMLParse(params).execute();
    }


    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {

        private List<NameValuePair> param;
        private ProgressDialog pDialog;

        public XMLParse(List<NameValuePair> paramentri) {
            this.param = paramentri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task has no dialog yet, so one is always created here; it cannot be cancelled
            // and stays until onPostExecute.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(String... strings) {
            try {
                HashMap<String, String> result = null;
                //connession
                HttpParams httpParameters = new BasicHttpParams();
                // 30000 ms gives 30 seconds each for connecting and for waiting on data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost post = new HttpPost(url);

                // execute() is called with no arguments, so strings is an empty array, not null,
                // and the form is always attached.
                if (strings != null) {
                    UrlEncodedFormEntity ent = new UrlEncodedFormEntity(param);
                    post.setEntity(ent);
                }
                HttpResponse resp = client.execute(post);
                HttpEntity entity = resp.getEntity();
                String xml = EntityUtils.toString(entity);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser myParser = factory.newPullParser();
                    myParser.setInput(new StringReader(xml));
                    String lastTag = null;
                    String tagValue = null;
                    int event = myParser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        lastTag = myParser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // The map exists only once results opens, so fields before it are
                            // skipped.
                            if (lastTag.equals("results")) {
                                result = new HashMap<String, String>();
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if (lastTag.equals("results")) {
                                // Returning at the end of results ignores anything after it; if
                                // the element never closes, the loop ends and null is returned.
                                return result;
                            } else {
                                // Every other end tag stores its name with the most recent text;
                                // tagValue is not cleared between elements, so an element with no
                                // text takes the text seen before it.
                                if (result != null) if ((lastTag != null) && (tagValue != null))
                                    result.put(lastTag, tagValue);
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            tagValue = myParser.getText();
                        }
                        event = myParser.next();
                    }
                } catch (Throwable t) {
                    // Any parse error, like the encoding, protocol and I/O errors below, returns
                    // null and so ends in the Error callback.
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
            return null;
        }

        @Override
        protected void onPostExecute(final HashMap<String, String> result) {
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            // An empty map, from a results element with no fields, counts as a failure just like
            // null.
            if (result == null || result.size() == 0) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPISetReservationError("");
                        }
                    }
                });
            } else {
                //Ritorna il result
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    // onPostExecute already runs on the main thread, so runOnUiThread executes
                    // this at once.
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPISetReservationOk(result);
                        }
                    }
                });

            }
        }

    }
}
