/*
 * Locks a promotional coupon cart on a remote SOAP ticketing service and reports the outcome to a
 * callback supplied by the caller. lockCoupon reads the promo map kept by the application's state
 * manager, turns it into an escaped XML envelope and hands the text to a background task. That
 * task posts the envelope, splits the reply into nested maps and lists, and on the UI thread
 * decides success from the reply's Status section. The url field is shared between the two:
 * lockCoupon sets it before starting the task, and the task's background step reads it when it
 * builds the POST request.
 */
package com.gardalio.helper.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
 * Holds the context and callback for the lifetime of the object; one instance can issue several
 * lock requests, each through its own XMLParse task.
 */
public class APILockCouponTicketo {

    /**
     * Tag used for debug logging when Constants.DEBUG is set.
     */
    private final static String TAG = "APILockCouponTicketo";

    /**
     * Empty until lockCoupon assigns the endpoint; XMLParse reads it, so a task must not run
     * before lockCoupon has set it.
     */
    private String url = "";

    /**
     * Used in three ways with different type needs: its application context must be a DataManager,
     * it supplies strings and the progress dialog, and onPostExecute casts it to
     * AppCompatActivity. Any other kind of Context throws ClassCastException.
     */
    protected Context             context;
    /**
     * May be null; both result paths check before calling it, so a null callback drops the outcome
     * without error.
     */
    private APILockCouponTicketoCallback mFragmentCallback;

    public APILockCouponTicketo(Context c, APILockCouponTicketoCallback fragmentCallback) {
        context = c;
        mFragmentCallback = fragmentCallback;
    }

    /**
     * Builds the request on the calling thread from sessionID and the current promo map, then
     * starts the task. Nested promo values must have the map and list types cast below, or a
     * ClassCastException is thrown before any request is sent.
     */
    public void lockCoupon(String sessionID) {

        // The cast requires the application class to be DataManager; its state manager holds the
        // promo map that drives every element of the cart.
        DataManager dataManager = (DataManager) context.getApplicationContext();
        MyStateManager stateManager = dataManager.getStateManager();

        // Assigned on every call so that the background task's later read sees the endpoint.
        url = "https://mobile.ticketing.example/iphone/WSC_Iphone.asmx";

        if (Constants.DEBUG) Log.d(TAG, url);

        // The envelope is built by concatenation in a fixed order. Each optional element is
        // written only when its map value is non-null, so a missing key omits the element instead
        // of sending an empty one.
        String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
        soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
        soapMessage += " <soap:Body>\n";
        // The operation element name must match the SOAPAction header set in doInBackground.
        soapMessage += "  <_lockCouponTicketo xmlns=\"http://ticketing.example/\">\n";
        soapMessage += "   <sessionID>" + xmlText(sessionID) + "</sessionID>\n";
        soapMessage += "   <cartTicketo>\n";
        // getPromo() is re-read and null-checked on every line; if it returns null, cartTicketo is
        // sent empty. Values may be any object because xmlText converts them, so an Integer 42 is
        // sent as 42.
        if (stateManager.getPromo() != null && stateManager.getPromo().get("LocalId") != null) soapMessage += "    <LocalId>" + xmlText(stateManager.getPromo().get("LocalId")) + "</LocalId>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("PerformanceId") != null) soapMessage += "    <PerformanceId>" + xmlText(stateManager.getPromo().get("PerformanceId")) + "</PerformanceId>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("idPacchetto") != null) soapMessage += "    <idPacchetto>" + xmlText(stateManager.getPromo().get("idPacchetto")) + "</idPacchetto>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("idTariffa") != null) soapMessage += "    <idTariffa>" + xmlText(stateManager.getPromo().get("idTariffa")) + "</idTariffa>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("dataOra") != null) soapMessage += "    <dataOra>" + xmlText(stateManager.getPromo().get("dataOra")) + "</dataOra>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("CouponId") != null) soapMessage += "    <CouponId>" + xmlText(stateManager.getPromo().get("CouponId")) + "</CouponId>\n";
        if (stateManager.getPromo() != null && stateManager.getPromo().get("Coupon") != null) {
            // Unchecked cast: the Coupon entry must be a HashMap, otherwise ClassCastException
            // here ends lockCoupon before any request is made.
            HashMap<String,Object> coupon = (HashMap<String,Object>)stateManager.getPromo().get("Coupon");
            soapMessage += "    <Coupon>\n";
            if (coupon != null && coupon.get("CouponId") != null) soapMessage += "     <CouponId>" + xmlText(coupon.get("CouponId")) + "</CouponId>\n";
            if (coupon != null && coupon.get("EventDate") != null) soapMessage += "     <EventDate>" + xmlText(coupon.get("EventDate")) + "</EventDate>\n";
            if (coupon != null && coupon.get("LocalId") != null) soapMessage += "     <LocalId>" + xmlText(coupon.get("LocalId")) + "</LocalId>\n";
            if (coupon != null && coupon.get("TransactionId") != null) soapMessage += "     <TransactionId>" + xmlText(coupon.get("TransactionId")) + "</TransactionId>\n";
            if (coupon != null && coupon.get("TitleId") != null) soapMessage += "     <TitleId>" + xmlText(coupon.get("TitleId")) + "</TitleId>\n";
            if (coupon != null && coupon.get("SessionId") != null) soapMessage += "     <SessionId>" + xmlText(coupon.get("SessionId")) + "</SessionId>\n";
            if (coupon != null && coupon.get("CustomerCharge") != null) soapMessage += "     <CustomerCharge>" + xmlText(coupon.get("CustomerCharge")) + "</CustomerCharge>\n";
            if (coupon != null && coupon.get("IsHoliday") != null) soapMessage += "     <IsHoliday>" + xmlText(coupon.get("IsHoliday")) + "</IsHoliday>\n";
            if (coupon != null && coupon.get("Mode") != null) soapMessage += "     <Mode>" + xmlText(coupon.get("Mode")) + "</Mode>\n";
            if (coupon != null && coupon.get("Channel") != null) soapMessage += "     <Channel>" + xmlText(coupon.get("Channel")) + "</Channel>\n";
            if (coupon != null && coupon.get("PropertiesTitle") != null) {
                // Each title becomes a string child; an empty list still yields an empty
                // PropertiesTitle element, since only the list itself is null-checked.
                List<String> titles = (List<String>)coupon.get("PropertiesTitle");
                soapMessage += "     <PropertiesTitle>\n";
                for (int i = 0; i < titles.size(); i++) {
                    soapMessage += "       <string>" + xmlText(titles.get(i)) + "</string>\n";
                }
                soapMessage += "     </PropertiesTitle>\n";
            }
            if (coupon != null && coupon.get("Promotion") != null) {
                // Promotion must be a map of strings; only its four known keys are written and any
                // others are ignored.
                HashMap<String,String> promotion = (HashMap<String,String>)coupon.get("Promotion");
                soapMessage += "     <Promotion>\n";
                if (promotion != null && promotion.get("PromotionId") != null) soapMessage += "       <PromotionId>" + xmlText(promotion.get("PromotionId")) + "</PromotionId>\n";
                if (promotion != null && promotion.get("Caption") != null) soapMessage += "       <Caption>" + xmlText(promotion.get("Caption")) + "</Caption>\n";
                if (promotion != null && promotion.get("Description") != null) soapMessage += "       <Description>" + xmlText(promotion.get("Description")) + "</Description>\n";
                if (promotion != null && promotion.get("Note") != null) soapMessage += "       <Note>" + xmlText(promotion.get("Note")) + "</Note>\n";
                soapMessage += "     </Promotion>\n";
            }
            if (coupon != null && coupon.get("AvailableUses") != null) soapMessage += "     <AvailableUses>" + xmlText(coupon.get("AvailableUses")) + "</AvailableUses>\n";
            if (coupon != null && coupon.get("Prices") != null) {
                // Each price map becomes one TicketoCouponPrice; entries must be non-null maps
                // because get is called on each without a check.
                List<HashMap<String,String>> prices = (List<HashMap<String,String>>)coupon.get("Prices");
                soapMessage += "     <Prices>\n";
                for (int i = 0; i < prices.size(); i++) {
                    soapMessage += "      <TicketoCouponPrice>\n";
                    // Only TicketoPriceType and Entrances are sent; other keys in a price map are
                    // ignored.
                    if (prices.get(i).get("TicketoPriceType") != null) soapMessage += "        <TicketoPriceType>" + xmlText(prices.get(i).get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    if (prices.get(i).get("Entrances") != null) soapMessage += "        <Entrances>" + xmlText(prices.get(i).get("Entrances")) + "</Entrances>\n";
                    soapMessage += "      </TicketoCouponPrice>\n";
                }
                soapMessage += "     </Prices>\n";
            }
            soapMessage += "    </Coupon>\n";
        }
        if (stateManager.getPromo() != null && stateManager.getPromo().get("BagItems") != null) {
            // Same pattern as Prices: each bag map becomes one BagItem with its known scalar
            // fields and an optional nested Ticketo section.
            List<HashMap<String,Object>> bags = (List<HashMap<String,Object>>)stateManager.getPromo().get("BagItems");
            soapMessage += "    <BagItems>\n";
            for (int i = 0; i < bags.size(); i++) {
                soapMessage += "     <BagItem>\n";
                if (bags.get(i).get("PriceId") != null) soapMessage += "        <PriceId>" + xmlText(bags.get(i).get("PriceId")) + "</PriceId>\n";
                if (bags.get(i).get("SectorId") != null) soapMessage += "        <SectorId>" + xmlText(bags.get(i).get("SectorId")) + "</SectorId>\n";
                if (bags.get(i).get("SeatId") != null) soapMessage += "        <SeatId>" + xmlText(bags.get(i).get("SeatId")) + "</SeatId>\n";
                if (bags.get(i).get("PriceType") != null) soapMessage += "        <PriceType>" + xmlText(bags.get(i).get("PriceType")) + "</PriceType>\n";
                if (bags.get(i).get("PriceTypeDescription") != null) soapMessage += "        <PriceTypeDescription>" + xmlText(bags.get(i).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                if (bags.get(i).get("SkinCredentials") != null) soapMessage += "        <SkinCredentials>" + xmlText(bags.get(i).get("SkinCredentials")) + "</SkinCredentials>\n";
                if (bags.get(i).get("ProductId") != null) soapMessage += "        <ProductId>" + xmlText(bags.get(i).get("ProductId")) + "</ProductId>\n";
                if (bags.get(i).get("Key") != null) soapMessage += "        <Key>" + xmlText(bags.get(i).get("Key")) + "</Key>\n";
                // Ticketo must be a HashMap; its fields are emitted in this fixed order and
                // unknown keys are dropped.
                if (bags.get(i).get("Ticketo") != null) {
                    HashMap<String,Object> ticket = (HashMap<String,Object>)bags.get(i).get("Ticketo");
                    soapMessage += "      <Ticketo>\n";
                    if (ticket != null && ticket.get("LocalId") != null) soapMessage += "         <LocalId>" + xmlText(ticket.get("LocalId")) + "</LocalId>\n";
                    if (ticket != null && ticket.get("PerformanceId") != null) soapMessage += "         <PerformanceId>" + xmlText(ticket.get("PerformanceId")) + "</PerformanceId>\n";
                    if (ticket != null && ticket.get("CouponId") != null) soapMessage += "         <CouponId>" + xmlText(ticket.get("CouponId")) + "</CouponId>\n";
                    if (ticket != null && ticket.get("PriceId") != null) soapMessage += "         <PriceId>" + xmlText(ticket.get("PriceId")) + "</PriceId>\n";
                    if (ticket != null && ticket.get("PriceDescription") != null) soapMessage += "         <PriceDescription>" + xmlText(ticket.get("PriceDescription")) + "</PriceDescription>\n";
                    if (ticket != null && ticket.get("TicketoPriceType") != null) soapMessage += "         <TicketoPriceType>" + xmlText(ticket.get("TicketoPriceType")) + "</TicketoPriceType>\n";
                    if (ticket != null && ticket.get("PriceType") != null) soapMessage += "         <PriceType>" + xmlText(ticket.get("PriceType")) + "</PriceType>\n";
                    if (ticket != null && ticket.get("PriceTypeDescription") != null) soapMessage += "         <PriceTypeDescription>" + xmlText(ticket.get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
                    if (ticket != null && ticket.get("CustomerCharge") != null) soapMessage += "         <CustomerCharge>" + xmlText(ticket.get("CustomerCharge")) + "</CustomerCharge>\n";
                    if (ticket != null && ticket.get("GroupSaleId") != null) soapMessage += "         <GroupSaleId>" + xmlText(ticket.get("GroupSaleId")) + "</GroupSaleId>\n";
                    if (ticket != null && ticket.get("NetPrice") != null) soapMessage += "         <NetPrice>" + xmlText(ticket.get("NetPrice")) + "</NetPrice>\n";
                    if (ticket != null && ticket.get("ExtraPrice") != null) soapMessage += "         <ExtraPrice>" + xmlText(ticket.get("ExtraPrice")) + "</ExtraPrice>\n";
                    if (ticket != null && ticket.get("Token") != null) soapMessage += "         <Token>" + xmlText(ticket.get("Token")) + "</Token>\n";
                    soapMessage += "      </Ticketo>\n";
                }
                soapMessage += "     </BagItem>\n";
            }
            soapMessage += "    </BagItems>\n";
        }
        // These closing tags mirror the openings above; all four are needed for the envelope to be
        // well-formed.
        soapMessage += "   </cartTicketo>\n";
        soapMessage += "  </_lockCouponTicketo>\n";
        soapMessage += " </soap:Body>\n";
        soapMessage += "</soap:Envelope>\n";

        // Starts the request off the UI thread; lockCoupon returns at once and the outcome arrives
        // later through the callback.
        new XMLParse(soapMessage).execute();

    }

    /**
     * Converts any value with String.valueOf and escapes XML-special characters with
     * TextUtils.htmlEncode, so a caption A&B <1> is sent as A&amp;B &lt;1&gt; and cannot break the
     * envelope structure.
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Runs one request: shows a blocking progress dialog, performs the HTTP exchange and parsing
     * in doInBackground, then dismisses the dialog and dispatches to the callback. Its result is
     * the parsed reply map, or null on any failure.
     */
    private class XMLParse extends AsyncTask<String, String, HashMap<String,Object>> {

        /**
         * The fully built envelope, fixed at construction; the parameters passed to doInBackground
         * are not read.
         */
        private String        soapMessage;
        /**
         * A new task starts with no dialog, so the check in onPreExecute creates one for each
         * task.
         */
        private ProgressDialog pDialog;

        public XMLParse(String soapMessage) {
            this.soapMessage = soapMessage;
        }

        /**
         * Runs on the UI thread before doInBackground starts.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (pDialog == null || !pDialog.isShowing()) {
                //Dialog loading
                pDialog = new ProgressDialog(context);
                pDialog.setMessage(context.getString(R.string.Sending));
                pDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss it; onPostExecute is the only place
                // it is closed.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        /**
         * Returns a map keyed by element name: Coupon maps to a nested map, BagItems to a list of
         * maps, Status to a map of strings, and other top-level leaf elements to their text. Any
         * caught exception yields null, which onPostExecute treats as a server error.
         */
        protected HashMap<String,Object> doInBackground(String... params) {

            String xml = null;

            HashMap<String,Object> dict = new HashMap<String,Object>();
            // These containers are allocated once per run; only price, bag and ticket are replaced
            // when a new TicketoCouponPrice, BagItem or Ticketo starts, so each list entry is its
            // own map.
            HashMap<String, Object> coupon = new HashMap<String, Object>();
            HashMap<String, String> promotion = new HashMap<String, String>();
            HashMap<String, String> price = new HashMap<String, String>();
            HashMap<String, Object> bag = new HashMap<String, Object>();
            HashMap<String, Object> ticket = new HashMap<String, Object>();
            HashMap<String, String> status = new HashMap<String, String>();

            List<String> titles = new ArrayList<String>();
            List<HashMap<String, String>> prices = new ArrayList<HashMap<String, String>>();
            List<HashMap<String, Object>> bags = new ArrayList<HashMap<String, Object>>();

            try {
                // The flags track which section the parser is inside, so the same tag name, such
                // as LocalId, is stored in coupon, ticket or bag depending on where it appears.
                boolean isCoupon = false;
                boolean isTitles = false;
                boolean isPromotion = false;
                boolean isPrices = false;
                boolean isBagItems = false;
                boolean isTicket = false;
                boolean isStatus = false;

                // defaultHttpClient
                HttpParams httpParameters = new BasicHttpParams();
                // 30000 ms, that is 30 seconds, for connecting and for waiting between reads; a
                // slower server makes execute throw an IOException and the task returns null.
                int timeoutConnection = 30000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 30000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(url);

                // An UnsupportedEncodingException raised here is caught by the outer handler
                // below.
                StringEntity se = new StringEntity(soapMessage, "UTF-8");

                httpPost.setEntity(se);

                //Headers
                httpPost.addHeader("SOAPAction", "http://ticketing.example/_lockCouponTicketo");
                // The SOAPAction header above must name the same operation as the envelope;
                // Content-Type marks the body as XML.
                httpPost.addHeader("Content-Type", "text/xml");

                // Response
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The whole body is read into a string before parsing, and the client is shut down
                // once it has been read.
                xml = EntityUtils.toString(httpEntity);
                httpClient.getConnectionManager().shutdown();

                try {

                    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                    XmlPullParser        parser        = parserFactory.newPullParser();
                    parser.setInput(new StringReader(xml));
                    String tag    = null;
                    int    type   = parser.getEventType();
                    String text = null;
                    while (type != XmlPullParser.END_DOCUMENT) {
                        // getName returns null for text events; tag is only used under start and
                        // end tags.
                        tag = parser.getName();
                        if (type == XmlPullParser.START_TAG) {
                            // Resetting text at each start tag makes an element's value the last
                            // text seen since the most recent start tag; an empty element such as
                            // <Note/> keeps "" and is skipped by the non-empty checks below.
                            text = "";
                            // Start-tag order matters: Coupon sub-sections open only while
                            // isCoupon is set, so a Prices element outside a Coupon opens nothing.
                            if (tag.equals("Coupon")) {
                                isCoupon = true;
                            } else if (isCoupon && tag.equals("PropertiesTitle")) {
                                isTitles = true;
                            } else if (isCoupon && tag.equals("Promotion")) {
                                isPromotion = true;
                            } else if (isCoupon && tag.equals("Prices")) {
                                isPrices = true;
                            } else if (isCoupon && isPrices && tag.equals("TicketoCouponPrice")) {
                                price = new HashMap<String, String>();
                            } else if (tag.equals("BagItems")) {
                                isBagItems = true;
                            } else if (isBagItems && tag.equals("BagItem")) {
                                bag = new HashMap<String, Object>();
                            } else if (isBagItems && tag.equals("Ticketo")) {
                                isTicket = true;
                                ticket = new HashMap<String, Object>();
                            } else if (tag.equals("Status")) {
                                isStatus = true;
                            }
                        } else if (type == XmlPullParser.END_TAG && text != null && tag != null) {
                            // End-tag handling checks for the section closing first, then routes
                            // leaf values by the innermost open section: titles, promotion,
                            // prices, and finally the coupon itself.
                            if (tag.equals("Coupon")) {
                                isCoupon = false;
                                dict.put(tag, coupon);
                            } else if (isCoupon) {
                                if (isTitles) {
                                    if (tag.equals("PropertiesTitle")) {
                                        isTitles = false;
                                        coupon.put(tag, titles);
                                    } else if (text != null && !text.equals("")) {
                                        // Each non-empty leaf inside PropertiesTitle, whatever its
                                        // name, becomes a list entry, so
                                        // <string>A</string><string>B</string> gives [A, B].
                                        titles.add(text);
                                    }
                                } else if (isPromotion) {
                                    if (tag.equals("Promotion")) {
                                        isPromotion = false;
                                        coupon.put(tag, promotion);
                                    } else if (text != null && !text.equals("")) {
                                        promotion.put(tag, text);
                                    }
                                } else if (isPrices) {
                                    if (tag.equals("Prices")) {
                                        isPrices = false;
                                        coupon.put(tag, prices);
                                    } else if (tag.equals("TicketoCouponPrice")) {
                                        // The finished price map is appended when its own end tag
                                        // arrives, so a price's fields must appear before that end
                                        // tag to be included.
                                        prices.add(price);
                                    } else if (text != null && !text.equals("")) {
                                        price.put(tag, text);
                                    }
                                } else if (text != null && !text.equals("")) {
                                    coupon.put(tag, text);
                                }
                            } else if (tag.equals("BagItems")) {
                                isBagItems = false;
                                dict.put(tag, bags);
                            } else if (isBagItems) {
                                if (isBagItems && tag.equals("BagItems")) {
                                    isBagItems = false;
                                    dict.put(tag, bags);
                                } else if (isBagItems && tag.equals("Ticketo")) {
                                    isTicket = false;
                                    bag.put(tag, ticket);
                                } else if (isBagItems && tag.equals("BagItem")) {
                                    bags.add(bag);
                                } else if (isTicket && text != null && !text.equals("")) {
                                    ticket.put(tag, text);
                                } else if (text != null && !text.equals("")) {
                                    bag.put(tag, text);
                                }
                            } else if (isStatus) {
                                if (isStatus && tag.equals("Status")) {
                                    isStatus = false;
                                    dict.put(tag, status);
                                } else if (text != null && !text.equals("")) {
                                    status.put(tag, text);
                                }
                            } else if (text != null && !text.equals("")) {
                                dict.put(tag, text);
                            }
                        } else if (type == XmlPullParser.TEXT) {
                            // A text event replaces text rather than appending to it, so only the
                            // last text chunk before an end tag is kept.
                            text = parser.getText();
                        }
                        type = parser.next();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    return null;
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                return null;
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }

            return dict;

        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        protected void onPostExecute(final HashMap<String,Object> result) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (Constants.DEBUG) Log.d(TAG, String.valueOf(result));

            // Success needs all three: a non-null result, a Status entry, and a Success value
            // equal to exactly "true"; "True" or a missing Success counts as failure.
            if (result == null || !result.containsKey("Status") || !"true".equals(((HashMap<String,String>)result.get("Status")).get("Success"))) {
                String message = context.getString(R.string.ServerError);
                // The server's Status Message replaces the generic ServerError text only when it
                // is present and non-empty; a Message of Coupon already used is passed on
                // unchanged.
                if (result != null && result.containsKey("Status") && ((HashMap<String,String>)result.get("Status")).get("Message") != null && !((HashMap<String,String>)result.get("Status")).get("Message").equals("")) {
                    message = ((HashMap<String,String>)result.get("Status")).get("Message");
                }
                // Copied to a final local so the anonymous Runnable can capture it.
                final String finalMessage = message;
                ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread runs the action immediately when called on the UI thread,
                        // which onPostExecute is, so the callback fires before onPostExecute
                        // returns.
                        if (mFragmentCallback != null) {
                            mFragmentCallback.onAPILockCouponTicketoError(finalMessage);
                        }
                    }
                });
            } else {
                ((AppCompatActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFragmentCallback != null) {
                            // On success the whole parsed map is passed, including Status and,
                            // when the reply had them, Coupon and BagItems entries.
                            mFragmentCallback.onAPILockCouponTicketoOk(result);
                        }
                    }
                });
            }

        }

    }

    /**
     * Implemented by the caller to receive the outcome; each task that finishes calls exactly one
     * of these methods when the callback is non-null.
     */
    public interface APILockCouponTicketoCallback {
        /**
         * txt is either the server's non-empty Status Message or the localized ServerError string.
         */
        void onAPILockCouponTicketoError(String txt);
        /**
         * data is the map returned by doInBackground, whose Status entry has Success equal to
         * "true".
         */
        void onAPILockCouponTicketoOk(HashMap<String,Object> data);
    }

}
