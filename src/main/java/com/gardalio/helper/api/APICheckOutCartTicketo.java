/*
 * Builds a SOAP checkout request from the cinema, performance, film and seats held in the
 * application's state manager, posts it, and turns the XML reply into nested maps. getTicketo
 * reads that state and the coupon, assembles the envelope, and passes it to a background task. The
 * task shows a blocking dialog, sends the POST with a SOAPAction header, and walks the reply with
 * a pull parser. Boolean flags tell the parser whether it is inside Coupon, one of Coupon's
 * sub-sections, BagItems, or a Ticketo. onPostExecute counts the call as successful only when the
 * top-level esito text is "true"; otherwise it passes DescrizioneErrore, or a generic server-error
 * string, to the error callback.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class APICheckOutCartTicketo {

	private String url = "";
	
	protected Context context;

	public interface APICheckOutCartTicketoCallback {
		void onAPICheckOutCartTicketoOk(HashMap<String, Object> result);
		void onAPICheckOutCartTicketoError(String error);
	}

	private APICheckOutCartTicketoCallback mFragmentCallback;

	public APICheckOutCartTicketo(Context context, APICheckOutCartTicketoCallback fragment) {
		this.context = context;
		mFragmentCallback = fragment;
	}

	// escapes user-supplied text before it is placed in the SOAP body
	private static String xmlEscape(String text) {
		// TextUtils.htmlEncode turns &, <, >, " and ' into entities, so "A&B" becomes "A&amp;B". A
		// null coupon stays null and is then concatenated as the text "null".
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public void getTicketo(String coupon) {

		// The application context must be a DataManager, or this cast throws.
		MyStateManager stateManager = ((DataManager) context.getApplicationContext()).getStateManager();

		url = "https://mobile.service.example/iphone/WSC_Iphone.asmx";

		if (Constants.DEBUG) Log.d("APICheckOutCartTicketo", url);

		// All of these start empty, so if the guard below fails the envelope is still sent with
		// empty idcinema, LocalId, PerformanceId, idPacchetto and dataOra elements.
		String idcinema = "";
		String performanceid = "";
		String icodfilm = "";
		String localid = "";
		List<String> skin_filmtype = new ArrayList<String>();
		String eventDate = "";

		// The other map must contain all three keys, ticketo_idcinema, skin_idfilm and
		// skin_filmtype, before any of the fields below is filled in.
		if (stateManager.getCurMap() != null && stateManager.getCurMap().containsKey("other") && ((HashMap<String, Object>) stateManager.getCurMap().get("other")).containsKey("ticketo_idcinema") && ((HashMap<String, Object>) stateManager.getCurMap().get("other")).containsKey("skin_idfilm") && ((HashMap<String, Object>) stateManager.getCurMap().get("other")).containsKey("skin_filmtype")) {

			if (stateManager.getCurCinema() != null && stateManager.getCurCinema().get("id_cinema") != null) {
				idcinema = stateManager.getCurCinema().get("id_cinema");
			}

			if (stateManager.getCurMap() != null && stateManager.getCurMap().get("other") != null && ((HashMap<String, Object>) stateManager.getCurMap().get("other")).containsKey("idevento")) {
				performanceid = ((HashMap<String, Object>)stateManager.getCurMap().get("other")).get("idevento").toString();
			}

			if (stateManager.getCurFilm() != null && stateManager.getCurFilm().get("iCodFilm") != null) {
				icodfilm = stateManager.getCurFilm().get("iCodFilm").toString();
			}

			if (((HashMap<String, Object>)stateManager.getCurMap().get("other")).containsKey("ticketo_idcinema")) {
				// LocalId comes from the map's ticketo_idcinema, while idcinema comes from the
				// current cinema's id_cinema.
				localid = ((HashMap<String, Object>) stateManager.getCurMap().get("other")).get("ticketo_idcinema").toString();
			}

			if (((HashMap<String, Object>) stateManager.getCurMap().get("other")).containsKey("skin_filmtype")) {
				skin_filmtype = (List<String>) ((HashMap<String, Object>) stateManager.getCurMap().get("other")).get("skin_filmtype");
			}

			SimpleDateFormat inputFormatter = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat outFormatter = new SimpleDateFormat("yyyy-MM-dd");

			// Both the date and the start time must be present; otherwise eventDate stays empty.
			if (stateManager.getCurEvento() != null && stateManager.getCurEvento().containsKey("sDataSolare") && stateManager.getCurEvento().containsKey("sOraInizio")) {

				try {

					Date evdata = inputFormatter.parse(stateManager.getCurEvento().get("sDataSolare").toString());

					// Rewrites a dd/MM/yyyy date as yyyy-MM-dd, adds T and the start time, and
					// appends ":00" so an hour:minute value gains seconds.
					eventDate = outFormatter.format(evdata) + "T" + stateManager.getCurEvento().get("sOraInizio") + ":00";

				} catch (ParseException ex) {
					// On a parse failure the error is only logged and eventDate stays empty.
					Log.d("EXception", ex.getMessage());
				}

			}


		}

		// The envelope is built by string concatenation in a fixed element order; of the inserted
		// values, only the coupon and the card username pass through xmlEscape.
		String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
		soap += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
		soap += " <soap:Body>\n";
		soap += "  <_checkOutCartTicketo xmlns=\"http://ws.example/\">\n";
		soap += "   <idcinema>" + idcinema + "</idcinema>\n";
		soap += "   <cartTicketo>\n";
		soap += "    <LocalId>" + localid + "</LocalId>\n";
		soap += "    <PerformanceId>" + performanceid + "</PerformanceId>\n";
		soap += "    <idPacchetto>" + icodfilm + "</idPacchetto>\n";
		soap += "    <dataOra>" + eventDate + "</dataOra>\n";
		soap += "    <CouponId>" + xmlEscape(coupon) + "</CouponId>\n";
		soap += "    <BagItems>\n";
		// getCurPosti must not be null. A seat is written only when its sector has odp and its
		// seat has idposto, so an empty or fully filtered list gives an empty BagItems element.
		for (int i = 0; i < stateManager.getCurPosti().size(); i++) {

			SeatMap posto = stateManager.getCurPosti().get(i);
			if (posto.getSettore() != null  && posto.getSettore().containsKey("odp") && posto.getPosto() != null && posto.getPosto().containsKey("idposto")) {

				soap += "     <BagItem>\n";
				soap += "      <PriceId>" + posto.idbiglietto + "</PriceId>\n";
				soap += "      <SectorId>" + posto.getSettore().get("odp").toString() + "</SectorId>\n";
				soap += "      <SeatId>" + posto.getPosto().get("idposto") + "</SeatId>\n";
				// SkinCredentials is added only for a non-empty card_username, and getTariffa must
				// be non-null for every seat that reaches this line.
				if (posto.getTariffa().get("card_username") != null && !posto.getTariffa().get("card_username").equals("")) {
					soap += "      <SkinCredentials>" + xmlEscape(posto.getTariffa().get("card_username")) + "</SkinCredentials>\n";
				}
				soap += "     </BagItem>\n";

			}
		}
		soap += "    </BagItems>\n";
		soap += "   </cartTicketo>\n";
		soap += "  </_checkOutCartTicketo>\n";
		soap += " </soap:Body>\n";
		soap += "</soap:Envelope>\n";

		// The envelope reaches the task through its constructor.
		new XMLParse(soap).execute();

	}

	private class XMLParse extends AsyncTask<String, String, HashMap<String, Object>> {

		private String soapMessage;
		private ProgressDialog pDialog;

		public XMLParse(String msg) {
			soapMessage = msg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (pDialog == null || !pDialog.isShowing()) {
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.Sending));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				pDialog.show();
			}
		}

		@Override
		protected HashMap<String, Object> doInBackground(String... params) {

			// dict is the result root. It maps top-level element names to their text, "Coupon" to
			// the coupon map and "BagItems" to the list of bag maps. coupon holds its plain fields
			// plus a PropertiesTitle list, a Promotion map and a Prices list of price maps; each
			// bag holds its fields plus an optional Ticketo map.
			HashMap<String, Object> dict = new HashMap<String, Object>();
			HashMap<String, Object> coupon = new HashMap<String, Object>();
			HashMap<String, String> promotion = new HashMap<String, String>();
			HashMap<String, String> price = new HashMap<String, String>();
			HashMap<String, Object> bag = new HashMap<String, Object>();
			HashMap<String, Object> ticket = new HashMap<String, Object>();
			List<String> propertiesTitle = new ArrayList<String>();
			List<HashMap<String, String>> prices = new ArrayList<HashMap<String, String>>();
			List<HashMap<String, Object>> bags = new ArrayList<HashMap<String, Object>>();

			try {

				// These flags route each closing tag. In the END_TAG case, Coupon's sub-sections
				// are checked before Coupon's plain fields, and Ticketo is checked before bag
				// fields, so the order of those branches matters.
				boolean parsing_coupon = false;
				boolean parsing_proptitles = false;
				boolean parsing_promo = false;
				boolean parsing_prizes = false;
				boolean parsing_bagitems = false;
				boolean parsing_ticket = false;

				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 30000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

				HttpPost httpPost = new HttpPost(url);
				// UTF-8 here matches the encoding named in the envelope's XML declaration.
				StringEntity stringEntity = new StringEntity(soapMessage, "UTF-8");
				httpPost.setEntity(stringEntity);
				// The SOAPAction header names the operation, and text/xml is the SOAP 1.1 content
				// type.
				httpPost.addHeader("SOAPAction", "http://ws.example/_checkOutCartTicketo");
				httpPost.addHeader("Content-Type", "text/xml");

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();

				String rspXml = EntityUtils.toString(httpEntity);

				try
				{

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xpp = factory.newPullParser();
					String currentText = null;

					xpp.setInput( new StringReader( rspXml ) );
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String name = xpp.getName();

						switch (eventType){
							case XmlPullParser.START_TAG:
								// Reset at every start tag so an empty element does not inherit
								// the previous element's text. The empty-string checks below then
								// keep empty elements out of the maps.
								currentText = "";
								if (name.equals("Coupon")) {
									parsing_coupon = true;
								}
								else if (parsing_coupon && name.equals("PropertiesTitle")) {
									parsing_proptitles = true;
								}
								else if (parsing_coupon && name.equals("Promotion")) {
									parsing_promo = true;
								}
								else if (parsing_coupon && name.equals("Prices")) {
									parsing_prizes = true;
								}
								else if (parsing_coupon && parsing_prizes && name.equals("TicketoCouponPrice")) {
									// A fresh map for each TicketoCouponPrice, so every entry
									// added to prices is a separate object; the same applies to
									// bag at BagItem and ticket at Ticketo.
									price = new HashMap<String, String>();
								}
								else if (name.equals("BagItems")) {
									parsing_bagitems = true;
								}
								else if (parsing_bagitems && name.equals("BagItem")) {
									bag = new HashMap<String, Object>();
								}
								else if (parsing_bagitems && name.equals("Ticketo")) {
									parsing_ticket = true;
									ticket = new HashMap<String, Object>();
								}
								break;
							case XmlPullParser.TEXT:
								currentText = xpp.getText();
								break;
							case XmlPullParser.END_TAG:
								if (currentText != null && name != null) {
									// The coupon map is stored when Coupon closes, after all its
									// children have filled it.
									if (name.equals("Coupon")) {

										parsing_coupon = false;
										dict.put(name, coupon);

									}
									else if (parsing_coupon) {
										// Inside Coupon, the open sub-section decides where a
										// child's text goes. For example, a child <A>5</A> within
										// Promotion puts A->5 into promotion, not into coupon.
										if ( parsing_proptitles ) {
											if ( name.equals("PropertiesTitle") ) {

												parsing_proptitles = false;
												coupon.put(name, propertiesTitle);

											}
											else if ( currentText != null && !currentText.equals("") ) {
												// Children of PropertiesTitle are collected by text
												// alone, in document order; their tag names are
												// dropped.
												propertiesTitle.add(currentText);
											}
										}
										else if ( parsing_promo ) {
											if (name.equals("Promotion")) {

												parsing_promo = false;
												coupon.put(name, promotion);

											}
											else if ( currentText != null && !currentText.equals("") ) {
												promotion.put(name, currentText);
											}
										}
										else if ( parsing_prizes ) {
											if ( name.equals("Prices") ) {

												parsing_prizes = false;
												coupon.put(name, prices);

											}
											else if (name.equals("TicketoCouponPrice")) {
												// A price is appended when its element closes, after
												// its child fields have been put into it.
												prices.add(price);
											}
											else if ( currentText != null && !currentText.equals("") ) {
												price.put(name, currentText);
											}

										}
										else if ( currentText != null && !currentText.equals("") ) {
											coupon.put(name, currentText);
										}
									}
									else if (name.equals("BagItems")) {

										parsing_bagitems = false;
										dict.put(name, bags);

									}
									else if (parsing_bagitems) {

										if ( parsing_bagitems && name.equals("BagItems") ) {
											parsing_bagitems = false;
											dict.put(name, bags);
										}
										else if ( parsing_bagitems && name.equals("Ticketo")) {
											// The Ticketo close is matched before the
											// parsing_ticket field branch, so Ticketo itself is
											// never stored as a field of the ticket.
											parsing_ticket = false;
											bag.put(name, ticket);
										}
										else if (parsing_bagitems && name.equals("BagItem")) {
											// The bag joins the list at its closing tag, with its
											// fields and any Ticketo already inside.
											bags.add( bag );
										}
										else if ( parsing_ticket && currentText != null && !currentText.equals("")) {
											ticket.put(name, currentText);
										}
										else if ( currentText != null && !currentText.equals("")) {
											bag.put(name, currentText);
										}

									}
									else if ( currentText != null && !currentText.equals("")) {
										// Text outside Coupon and BagItems is flattened into dict
										// by tag name at any depth, and a later element with the
										// same name overwrites an earlier one. This is where esito
										// and DescrizioneErrore are read later.
										dict.put(name, currentText);
									}

								}


								break;
						}
						eventType = xpp.next();
					}
					// Reaching the end of the document returns dict even without esito;
					// onPostExecute judges success.
					return dict;
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Null means a network error or a parser exception, and onPostExecute reports it as a
			// generic server error.
			return null;

		}

		@Override
		protected void onPostExecute(final HashMap<String, Object> result){

			// dismiss the progress dialog
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			if (Constants.DEBUG) Log.d("APICheckOutTicketo", String.valueOf(result));

			// Success requires esito text exactly equal to "true"; "True", "false" or a missing
			// esito all count as failure.
			if (result == null || !result.containsKey("esito") || !result.get("esito").toString().equals("true")) {

				String msg = context.getString(R.string.ServerError);
				// Because empty texts are never stored, DescrizioneErrore is present only with
				// content; the empty check is a second guard.
				if ( result != null && result.containsKey("DescrizioneErrore") && !result.get("DescrizioneErrore").toString().equals("") ) {
					msg = result.get("DescrizioneErrore").toString();
				}
				final String finalMsg = msg;

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							mFragmentCallback.onAPICheckOutCartTicketoError(finalMsg);
						}
					}
				});

			} else {

				((AppCompatActivity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (mFragmentCallback != null) {
							// The whole parsed map, including Coupon and BagItems, is handed to
							// the caller.
							mFragmentCallback.onAPICheckOutCartTicketoOk(result);
						}
					}
				});

			}

		}

	}

}
