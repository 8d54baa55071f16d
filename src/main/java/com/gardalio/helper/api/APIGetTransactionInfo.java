/*
 * Fetches the ticket list of one transaction from a web service and passes it to a callback.
 * getFullData builds the request URL from the current cinema id and the given transaction id,
 * stores it in the url field and starts an XMLParse task, which reads that field on a background
 * thread. The task shows a blocking progress dialog, downloads the XML and pull-parses it into one
 * map per Ticket element. It then dismisses the dialog and reports either the list or an error to
 * the callback. The Context must be an AppCompatActivity whose application context is a
 * DataManager, or the casts below fail.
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

public class APIGetTransactionInfo {

    protected Context context;
    /**
     * Written by getFullData just before it starts the task that reads it, so the task sees the
     * URL of the call that started it.
     */
    private String url = "";

    // Constructor
    public APIGetTransactionInfo(Context context, APIGetTransactionInfoCallback fragmentCallback) {
        this.context = context;
        this.mFragmentCallback = fragmentCallback;
    }

    public void getFullData(String idtransaction){
        DataManager dataManager = (DataManager) this.context.getApplicationContext();
        MyStateManager myStateManager = dataManager.getStateManager();
        // Single-cinema builds always send "0"; otherwise the "id_cinema" entry of the current
        // cinema is used. Both ids are passed through Uri.encode so reserved characters cannot
        // break the query string.
        String idcinema = (Constants.SingleCinema)?"0":myStateManager.getCurCinema().get("id_cinema");
        url = "https://mobile.cinema-service.example/iphone/WSC_Iphone.asmx/_getTransactionInfo?idcinema="+Uri.encode(idcinema)+"&idtransaction="+Uri.encode(idtransaction);
        if (Constants.DEBUG)
            Log.d("APIGetTransactionInfo",url);
        // Runs with no arguments, because doInBackground ignores its args and reads the url field.
        new XMLParse().execute();
    }

    /**
     * May be null; both result paths check it before calling, so a null callback just drops the
     * result.
     */
    private APIGetTransactionInfoCallback mFragmentCallback;

    /**
     * Each finished task calls exactly one of these: the error method with an empty string when
     * download or parsing fails, otherwise the ok method with the ticket maps.
     */
    public interface APIGetTransactionInfoCallback {
        void onAPIGetTransactionInfoError(String str);
        void onAPIGetTransactionInfoOk(ArrayList<HashMap<String, Object>> curTicket);
    }

    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {

        private ProgressDialog pDialog;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created only if none is showing. It is not cancelable, so the user
            // cannot leave it while the request runs.
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Downloads the transaction info and parses the ticket list
         */
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... args) {
            // Get XML Data from the server and put them into xml string
            String xml = null;
            ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
            try{
                HttpParams httpParameters = new BasicHttpParams();

                // Both limits are 30000 ms, so a server that does not connect or stops sending
                // ends in an IOException after 30 seconds, which returns null and leads to the
                // error callback.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpGet = new HttpGet(url); // URL set by getFullData

                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                xml = EntityUtils.toString(httpEntity);
            }catch(UnsupportedEncodingException e){
                e.printStackTrace(); return null;
            }catch(ClientProtocolException e){
                e.printStackTrace(); return null;
            }catch(IOException e){
                e.printStackTrace(); return null;
            }
            // Now parse the string we get from the server
            try{
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser pullParser = factory.newPullParser();

                pullParser.setInput(new StringReader(xml));
                int event = pullParser.getEventType();
                // Stays null until the first Ticket start tag, so element text outside any Ticket
                // is never stored.
                HashMap<String, Object> curDict = null;
                String text = null;
                while(event != XmlPullParser.END_DOCUMENT){
                    String name=pullParser.getName();
                    switch(event){
                        case XmlPullParser.START_TAG:
                            // Reset at every start tag so that an empty element stores "" instead
                            // of the previous element's text: <Ticket><Row>5</Row><Seat/></Ticket>
                            // yields {Row=5, Seat=}.
                            text = "";
                            if (name.equals("Ticket")){
                                curDict = new HashMap<String, Object>();
                            }
                            break;
                        case XmlPullParser.TEXT:
                            text = pullParser.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if(name.equals("Ticket")){
                                // A Ticket with no child values is skipped rather than added as an
                                // empty map.
                                if (!curDict.isEmpty()) {
                                    dataList.add(curDict);
                                }
                            }
                            else if (name.equals("TicketsList")){
                                // The list is returned only when the closing TicketsList tag is
                                // reached. If the document ends without it, the loop exits and
                                // null is returned, which is reported as an error.
                                return dataList;
                            } else if (curDict != null && name != null && text != null) {
                                curDict.put(name, text);
                            }
                            break;
                    }
                    event = pullParser.next();
                }
            } catch(Throwable t) {
                // Any parse failure, such as malformed XML, ends here and falls through to the
                // null result.
                t.printStackTrace();
            }
            return null;
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * Alert the callback to update UI
         */
        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, Object>> curTicket) {
            // dismiss the dialog after getting the tickets
            if (pDialog != null && pDialog.isShowing()) {
                // Dismissed before either callback runs, so the callback can show its own UI.
                pDialog.dismiss();
            }
            // Null means either the download or the parsing failed; the two cases are not told
            // apart.
            if (curTicket == null) {
                // Report the error (on the UI thread)
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this body
                    // at once.
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetTransactionInfoError("");
                    }
                });
            } else {
                // Send out data, and update user interface (on the UI thread)
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null)
                            mFragmentCallback.onAPIGetTransactionInfoOk(curTicket);
                    }
                });
            }
        }
    }
}
