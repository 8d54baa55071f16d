/*
 * Releases the seats of one booking on the cinema web service, one seat per request, in sequence.
 * liberaPrenotazione splits the booking's seat list and calls liberaPosto on the first seat.
 * liberaPosto posts the cinema, user, performance and seat, then starts an XMLParse task. When a
 * reply reports the booking deleted, onPostExecute advances the shared index curPosto and frees
 * the next seat. After the last seat the callback gets the final reply; any other reply stops the
 * chain with an error callback.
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

public class APISetLiberaPrenotazione {

    private String url = "";

    protected Context context;
    private APISetLiberaPrenotazioneCallback mFragmentCallback;

    /**
     * Index into postiArray of the seat being released, shared by every task of a chain; calling
     * liberaPrenotazione while a chain is running resets it to 0.
     */
    private int curPosto = 0;
    /**
     * Booking passed to liberaPrenotazione; only its iCodEvento value is read, as a String, for
     * each seat request.
     */
    private HashMap<String, Object> curPreno = null;
    private String[] postiArray = null;

    /**
     * The context must be an AppCompatActivity, because results are delivered through its
     * runOnUiThread, and it also hosts the progress dialogs.
     */
    public APISetLiberaPrenotazione(Context context, APISetLiberaPrenotazioneCallback callback) {
        this.context = context;
        this.mFragmentCallback = callback;
    }

    public interface APISetLiberaPrenotazioneCallback {

        void onAPISetLiberaPrenotazioneOk(ArrayList<HashMap<String, String>> data);

        void onAPISetLiberaPrenotazioneError(String message);
    }

    /**
     * listaPosti must be a String of seat codes separated by hyphens; "12-13 - 14" splits into
     * "12", "13 " and " 14", each trimmed before sending. An empty string splits into one empty
     * code, so one request is still sent.
     */
    public void liberaPrenotazione(HashMap<String, Object> preno)
    {
        curPosto = 0;
        curPreno = preno;
        postiArray = ((String) preno.get("listaPosti")).split("-");

        liberaPosto(postiArray[curPosto].trim());
    }

    private void liberaPosto(String posto)
    {
        MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

        String cid;
        // In a single-cinema build the cinema id is fixed to "0" and the current cinema is not
        // read.
        if (Constants.SingleCinema) cid = "0";
        else cid = stateManager.getCurCinema().get("id_cinema");
        url = "https://mobile.cinemaservice.example/iphone/WSC_Iphone.asmx/setLiberaPrenotazione";
        if (Constants.DEBUG) Log.d("APISetLiberaPrenotazione", url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("idcinema", cid));
        params.add(new BasicNameValuePair("termType", "ANDROID"));
        params.add(new BasicNameValuePair("userid", stateManager.getUsername()));
        params.add(new BasicNameValuePair("idPerformance", (String) curPreno.get("iCodEvento")));
        params.add(new BasicNameValuePair("aiProgPosti", posto));
        // Each seat gets its own task, so a booking with three seats runs three sequential
        // requests, each with its own progress dialog.
        new XMLParse(params).execute();
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {

        private List<NameValuePair> param;
        private ProgressDialog pDialog;

        public XMLParse(List<NameValuePair> paramentri) {
            this.param = paramentri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new task has no dialog yet, so this branch runs on every execution; the dialog
            // cannot be cancelled and stays until onPostExecute.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... strings) {
            ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

            try {
                HashMap<String, String> curDict = null;
                //connession
                HttpParams httpParameters = new BasicHttpParams();
                // Both the connect timeout and the read timeout are 30000 ms, that is 30 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient client = new DefaultHttpClient(httpParameters);
                HttpPost post = new HttpPost(url);

                // execute() is called with no arguments, so strings is an empty array rather than
                // null and the form parameters are always attached.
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
                        // getName returns null for TEXT events, so lastTag is only meaningful for
                        // start and end tags.
                        lastTag = myParser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Clearing the text on every start tag makes an element with no text
                            // store an empty string instead of the previous element's text.
                            tagValue = "";
                            if (lastTag.equals("Prenotazione")) {
                                curDict = new HashMap<String, String>();
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if (lastTag.equals("Prenotazione")) {
                                if (!curDict.isEmpty()) {
                                    result.add(curDict);
                                }
                            } else if (lastTag.equals("InfoPrenotazioni")) {
                                // The end of InfoPrenotazioni returns every collected record; a
                                // document that ends without it falls through to the null return
                                // below, which onPostExecute treats as an error.
                                return result;
                            } else {
                                // Any other end tag stores its name with the latest text into the
                                // current Prenotazione record; tags before the first Prenotazione
                                // are skipped because curDict is still null.
                                if (curDict != null) if ((lastTag != null) && (tagValue != null))
                                    curDict.put(lastTag, tagValue);
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            tagValue = myParser.getText();
                        }
                        event = myParser.next();
                    }
                } catch (Throwable t) {
                    // Parse errors, like the encoding, protocol and I/O errors below, return null,
                    // so every failure reaches the same error path.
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
        protected void onPostExecute(final ArrayList<HashMap<String, String>> result) {
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            // Only the first record's msg_status_prenotazione is checked; the exact text
            // "Prenotazione Eliminata" counts as success for this seat.
            if (result != null && result.size() > 0 && result.get(0) != null &&
                    result.get(0).get("msg_status_prenotazione") != null &&
                    result.get(0).get("msg_status_prenotazione").equals("Prenotazione Eliminata")) {
                // Gestisco liberazione in cascata
                curPosto++;
                // With three seats, curPosto becomes 1 and then 2 on successful replies, and 3
                // after the third reply, which ends the chain; the Ok callback then receives only
                // the last seat's records.
                if (curPosto < postiArray.length) {
                    liberaPosto(postiArray[curPosto].trim());
                } else
                {
                    ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (mFragmentCallback != null) {
                                mFragmentCallback.onAPISetLiberaPrenotazioneOk(result);
                            }
                        }
                    });
                }
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPISetLiberaPrenotazioneError("");
                        }
                    }
                });
            }
        }
    }
}
