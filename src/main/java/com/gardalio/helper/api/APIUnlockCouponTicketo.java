/*
 * Builds a SOAP request that asks a remote service to unlock the promo coupon of the current cart,
 * sends it in the background, turns the XML reply into nested maps and reports the outcome to a
 * callback. unlockCoupon reads the promo map from the app-wide state manager and writes its fields
 * and its nested Coupon and BagItems structures into the envelope. It stores the endpoint in the
 * url field and then starts XMLParse, whose doInBackground reads that field. XMLParse shows a
 * blocking progress dialog before the request, and onPostExecute dismisses it and picks the
 * callback from the parsed Status element.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The context must be an AppCompatActivity whose application object is a DataManager, because both
 * casts are made without checks; each call to unlockCoupon starts its own background task.
 */
public class APIUnlockCouponTicketo {
    /**
     * Callback da utilizzare nel presenter della view chiamante
     */
    public interface APIUnlockCouponTicketoCallback{
        /**
         * Receives the whole parsed reply map, which can hold the Status map, the Coupon map, the
         * BagItems list and any other top-level text elements under their tag names.
         */
        void onAPIUnlockCouponTicketoOk(HashMap<String, Object> result);
        /**
         * Receives the server's non-empty Status Message, or the localized ServerError string when
         * the reply is missing, cannot be parsed or does not report success.
         */
        void onAPIUnlockCouponTicketoError(String message);
    }

    /**
     * Oggetto per il context
     */
    protected Context context;

    /**
     * Oggetto di tipo callback
     */
    private APIUnlockCouponTicketoCallback mFragmentCallback;

    /**
     * Indirizzo del servizio
     */
    private String url = "";

    /**
     * Costruttore con context e callback
     * @param context Context
     */
    public APIUnlockCouponTicketo(Context context, APIUnlockCouponTicketoCallback fragmentCallback){
        // The context is used for the application lookup, the progress dialog, string resources
        // and the runOnUiThread cast, so it must stay usable until the task ends.
        this.context = context;
        // A null callback is accepted; onPostExecute checks it before each call and then drops the
        // result.
        this.mFragmentCallback = fragmentCallback;
    }

    /**
     * Codifica un valore come testo di un elemento XML
     */
    private static String escapeXml(Object value){
        // String.valueOf turns any object into its text, and htmlEncode replaces ampersands, angle
        // brackets and quote characters with entities, so "A&B" is written as "A&amp;B" and no
        // value can open or close tags in the envelope.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Invia la richiesta di sblocco del coupon del carrello promo
     */
    public void unlockCoupon(String sessionID){
        // If the application class is not a DataManager, this cast throws ClassCastException
        // before any request is built.
        DataManager data = (DataManager) this.context.getApplicationContext();
        // The state manager holds the promo map, and that map's keys decide which optional
        // elements the request carries.
        MyStateManager state = data.getStateManager();

        /** url server */
        url = "https://mobile.ticketservice.example/iphone/WSC_Iphone.asmx";

        // The endpoint is logged only when Constants.DEBUG is set.
        if(Constants.DEBUG){
            Log.d("APIUnlockCouponTicketo", url);
        }

        /** Messaggio XML */
        String Message = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        // The envelope uses the SOAP 1.1 namespace, which matches the text/xml content type and
        // the SOAPAction header set in doInBackground.
        Message += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        Message += " <soap:Body>\n";
        // The operation element and its namespace must agree with the SOAPAction header value sent
        // with the request.
        Message += "  <_unlockCouponTicketo xmlns=\"http://ticketservice.example/\">\n";
        // The session id is the only value written without a presence check, and it comes first
        // inside the operation element.
        Message += "   <sessionID>" + escapeXml(sessionID) + "</sessionID>\n";
        Message += "   <cartTicketo>\n";

        // Each promo field is written only when the promo map exists and the key holds a non-null
        // value, so a missing key produces no element rather than an empty one; the order of these
        // blocks fixes the order of the children of cartTicketo.
        if(state.getPromo() != null){
            if(state.getPromo().get("LocalId") != null){
                Message += "    <LocalId>"+ escapeXml(state.getPromo().get("LocalId").toString()) +"</LocalId>\n";
            }
        }

        if(state.getPromo() != null){
            if(state.getPromo().get("PerformanceId") != null){
                Message += "    <PerformanceId>"+ escapeXml(state.getPromo().get("PerformanceId").toString()) +"</PerformanceId>\n";
            }
        }

        if(state.getPromo() != null){
            if(state.getPromo().get("idPacchetto") != null){
                Message += "    <idPacchetto>"+ escapeXml(state.getPromo().get("idPacchetto").toString()) +"</idPacchetto>\n";
            }
        }

        if(state.getPromo() != null){
            if(state.getPromo().get("idTariffa") != null){
                Message += "    <idTariffa>"+ escapeXml(state.getPromo().get("idTariffa").toString()) +"</idTariffa>\n";
            }
        }

        // dataOra is sent as its toString text, so the server receives whatever format the stored
        // object renders.
        if(state.getPromo() != null){
            if(state.getPromo().get("dataOra") != null){
                Message += "    <dataOra>"+ escapeXml(state.getPromo().get("dataOra").toString()) +"</dataOra>\n";
            }
        }


        if(state.getPromo() != null){
            if(state.getPromo().get("CouponId") != null){
                Message += "    <CouponId>"+ escapeXml(state.getPromo().get("CouponId").toString()) +"</CouponId>\n";
            }
        }

        // The Coupon value must be a HashMap with String keys; any other type makes this unchecked
        // cast throw ClassCastException.
        if(state.getPromo() != null){
            if(state.getPromo().get("Coupon") != null){
                HashMap<String, Object> coupon = (HashMap<String, Object>) state.getPromo().get("Coupon");
                Message += "    <Coupon>\n";
                if(coupon != null) {
                    if (coupon.get("CouponId") != null) {
                        Message += "     <CouponId>" + escapeXml(coupon.get("CouponId").toString()) + "</CouponId>\n";
                    }
                    if (coupon.get("EventDate") != null) {
                        Message += "     <EventDate>" + escapeXml(coupon.get("EventDate").toString()) + "</EventDate>\n";
                    }
                    if (coupon.get("LocalId") != null) {
                        Message += "     <LocalId>" + escapeXml(coupon.get("LocalId").toString()) + "</LocalId>\n";
                    }
                    if (coupon.get("TransactionId") != null) {
                        Message += "     <TransactionId>" + escapeXml(coupon.get("TransactionId").toString()) + "</TransactionId>\n";
                    }
                    if (coupon.get("TitleId") != null) {
                        Message += "     <TitleId>" + escapeXml(coupon.get("TitleId").toString()) + "</TitleId>\n";
                    }
                    if (coupon.get("SessionId") != null) {
                        Message += "     <SessionId>" + escapeXml(coupon.get("SessionId").toString()) + "</SessionId>\n";
                    }
                    if (coupon.get("CustomerCharge") != null) {
                        Message += "     <CustomerCharge>" + escapeXml(coupon.get("CustomerCharge").toString()) + "</CustomerCharge>\n";
                    }
                    if (coupon.get("IsHoliday") != null) {
                        Message += "     <IsHoliday>" + escapeXml(coupon.get("IsHoliday").toString()) + "</IsHoliday>\n";
                    }
                    if (coupon.get("Mode") != null) {
                        Message += "     <Mode>" + escapeXml(coupon.get("Mode").toString()) + "</Mode>\n";
                    }
                    if (coupon.get("Channel") != null) {
                        Message += "     <Channel>" + escapeXml(coupon.get("Channel").toString()) + "</Channel>\n";
                    }
                    // PropertiesTitle must be a list of strings; each entry becomes a string
                    // child, so a two-item list gives two string elements and an empty list gives
                    // an empty PropertiesTitle.
                    if (coupon.get("PropertiesTitle") != null) {
                        List<String> titles = (List<String>) coupon.get("PropertiesTitle");

                        Message += "     <PropertiesTitle>\n";
                        for (int i = 0; i < titles.size(); i++) {
                            Message += "       <string>" + escapeXml(titles.get(i)) + "</string>\n";
                        }
                        Message += "     </PropertiesTitle>\n";
                    }
                    // Only the four listed Promotion keys are copied; other keys in that map are
                    // ignored, and an empty map still writes an empty Promotion element.
                    if (coupon.get("Promotion") != null) {
                        HashMap<String, String> promotion = (HashMap<String, String>) coupon.get("Promotion");

                        Message += "     <Promotion>\n";
                        if (promotion != null) {
                            if (promotion.get("PromotionId") != null) {
                                Message += "       <PromotionId>" + escapeXml(promotion.get("PromotionId").toString()) + "</PromotionId>\n";
                            }
                            if (promotion.get("Caption") != null) {
                                Message += "       <Caption>" + escapeXml(promotion.get("Caption").toString()) + "</Caption>\n";
                            }
                            if (promotion.get("Description") != null) {
                                Message += "       <Description>" + escapeXml(promotion.get("Description").toString()) + "</Description>\n";
                            }
                            if (promotion.get("Note") != null) {
                                Message += "       <Note>" + escapeXml(promotion.get("Note").toString()) + "</Note>\n";
                            }
                        }
                        Message += "     </Promotion>\n";
                    }
                    if (coupon.get("AvailableUses") != null) {
                        Message += "     <AvailableUses>" + escapeXml(coupon.get("AvailableUses").toString()) + "</AvailableUses>\n";
                    }
                    // Each map in Prices becomes one TicketoCouponPrice with up to two children,
                    // so a list of two empty maps still yields two empty TicketoCouponPrice
                    // elements.
                    if (coupon.get("Prices") != null) {
                        List<HashMap<String, String>> prices = (List<HashMap<String, String>>) coupon.get("Prices");
                        Message += "     <Prices>\n";
                        for (int i = 0; i < prices.size(); i++) {
                            Message += "      <TicketoCouponPrice>\n";
                            if (prices.get(i).get("TicketoPriceType") != null) {
                                Message += "        <TicketoPriceType>" + escapeXml(prices.get(i).get("TicketoPriceType")) + "</TicketoPriceType>\n";
                            }
                            if (prices.get(i).get("Entrances") != null) {
                                Message += "        <Entrances>" + escapeXml(prices.get(i).get("Entrances")) + "</Entrances>\n";
                            }
                            Message += "      </TicketoCouponPrice>\n";
                        }
                        Message += "     </Prices>\n";
                    }
                }
                Message += "    </Coupon>\n";
            }
        }

        // BagItems must be a list of maps; each map becomes one BagItem holding only the known
        // keys, in the fixed order below.
        if(state.getPromo() != null){
            if(state.getPromo().get("BagItems") != null){
                List<HashMap<String, Object>> bagitems = (List<HashMap<String, Object>>) state.getPromo().get("BagItems");

                Message += "    <BagItems>\n";
                for(int i = 0; i < bagitems.size(); i++){
                    Message += "     <BagItem>\n";
                    if(bagitems.get(i).get("PriceId") != null){
                        // escapeXml takes Object, so these Object values are passed directly and
                        // rendered through String.valueOf.
                        Message += "        <PriceId>" + escapeXml(bagitems.get(i).get("PriceId")) + "</PriceId>\n";
                    }
                    if(bagitems.get(i).get("SectorId") != null){
                        Message += "        <SectorId>" + escapeXml(bagitems.get(i).get("SectorId")) + "</SectorId>\n";
                    }
                    if(bagitems.get(i).get("SeatId") != null){
                        Message += "        <SeatId>" + escapeXml(bagitems.get(i).get("SeatId")) + "</SeatId>\n";
                    }
                    if(bagitems.get(i).get("PriceType") != null){
                        Message += "        <PriceType>" + escapeXml(bagitems.get(i).get("PriceType")) + "</PriceType>\n";
                    }
                    if(bagitems.get(i).get("PriceTypeDescription") != null){
                        Message += "        <PriceTypeDescription>" + escapeXml(bagitems.get(i).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                    }
                    if(bagitems.get(i).get("SkinCredentials") != null){
                        Message += "        <SkinCredentials>" + escapeXml(bagitems.get(i).get("SkinCredentials")) + "</SkinCredentials>\n";
                    }
                    if(bagitems.get(i).get("ProductId") != null){
                        Message += "        <ProductId>" + escapeXml(bagitems.get(i).get("ProductId")) + "</ProductId>\n";
                    }
                    if(bagitems.get(i).get("Key") != null){
                        Message += "        <Key>" + escapeXml(bagitems.get(i).get("Key")) + "</Key>\n";
                    }
                    // The nested Ticketo map is written after the scalar fields of its BagItem,
                    // with the same presence check for each key.
                    if(bagitems.get(i).get("Ticketo") != null) {
                        HashMap<String, Object> ticketo = (HashMap<String, Object>) bagitems.get(i).get("Ticketo");
                        Message += "      <Ticketo>\n";
                        if (ticketo != null) {
                            if (ticketo.get("LocalId") != null) {
                                Message += "         <LocalId>" + escapeXml(ticketo.get("LocalId")) + "</LocalId>\n";
                            }
                            if (ticketo.get("PerformanceId") != null) {
                                Message += "         <PerformanceId>" + escapeXml(ticketo.get("PerformanceId")) + "</PerformanceId>\n";
                            }
                            if (ticketo.get("CouponId") != null) {
                                Message += "         <CouponId>" + escapeXml(ticketo.get("CouponId")) + "</CouponId>\n";
                            }
                            if (ticketo.get("PriceId") != null) {
                                Message += "         <PriceId>" + escapeXml(ticketo.get("PriceId")) + "</PriceId>\n";
                            }
                            if (ticketo.get("PriceDescription") != null) {
                                Message += "         <PriceDescription>" + escapeXml(ticketo.get("PriceDescription")) + "</PriceDescription>\n";
                            }
                            if (ticketo.get("TicketoPriceType") != null) {
                                Message += "         <TicketoPriceType>" + escapeXml(ticketo.get("TicketoPriceType")) + "</TicketoPriceType>\n";
                            }
                            if (ticketo.get("PriceType") != null) {
                                Message += "         <PriceType>" + escapeXml(ticketo.get("PriceType")) + "</PriceType>\n";
                            }
                            if (ticketo.get("PriceTypeDescription") != null) {
                                Message += "         <PriceTypeDescription>" + escapeXml(ticketo.get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                            }
                            if (ticketo.get("CustomerCharge") != null) {
                                Message += "         <CustomerCharge>" + escapeXml(ticketo.get("CustomerCharge")) + "</CustomerCharge>\n";
                            }
                            if (ticketo.get("GroupSaleId") != null) {
                                Message += "         <GroupSaleId>" + escapeXml(ticketo.get("GroupSaleId")) + "</GroupSaleId>\n";
                            }
                            if (ticketo.get("NetPrice") != null) {
                                Message += "         <NetPrice>" + escapeXml(ticketo.get("NetPrice")) + "</NetPrice>\n";
                            }
                            if (ticketo.get("ExtraPrice") != null) {
                                Message += "         <ExtraPrice>" + escapeXml(ticketo.get("ExtraPrice")) + "</ExtraPrice>\n";
                            }
                            if (ticketo.get("Token") != null) {
                                Message += "         <Token>" + escapeXml(ticketo.get("Token")) + "</Token>\n";
                            }
                        }
                        Message += "      </Ticketo>\n";
                    }
                    Message += "     </BagItem>\n";
                }
                Message += "    </BagItems>\n";
            }
        }

        // These closing tags mirror the opening order of cartTicketo, the operation element, the
        // body and the envelope.
        Message += "   </cartTicketo>\n";
        Message += "  </_unlockCouponTicketo>\n";
        Message += " </soap:Body>\n";
        Message += "</soap:Envelope>\n";

        /** Avvia connessione http */
        new XMLParse(Message).execute();
    }

    /**
     * Classe interna con Async per effettuare richiesta
     */
    private class XMLParse extends AsyncTask<String,String,HashMap<String,Object>> {
        /**
         * Each task instance owns its own dialog, which is created in onPreExecute and dismissed
         * in onPostExecute.
         */
        private ProgressDialog pDialog;
        /**
         * execute() is called with no arguments, so this field is the task's only input.
         */
        private String soapMessage;

        public XMLParse(String msg){
            this.soapMessage = msg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task starts with no dialog, so one is always created here; setCancelable(false)
            // keeps the back button from closing it before onPostExecute runs.
            if(pDialog==null || !pDialog.isShowing()){
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Runs off the main thread: it posts the envelope, reads the whole body, then walks it
         * with a pull parser and uses flags to route each leaf's text into the map of the section
         * that is open. It returns null on any network or parsing exception.
         */
        @Override
        protected HashMap<String, Object> doInBackground(String... args) {
            // The result map: Coupon, BagItems and Status are stored as nested structures, and
            // other leaf elements are stored under their own tag names.
            HashMap<String, Object> entry = new HashMap<>();
            // These flags mark which part of the Coupon is open; each is set on its start tag and
            // cleared on its end tag.
            boolean couponbool = false;
            boolean titles = false;
            boolean promotion = false;
            boolean prices = false;
            // Builders for the Coupon map and its parts; titles go into t and price maps into p.
            HashMap<String, Object> coupon = new HashMap<>();
            HashMap<String, String> promotionitem = new HashMap<>();
            HashMap<String, String> priceitem = new HashMap<>();
            List<String> t = new ArrayList<String>();
            List<HashMap<String, String>> p = new ArrayList<HashMap<String, String>>();

            // These track the bag section: bagitem is the current BagItem, ticketoItem its
            // Ticketo, and bagitemlist collects the finished BagItem maps.
            boolean bagitems = false;
            boolean ticketo = false;
            HashMap<String, Object> bagitem = new HashMap<>();
            HashMap<String, Object> ticketoItem = new HashMap<>();
            List<HashMap<String, Object>> bagitemlist = new ArrayList<HashMap<String, Object>>();

            // Leaves inside Status go into statusItem, which onPostExecute reads for the Success
            // and Message keys.
            boolean status = false;
            HashMap<String, String> statusItem = new HashMap<>();

            try {
                final HttpParams httpParameters = new BasicHttpParams();
                // Timeouts are in milliseconds, so the connection may take up to 30 seconds.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // The socket read timeout is also 30 seconds; if either limit is hit, the
                // resulting IOException is caught below and null is returned.
                final int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);
                // The body is encoded as UTF-8, which matches the encoding named in the XML
                // declaration.
                StringEntity stringEntity = new StringEntity(this.soapMessage, "UTF-8");
                httpPost.setEntity(stringEntity);
                httpPost.addHeader("SOAPAction", "http://ticketservice.example/_unlockCouponTicketo");
                httpPost.addHeader("Content-Type", "text/xml");

                // The HTTP status code is not examined, so any returned body is parsed; a body
                // without a Status element ends in the error callback.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entityResp = response.getEntity();
                String xml = EntityUtils.toString(entityResp);
                // Shutdown comes after EntityUtils has read the whole body; shutting down first
                // would cut off the stream still being read.
                httpClient.getConnectionManager().shutdown();

                /** Dati accessibili tramite xmlPullParserFactory */
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();

                    // The parser is not namespace aware by default, so getName returns prefixed
                    // names, while the unprefixed reply tags compared below match as they are.
                    parser.setInput(new StringReader(xml));

                    String text = null;
                    String name;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {

                        // getName returns null for TEXT events, which is why the END_TAG branch
                        // checks name before using it.
                        name = parser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Resetting text on each start tag makes an element with no
                                // content end with an empty string, which the END_TAG branches
                                // skip.
                                text = "";
                                // Coupon and BagItems are matched at any depth of the reply, and
                                // nested flags are only set while their parent flag is on.
                                if (name.equals("Coupon")) {
                                    couponbool = true;
                                } else if(couponbool && name.equals("PropertiesTitle")) {
                                    titles=true;
                                } else if(couponbool && name.equals("Promotion")) {
                                    promotion=true;
                                } else if(couponbool && name.equals("Prices")) {
                                    prices=true;
                                } else if(couponbool && prices && name.equals("TicketoCouponPrice")){
                                    priceitem = new HashMap<>();
                                } else if(name.equals("BagItems")){
                                    bagitems = true;
                                } else if(bagitems && name.equals("BagItem")){
                                    bagitem = new HashMap<>();
                                } else if(bagitems && name.equals("Ticketo")){
                                    // A fresh map is started for each Ticketo, and the ticketo
                                    // flag sends the leaves that follow into it.
                                    ticketo = true;
                                    ticketoItem = new HashMap<>();
                                } else if(name.equals("Status")) {
                                    status = true;
                                }
                                break;
                            case XmlPullParser.TEXT:
                                // Only the latest text event is kept, so the END_TAG handler sees
                                // the text that came just before it.
                                text = parser.getText();
                                break;
                            case XmlPullParser.END_TAG:
                                // Once the first start tag has set text to a string, the text
                                // check always passes, so the real filter is name together with
                                // the non-empty text checks further in.
                                if (text != null && name != null) {
                                    // The end of Coupon clears its flag and stores the coupon map
                                    // in the result under "Coupon".
                                    if (name.equals("Coupon")) {
                                        couponbool = false;
                                        entry.put(name, coupon);
                                    } else if(couponbool){
                                        // Inside Coupon the open sub-section is tested in the
                                        // order titles, promotion, prices; leaves in that section
                                        // go to its collection, and the section's own end tag
                                        // attaches it to coupon.
                                        if(titles){
                                            if(name.equals("PropertiesTitle")){
                                                titles = false;
                                                coupon.put(name, t);
                                            } else if(text != null && !text.equals("")) {
                                                t.add(text);
                                            }
                                        } else if(promotion){
                                            if(name.equals("Promotion")){
                                                promotion = false;
                                                coupon.put(name, promotionitem);
                                            } else if(text != null && !text.equals("")) {
                                                promotionitem.put(name, text);
                                            }
                                        } else if(prices){
                                            if(name.equals("Prices")){
                                                prices = false;
                                                coupon.put(name, p);
                                            } else if(name.equals("TicketoCouponPrice")){
                                                // The end of each TicketoCouponPrice adds the
                                                // current priceitem map to p.
                                                p.add(priceitem);
                                            } else if(text != null && !text.equals("")) {
                                                priceitem.put(name, text);
                                            }
                                        } else if(text != null && !text.equals("")){
                                            // Any other non-empty leaf inside Coupon is stored in
                                            // coupon under its tag name.
                                            coupon.put(name, text);
                                        }
                                    } else if(name.equals("BagItems")){
                                        bagitems = false;
                                        entry.put(name, bagitemlist);
                                    } else if(bagitems) {
                                        if (bagitems && name.equals("BagItems")) {
                                            bagitems = false;
                                            entry.put(name, bagitemlist);
                                        } else if (bagitems && name.equals("Ticketo")) {
                                            ticketo = false;
                                            bagitem.put(name, ticketoItem);
                                        } else if (bagitems && name.equals("BagItem")) {
                                            bagitemlist.add(bagitem);
                                        } else if(ticketo && text != null && !text.equals("")) {
                                            ticketoItem.put(name, text);
                                        } else if(text != null && !text.equals("")) {
                                            bagitem.put(name, text);
                                        }
                                    } else if(status){
                                        if (status && name.equals("Status")) {
                                            status = false;
                                            entry.put(name, statusItem);
                                        } else if(text != null && !text.equals("")) {
                                            statusItem.put(name, text);
                                        }
                                    } else if(text != null && !text.equals("")) {
                                        entry.put(name, text);
                                    }
                                }
                                break;
                        }
                        event = parser.next();
                    }
                } catch (Throwable e) {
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


            // The result is returned even without a Status element, and onPostExecute then reports
            // it as an error.
            return entry;
        }

        /**
         * Dopo l'esecuzione chiudo il dialog ed elimino la barra di progress e ritorno il riultato della richiesta
         * @param result
         */
        @Override
        protected void onPostExecute(final HashMap<String, Object> result){
            // The dialog is dismissed before either callback, so the caller's UI is unblocked
            // whatever the outcome.
            if(pDialog!=null && pDialog.isShowing()){
                pDialog.dismiss();
            }

            // In debug builds the whole parsed map is logged, or "null" when the request or
            // parsing failed.
            if(Constants.DEBUG){
                Log.d("APIUnlockCouponTicketo", String.valueOf(result));
            }

            // Success requires a Status map whose Success text is exactly "true"; for example
            // "True", a missing Success key or a null result all lead to the error branch.
            if(result != null && result.containsKey("Status") && "true".equals(((HashMap<String, String>) result.get("Status")).get("Success"))){
                // ritornare il success
                ((AppCompatActivity)context).runOnUiThread(new Runnable(){
                    // onPostExecute already runs on the main thread, so runOnUiThread runs this at
                    // once; the cast still requires the context to be an AppCompatActivity.
                    @Override
                    public void run() {
                        if(mFragmentCallback!=null){
                            mFragmentCallback.onAPIUnlockCouponTicketoOk(result);
                        }
                    }
                });

            } else {
                // The localized generic message is the default for a null result, a missing Status
                // or an empty server message.
                String msg = context.getString(R.string.ServerError);

                // The server's Status Message replaces the default only when it is present and not
                // empty.
                if(result != null && result.containsKey("Status") && ((HashMap<String, String>) result.get("Status")).get("Message") != null && !((HashMap<String, String>) result.get("Status")).get("Message").equals("")){
                    msg = ((HashMap<String, String>) result.get("Status")).get("Message");
                }

                // The message is copied into a final local so the anonymous Runnable can capture
                // it.
                final String finalMsg = msg;
                ((AppCompatActivity)context).runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // The callback is checked for null just before the call, so no error is
                        // reported when none was given.
                        if(mFragmentCallback!=null){
                            mFragmentCallback.onAPIUnlockCouponTicketoError(finalMsg);
                        }
                    }
                });
            }
        }
    }
}
