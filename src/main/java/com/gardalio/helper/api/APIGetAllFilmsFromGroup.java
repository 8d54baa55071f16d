/*
 * Fetches the film list for one fixed group-and-cinema query from a web service and hands the
 * caller a deduplicated, alphabetically sorted list of per-film maps. getFullData writes the
 * request URL into the shared url field and starts an XMLParse task. That task shows a blocking
 * progress dialog, downloads and pull-parses the XML off the UI thread, and turns each Films
 * element into a map from child tag name to text. On completion it dismisses the dialog, collapses
 * repeated titles with clearListFromDuplicateTitoloFilm, orders the rest with CustomComparator and
 * reports through the callback. Every failure reaches the callback as an error with an empty
 * message.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;
import com.gardalio.helper.MyStateManager;
import com.gardalio.webtic2.R;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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

public class APIGetAllFilmsFromGroup {
    protected Context context;
    /**
     * getFullData sets this just before starting the task, and doInBackground reads it, so it must
     * be set before execute.
     */
    private String url = "";
    /**
     * May be null, so every callback invocation checks it first.
     */
    private APIGetAllFilmsFromGroupCallback mFragmentCallback = null;

    public APIGetAllFilmsFromGroup(Context pcontext, APIGetAllFilmsFromGroupCallback fragmentCallback) {
        this.context = pcontext;
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * Each call starts a new task with its own dialog. The query parameters are fixed in the URL,
     * so repeated calls request the same data.
     */
    public void getFullData() {
        url = "http://mobile.cinema-api.example/iphone/WSC_Iphone.asmx/_getAllFilmsFromGroupOrCinemaAndDate?idgruppo=180&idcinema=0";
        if (Constants.DEBUG)
            Log.d("APIGetAllFilmsFromGroup", url);
        new XMLParse().execute();
    }

    // Keeps one entry per film title (the last one seen), preserving first-seen order
    public ArrayList<HashMap<String, String>> clearListFromDuplicateTitoloFilm(ArrayList<HashMap<String, String>> list1)
    {

        // A LinkedHashMap keeps each key at the position of its first put even when a later put
        // replaces the value. For example, [A(first), B, A(second)] yields [A(second), B].
        Map<String,HashMap<String,String>> cleanMap = new LinkedHashMap<String, HashMap<String, String>>();

        for(int i=0;i<list1.size();i++)
        {
            cleanMap.put(list1.get(i).get("TitoloFilm"),list1.get(i));
        }

        return new ArrayList<HashMap<String, String>>(cleanMap.values());
    }

    public interface APIGetAllFilmsFromGroupCallback {
        public void onAPIGetAllFilmsFromGroupOk(ArrayList<HashMap<String, String>> list);
        public void onAPIGetAllFilmsFromGroupError(String message);
    }

    public class CustomComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
            // Every map kept by doInBackground has TitoloFilm2, because it is added whenever a
            // film is kept. Comparing ignoring case puts, for example, "alien" before "Batman".
            return o1.get("TitoloFilm2").compareToIgnoreCase(o2.get("TitoloFilm2"));
        }
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Any exception from building or showing the dialog is ignored, and the request still
            // runs.
            try {
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getString(R.string.Loading));
                    pDialog.setIndeterminate(true);
                    // Not cancelable, so it stays up until onPostExecute dismisses it.
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... args) {
            ArrayList<HashMap<String, String>> result = new ArrayList<>();
            try {
                HashMap<String, String> curDict = null;
                HttpParams httpParameters = new BasicHttpParams();
                // The connect and read timeouts are both 30000 ms. A slower server raises an
                // IOException, which becomes a null result.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url);

                String xml;
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The whole response body is read into one string before parsing starts.
                xml = EntityUtils.toString(httpEntity);

                XmlPullParser parser;
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    parser = factory.newPullParser();
                    parser.setInput(new StringReader(xml));

                    // Holds the text of the most recent TEXT event. Any END_TAG other than Films
                    // and filmList stores it under that tag name in the current film map.
                    String lastText = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // A fresh map replaces curDict at each Films start tag, so each
                                // film's values go into its own map.
                                if (name.equals("Films")) {
                                    curDict = new HashMap<>();
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("Films")) {
                                    // A film without a title is left out: the A-Z order and sections read it.
                                    if (!curDict.isEmpty() && curDict.get("TitoloFilm") != null) {
                                        if (curDict.containsKey("TitoloFilm") && curDict.get("TitoloFilm")!=null) {
                                            curDict.put("TitoloFilm2", MyStateManager.fixFilmName(curDict.get("TitoloFilm")));
                                        }
                                        result.add(curDict);
                                    }
                                } else if (name.equals("filmList")){
                                    // Reaching the closing filmList tag is the only path that
                                    // returns the collected list. A document that ends without it
                                    // falls through to the final return null and is reported as an
                                    // error.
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
                    // Any exception during parsing discards the films collected so far and yields
                    // null.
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
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            // Null means a network or parse failure. An empty list still goes through the Ok path.
            if (ll == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllFilmsFromGroupError("");
                        }
                    }
                });
            } else {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Deduplication runs before sorting, so the sort sees only one entry per
                        // TitoloFilm.
                        ArrayList<HashMap<String, String>> al = clearListFromDuplicateTitoloFilm(ll);
                        Collections.sort(al, new CustomComparator());
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIGetAllFilmsFromGroupOk(al);
                        }
                    }
                });
            }
        }
    }
}
