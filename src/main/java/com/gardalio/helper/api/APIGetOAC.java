/*
 * Downloads an RSS feed through saxrssreader, converts each item into a string map, and passes the
 * list to a callback on the UI thread. getFullData starts an AsyncTask that shows a blocking
 * progress dialog, reads and converts the feed in the background, and dismisses the dialog when
 * done. A feed with at least one item goes to onAPIGetOACOk. A null or empty list goes to
 * onAPIGetOACError with an empty string. The context must be an AppCompatActivity, since the
 * result path casts it to one.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import org.xml.sax.SAXException;

public class APIGetOAC {
    protected Context context = null;

    public interface APIGetOACCallback {
        void onAPIGetOACOk(ArrayList<HashMap<String, String>> response);
        void onAPIGetOACError(String response);
    }
    private APIGetOACCallback mFragmentCallback;

    private String url = "";

    public APIGetOAC(Context context, APIGetOACCallback fragmentCallback) {
        this.context = context;
        mFragmentCallback = fragmentCallback;
    }

    public void getFullData() {
        url = "http://www.oggialcinema.net/feed/";
        if (Constants.DEBUG) Log.d("APIGetOAC", url);
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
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
        protected ArrayList<HashMap<String, String>> doInBackground(String... unused) {
            URL url = null;
            try {
                url = new URL("http://www.oggialcinema.net/feed/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // Each failure step (bad URL, SAX or IO error, missing item list) only prints its
            // stack trace and falls through to the final return null.
            if (url != null) {
                RssFeed feed = null;
                try {
                    feed = RssReader.read(url);
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (feed != null) {
                    ArrayList<RssItem> rssItems = feed.getRssItems();
                    if (rssItems != null) {
                        ArrayList<HashMap<String, String>> list = new ArrayList<>();
                        // "d MMMM" gives the day, then the full month name in the default locale,
                        // e.g. "5 March" for a March 5 date under an English locale.
                        SimpleDateFormat outFormat = new SimpleDateFormat("d MMMM");
                        for (int i = 0; i < rssItems.size(); i++) {
                            RssItem rss = rssItems.get(i);
                            HashMap<String, String> itm = new HashMap<String, String>();
                            itm.put("title", rss.getTitle());
                            itm.put("link", rss.getLink());
                            itm.put("pubDate", outFormat.format(rss.getPubDate()));
                            itm.put("description", rss.getDescription());
                            itm.put("content", rss.getContent());
                            itm.put("author", rss.getAuthor());
                            // Enclosure keys are added only when present, so consumers must treat
                            // enclosure_url and enclosure_type as optional. The other six keys are
                            // put for every item.
                            if (rss.getEnclosure() != null) {
                                if (rss.getEnclosure().get("url") != null)
                                    itm.put("enclosure_url", rss.getEnclosure().get("url"));
                                if (rss.getEnclosure().get("type") != null)
                                    itm.put("enclosure_type", rss.getEnclosure().get("type"));
                            }
                            // Each item is logged whether or not Constants.DEBUG is set.
                            Log.d("OAC", itm.toString());
                            list.add(itm);
                        }
                        return list;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> ll) {
            if ((pDialog != null)&&(pDialog.isShowing())) pDialog.dismiss();
            // An empty list is handled like a failure, so the Ok callback always receives at least
            // one item.
            if ((ll != null)&&(ll.size() != 0)) {
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetOACOk(ll);
                    }
                });
            }else{
                ((AppCompatActivity)context).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Every failure cause arrives as the same empty string.
                        if (mFragmentCallback != null) mFragmentCallback.onAPIGetOACError("");
                    }
                });
            }
        }
    }
}
