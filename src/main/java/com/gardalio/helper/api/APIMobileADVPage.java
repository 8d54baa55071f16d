/*
 * Fetches a JSON payload over HTTP on a background thread and hands the result to a callback.
 * getPages builds the request URL into the instance field and then starts an XMLParse task. That
 * task's doInBackground reads the field, sends a GET and extracts the "data" object. Its
 * onPostExecute passes a non-null object to onAPIMobileADVPageOk and passes null to
 * onAPIMobileADVPageError with an empty message. The context given to the constructor must be an
 * AppCompatActivity, because onPostExecute casts it to one.
 */
package com.gardalio.helper.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.gardalio.helper.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class APIMobileADVPage {
    protected Context context;
    private String url="";

    /**
     * May be null, because both callback calls check for null first; a null callback simply drops
     * the result.
     */
    private APIMobileADVPageCallback mFragmentCallback;

    public interface APIMobileADVPageCallback {
        void onAPIMobileADVPageOk(JSONObject response);
        void onAPIMobileADVPageError(String msg);
    }

    public APIMobileADVPage(Context context, APIMobileADVPageCallback callback) {
        this.context=context;
        mFragmentCallback=callback;
    }

    public void getPages() {
        // The URL is kept per instance, so the latest getPages call on an instance decides what
        // its pending request fetches. The "it." prefix is swapped for "com.", so
        // the path ends in "/1/com.example.cinemaapp".
        url="https://api.example/api/mobileadv"+"/1"+"/"+"it.example.cinemaapp".replace("it.","com.");

        if (Constants.DEBUG) Log.d("APIMobileADVPage",url);

        // Each call starts a new task, and the task reads url when doInBackground runs, not when
        // it is created.
        new XMLParse().execute();
    }

    private class XMLParse extends AsyncTask<String,String,JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            BasicHttpParams httpParameters = new BasicHttpParams();
            // The connect timeout and the socket read timeout are both 30000 ms, so a stalled
            // server ends the request with the null result.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
            HttpConnectionParams.setSoTimeout(httpParameters, 30000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);

            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);

                // The whole body is read into a string before the connection manager is shut down,
                // so nothing below needs the connection.
                String dataresponse = EntityUtils.toString(httpResponse.getEntity());
                httpClient.getConnectionManager().shutdown();

                // A non-200 status is never parsed and falls through to the null return.
                if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK && dataresponse !=null) {
                    if (Constants.DEBUG) Log.d("APIMobileADVPage",dataresponse);

                    try {
                        JSONObject jObject = new JSONObject(dataresponse);
                        // getString and getJSONObject throw JSONException when a key is missing or
                        // has the wrong type; the catch below logs it and the method returns null.
                        // For example, {"status":"ok","data":{...}} yields the inner object, while
                        // {"status":"error"} yields null.
                        String status = jObject.getString("status");
                        if (status != null && status.equals("ok")) {
                            // return the data result
                            JSONObject jsdata=jObject.getJSONObject("data");

                            if (jsdata != null) {
                                return jsdata;
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ApiMobileAdvPage", e.getLocalizedMessage());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached on every failure path, which onPostExecute reports as an error with an empty
            // message.
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            if (result == null) {
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPIMobileADVPageError("");
                        }

                    }
                });
                return;
            }
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                public void run() {
                    if (mFragmentCallback != null) {
                        mFragmentCallback.onAPIMobileADVPageOk(result);
                    }
                }
            });

        }
    }
}
