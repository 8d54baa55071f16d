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

/**
 * Downloads the cinemas showing the current film, renames them for display and passes them to the
 * callback sorted by name. Each getFullData call makes one request.
 */
public class APIGetCinemasFromCoordinateAndFilm {
    protected Context context; // Istanza della classe che utilizza quella classe
    private String url=""; // Indirizzo URL del Web Service XML

    //Fragment callback interfaccia da implementare per ricevere i dati del webservice
    public interface APIGetCinemasFromCoordinateAndFilmCallback {
        /**
         * Receives a non-empty list, already renamed and sorted by "cinema", on the UI thread.
         */
        void onAPIGetCinemasFromCoordinateAndFilmOk(ArrayList<HashMap<String, String>> cinemas);
        /**
         * Called on the UI thread with an empty string when the request or parsing fails or when
         * no cinema is found.
         */
        void onAPIGetCinemasFromCoordinateAndFilmError(String errore);
    }

    //Fragment callback
    private APIGetCinemasFromCoordinateAndFilmCallback mFragmentCallback;

    //Costruttore classe
    public APIGetCinemasFromCoordinateAndFilm(Context input,APIGetCinemasFromCoordinateAndFilmCallback fragmentcalback){
        this.context=input;
        this.mFragmentCallback=fragmentcalback;
    }

    //Quando si riceveranno i dati eseguiti il metodo implementato nell'interfaccia
    public void getFullData(){
        // The application context must be a DataManager, and its state manager must hold a current
        // film whose "HashTitoloFilm" fills hash_titolo.
        MyStateManager stateManager= ((DataManager) context.getApplicationContext()).getStateManager();
        url= "http://ws.cinemaservice.example/iphone/WSC_Iphone.asmx/_getCinemasFromCoordinateAndFilm?idgruppo=180&latitudine=0&longitudine=0&max_dist=100000&hash_titolo="+ stateManager.getCurFilm().get("HashTitoloFilm");
        if (Constants.DEBUG) Log.d("APIGetCinemasFromCoordinateAndFilm",url);
        // An AsyncTask can run only once, so each call needs a new XMLParse.
        new XMLParse().execute();
    }

    //Esegue il download e il parsing dell'XML
    private class XMLParse extends AsyncTask<String, String, ArrayList<HashMap<String, String>>> {
        private ProgressDialog pDialog;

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
        protected ArrayList<HashMap<String, String>> doInBackground(String... param) {
            ArrayList<HashMap<String, String>> result=new ArrayList<>(); //ArrayList per contenere tutti i risultati dell'xml scaricato
            XmlPullParser xmlPullParser=null; //XmlPullParser xml
            int event; //Eventi dell'xml

            try {
                HashMap<String, String> curDict = null; //Dizionario in cui vengono salvati i dati del cinema corrente

                //Timeout parametri
                HttpParams httpParameters=new BasicHttpParams();
                // Both limits are in milliseconds. 30000 ms gives 30 s to connect and allows up to
                // 30 s without data while reading.
                int timeoutConnection=30000; //30 secondi
                HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
                int timeoutSocket=30000; // 30 secondi
                HttpConnectionParams.setSoTimeout(httpParameters,timeoutSocket);

                //Connessione al WebService XML
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); // httpclient
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet); // httpresponse
                HttpEntity httpEntity = httpResponse.getEntity();
                // The whole body is read into memory before parsing starts.
                String xml = EntityUtils.toString(httpEntity);
                String curText = null;
                String curTag = null;

                //Inizio parsing xml
                try {
                    xmlPullParser = XmlPullParserFactory.newInstance().newPullParser(); // Oggetto di tipo XmlPullParser
                    xmlPullParser.setInput(new StringReader(xml));
                    event = xmlPullParser.getEventType();
                    // The list is returned only when </cinemasDistanceList> is reached. If the
                    // document ends without it, or anything throws, the method returns null and
                    // the caller reports an error.
                    while (event != XmlPullParser.END_DOCUMENT) { //Esegue il ciclo fino a quando non raggiunge la fine dell'XML
                        curTag = xmlPullParser.getName(); //Tag attuale
                        if (event == XmlPullParser.START_TAG) { //Se l'evento e' un tag di partenza
                            // It is reset at every start tag, so an empty element stores ""
                            // instead of the previous element's text.
                            curText = ""; //Un elemento vuoto resta vuoto
                            // Each <cinemas> element is one cinema, and its child tag names become
                            // the map keys. Tags before the first <cinemas> are skipped because
                            // curDict is still null.
                            if (curTag.equals("cinemas"))  //Se il tag e' <cinemas>
                                curDict = new HashMap<>(); //Crea un nuovo dizionario per il cinema
                        }
                        else if (event == XmlPullParser.END_TAG) { //Se e' un tag di chiusura
                            if (curTag.equals("cinemas")) { //Se il tag e' </cinemas>
                                // A <cinemas> with no child values is dropped. A repeated child
                                // tag overwrites the earlier value.
                                if(!curDict.isEmpty())
                                    result.add(curDict); //Inserisce nell'ArrayList il dizionario se non e' vuoto
                            }else if(curTag.equals("cinemasDistanceList")) return result; //Fine della lista dei cinema
                            else if(curDict !=null && curTag!=null && curText!=null)
                                curDict.put(curTag, curText); //Aggiunge il tag e i dati nel dizionario

                        } else if (event == XmlPullParser.TEXT)  //Se il tag e' semplice testo
                            curText = xmlPullParser.getText(); //Prende il testo attuale del tag
                        event = xmlPullParser.next(); //Passa all'evento successivo
                    }
                }catch (Throwable t){
                    // Any parse error ends here and falls through to the null return.
                    t.printStackTrace(); //In caso di errore
                }
            } catch(UnsupportedEncodingException e) {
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
        protected void onPostExecute(final ArrayList<HashMap<String, String>> cinemas) {
            // The dialog is closed before either callback runs.
            if (pDialog != null && pDialog.isShowing()) { //Se il dialog e' visualizzato
                pDialog.dismiss();//Chiude il dialog
            }
            // updating UI from Background Thread
            if(cinemas == null || cinemas.size()==0){
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        if(mFragmentCallback !=null){
                            // A null result and an empty result both end here, with an empty
                            // message.
                            mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmError("");
                        }
                    }
                });
            }else{
                // Every entry needs a "cinema" value. "idimage" is read only when the name does
                // not contain "uci ".
                MyStateManager stateManager= ((DataManager) context.getApplicationContext()).getStateManager();
                for(int i=0;i< cinemas.size();i++){
                    HashMap<String, String> cine=cinemas.get(i);
                    // The test matches lowercase "uci " including the trailing space, so "Arcuci"
                    // alone does not qualify.
                    if(cine.get("cinema").toLowerCase().contains("uci ") || cine.get("idimage").equals("uci")){
                        String newname=stateManager.normalizeUciCinemaName(cine.get("cinema")); //Normalizza i nomi dei cinema UCI
                        cine.remove("cinema");
                        cine.put("cinema",newname);
                    }else{
                        // Other names only have underscores turned into spaces, e.g.
                        // "Cinema_Nuovo" becomes "Cinema Nuovo".
                        String newname=cine.get("cinema").replace("_"," ");
                        cine.remove("cinema");
                        cine.put("cinema",newname);
                    }
                }
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    // The list is sorted in place, so the callback receives the same list object.
                    public void run() {
                        //Ordina per nome
                        Collections.sort(cinemas, new CustomComparator());
                        //Invia i dati tramite la callback
                        if(mFragmentCallback !=null){
                            mFragmentCallback.onAPIGetCinemasFromCoordinateAndFilmOk(cinemas);
                        }
                    }
                });
            }
        }
    }

    //Funzione per ordinare l'ArrayList<HashMap<String,String>>
    public class CustomComparator implements Comparator<HashMap<String, String>> {
        /**
         * Names are compared ignoring case. "arcadia" and "Arcadia" tie and keep their download
         * order, because Collections.sort is stable.
         */
        @Override
        public int compare(HashMap<String, String> d1, HashMap<String, String> d2) {
            //Ordina in modo crescente per nome
            return d1.get("cinema").compareToIgnoreCase(d2.get("cinema"));
        }
    }

}
