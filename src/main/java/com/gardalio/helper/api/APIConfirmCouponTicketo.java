/*
 * Sends a coupon confirmation to a SOAP web service and passes the parsed reply to a callback.
 * confirmCoupon reads the current promo map and seat list from the application's state manager,
 * writes them into a SOAP envelope, and starts an XMLParse task with it. The task shows a blocking
 * progress dialog, posts the envelope off the UI thread, and walks the reply with a pull parser
 * into nested maps and lists keyed by element name. Back on the UI thread it closes the dialog,
 * then calls the Ok callback when the reply's Status holds Success equal to "true", and the Error
 * callback with a message otherwise. The task reads the url field, so confirmCoupon must assign it
 * before starting the task.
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
import com.gardalio.helper.SeatMap;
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
 * Each instance is bound to the Context given at construction. That context must be an
 * AppCompatActivity, because onPostExecute casts it to post the callback. Its application context
 * must be a DataManager, because confirmCoupon casts it to reach the state manager.
 */
public class APIConfirmCouponTicketo {

	protected Context context;
	/**
	 * Endpoint for the POST. It stays empty until confirmCoupon assigns it, and XMLParse reads it
	 * later on its worker thread.
	 */
	private String url = "";
	
	public APIConfirmCouponTicketo(Context context, APIConfirmCouponTicketoCallback fragmentCallbacks) {
		this.context = context;
		mFragmentCallback = fragmentCallbacks;
	}

	/**
	 * May be null. Both result paths check it before calling, so a null callback simply drops the
	 * outcome.
	 */
	private APIConfirmCouponTicketoCallback mFragmentCallback;
	/**
	 * Ok receives the whole parsed reply map, including its Status map. Error receives either the
	 * server's Status Message or the ServerError string resource.
	 */
	public interface APIConfirmCouponTicketoCallback {
		public void onAPIConfirmCouponTicketoOk(HashMap<String, Object> response);
		public void onAPIConfirmCouponTicketoError(String error);
	}
	
	public void confirmCoupon() {
		// The promo map from this state manager supplies every value in the envelope, and its seat
		// list supplies the IdVend values for bag items.
		MyStateManager stateManager = ((DataManager)context.getApplicationContext()).getStateManager();
		
		url = "https://mobile.webtic.it/iphone/WSC_Iphone.asmx";
		if (Constants.DEBUG) {
			Log.d("APIConfirmCouponTicketo", url);
		}
		
		//Build the soap msg
		String soapMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		soapMessage += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		soapMessage += " <soap:Body>\n";
		soapMessage += "  <_confirmCouponTicketo xmlns=\"http://webtic.it/\">\n";
		soapMessage += "   <cartTicketo>\n";		
		// Each field is written only when the promo map exists and holds a non-null value for that
		// key; a missing key produces no element at all rather than an empty one. Ids and numbers
		// go in through toString as they are, while the free-text fields further down pass through
		// xmlText.
		if (stateManager.getPromo() != null && stateManager.getPromo().get("LocalId") != null) {
			soapMessage += "    <LocalId>" + stateManager.getPromo().get("LocalId").toString() + "</LocalId>\n";
		}
		if (stateManager.getPromo() != null && stateManager.getPromo().get("PerformanceId") != null) {
			soapMessage += "    <PerformanceId>" + stateManager.getPromo().get("PerformanceId").toString() + "</PerformanceId>\n";
		}
		if (stateManager.getPromo() != null && stateManager.getPromo().get("idPacchetto") != null) {
			soapMessage += "    <idPacchetto>" + stateManager.getPromo().get("idPacchetto").toString() + "</idPacchetto>\n";
		}
		if (stateManager.getPromo() != null && stateManager.getPromo().get("idTariffa") != null) {
			soapMessage += "    <idTariffa>" + stateManager.getPromo().get("idTariffa").toString() + "</idTariffa>\n";
		}
		if (stateManager.getPromo() != null && stateManager.getPromo().get("dataOra") != null) {
			soapMessage += "    <dataOra>" + stateManager.getPromo().get("dataOra").toString() + "</dataOra>\n";
		}
		if (stateManager.getPromo() != null && stateManager.getPromo().get("CouponId") != null) {
			soapMessage += "    <CouponId>" + stateManager.getPromo().get("CouponId").toString() + "</CouponId>\n";
		}
		
		//Coupon
		if (stateManager.getPromo() != null && stateManager.getPromo().get("Coupon") != null) {
			// The Coupon entry must be a HashMap<String, Object>, because the unchecked cast is
			// only checked when the value is used. Its children follow the same skip-if-null rule
			// as the top-level fields.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> mCoupon = (HashMap<String, Object>) stateManager.getPromo().get("Coupon");
			
			soapMessage += "    <Coupon>\n";
			if (mCoupon != null && mCoupon.get("CouponId") != null) {
				soapMessage += "     <CouponId>" + mCoupon.get("CouponId").toString() + "</CouponId>\n";
			}
			if (mCoupon != null && mCoupon.get("EventDate") != null) {
				soapMessage += "     <EventDate>" + mCoupon.get("EventDate").toString() + "</EventDate>\n";
			}
			if (mCoupon != null && mCoupon.get("LocalId") != null) {
				soapMessage += "     <LocalId>" + mCoupon.get("LocalId").toString() + "</LocalId>\n";
			}
			if (mCoupon != null && mCoupon.get("TransactionId") != null) {
				soapMessage += "     <TransactionId>" + mCoupon.get("TransactionId").toString() + "</TransactionId>\n";
			}
			if (mCoupon != null && mCoupon.get("TitleId") != null) {
				soapMessage += "     <TitleId>" + mCoupon.get("TitleId").toString() + "</TitleId>\n";
			}
			if (mCoupon != null && mCoupon.get("SessionId") != null) {
				soapMessage += "     <SessionId>" + mCoupon.get("SessionId").toString() + "</SessionId>\n";
			}
			if (mCoupon != null && mCoupon.get("CustomerCharge") != null) {
				soapMessage += "     <CustomerCharge>" + mCoupon.get("CustomerCharge").toString() + "</CustomerCharge>\n";
			}
			if (mCoupon != null && mCoupon.get("IsHoliday") != null) {
				soapMessage += "     <IsHoliday>" + mCoupon.get("IsHoliday").toString() + "</IsHoliday>\n";
			}
			if (mCoupon != null && mCoupon.get("Mode") != null) {
				soapMessage += "     <Mode>" + mCoupon.get("Mode").toString() + "</Mode>\n";
			}
			if (mCoupon != null && mCoupon.get("Channel") != null) {
				soapMessage += "     <Channel>" + mCoupon.get("Channel").toString() + "</Channel>\n";
			}
			
			//PropertiesTitle
			if (mCoupon != null && mCoupon.get("PropertiesTitle") != null) {
				// PropertiesTitle must be a List<String>. Each entry becomes a <string> child in
				// list order, and an empty list still writes the opening and closing tags.
				@SuppressWarnings("unchecked")
				List<String> mListProp = (List<String>) mCoupon.get("PropertiesTitle");
				
				soapMessage += "     <PropertiesTitle>\n";
				for (int i=0; i<mListProp.size(); i++) {
					soapMessage += "       <string>" + mListProp.get(i) + "</string>\n";
				}
				soapMessage += "     </PropertiesTitle>\n";
			}//End of PropertiesTitle
			
			//Promotion
			if (mCoupon != null && mCoupon.get("Promotion") != null) {
				// Promotion is read as a string map. Caption, Description and Note go through
				// xmlText, so characters such as & or < in them become entities; PromotionId is
				// written as it is.
				@SuppressWarnings("unchecked")
				HashMap<String, String> mMapPromo = (HashMap<String, String>) mCoupon.get("Promotion");
				
				soapMessage += "     <Promotion>\n";
				if (mMapPromo != null && mMapPromo.get("PromotionId") != null) {
					soapMessage += "       <PromotionId>" + mMapPromo.get("PromotionId").toString() + "</PromotionId>\n";
				}
				if (mMapPromo != null && mMapPromo.get("Caption") != null) {
					soapMessage += "       <Caption>" + xmlText(mMapPromo.get("Caption")) + "</Caption>\n";
				}
				if (mMapPromo != null && mMapPromo.get("Description") != null) {
					soapMessage += "       <Description>" + xmlText(mMapPromo.get("Description")) + "</Description>\n";
				}
				if (mMapPromo != null && mMapPromo.get("Note") != null) {
					soapMessage += "       <Note>" + xmlText(mMapPromo.get("Note")) + "</Note>\n";
				}
				soapMessage += "     </Promotion>\n";
			}//End of Promotion
			
			//AvailableUses
			if (mCoupon != null && mCoupon.get("AvailableUses") != null) {
				soapMessage += "     <AvailableUses>" + mCoupon.get("AvailableUses").toString() + "</AvailableUses>\n";
			}
			
			//Prices
			if (mCoupon != null && mCoupon.get("Prices") != null) {
				// Each price map becomes one TicketoCouponPrice element even when both of its keys
				// are missing, so the number of elements always equals the list size.
				@SuppressWarnings("unchecked")
				List<HashMap<String, String>> mListPrices = (List<HashMap<String, String>>) mCoupon.get("Prices");
						
				soapMessage += "     <Prices>\n";
				for (int i=0; i<mListPrices.size(); i++) {
					soapMessage += "      <TicketoCouponPrice>\n";
					if (mListPrices.get(i).get("TicketoPriceType") != null) {
						soapMessage += "        <TicketoPriceType>" + mListPrices.get(i).get("TicketoPriceType").toString() + "</TicketoPriceType>\n";
					}
					if (mListPrices.get(i).get("Entrances") != null) {
						soapMessage += "        <Entrances>" + mListPrices.get(i).get("Entrances").toString() + "</Entrances>\n";
					}
					soapMessage += "      </TicketoCouponPrice>\n";
				}
				soapMessage += "     </Prices>\n";
			}//End of Prices
			
			soapMessage += "    </Coupon>\n";
		}//End of Coupon
		
		//Bag items
		if (stateManager.getPromo() != null && stateManager.getPromo().get("BagItems") != null) {
			// BagItems must be a list of maps, one BagItem element per entry in list order. Each
			// entry may also carry a nested Ticketo map and gains an IdVend taken from the
			// matching seat.
			@SuppressWarnings("unchecked")
			List<HashMap<String, Object>> mListBag = (List<HashMap<String, Object>>) stateManager.getPromo().get("BagItems");
			
			soapMessage += "    <BagItems>\n";
			for (int i=0; i<mListBag.size(); i++) {
				soapMessage += "     <BagItem>\n";
				
				if (mListBag.get(i).get("PriceId") != null) {
					soapMessage += "        <PriceId>" + mListBag.get(i).get("PriceId") + "</PriceId>\n";
				}
				if (mListBag.get(i).get("SectorId") != null) {
					soapMessage += "        <SectorId>" + mListBag.get(i).get("SectorId") + "</SectorId>\n";
				}
				if (mListBag.get(i).get("SeatId") != null) {
					soapMessage += "        <SeatId>" + mListBag.get(i).get("SeatId") + "</SeatId>\n";
				}
				if (mListBag.get(i).get("PriceType") != null) {
					soapMessage += "        <PriceType>" + mListBag.get(i).get("PriceType") + "</PriceType>\n";
				}
				if (mListBag.get(i).get("PriceTypeDescription") != null) {
					soapMessage += "        <PriceTypeDescription>" + xmlText(mListBag.get(i).get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
				}
				if (mListBag.get(i).get("SkinCredentials") != null) {
					soapMessage += "        <SkinCredentials>" + mListBag.get(i).get("SkinCredentials") + "</SkinCredentials>\n";
				}
				if (mListBag.get(i).get("ProductId") != null) {
					soapMessage += "        <ProductId>" + mListBag.get(i).get("ProductId") + "</ProductId>\n";
				}
				if (mListBag.get(i).get("Key") != null) {
					soapMessage += "        <Key>" + mListBag.get(i).get("Key") + "</Key>\n";
				}
				//caso dei posti
				for (int g = 0; g < stateManager.getCurPosti().size(); g++) {
					SeatMap temp = stateManager.getCurPosti().get(g);
					if (temp.getPosto().get("idposto").equals(mListBag.get(i).get("SeatId"))) {
						soapMessage += "        <IdVend>" + temp.idVend + "</IdVend>\n";
						break;
					}
				}
				
				
				//Ticketo
				if (mListBag.get(i).get("Ticketo") != null) {
					// The nested Ticketo map is written inside its BagItem, after IdVend. Only its
					// description fields are escaped.
					@SuppressWarnings("unchecked")
					HashMap<String, Object> mMapTicketo = (HashMap<String, Object>) mListBag.get(i).get("Ticketo");
					
					soapMessage += "      <Ticketo>\n";
					if (mMapTicketo != null && mMapTicketo.get("LocalId") != null) {
						soapMessage += "         <LocalId>" + mMapTicketo.get("LocalId") + "</LocalId>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("PerformanceId") != null) {
						soapMessage += "         <PerformanceId>" + mMapTicketo.get("PerformanceId") + "</PerformanceId>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("CouponId") != null) {
						soapMessage += "         <CouponId>" + mMapTicketo.get("CouponId") + "</CouponId>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("PriceId") != null) {
						soapMessage += "         <PriceId>" + mMapTicketo.get("PriceId") + "</PriceId>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("PriceDescription") != null) {
						soapMessage += "         <PriceDescription>" + xmlText(mMapTicketo.get("PriceDescription")) + "</PriceDescription>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("TicketoPriceType") != null) {
						soapMessage += "         <TicketoPriceType>" + mMapTicketo.get("TicketoPriceType") + "</TicketoPriceType>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("PriceType") != null) {
						soapMessage += "         <PriceType>" + mMapTicketo.get("PriceType") + "</PriceType>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("PriceTypeDescription") != null) {
						soapMessage += "         <PriceTypeDescription>" + xmlText(mMapTicketo.get("PriceTypeDescription")) + "</PriceTypeDescription>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("CustomerCharge") != null) {
						soapMessage += "         <CustomerCharge>" + mMapTicketo.get("CustomerCharge") + "</CustomerCharge>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("GroupSaleId") != null) {
						soapMessage += "         <GroupSaleId>" + mMapTicketo.get("GroupSaleId") + "</GroupSaleId>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("NetPrice") != null) {
						soapMessage += "         <NetPrice>" + mMapTicketo.get("NetPrice") + "</NetPrice>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("ExtraPrice") != null) {
						soapMessage += "         <ExtraPrice>" + mMapTicketo.get("ExtraPrice") + "</ExtraPrice>\n";
					}
					if (mMapTicketo != null && mMapTicketo.get("Token") != null) {
						soapMessage += "         <Token>" + mMapTicketo.get("Token") + "</Token>\n";
					}
					
					soapMessage += "      </Ticketo>\n";
				}//End of Ticketo
				
				soapMessage += "     </BagItem>\n";
			}
			soapMessage += "    </BagItems>\n";
		}//End of BagItems		
		
		// The closing tags mirror the openings in reverse order, so the body stays well formed
		// whichever optional sections were skipped.
		soapMessage += "   </cartTicketo>\n";
		soapMessage += "  </_confirmCouponTicketo>\n";
		soapMessage += " </soap:Body>\n";
		soapMessage += "</soap:Envelope>\n";
		
		//Nuovo asynctask
		new XMLParse(soapMessage).execute();
	}

	/**
	 * Converts a value with String.valueOf, then escapes it with TextUtils.htmlEncode so that &,
	 * <, >, quotes and apostrophes become entities. A null value would become the text "null", but
	 * every caller checks for null first.
	 */
	private static String xmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	
	/**
	 * Invia la conferma del coupon e analizza la risposta. Nel caso di errore, chiama
	 * onAPIConfirmCouponTicketoError(), altrimenti onAPIConfirmCouponTicketoOk()
	 */
	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {
		/**
		 * One dialog per task. Because confirmCoupon builds a new task for each call, onPreExecute
		 * always finds this null and creates the dialog.
		 */
		private ProgressDialog pDialog;
		private String soapMessage;
		
		public XMLParse(String message) {
			soapMessage = message;
		}
		
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    	
	    	// Runs on the UI thread before the background work. The dialog is indeterminate and
	    	// not cancelable, so it stays up until onPostExecute dismisses it.
	    	if (pDialog == null || !pDialog.isShowing()){
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}	    	
	    }

	    protected HashMap<String, Object> doInBackground(String... args) {
	    	// Result containers. mMap is the top-level reply. The other maps and lists are filled
	    	// while the parser is inside their element and are attached to their parent when that
	    	// element closes.
	    	HashMap<String, Object> mMap = new HashMap<String, Object>();
	    	HashMap<String, Object> mMapCoupon = new HashMap<String, Object>();
	    	HashMap<String, String> mMapPromo = new HashMap<String, String>();
	    	HashMap<String, String> mMapPriceSingle = new HashMap<String, String>();
	    	HashMap<String, Object> mMapBag = new HashMap<String, Object>();
	    	HashMap<String, Object> mMapTicketo = new HashMap<String, Object>();
	    	HashMap<String, String> mMapStatus = new HashMap<String, String>();
	    	List<String> mListPropertiesTitle = new ArrayList<String>();
	    	List<HashMap<String, String>> mListPrices = new ArrayList<HashMap<String, String>>();
	    	List<HashMap<String, Object>> mListBag = new ArrayList<HashMap<String, Object>>();
	    	
	    	try {
		    	// Flags that record which container element the parser is currently inside. They
		    	// decide where each leaf value ends up.
		    	boolean mCoupon = false, mPropertiesTitle = false, mPromotion = false, mPrices = false, mBagItems = false,
		    			mTicketo = false, mStatus = false;
		    	
		    	//Http Post
	    		HttpParams httpParameters = new BasicHttpParams();
	    		
	    		// Both limits are in milliseconds: 30 seconds to connect, and 30 seconds of socket
	    		// inactivity while reading.
	    		int timeoutConnection = 30000;
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
	    		int timeoutSocket = 30000; 
	    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		
				HttpPost httppost = new HttpPost(url);
				// The body is encoded as UTF-8 to match the envelope's declaration. The SOAPAction
				// header names the operation the server should run.
				StringEntity se = new StringEntity(soapMessage, "UTF-8");
				httppost.setEntity(se);
				httppost.addHeader("SOAPAction", "http://webtic.it/_confirmCouponTicketo");
				httppost.addHeader("Content-Type", "text/xml");

				HttpResponse response = httpClient.execute(httppost);
				HttpEntity entity = response.getEntity();
				
				// The whole reply is read into a string before the connection manager is shut
				// down, so parsing needs no open connection.
				String xml = EntityUtils.toString(entity);
				httpClient.getConnectionManager().shutdown();
				
				//XML parsing	
				try {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(xml));
					int eventType = xpp.getEventType();
					String tagName = null;
					String text = null;
					
					//XML Parsing
					while (eventType != XmlPullParser.END_DOCUMENT) {
						
						// getName returns null for TEXT events. The END_TAG branch checks for this
						// before comparing names.
						tagName = xpp.getName();
						
						if(eventType == XmlPullParser.START_TAG) {
							// Each start tag clears text. An element with no content therefore
							// ends with "", which the non-empty checks skip instead of storing an
							// earlier value.
							text = "";
							
							// Start tags only raise flags and create fresh maps; values are stored
							// when the tags close. The nested Coupon flags are raised only while
							// mCoupon is set, and BagItem and Ticketo are recognised only inside
							// BagItems.
							if (tagName.equals("Coupon")) {
								mCoupon = true;
							}
							else if (mCoupon && tagName.equals("PropertiesTitle")) {
								mPropertiesTitle = true;
							}
							else if (mCoupon && tagName.equals("Promotion")) {
								mPromotion = true;
							}
							else if (mCoupon && tagName.equals("Prices")) {
								mPrices = true;
							}
							else if (mCoupon && mPrices && tagName.equals("TicketoCouponPrice")) {
								// A fresh map for each price, so the map already appended to
								// mListPrices is not overwritten by the next price.
								mMapPriceSingle = new HashMap<String, String>();
							}
							else if (tagName.equals("BagItems")) {
								mBagItems = true;
							}
							else if (mBagItems && tagName.equals("BagItem")) {
								mMapBag = new HashMap<String, Object>();
							}
							else if (mBagItems && tagName.equals("Ticketo")) {
								mTicketo = true;
								// A fresh Ticketo map for each bag item, so earlier bag items keep
								// their own Ticketo values.
								mMapTicketo = new HashMap<String, Object>();
							}
							else if (tagName.equals("Status")) {
								mStatus = true;
							}
						}
						else if (eventType == XmlPullParser.END_TAG) {
							if (text != null && tagName != null) {
								// End tags are routed by the first matching context: Coupon, then
								// BagItems, then Status, and otherwise the top-level map. A
								// container's own closing tag attaches its collection to the
								// parent, and any other end tag stores the latest text under its
								// tag name when that text is non-empty. Example:
								// <Status><Success>true</Success></Status> first puts Success=true
								// into mMapStatus, then stores that map in mMap under Status.
								if (tagName.equals("Coupon")) {
									mCoupon = false;
									mMap.put(tagName, mMapCoupon);
								}
								else if (mCoupon) {
									if (mPropertiesTitle) {
										if (tagName.equals("PropertiesTitle")) {
											mPropertiesTitle = false;
											mMapCoupon.put(tagName, mListPropertiesTitle);
										}
										else if (text != null && !text.equals("")) {
											// Every non-empty leaf inside PropertiesTitle is
											// added, whatever its tag name, in document order.
											mListPropertiesTitle.add(text);
										}
									}
									else if (mPromotion) {
										if (tagName.equals("Promotion")) {
											mPromotion = false;
											mMapCoupon.put(tagName, mMapPromo);
										}
										else if (text != null && !text.equals("")) {
											// Promotion leaves are keyed by their own tag name,
											// such as PromotionId or Caption.
											mMapPromo.put(tagName, text);
										}
									}
									else if (mPrices) {
										if (tagName.equals("Prices")) {
											mPrices = false;
											mMapCoupon.put(tagName, mListPrices);
										}
										else if (tagName.equals("TicketoCouponPrice")) {
											// The current price map is appended when its element
											// closes.
											mListPrices.add(mMapPriceSingle);
										}
										else if (text != null && !text.equals("")) {
											mMapPriceSingle.put(tagName, text);
										}
									}
									else if (text != null && !text.equals("")) {
										// Coupon leaves outside the nested containers are stored
										// directly in the coupon map.
										mMapCoupon.put(tagName, text);
									}
								}
								else if (tagName.equals("BagItems")) {
									mBagItems = false;
									mMap.put(tagName, mListBag);
								}
								else if (mBagItems) {
									if (mBagItems && tagName.equals("BagItems")) {
										mBagItems = false;
										mMap.put(tagName, mListBag);
									}
									else if (mBagItems && tagName.equals("Ticketo")) {
										// Closing Ticketo clears the flag, so any later leaves of
										// the same BagItem go back into the bag map.
										mTicketo = false;
										mMapBag.put(tagName, mMapTicketo);
									}
									else if (mBagItems && tagName.equals("BagItem")) {
										// The bag map is appended when its BagItem closes; the
										// next BagItem start tag creates a new one.
										mListBag.add(mMapBag);										
									}
									else if (mTicketo && text != null && !text.equals("")) {
										mMapTicketo.put(tagName, text);
									}
									else if (text != null && !text.equals("")) {
										mMapBag.put(tagName, text);
									}
								}
								else if (mStatus) {
									if (mStatus && tagName.equals("Status")) {
										mStatus = false;
										mMap.put(tagName, mMapStatus);
									}
									else if (text != null && !text.equals("")) {
										mMapStatus.put(tagName, text);
									}
								}
								else if (text != null && !text.equals("")) {
									// End tags outside Coupon, BagItems and Status, including
									// outer wrapper elements, store their latest non-empty text in
									// the top-level map.
									mMap.put(tagName, text);
								}
							}
						}
						else if (eventType == XmlPullParser.TEXT) {
							// Whitespace between tags is also a TEXT event, so text always holds
							// the most recent text seen. This is why container end tags are
							// matched by name before text is used.
							text = xpp.getText();						 
						}
						
						eventType = xpp.next();
					}
				} 
				catch (Throwable t) {
					// Any parse failure, including runtime errors caused by an unexpected
					// structure, returns null. onPostExecute reports null as ServerError.
					t.printStackTrace();
					return null;
				}
	    	}//End of Http Post
			catch (UnsupportedEncodingException e) {
				// Encoding, protocol and I/O failures also return null instead of a partial map.
				e.printStackTrace();
				return null;
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			// Reached only when the whole reply has been parsed. The map may still lack Status,
			// which onPostExecute treats as failure.
			return mMap;
	    }

	    @Override
	    protected void onPostExecute(HashMap<String, Object> result) {
	    	//Nasconde progress dialog
	    	if (pDialog != null && pDialog.isShowing()) {
	    		// Dismissed before either callback runs, so the dialog closes on both success and
	    		// error.
	    		pDialog.dismiss();
	    	}
	    	
	    	if (Constants.DEBUG) {
	    		Log.d("APIConfirmCouponTicketo", String.valueOf(result));
    		}
	    	
	    	//Ok
	    	if (result != null && result.containsKey("Status") &&
	    			"true".equals(((HashMap<String, String>)result.get("Status")).get("Success"))) 
	    	{
	    		((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run()
					{
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIConfirmCouponTicketoOk(result);
                		}
					}
				});
	    	}
	    	//Errore
	    	else {
	    		//Ottiene stringa di default
	    		String mErrorMessage = context.getString(R.string.ServerError);
	    		
	    		//Ottiene il messaggio giusto
	    		if (result != null && result.containsKey("Status") && ((HashMap<String, String>)result.get("Status")).get("Message") != null &&
	    				!((HashMap<String, String>)result.get("Status")).get("Message").equals("")) 
	    		{
	    			// The server's Status Message replaces the default only when it is present and
	    			// non-empty. Example: Success "false" with an empty Message still reports
	    			// ServerError.
	    			mErrorMessage = ((HashMap<String, String>)result.get("Status")).get("Message");
	    		}
	    		
	    		// Copied into a final local so the anonymous Runnable can capture it.
	    		final String mMessage = mErrorMessage;
	    		
	    		((AppCompatActivity)context).runOnUiThread(new Runnable() {
					public void run()
					{
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPIConfirmCouponTicketoError(mMessage);
                		}
					}
				});
	    	}
	    }
	    
	}//End of XMLParse
	
}
