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

/**
 * Posts the stored e-mail and password to the service and returns the first <UserData> record as a
 * map.
 */
public class APIGetDatiIscrizione{
    private String url=""; // Indirizzo URL del Web Service XML
    protected Context context; // Istanza della classe che utilizza quella classe

    //Fragment callback interfaccia da implementare per ricevere i dati del webservice
    public interface APIGetDatiIscrizioneCallback {
        /**
         * Maps each child tag of <UserData> to its text. It arrives on the UI thread and is never
         * empty.
         */
        void onAPIGetDatiIscrizioneOk(HashMap<String,String> datiutente);
        /**
         * Called on the UI thread with an empty string on any failure or when the record has no
         * fields.
         */
        void onAPIGetDatiIscrizioneError(String errore);
    }

    //Fragment callback
    private APIGetDatiIscrizioneCallback mFragmentCallback;

    //Costruttore classe
    public APIGetDatiIscrizione(Context andContext, APIGetDatiIscrizioneCallback fragmentcalback){
        this.context=andContext;
        this.mFragmentCallback=fragmentcalback;
    }

    //Quando si riceveranno i dati eseguiti il metodo implementato nell'interfaccia
    public void getFullData(){
        // The application context must be a DataManager holding the username and password.
        MyStateManager stateManager= ((DataManager) context.getApplicationContext()).getStateManager();
        // HTTPS keeps the form body, which carries the password, encrypted in transit.
        url= "https://ws.cinemaservice.example/iphone/WSC_Iphone.asmx/_getDatiIscrizione";
        String email=stateManager.getUsername();
        String password=stateManager.getPassword();

        // The credentials travel as form fields in the POST body, not in the URL, so the debug log
        // below shows only the address.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("pwd", password));

        if (Constants.DEBUG) Log.d("APIGetDatiIscrizione",url);
        // The fields go through the constructor because execute() is called without arguments.
        new XMLParse(params).execute();
    }

    //Esegue il download e il parsing dell'XML
    private class XMLParse extends AsyncTask<String, String, HashMap<String, String>> {
        private ProgressDialog pDialog;
        private List<NameValuePair> param;

        public XMLParse(List<NameValuePair> param) {
            this.param = param;
        }

        //Prima dell'esecuzione del thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Se il dialog non esiste o non e' visualizzato
            if(pDialog==null || !pDialog.isShowing()) {
                //Creazione dialog e impostazione dei parametri
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Loading));
                pDialog.setIndeterminate(true);
                // It cannot be cancelled, so it stays up until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show(); //Visualizzazione del dialog
            }
        }

        //Thread separato dove esegue il download e il parsing dell'xml(In modo da non bloccare l'interfaccia utente)
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            XmlPullParser xmlPullParser=null; //XmlPullParser xml
            DefaultHttpClient httpClient; // httpclient
            HttpPost httpPost;
            HttpResponse httpResponse;
            HttpEntity httpEntity;
            String xml;
            String curText = null;
            String curTag;
            int event; //Eventi dell'xml

            try {
                HashMap<String, String> curDict = null; //Dizionario in cui vengono salvati i dati dell'utente

                //Timeout parametri
                HttpParams httpParameters=new BasicHttpParams();
                // Both limits are in milliseconds: 30 s to connect and 30 s without data while
                // reading.
                int timeoutConnection=30000; //30 secondi
                HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
                int timeoutSocket=30000; // 30 secondi
                HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);

                //Connessione al WebService XML
                httpClient = new DefaultHttpClient(httpParameters);
                // The fields are form-urlencoded. Building that entity is what can raise
                // UnsupportedEncodingException.
                httpPost = new HttpPost(url);
                if (params != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(param));
                }
                httpResponse = httpClient.execute(httpPost);
                httpEntity = httpResponse.getEntity();
                xml = EntityUtils.toString(httpEntity);

                //Inizio parsing xml
                try {
                    xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
                    xmlPullParser.setInput(new StringReader(xml));
                    event = xmlPullParser.getEventType();
                    // If the document ends before </UserData>, or anything throws, the method
                    // returns null and the caller reports an error.
                    while (event != XmlPullParser.END_DOCUMENT) { //Esegue il ciclo fino a quando non raggiunge la fine dell'XML
                        curTag = xmlPullParser.getName(); //Tag attuale
                        // Unlike the cinema lists, curText is not reset at start tags, so an empty
                        // element takes the last text seen before it.
                        if (event == XmlPullParser.START_TAG) { //Se l'evento e' un tag di partenza
                            // Tags before <UserData> are skipped because curDict stays null until
                            // then.
                            if (curTag.equals("UserData")) { //Se il tag e' <UserData>
                                curDict = new HashMap<>(); //Crea un nuovo dizionario per i dati dell'utente
                            }
                        } else if (event == XmlPullParser.END_TAG) { //Se e' un tag di chiusura
                            if (curTag.equals("UserData")) { //Se il tag e' </UserData>
                                // The method returns at the first </UserData>, so any later record
                                // is never read.
                                return curDict;
                            }
                            if(curDict !=null && curTag!=null && curText!=null)
                                curDict.put(curTag, curText); //Aggiunge il tag e i dati nel dizionario
                        } else if (event == XmlPullParser.TEXT) { //Se il tag e' semplice testo
                            curText = xmlPullParser.getText(); //Prende il testo attuale del tag
                        }
                        event = xmlPullParser.next(); //Passa all'evento successivo
                    }
                }catch (Throwable t){
                    t.printStackTrace(); //In caso di errore
                }
            } catch(UnsupportedEncodingException e) {
                // Both of these extend IOException, so they must come before its catch.
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        //Dopo l'esecuzione del thread
        @Override
        protected void onPostExecute(final HashMap<String, String> userData) {
            // The dialog is closed before either callback runs.
            if (pDialog != null && pDialog.isShowing()) { //Se il dialog e' visualizzato
                pDialog.dismiss();//Chiude il dialog
            }
            // updating UI from Background Thread
            if(userData == null || userData.size()==0){
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback !=null){
                            // A null result and a record with no fields both end here, with an
                            // empty message.
                            mFragmentCallback.onAPIGetDatiIscrizioneError("");
                        }
                    }
                });
            }else{
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        //Invia i dati tramite la callback
                        if(mFragmentCallback !=null){
                            mFragmentCallback.onAPIGetDatiIscrizioneOk(userData);
                        }
                    }
                });
            }
        }
    }

}
