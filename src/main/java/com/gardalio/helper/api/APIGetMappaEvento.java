/*
 * Loads the seat map of the current event from a web service and turns the XML reply into a nested
 * map for a callback on the UI thread. getFullData picks the cinema id and one of two endpoints
 * from flags in Constants, then starts an AsyncTask that shows a blocking progress dialog and
 * performs the HTTP GET and pull parsing. The parse fills one result map. "values" holds whatever
 * was gathered before the first settore, "settori" lists per-sector maps with attributes, bounds,
 * prezzi and posti, and "other" collects the remaining scalar elements and two string lists. Every
 * network or parse failure reaches onAPIGetMappaEventoError with an empty string, and the context
 * must be an AppCompatActivity.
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

public class APIGetMappaEvento {
    protected Context context = null;

    public interface APIGetMappaEventoCallback {
        void onAPIGetMappaEventoOk(HashMap<String, Object> response);
        void onAPIGetMappaEventoError(String response);
    }
    private APIGetMappaEventoCallback mFragmentCallback;

    private String url = "";

    public APIGetMappaEvento(Context context, APIGetMappaEventoCallback fragmentCallback) {
        this.context = context;
        mFragmentCallback = fragmentCallback;
    }

    public void getFullData(String reservation) {
        MyStateManager stateman = ((DataManager)context.getApplicationContext()).getStateManager();
        String idcinema;
        // With SingleCinema set the id is always "0". Otherwise it comes from the current cinema
        // map, so a cinema must be selected before this call.
        if (Constants.SingleCinema)
            idcinema = "0";
        else
            idcinema = stateman.getCurCinema().get("id_cinema");
        // A current event must also be set, because its iCodEvento goes into the query;
        // reservation is appended without encoding.
        url = "http://api.tickets.example/iphone/WSC_Iphone.asmx/_getMappaPerformanceIPH?idcinema=" + idcinema + "&icodevento=" + stateman.getCurEvento().get("iCodEvento") + "&reservation_type=" + reservation;
        // HaveTicketo swaps in a second endpoint with the same query parameters, replacing the URL
        // built just above.
        if (Constants.HaveTicketo)
            url = "http://api.tickets.example/iphone/WSC_Iphone.asmx/_getMappaPerformanceIPHST?idcinema=" + idcinema + "&icodevento=" + stateman.getCurEvento().get("iCodEvento") + "&reservation_type=" + reservation;
        if (Constants.DEBUG) Log.d("APIGetMappaEvento", url);
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ((pDialog == null) || (!pDialog.isShowing())) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }


        @Override
        protected HashMap<String, Object> doInBackground(String... unused) {
            // dict is the returned result. settori, other and the inner lists are stored in it by
            // reference, so anything added to them later still shows up in it.
            HashMap<String, Object> dict = new HashMap<String, Object>();
            ArrayList<HashMap<String, Object>> settori = new ArrayList<HashMap<String, Object>>();
            ArrayList<HashMap<String, String>> prezzi = new ArrayList<HashMap<String, String>>();
            ArrayList<HashMap<String, String>> posti = new ArrayList<HashMap<String, String>>();
            // othertmp is reused for both skin_filmtype and regole_calendario; each of those start
            // tags replaces it, so the two lists stay separate.
            ArrayList<String> othertmp = new ArrayList<String>();
            // curDict starts as an empty map so fields seen before the first settore have
            // somewhere to go; that map becomes dict's "values" entry.
            HashMap<String, Object> curDict = new HashMap<String, Object>();
            HashMap<String, Object> other = new HashMap<String, Object>();
            int event;
            String text=null;
            String nm = null;
            // Content inside price_list_ticketo is skipped
            boolean isTiketo=false;

            try {
                HttpParams httpParameters = new BasicHttpParams();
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
                        if (event == XmlPullParser.START_TAG) {
                            text = "";
                            // The flag is set before the isTiketo check, so the price_list_ticketo
                            // start tag itself is skipped, and nothing is recorded until its end
                            // tag.
                            if (nm.equals("price_list_ticketo")) isTiketo=true;
                            if (!isTiketo) {
                                // This fires only on the first settore, since "values" is set from
                                // then on. Whatever curDict gathered up to that point, such as
                                // bounds, prezzi or posti outside any sector, is kept under
                                // "values".
                                if (nm.equals("settore") && (curDict != null) && (dict.get("values") == null)) {
                                    dict.put("values", curDict);
                                    curDict = new HashMap<String, Object>();
                                }

                                if (nm.equals("settore")) {
                                    // Each sector gets a new map whose "attributes" entry copies
                                    // every XML attribute of the settore tag.
                                    curDict = new HashMap<String, Object>();
                                    HashMap<String, String> attributes = new HashMap<String, String>();
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                    }
                                    curDict.put("attributes", attributes);
                                } else if (nm.equals("prezzi")) {
                                    // Each prezzi block gets a new list. prezzo tags append their
                                    // attribute maps to the most recent list, which is attached to
                                    // curDict at the prezzi end tag.
                                    prezzi = new ArrayList<HashMap<String, String>>();
                                } else if (nm.equals("prezzo")) {
                                    HashMap<String, String> attributes = new HashMap<String, String>();
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                    }
                                    prezzi.add(attributes);
                                } else if (nm.equals("posti")) {
                                    // posti follows the same scheme as prezzi: posto attribute
                                    // maps collect in the current list, which is attached at the
                                    // posti end tag.
                                    posti = new ArrayList<HashMap<String, String>>();
                                } else if (nm.equals("posto")) {
                                    HashMap<String, String> attributes = new HashMap<String, String>();
                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                        attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                    }
                                    posti.add(attributes);
                                } else if (nm.equals("skin_filmtype")) {
                                    othertmp = new ArrayList<String>();
                                } else if (nm.equals("regole_calendario")) {
                                    othertmp = new ArrayList<String>();
                                }
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            // text is "" after any start tag, so an element without content is
                            // stored as "". A container's end tag instead sees the last text event
                            // inside it, often whitespace.
                            if (!isTiketo && (text != null)) {
                                if (nm.equals("min_colonna")) {
                                    curDict.put("min_colonna", text);
                                } else if (nm.equals("max_colonna")) {
                                    curDict.put("max_colonna", text);
                                } else if (nm.equals("min_fila")) {
                                    curDict.put("min_fila", text);
                                } else if (nm.equals("max_fila")) {
                                    curDict.put("max_fila", text);
                                } else if (nm.equals("settore")) {
                                    // A sector is added to settori when it closes; a settore
                                    // without min or max bounds simply lacks those keys.
                                    settori.add(curDict);
                                } else if (nm.equals("prezzi")) {
                                    curDict.put("prezzi", prezzi);
                                } else if (nm.equals("posti")) {
                                    curDict.put("posti", posti);
                                } else if (nm.equals("SalaEvento")) {
                                    // settori and other are attached only when SalaEvento closes,
                                    // so a reply without that element returns a map with neither
                                    // key.
                                    dict.put("settori", settori);
                                    dict.put("other", other);
                                } else if (nm.equals("skin_filmtype")) {
                                    other.put("skin_filmtype", othertmp);
                                } else if (nm.equals("codice_proprieta")) {
                                    // Each codice_proprieta value is appended to the list opened
                                    // by the last skin_filmtype start. Example: two
                                    // codice_proprieta elements with texts A and B give
                                    // other["skin_filmtype"] = [A, B].
                                    othertmp.add(text);
                                } else if (nm.equals("regole_calendario")) {
                                    other.put("regole_calendario", othertmp);
                                } else if (nm.equals("sub_regole_calendario")) {
                                    othertmp.add(text);
                                } else if (!nm.equals("skin_subfilmtype") && !nm.equals("isSkin") && (text != null) && (nm != null)) {
                                    other.put(nm, text);
                                }
                            }
                            // The flag is cleared after the checks, so the closing tag of the
                            // skipped block is not recorded either.
                            if (nm.equals("price_list_ticketo")) isTiketo=false;
                        }else if (event == XmlPullParser.TEXT) {
                            text = xpp.getText();
                        }
                        event = xpp.next();
                    }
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

            // Reached only when the whole document parses; exceptions return null instead, which
            // onPostExecute treats as failure.
            return dict;
        }

        @Override
        protected void onPostExecute(final HashMap<String, Object> ll) {
            if ((pDialog != null)&&(pDialog.isShowing())) pDialog.dismiss();
            if (ll == null) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetMappaEventoError("");
                    }
                });
            }else{
                // The whole parsed map is logged only when Constants.DEBUG is set.
                if (Constants.DEBUG) Log.d("APIGetMappaEvento", ll.toString());
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Runs immediately, because onPostExecute already executes on the UI
                        // thread.
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetMappaEventoOk(ll);
                    }
                });
            }
        }
    }

}
