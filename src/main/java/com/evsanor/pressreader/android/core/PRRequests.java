/*
 * Most methods here follow the same sequence: build an XML request body for a named server action,
 * create an HttpRequestHelper, attach android.sax listeners to its response element, call
 * sendRequest, and then read what the listeners collected into final locals or NDWrapper holders.
 * The exceptions are getOnlineToken, which issues a plain HTTP GET and parses JSON, and the
 * reachability checks, which probe a host before using the helper. State shared across calls is
 * the thumbnail URL map, the common day formatter, and Cache entries for the auth ticket and
 * online token. Failure handling varies by method: some rethrow, some map server codes to specific
 * exceptions, and some print the error and return whatever was parsed.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.BundleStatus;
import com.evsanor.pressreader.android.core.catalog.FlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.NonFlexibleBundlePurchaseStatus;
import com.evsanor.pressreader.android.core.catalog.PromoCode;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;
import com.evsanor.pressreader.android.core.catalog.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.core.configuration.GeneralInfo;
import com.evsanor.pressreader.android.core.iap.model.IapData;
import com.evsanor.pressreader.android.core.iap.model.IapType;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.core.utils.UIUtils;
import com.evsanor.pressreader.android.exceptions.AlreadyUsedPrintSubscriptionKeyException;
import com.evsanor.pressreader.android.exceptions.ChangeCCException;
import com.evsanor.pressreader.android.exceptions.CreatePaidSubscriptionException;
import com.evsanor.pressreader.android.exceptions.IAPRequestedException;
import com.evsanor.pressreader.android.exceptions.NotValidCCException;
import com.evsanor.pressreader.android.exceptions.NotValidPrintSubscriptionKeyException;
import com.evsanor.pressreader.android.model.Extensions;
import com.evsanor.pressreader.android.model.IapProduct;
import com.evsanor.pressreader.android.model.PrintKeyValidationEnum;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementItem;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPlasticBag;
import com.evsanor.pressreader.android.model.advertisement.AdvertisementPopupItem;
import com.evsanor.pressreader.android.settings.Subscription;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Main class for handling different responses from the currently used service.
 */
public class PRRequests {
	
	/**
	 * Thumbnail URL lists keyed by a service's server URL. Only the synchronized getThumbnailUrls
	 * writes to this map, and only when the reply held at least one URL, so an empty reply is
	 * requested again on the next call. Nothing in this class removes entries.
	 */
	private static final HashMap<String,List<String>> mThumbnailUrls = new HashMap<String,List<String>>();
	/**
	 * Wraps the second argument in a tag named by the first. For example, format(XML_TAG_PATTERN,
	 * "promocode", "A1") gives "<promocode>A1</promocode>". The value is inserted without
	 * escaping, so callers that pass user text run it through XmlHelper.XmlEncode first.
	 */
	private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";
	/**
	 * Day-precision format shared by request bodies and parsed response dates. The US locale keeps
	 * the digits and layout fixed whatever the device locale is.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * requestConfirmedBackIssue compares this text case-insensitively with the server's
	 * result-full-description. A match is raised as NotValidCCException.
	 */
	private static final String ERROR_ARCHIVED_ISSUE_BUYING = "Archived issue buying required";

	/**
	 * Private constructor, because every member is static.
	 */
	private PRRequests() {
	}

	/**
	 * Returns a cached ticket while its cache entry lives; otherwise it fetches a new one.
	 */
	public static String getAuthTicket() {
		return getAuthTicket(false);
	}

	/**
	 * Returns null at once when the active service is offline. Otherwise it returns the cached
	 * ticket, unless forceNew is set, or asks the server for a new one. A non-empty ticket is
	 * stored under the helper's request hash with the server's expiry.
	 */
	public static String getAuthTicket(boolean forceNew) {
		Service service = Service.getActive();
		if (service != null && service.isOffline()) {
			return null;
		}
		
		// Holders are used because the anonymous listeners can only capture final locals, yet they
		// must hand values back to this method.
		final NDWrapper<String> resultValue = new NDWrapper<String>();
		// Default expiry is now plus 3,600,000 ms. It stays in effect when the response has no
		// expiration-date or the date fails to parse.
		final NDWrapper<Long> resultExpires =  new NDWrapper<Long>(new Date().getTime()
						+ (60 * 60 * 1000)); // 1 hour

		HttpRequestHelper helper = new HttpRequestHelper("get-auth-ticket");
		// The request hash is the Cache key for this action. It is taken before any body or
		// listener is attached.
		String requestHash = helper.getRequestHash();
		
		// forceNew skips only the cache read. A newly fetched ticket still replaces the cached one
		// below.
		if (!forceNew) {
			Object result = Cache.get(requestHash);
			if (result != null) {
				return (String)result;
			}
		}

		try {
			helper.getResponseElement().getChild("auth-ticket")
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							resultValue.value = body;
						}
					});
			helper.getResponseElement().getChild("expiration-date")
					.setEndTextElementListener(new EndTextElementListener() {
						public void end(String body) {
							try {
								// The expiration is read as GMT, so the stored epoch milliseconds
								// do not depend on the device time zone.
								SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss", Locale.US);
								dateTimeFormat.setTimeZone(TimeZone
										.getTimeZone("GMT"));

								resultExpires.value = dateTimeFormat.parse(body)
										.getTime();

							} catch (ParseException e) {
								// After a parse failure the one-hour default expiry is kept.
								e.printStackTrace();
							}
						}
					});

			helper.sendRequest();
		} catch (Throwable e) {
			// Every Throwable is swallowed here. The method then returns whatever ticket text was
			// parsed before the failure, or null.
			e.printStackTrace();
		}

		// Only a non-empty ticket is cached, so a failed or empty reply is not served from the
		// cache later.
		if (resultValue.value != null && resultValue.value.length() > 0) {
			Cache.add(requestHash, resultExpires.value, resultValue.value);
		}
		return resultValue.value;
	}
	
	/**
	 * Needs a non-empty auth ticket first and returns null without one. The token URL built from
	 * the ticket is also the cache key, so a new ticket leads to a new lookup. The token is
	 * fetched with a direct GET and read from the JSON field "Token".
	 */
	public static String getOnlineToken() {
		String hash = null;
		String token = getAuthTicket();
		if (TextUtils.isEmpty(token)) {
			return null;
		}
		String url = ResourceUrl.ONLINE_SERVICES.getTokenUrl(token);
		Object result = Cache.get(url);
		if (result != null) {
			return (String)result;
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpclient.execute(httpget);

	        // Only status 200 is parsed. Any other status returns null and caches nothing.
	        if (response.getStatusLine().getStatusCode() == 200) {
        		String strResponse = EntityUtils.toString(response.getEntity());
        		JSONObject json = new JSONObject(strResponse);
        		// optString yields "" rather than null when "Token" is missing, so the length
        		// check below is what prevents caching an absent token.
        		hash = json.optString("Token");
        		
        		if (hash != null && hash.length() > 0) {
        			// Expiry is now plus ExpiresIn seconds times 1000. For example, ExpiresIn 3600
        			// gives now plus 3,600,000 ms. A missing ExpiresIn reads as 0, so the entry
        			// expires immediately.
        			Cache.add(url, (new Date().getTime() + (1000 * json.optInt("ExpiresIn"))), hash);
        		}
    		}
		} catch (Exception e) {
			// We actually want to catch all possible errors
			e.printStackTrace();
		} 
		return hash;
	}

	/**
	 * Synchronized on the class so lookups and inserts into mThumbnailUrls happen one at a time.
	 * Returns null for an unknown service name, the cached list when one exists, and otherwise the
	 * list fetched from that service. The result is null if the fetch fails or yields nothing.
	 */
	public synchronized static List<String> getThumbnailUrls(String serviceName) {
		Service service = Service.get(serviceName);
		if (service == null) {
			return null;
		}

		String key = service.getServerUrl();
		List<String> retval = null;

		if (mThumbnailUrls.containsKey(key)) {
			retval = mThumbnailUrls.get(key);
		} else {
			try {
				final List<String> urls = new ArrayList<String>();
				HttpRequestHelper helper = new HttpRequestHelper(
						"get-thumbnail-urls");
				// Each thumbnailUrl under thumbnailUrls is appended in response order.
				helper.getResponseElement().getChild("thumbnailUrls")
						.getChild("thumbnailUrl")
						.setEndTextElementListener(new EndTextElementListener() {

							public void end(String body) {
								urls.add(body);
							}
						});
				// The request goes to the named service, not to the active one.
				helper.sendRequest(service);
				if(!urls.isEmpty()){
					mThumbnailUrls.put(key, urls);
				}
				// When nothing was stored, this reads null, so the caller gets null rather than an
				// empty list.
				retval = mThumbnailUrls.get(key);
			} catch (AssertionError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retval;
	}

	// ---------------------- issues --------------------------
	public static List<Date> getIssueDates(String cid) throws Exception {
		// The window runs from one year before today to one year after. The cid is inserted
		// unescaped.
		String requestBody = "<CID>" + cid + "</CID>";

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.YEAR, -1);
		requestBody += "<start-date>" + dateFormat.format(cal.getTime())
				+ "</start-date>";

		// Two years are added because the calendar was already moved back one year, so the end
		// date lands one year after today.
		cal.add(Calendar.YEAR, 2);
		requestBody += "<end-date>" + dateFormat.format(cal.getTime())
				+ "</end-date>";

		final List<Date> result = new ArrayList<Date>();
		result.clear();

		HttpRequestHelper helper = new HttpRequestHelper("get-issue-dates");
		helper.setRequestBody(requestBody);
		helper.getResponseElement().getChild("date")
				.setEndTextElementListener(new EndTextElementListener() {

					public void end(String body) {
						try {
							// Dates that fail to parse are skipped. The rest are kept in response
							// order.
							result.add(PRRequests.dateFormat.parse(body));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

		// Request failures propagate to the caller.
		helper.sendRequest();
		return result;
	}


	/**
	 * Same as the four-argument form with no in-app purchase data.
	 */
	public static HashMap<String, String> requestIssue(final String cid, final Date date,
			boolean supplement) throws Exception {
		return requestIssue(cid, date, supplement, null);
	}

	/**
	 * Returns the attributes of the issue element as a name-to-value map. When the server lists
	 * purchasable products and the request carried neither a sku nor a token, it throws
	 * IAPRequestedException instead. That exception holds the products suitable for this date and
	 * the parsed issue attributes.
	 */
	public static HashMap<String, String> requestIssue(final String cid, final Date date,
			boolean supplement, IapData iapRequestData) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();

		String requestBody = "<CID>" + cid + "</CID>";
		requestBody += "<issueDate>" + dateFormat.format(date) + "</issueDate>";
		requestBody += supplement ? "<include-supplements>1</include-supplements>"
				: "";

		// The configured in-app purchase type adds its own appendix to the issue request.
		IapType iapType = GApp.sInstance.getAppConfiguration().getIapType();
		if (iapType != null) {
			requestBody += IapType.getIssuesAppendix(iapType);
		}

		String sku = null;
		String token = null;

		if (iapRequestData != null) {
			sku = iapRequestData.getSku();
			token = iapRequestData.getToken();
			// sku and token are sent only as a pair, and userid only alongside them and only when
			// it is non-empty.
			if (sku != null && token != null) {
				requestBody += String.format("<sku>%s</sku>", sku);
				requestBody += String.format("<token>%s</token>", token);
				if (!TextUtils.isEmpty(iapRequestData.getUserId())) {
					requestBody += String.format("<userid>%s</userid>",
							iapRequestData.getUserId());
				}
			}
		}
		
		// iapProducts holds every offered product. iapSuitableProducts keeps only those usable for
		// the requested date.
		final List<IapProduct> iapProducts = new LinkedList<IapProduct>();
		final List<IapProduct> iapSuitableProducts = new LinkedList<IapProduct>();

		HttpRequestHelper helper = new HttpRequestHelper("get-issues");
		helper.setRequestBody(requestBody);

		helper.getResponseElement().getChild("products").getChild("product-id")
				.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						IapProduct product = new IapProduct(attributes
								.getValue("product-name"), attributes
								.getValue("sku"), "1"
								.equals(attributes.getValue("is-subscription")),
								"1".equals(attributes
										.getValue("non-consumable")),
								"1".equals(attributes
										.getValue("is-renewable")),
								attributes.getValue("back-issues"));

						Date startDate = product.getSubscriptionStartDate();
						// A product is suitable when it is not a subscription, has no start date,
						// or the issue date is strictly after the start date. A subscription
						// starting at the same instant as the issue date is therefore left out.
						if (!product.isSubscription() || startDate == null
								|| date.after(startDate)) {
							iapSuitableProducts.add(product);
						}

						iapProducts.add(product);
					}
				});

		helper.getResponseElement().getChild("issue")
				.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						// Every attribute is copied by local name. A second issue element would
						// overwrite keys already set by the first.
						for (int i = 0; i < attributes.getLength(); i++)
							result.put(attributes.getLocalName(i), attributes.getValue(i));
					}
				});

		helper.sendRequest();
		
		// The throw happens only when neither sku nor token came from iapRequestData, which
		// includes the case where iapRequestData is null. If a sku or token was sent, products in
		// the reply are ignored.
		if (iapProducts.size() > 0  && sku == null && token == null) {
			throw new IAPRequestedException(iapSuitableProducts, result);
		}
		return result;
	}
	
	/**
	 * Requests a back issue with purchase confirmation enabled. Returns true unless the issue
	 * result is "7", and fills message with a description. Code 102, or the archived-issue text,
	 * raises NotValidCCException to the caller. Other failures are printed and the current result
	 * is returned.
	 */
	public static boolean requestConfirmedBackIssue(String cid, Date date, final NDWrapper<String> message) {
		String requestString = "<CID>" + cid + "</CID>" + "<issueDate>"
				+ dateFormat.format(date) 
				+ "</issueDate>"
				+"<enable-purchase-confirmed>1</enable-purchase-confirmed>";
		// Defaults to true, so a reply with no issue element counts as success.
		final NDWrapper<Boolean> result = new NDWrapper<Boolean>(true);
		HttpRequestHelper helper = new HttpRequestHelper("get-issues").setRequestBody(requestString);
		helper.getResponseElement().getChild("issue")
			.setStartElementListener(new StartElementListener() {
				
				public void start(Attributes attributes) {
					String attrValue = attributes.getValue("result");
					if ("7".equals(attrValue)) {
						result.value = false;
					} 
					// request-access-result 102 is raised right away, before any message is set.
					if("102".equals(attributes.getValue("request-access-result"))){
						throw new NotValidCCException(attributes.getValue("result-full-description"));
					}
					if ("103".equals(attributes.getValue("request-access-result"))) {
						// For 103 a localized app string replaces the server's description.
						message.value = GApp.sInstance.getString(R.string.error_request_access_result_103);
					} else{
						message.value = attributes.getValue("result-full-description");
						if(message.value.equalsIgnoreCase(ERROR_ARCHIVED_ISSUE_BUYING)){
							throw new NotValidCCException(message.value);
						}
					}
				}
			});
		
		try {
			helper.sendRequest();
		} catch (NotValidCCException e){
			throw e;
		} catch (AssertionError a){
			a.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.value;
	}
	
	/**
	 * Sends nothing for a null or empty list. Each id becomes a self-closing element, so ids [5,
	 * 9] give "<message id='5'/><message id='9'/>". Failures propagate.
	 */
	public static void deleteMessages(List<Long> messageIds) throws Exception {
		if (messageIds == null || messageIds.size() == 0) {
			return;
		}

		StringBuilder requestBody = new StringBuilder();
		for (long id : messageIds) {
			requestBody.append("<message id='").append(id).append("'/>");			
		}

		new HttpRequestHelper("delete-messages")
				.setRequestBody(requestBody.toString()).sendRequest();
	}

	// -------------------- bundles --------------------
	public static BundlePurchaseStatus purchaseBundle(int bundleId, ArrayList<Pair<String, Date>> cids, String cid, String promoCode)throws Exception {
		// A confirmed purchase with an optional promo code. cid marks the main title among the
		// flexible cids.
		return generalPurchaseBundle(bundleId, true, cids, cid, promoCode);
	}
	
	public static BundlePurchaseStatus purchaseBundle(int bundleId, ArrayList<Pair<String, Date>> cids, String cid)throws Exception {
		return generalPurchaseBundle(bundleId, true, cids, cid, null);
	}

	/**
	 * confirmed is 0 and no main title or promo code is sent, so the server only quotes the
	 * bundle.
	 */
	public static BundlePurchaseStatus lookupBundle(int bundleId, ArrayList<Pair<String, Date>> cids)throws Exception {
		return generalPurchaseBundle(bundleId, false, cids, null);
	}
	
	/**
	 * Builds the purchase-bundle body: product id, confirmed flag, an encoded promo code if
	 * present, and one cid element per pair when cids is non-null. A non-null cids list marks the
	 * bundle as flexible, and that picks which status subclass the listeners fill.
	 */
	private static BundlePurchaseStatus generalPurchaseBundle(final int bundleId, final boolean purchase,
			final ArrayList<Pair<String, Date>> cids, final String mainTitleCid, String promoCode)throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("purchase-bundle");
		StringBuilder body = new StringBuilder();
		body.append("<product-id>").append(bundleId).append("</product-id>");
		body.append("<confirmed>").append(purchase ? 1 : 0).append("</confirmed>");
		if(!Extensions.isNullOrEmpty(promoCode)){
			body.append("<promocode>").append(XmlHelper.XmlEncode(promoCode)).append("</promocode>");
		}

		boolean isBundleFlexible = cids != null;

		if (isBundleFlexible) {
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			for (Pair<String, Date> pair : cids) {
				String rCid = pair.first;
				Date date = pair.second;

				boolean isMainTitle = false;
				// The main-title mark is only sent on a real purchase, never on a lookup.
				if (purchase && mainTitleCid != null && mainTitleCid.equals(rCid)) {
					isMainTitle = true;
				}

				// A cid "abc" marked as main title with a date gives <cid main-title='1'
				// issue-date="yyyy-MM-dd">abc</cid>. The same cid with no date and no mark gives
				// "<cid >abc</cid>".
				body.append("<cid ").append(isMainTitle ? "main-title='1'" : "")
						.append(date != null ? 
								new StringBuilder(" issue-date=\"")
												.append(formater.format(date))
												.append("\">")
												.append(rCid)
												.append("</cid>").toString()
								: new StringBuilder(">")
										.append(rCid)
										.append("</cid>").toString());
			}
		}
		
		final BundlePurchaseStatus result = isBundleFlexible 
				? new FlexibleBundlePurchaseStatus()
				: new NonFlexibleBundlePurchaseStatus();

		Element responseElement = helper.getResponseElement();

		responseElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				result.setStatus(body);
			}
		});

		// full-price, discount and adjusted-price are written through the flexible status type.
		responseElement.getChild("full-price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				((FlexibleBundlePurchaseStatus) result).setFullPrice(body);
			}
		});
		
		responseElement.getChild("discount").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
                ((FlexibleBundlePurchaseStatus) result).setDiscount(body);
			}
		});
		
		responseElement.getChild("adjusted-price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
                ((FlexibleBundlePurchaseStatus) result).setAdjustedPrice(body);
			}
		});
		
		// price goes to the price field for a non-flexible bundle and to the full price for a
		// flexible one.
		responseElement.getChild("price").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if(result instanceof NonFlexibleBundlePurchaseStatus){
					((NonFlexibleBundlePurchaseStatus)result).setPrice(body);
				}else{
					((FlexibleBundlePurchaseStatus) result).setFullPrice(body);
				}
			}
		});

		// The body is handed over through setExtendedAuthRequestBody rather than setRequestBody,
		// as in other actions.
		helper.setExtendedAuthRequestBody(body.toString());
		helper.sendRequest();
		return result;
	}
	
	/**
	 * Same as the five-argument form without a promo code.
	 */
	private static BundlePurchaseStatus generalPurchaseBundle(final int bundleId, final boolean purchase,
			final ArrayList<Pair<String, Date>> cids, final String mainTitleCid)throws Exception {
		return generalPurchaseBundle(bundleId, purchase, cids, mainTitleCid, null);
	}

	/**
	 * Returns product id mapped to purchased cids in the order products first appear. The response
	 * is read as a stream: product-id, product-name, status and user-product-id are held in
	 * holders and applied to the cid and issue elements that follow them. After parsing, any
	 * product still without cids is filled from the locally known Bundle definition. A send
	 * failure is printed and the partial map is returned.
	 */
	public static HashMap<String, ArrayList<PurchasedBundleCid>> getUserBundles() {
		HttpRequestHelper helper = new HttpRequestHelper("get-user-bundles");

		Element responseElement = helper.getResponseElement().getChild("bundle-products");

		final LinkedHashMap<String, ArrayList<PurchasedBundleCid>> result = new LinkedHashMap<String, ArrayList<PurchasedBundleCid>>();
		final ArrayList<String> purchasedProductIds = new ArrayList<String>();
		final NDWrapper<String> currentProductId = new NDWrapper<String>();
		final NDWrapper<String> userProductId = new NDWrapper<String>();
		final NDWrapper<String> currentProductName = new NDWrapper<String>();
		final NDWrapper<String> currentStatus = new NDWrapper<String>();
		final NDWrapper<Date> currentRenewDate = new NDWrapper<Date>();

		final ArrayList<BundleStatus> bundles;
		// Issue date ranges come from the account's bundle statuses. With no account status the
		// list is empty, so no ranges match.
		AccountStatus accountStatus = GApp.sInstance.getAccountController().getAccountStatus();
		if (accountStatus != null) {
			bundles = accountStatus.getAccountBundles();
		} else {
			bundles = new ArrayList<BundleStatus>();
		}
		
		// User product ids are recorded in response order. The second pass pairs them with map
		// keys by position.
		responseElement.getChild("user-product-id").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				userProductId.value = body;
				purchasedProductIds.add(body);
			}
		});
		
		responseElement.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A repeated product-id keeps its existing list and its place in the insertion
				// order.
				if (!result.containsKey(body)) {
					result.put(body, new ArrayList<PurchasedBundleCid>());
				}
				currentProductId.value = body;
			}
		});
		
		responseElement.getChild("product-name").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentProductName.value = body;
			}
		});
		
		responseElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentStatus.value = body;
			}
		});

		responseElement.getChild("renew-date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					currentRenewDate.value = (dateFormat.parse(body));
				} catch (ParseException e) {
					// An unparseable renew date falls back to the current date.
					currentRenewDate.value = new Date();
					e.printStackTrace();
				}
			}
		});

		responseElement.getChild("flexible-cids").getChild("cid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// One entry is added per matching BundleStatus, so two matches give the same cid
				// twice with different date ranges, and no match adds nothing.
				ArrayList<PurchasedBundleCid> cids = result.get(currentProductId.value);
				if (cids != null) {
					ArrayList<BundleStatus> bundlesStatuses = BundleStatus.find(bundles, currentProductId.value, userProductId.value);

					for (BundleStatus bstatus : bundlesStatuses) {
						PurchasedBundleCid cur = new PurchasedBundleCid(body, currentStatus.value);
						cur.setProductName(currentProductName.value);
						cur.setIssueDates(bstatus.getIssueStarDate(), bstatus.getIssueEndDate());
						cids.add(cur);
					}
				}
			}
		});

		responseElement.getChild("flexible-issues").getChild("flexible-issue")
				.setStartElementListener(new StartElementListener() {
					public void start(Attributes attributes) {
						try {
							// A flexible issue covers a single day, so its start and end dates are
							// equal. Any failure, such as an issue arriving before any product-id,
							// is logged and that issue is skipped.
							ArrayList<PurchasedBundleCid> cids = result.get(currentProductId.value);
							String cid = attributes.getValue("cid");
							String date = attributes.getValue("issue-date");

							PurchasedBundleCid cur = new PurchasedBundleCid(cid, currentStatus.value);
							cur.setIssueDates(date, date);
							cur.setProductName(currentProductName.value);

							cids.add(cur);
						} catch (Exception e) {
							Log.e(getClass().getName(), "Unable to process flexible-issues info");
						}
					}
				});

		try {
			helper.sendRequest();
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		// bundleNumber rises in step with i, so the i-th map key is paired with the i-th
		// user-product-id. For example, the third product-id pairs with the third user-product-id.
		for (int i = 0, maxI = result.keySet().size(), bundleNumber = 0; i < maxI; i++) {
			String bundleKey = (String) result.keySet().toArray()[i];

			ArrayList<PurchasedBundleCid> cids = result.get(bundleKey);
			// Only empty lists are filled. A product with no local Bundle definition keeps an
			// empty list.
			if (cids != null && cids.size() == 0) {

				String userProductIdString = purchasedProductIds.get(bundleNumber);

				ArrayList<BundleStatus> bundlesStatuses = BundleStatus.find(bundles,bundleKey,userProductIdString);
				for (BundleStatus bstatus : bundlesStatuses) {
					Bundle bundle = Bundle.getBundle(Service
							.getActive().getId(), bundleKey);
					if (bundle != null) {
						// Each newspaper of the bundle is added once per matching status, with
						// that status's issue range.
						for (String newspaperCid : bundle.getNewspaperIds()) {
							PurchasedBundleCid pbCid = new PurchasedBundleCid(newspaperCid, currentStatus.value);
							pbCid.setProductName(currentProductName.value);
							pbCid.setIssueDates(bstatus.getIssueStarDate(), bstatus.getIssueEndDate());
							cids.add(pbCid);
						}
					}
				}
			}

			bundleNumber++;
		}

		return result;
	}

	/**
	 * Returns card names in response order. Request failures propagate.
	 */
	public static ArrayList<String> getAllowedCreditCards() throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("get-allowed-credit-cards");

		final ArrayList<String> cards = new ArrayList<String>();

		helper.getResponseElement().getChild("name").setEndTextElementListener(
			new EndTextElementListener() {

				public void end(String body) {
					cards.add(body);
			}
		});
		helper.sendRequest();
		return cards;
	}

	// ------------------------subscription------------------------
	public static void GetSubscriptions(final Service service, final List<Subscription> result) {
		HttpRequestHelper helper = new HttpRequestHelper("get-subscriptions");
		helper.setRequestBody("<subscription-type>All</subscription-type>");

		helper.getResponseElement().getChild("subscription")
				.setStartElementListener(new StartElementListener() {

					public void start(Attributes attributes) {
						Subscription cur = new Subscription();
						cur.setId(Long.parseLong(attributes.getValue("item-id")));
						cur.setServiceName(service.getName());
						cur.setCid(attributes.getValue("cid"));
						cur.setTitle(attributes.getValue("title"));
						cur.setCountry(attributes.getValue("country"));
						cur.setLanguage(attributes.getValue("language"));
						result.add(cur);
					}
				});

		try {
			helper.sendRequest(service);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ------------------------other------------------------
	public static Integer[] ArticleSendVote(String cid, Date date,
			String article, int voteValue) {
		Integer[] result = new Integer[3];
		HttpRequestHelper helper = new HttpRequestHelper("vote");
		helper.setRequestBody(String.format("<articleid>%s</articleid>"
				+ "<vote>%s</vote>" + "<cid>%s</cid>"
				+ "<issue-date>%s</issue-date>", article, voteValue, cid,
				dateFormat.format(date)));

		// result is reassigned in the catch block, so the listeners cannot capture it. This final
		// alias to the same array lets them fill it.
		final Integer[] integers = result;

		helper.getResponseElement().getChild("user-vote")
				.setEndTextElementListener(new EndTextElementListener() {

					public void end(String body) {
						integers[0] = Integer.parseInt(body);
					}
				});

		helper.getResponseElement().getChild("like-it-votes")
				.setEndTextElementListener(new EndTextElementListener() {

					public void end(String body) {
						integers[1] = Integer.parseInt(body);
					}
				});

		helper.getResponseElement().getChild("hate-it-votes")
				.setEndTextElementListener(new EndTextElementListener() {

					public void end(String body) {
						integers[2] = Integer.parseInt(body);
					}
				});

		try {
			helper.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Returns the dialog number the server asks to show, or 0 when the element is missing or not
	 * numeric. A parsed value is also recorded through ResourceUrl.DIALOGS. Request failures
	 * propagate.
	 */
	public static int checkFreeTrialDialog() throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("get-free-trial-dialog");
		final NDWrapper<Integer> status = new NDWrapper<Integer>();
		status.value = 0;

		helper.setRequestBody(String.format("<return-content>0</return-content>"));
		helper.getResponseElement().getChild("dialog-to-show")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						try {
							status.value = Integer.parseInt(body);
							ResourceUrl.DIALOGS
									.setLastCheckFreeTrial(status.value);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							status.value = 0;
						}
					}
				});

		helper.sendRequest();
		return status.value;
	}

	/**
	 * No body and no response fields are read. Failures propagate.
	 */
	public static void activateFreeTrial() throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("activate-free-trial");
		helper.sendRequest();
	}

	// ------------------------get resource urls------------------------

	public static boolean getResourceUrl(Map<String, ResourceUrl> hash)
			throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("get-base-urls");
		// The listeners are attached before sending, so a successful reply updates hash directly.
		getResourceUrlInternal(hash, helper.getResponseElement());
		boolean result = true;
		InputStream stream = null;

		try {
			helper.sendRequest();
		} catch (Throwable e) {
			result = false;

			try {
				stream = GApp.sInstance.getAssets().open("resources/get-base-urls.xml");
			} catch (Throwable t1) {
			}

			if (stream == null) {
				// Something is to bad
				throw new RuntimeException(e);
			}

			try {
				// The asset must have an nd root with a response child, matching the path the
				// listeners are attached under.
				RootElement root = new RootElement("nd");
				getResourceUrlInternal(hash, root.getChild("response"));
				Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			} finally {
				// The stream is closed even if parsing throws.
				FileUtil.closeStream(stream);
			}
		}

		return result;
	}

	/**
	 * On each service element it looks up the entry by name. A known entry gets the online version
	 * and has its url list cleared, so later url children replace the old URLs rather than adding
	 * to them. For an unknown name lastService becomes null and its urls are ignored. Empty url
	 * text is skipped.
	 */
	public static void getResourceUrlInternal(final Map<String, ResourceUrl> hash,
             Element root) {
		final NDWrapper<ResourceUrl> lastService = new NDWrapper<ResourceUrl>();
		root.getChild("service").setStartElementListener(
				new StartElementListener() {

					public void start(Attributes attributes) {
						String name = attributes.getValue("name");
						String version = attributes.getValue("version");

						lastService.value = hash.get(name);

						if (lastService.value != null) {
							lastService.value.onlineVersion = version;
							lastService.value.url.clear();
						}
					}
				});

		root.getChild("service").getChild("url")
				.setEndTextElementListener(new EndTextElementListener() {

					public void end(String body) {
						if (!TextUtils.isEmpty(body) && lastService.value != null) {
							lastService.value.url.add(body);
						}
					}
				});
	}
	
	/**
	 * Works out the visible page pair from the article's page. A first or last page uses its own
	 * number for both. A left page n gives n and n+1, and any other page n gives n-1 and n.
	 * which-pages is 2 for a right page and 1 otherwise. Returns the bookmark link, or null when
	 * the reply has none or it is empty.
	 */
	public static String createBookmark(Article article) throws Exception {
		int rightPageNumber, leftPageNumber;
		if(article.getPage().isFirstPage() || article.getPage().isLastPage()){
			rightPageNumber = article.getPage().getNumber();
			leftPageNumber = rightPageNumber;
		}else{
			if(article.getPage().isLeftPage()){
				leftPageNumber = article.getPage().getNumber();
			}else{
				// A page that is not a left page is treated as the right half, so page 5 gives
				// left 4 and right 5.
				leftPageNumber = article.getPage().getNumber() - 1;
			}
			rightPageNumber = leftPageNumber + 1;
		}
		MyLibraryItem currentIssue = article.getIssue().getMyLibraryItem();
		final NDWrapper<String> result = new NDWrapper<String>();
		HttpRequestHelper helper = new HttpRequestHelper("create-bookmark");
		helper.setRequestBody(
			new StringBuilder()
			.append("<cid>").append(currentIssue.getCid()).append("</cid>")
			.append("<current-page-number>").append(article.getPage().getNumber()).append("</current-page-number>")
			.append("<left-page-number>").append(leftPageNumber).append("</left-page-number>")
			.append("<right-page-number>").append(rightPageNumber).append("</right-page-number>")
			.append("<which-pages>").append(article.getPage().isRightPage() ? 2 : 1).append("</which-pages>")
			.append("<article-id>").append(article.getArticleId()).append("</article-id>")
			.append("<issue-date>").append(currentIssue.getIssueDateString("yyyy-MM-dd")).append("</issue-date>")
			.toString());
		helper.getResponseElement()
				.getChild("bookmark-link")
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						if (!TextUtils.isEmpty(body)) {
							result.value = body;
						}
					}
				});
		helper.sendRequest();
		return result.value;
	}

	/**
	 * Asks a specific server URL, not the active service's server, for its service name, with a
	 * timeout of 3000. Returns null when servicename is missing. Failures propagate.
	 */
	public static String getServiceInfo(String serverUrl) throws Exception {
		final NDWrapper<String> value = new NDWrapper<String>();
		HttpRequestHelper helper = new HttpRequestHelper("get-service-info");
		helper.getResponseElement().getChild("servicename").setEndTextElementListener(new EndTextElementListener() {
			
			public void end(String body) {
				value.value = body;
			}
		});

		helper.sendRequest(Service.getActive(), serverUrl, 3000);
		return value.value;
	}

	/**
	 * Returns the offline server URL only when all of these hold: Wi-Fi is available, an offline
	 * server is configured, the current server is not reachable within 1000, the offline server
	 * is, it reports a non-empty service name, and no known service with that name already uses
	 * this URL. Every failure yields null.
	 */
	public static String getOfflineServerUrl() {
		if (!NetworkConnectionChecker.isWifiAvailable()) {
			return null;
		}
		
		String offlineServerUrl = HttpRequestHelper.getOfflineServer();
		if (TextUtils.isEmpty(offlineServerUrl)) {
			return null;
		}
		boolean available = false;
		
		// An error while probing the current server leaves available false, so the offline server
		// is tried.
		String currentServer = HttpRequestHelper.getCurrentServer(null);
		try {
			available = isServerReachable(currentServer, 1000);
		} catch (Throwable t) {
		}
		
		try {
			if (!available && isServerReachable(offlineServerUrl, 1000)) {
				String name = getServiceInfo(offlineServerUrl);
				if (!TextUtils.isEmpty(name)) {
					Service service = Service.get(name);
					// If the offline server reports name X and there is no service X, or service X
					// uses another URL, that URL is returned. If service X already points to it,
					// null is returned.
					if (service == null || !offlineServerUrl.equalsIgnoreCase(service.getServerUrl())) {
						return offlineServerUrl;
					}
				}
			}
		} catch (Throwable t) {
		}

		return null;
	}

	/**
	 * Always sends not-for-free=1. With print set, the body carries its own authentication block
	 * with client and activation numbers and the encoded print subscriber id and phone, plus the
	 * product id. Otherwise a non-blank promo code is sent instead of the product id. Returns true
	 * when the status starts with "ok", ignoring case. Otherwise it throws.
	 */
	public static boolean changeSubscription(String subscriptionId, String promoCode, boolean print, String printSubscriptionId, String printSubscriptionPhoneNumber) throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("change-user-subscription");

		final StringBuffer bodyResponse = new StringBuffer();
		StringBuilder body = new StringBuilder();
		body.append(String.format(XML_TAG_PATTERN, "not-for-free", "1"));

		if(print){
			// Automatic auth info is turned off here, and the body carries its own authentication
			// element instead.
			helper.setAppendAuthInfo(false);
			body.append("<authentication>");
				body.append("<client-number>").append(GeneralInfo.getClientNumber()).append("</client-number>");
				body.append("<activation-number>").append(Service.getActive().getActivationNumber()).append("</activation-number>");
				body.append(String.format(XML_TAG_PATTERN, "print-subscriber-id", XmlHelper.XmlEncode(printSubscriptionId)));
				body.append(String.format(XML_TAG_PATTERN, "print-subscriber-phone", XmlHelper.XmlEncode(printSubscriptionPhoneNumber)));
			body.append("</authentication>");
			body.append(String.format(XML_TAG_PATTERN, "subscription-product-id", subscriptionId));
		} else {
			if(!promoCode.trim().equals("")) {
				body.append(String.format(XML_TAG_PATTERN, "promocode", XmlHelper.XmlEncode(promoCode)));
			} else {
				body.append(String.format(XML_TAG_PATTERN, "subscription-product-id", subscriptionId));
			}
		}

		helper.setRequestBody(body.toString());

		helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A null body appends nothing. Several status elements would be joined into one
				// string.
				bodyResponse.append(body == null ? "" : body);
			}
		});

		helper.sendRequest();

		if(bodyResponse.toString().toLowerCase().startsWith("ok"))
			return true;

		// These phrases are matched case-sensitively anywhere in the status. Any other non-ok
		// status becomes a RuntimeException carrying the status text.
		if (bodyResponse.toString().contains("cannot create paid subscription") || bodyResponse.toString().contains("credit card required")) {
			throw new CreatePaidSubscriptionException(bodyResponse.toString());
		} else {
			throw new RuntimeException(bodyResponse.toString());
		}
	}

	/**
	 * creditCardData is inserted as given inside the authentication element, so it must already be
	 * a well-formed XML fragment. Throws RuntimeException when no status arrives and
	 * ChangeCCException when the status does not start with "OK", ignoring case. Otherwise it
	 * returns true.
	 */
	public static boolean updateCreditCard(String creditCardData) throws Exception{
		final NDWrapper<String> status = new NDWrapper<String>();

		HttpRequestHelper helper = new HttpRequestHelper("update-credit-card");
		helper.setAppendAuthInfo(false);

		StringBuilder body = new StringBuilder();
		body.append("<authentication>");
			body.append(creditCardData);
			body.append("<client-number>").append(GeneralInfo.getClientNumber()).append("</client-number>");
			body.append("<activation-number>").append(Service.getActive().getActivationNumber()).append("</activation-number>");
		body.append("</authentication>");
		helper.setRequestBody(body.toString());

		helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {

			public void end(String body) {
				status.value = body;
			}
		});

		helper.sendRequest();
		if (status.value == null) {
			throw new RuntimeException("Unable to update credit info");
		} else if (!status.value.toUpperCase().startsWith("OK")) {
			throw new ChangeCCException(status.value);
		}

		return true;
	}

	/**
	 * Both passwords are XML-encoded. The result is true only when the status text is exactly
	 * "OK".
	 */
	public static boolean changePassword(String oldPassword, String newPassword) throws Exception {
		HttpRequestHelper helper = new HttpRequestHelper("change-password");
		final NDWrapper<Boolean> status = new NDWrapper<Boolean>();

		StringBuilder body = new StringBuilder();
		body.append("<old-password>").append(XmlHelper.XmlEncode(oldPassword)).append("</old-password>");
		body.append("<new-password>").append(XmlHelper.XmlEncode(newPassword)).append("</new-password>");
		helper.setRequestBody(body.toString());
		
		helper.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {
			
			public void end(String body) {
				status.value =  "OK".equals(body);
			}
		});
		helper.sendRequest();
		return status.value;
	}

	/**
	 * Checks a promo code through the register-account action with check-promocode set to 1.
	 * exists is set only when is-promo-code-subscription-free appears, and free when its value is
	 * "1". Each productItem adds a product, and its cids/item children fill that product's cid
	 * list. Errors are printed and the partly filled PromoCode is returned.
	 */
	public static PromoCode checkPromoCode(String promoCodeString) {
		HttpRequestHelper helper = new HttpRequestHelper("register-account");
		helper.setAppendAuthInfo(false);
		
		final PromoCode promoCode = new PromoCode();
		final NDWrapper<RegistrationPromoCodeProduct> currentProduct = new NDWrapper<RegistrationPromoCodeProduct>();

		StringBuilder body = new StringBuilder();

		String authBody = String.format(XML_TAG_PATTERN, "device-username", GeneralInfo.getDeviceUserName());
		authBody += String.format(XML_TAG_PATTERN, "carrier-id", GeneralInfo.getNetworkOperatorName());
		authBody += String.format(XML_TAG_PATTERN, "client-number", GeneralInfo.getClientNumber());
		authBody += String.format(XML_TAG_PATTERN, "activation-number", Service.getActive().getActivationNumber());
		authBody += String.format(XML_TAG_PATTERN, "check-promocode", "1");
		authBody += String.format(XML_TAG_PATTERN, "promocode", XmlHelper.XmlEncode(promoCodeString));
		authBody += String.format(XML_TAG_PATTERN, "user-name", "_");
		authBody += String.format(XML_TAG_PATTERN, "user-password", "_");
		authBody += String.format(XML_TAG_PATTERN, "user-password", "_");
		authBody += String.format(XML_TAG_PATTERN, "product-id", "_");
		authBody += String.format(XML_TAG_PATTERN, "first-name", "_");
		authBody += String.format(XML_TAG_PATTERN, "last-name", "_");

		body.append(String.format(XML_TAG_PATTERN, "authentication", authBody));
		
		helper.setRequestBody(body.toString());
		
		helper.getResponseElement().getChild("is-promo-code-subscription-free").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				promoCode.setExists(true);
				promoCode.setFree(body.equals("1"));
			}
		});

		helper.getResponseElement().getChild("productItem").setStartElementListener(new StartElementListener() {
			public void start(final Attributes attributes) {
				currentProduct.value = new RegistrationPromoCodeProduct(attributes.getValue("id"), attributes.getValue("name"), 
						attributes.getValue("type"), attributes.getValue("price"), attributes.getValue("discount"), 
						attributes.getValue("adjusted-price"));
				promoCode.getSubscriptions().add(currentProduct.value);
			}
		});
		
		helper.getResponseElement().getChild("productItem").getChild("cids").getChild("item").setStartElementListener(new StartElementListener() {
			public void start(final Attributes attributes) {
				// An item that arrives before any productItem is ignored.
				if(currentProduct.value != null){
					String currentCid = attributes.getValue("cid"); 
					ArrayList<String> flexibleCids = currentProduct.value.getFlexibleCids();
					// "all" matches in any case and replaces the list with every newspaper cid of
					// the active service. Cids listed after it are still appended.
					if(currentCid.equalsIgnoreCase("all")){
						flexibleCids.clear();
						flexibleCids.addAll(GApp.sInstance.getNewspaperDbAdapter().getAllNewspaperCids(Service.getActive().getId()));
					}else{
						flexibleCids.add(currentCid);
					}
				}
			}
		});

		try {
			helper.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return promoCode;
	}

	/**
	 * Sends the pin as field1 and the phone as field2, both encoded. The user name is the stored
	 * logon name as is, or else the active service's user name, encoded. Returns the validated
	 * flag and the error code. Either may be null when its element is missing. The code text must
	 * match a PrintKeyValidationEnum constant name exactly.
	 */
	public static Pair<Boolean, PrintKeyValidationEnum> validatePrintSubscriberKey(String pinCode, String phoneNumber) throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("validate-account");
		StringBuilder body = new StringBuilder();

		final NDWrapper<Boolean> status = new NDWrapper<Boolean>();
		final NDWrapper<PrintKeyValidationEnum> validationCode = new NDWrapper<PrintKeyValidationEnum>();
		String logonEmail = GApp.sInstance.getUserSettings().getLogoName();

		helper.setAppendAuthInfo(false);
		body.append("<field1>").append(XmlHelper.XmlEncode(pinCode)).append("</field1>");
		body.append("<field2>").append(XmlHelper.XmlEncode(phoneNumber)).append("</field2>");
		body.append("<user-name>")
				.append(Extensions.isNullOrEmpty(logonEmail) 
						? XmlHelper.XmlEncode(Service.getActive().getUserName()) 
						: logonEmail).append("</user-name>");
		body.append("<client-number>").append(GeneralInfo.getClientNumber()).append("</client-number>");
		body.append("<activation-number>").append(Service.getActive().getActivationNumber()).append("</activation-number>");

		String requestBody = String.format(XML_TAG_PATTERN, "authentication", body.toString());
		requestBody += "<service-name>" + XmlHelper.XmlEncode(Service.getActive().getName()) + "</service-name>";
		helper.setRequestBody(requestBody);

		helper.getResponseElement().getChild("validated").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				status.value =  "1".equals(body);
			}
		});
		helper.getResponseElement().getChild("returned-error-code").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				validationCode.value = PrintKeyValidationEnum.valueOf(body);
			}
		});

		helper.sendRequest();
		return new Pair<Boolean, PrintKeyValidationEnum>(status.value, validationCode.value);
	}

	/**
	 * Returns property keys mapped to profile values. A key is present only when its element
	 * appeared. Response code 604 becomes NotValidPrintSubscriptionKeyException and 605 becomes
	 * AlreadyUsedPrintSubscriptionKeyException. Any other ResponseException and other failures
	 * propagate unchanged.
	 */
	public static HashMap<String, String> getPrintSubscriberInfo(String pinCode) throws Exception{
		HashMap<String, String> printSubscriberValuesByCreditCardId = new HashMap<String, String>();
		HttpRequestHelper helper = new HttpRequestHelper("get-userprofile-info");
		StringBuilder body = new StringBuilder();

		helper.setAppendAuthInfo(false);
		body.append("<validation-key>").append(XmlHelper.XmlEncode(pinCode)).append("</validation-key>");
		body.append("<client-number>").append(GeneralInfo.getClientNumber()).append("</client-number>");
		body.append("<activation-number>").append(Service.getActive().getActivationNumber()).append("</activation-number>");
		helper.setRequestBody(String.format(XML_TAG_PATTERN, "authentication", body.toString()));

		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "first-name", "user_first_name");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "last-name", "user_last_name");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "address", "payment_credit_card_street");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "city", "payment_credit_card_city");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "province", "payment_credit_card_state");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "country", "payment_credit_card_country");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "postal-code", "payment_credit_card_zip");
		addPrintSubscriberInfoListener(helper, printSubscriberValuesByCreditCardId, "home-phone", "user_phone");

		try {
			helper.sendRequest();
		} catch (HttpRequestHelper.ResponseException e) {
			if (e.getResponseErrorCode() == 604) {
				throw new NotValidPrintSubscriptionKeyException(e.getMessage());
			} else if (e.getResponseErrorCode() == 605) {
				throw new AlreadyUsedPrintSubscriptionKeyException(e.getMessage());
			}
			throw e;
		}
		return printSubscriberValuesByCreditCardId;
		
	}
	
	/**
	 * Registers one listener that stores the text of the given response tag under propertyName in
	 * the map.
	 */
	private static void addPrintSubscriberInfoListener(HttpRequestHelper helper, final HashMap<String, String> printSubscriberValuesByCreditCardId, String xmlTagPrintSubscriberValue, String propertyName){
		helper.getResponseElement().getChild(xmlTagPrintSubscriberValue).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				printSubscriberValuesByCreditCardId.put(propertyName, body);
			}
		});
	}

	/**
	 * First checks whether the host answers InetAddress.isReachable within the timeout. Any
	 * exception there, such as an unresolvable host, returns false without an HTTP attempt. When
	 * the host does not answer, a get-service-info request is sent to the address. Success, or a
	 * ResponseException with code 400, counts as reachable because the server did answer. Anything
	 * else returns false.
	 */
	public static boolean isServerReachable(String address, int timeout) {
		try {
			if (InetAddress.getByName(getHostName(address)).isReachable(timeout)) {
				return true;
			}
		} catch (Throwable t) {
			return false;
		}

		HttpRequestHelper helper = new HttpRequestHelper("get-service-info");
		try {
			helper.sendRequest(null, address, timeout);
			return true;
		} catch (HttpRequestHelper.ResponseException e) {
			return e.getResponseErrorCode() == 400;
		} catch (Throwable t) {
		}

		return false;
	}

	/**
	 * Null or empty input is returned unchanged. Text that is not a valid URL, such as a bare host
	 * name with no protocol, is also returned unchanged after the error is printed.
	 */
	private static String getHostName(String address) {
		try {
			return TextUtils.isEmpty(address) ? address : new URL(address).getHost();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return address;
	}
	
	/**
	 * Sends the screen size and one item with the issue's cid, date and article id. Errors are
	 * printed and the list collected so far, possibly empty, is returned.
	 */
	public static List<AdvertisementPopupItem> getTextViewAd(MyLibraryItem item, Article article){
		HttpRequestHelper helper = new HttpRequestHelper("get-text-view-ad");
		String body = getScreenCharacteristicsTag();
		String newspaperItemString = "<item cid=\"%1$s\" date=\"%2$s\" articleId=\"%3$s\"/>";
		body += String.format(newspaperItemString, item.getCid(), AdvertisementPlasticBag.sDateFormat.format(item.getIssueDate()), article.getArticleId());
		helper.setRequestBody(body);
		final List<AdvertisementPopupItem> advertisementPopupItems = new ArrayList<AdvertisementPopupItem>();
		addAdvertisementPopupItemListener(helper, advertisementPopupItems);
		try {
			helper.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return advertisementPopupItems;
	}
	
	/**
	 * Keeps only items that report themselves valid. Failures propagate.
	 */
	public static List<AdvertisementItem> getOrderAdvertisement(String cid) throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("get-order-screen-ad");
		StringBuilder body = new StringBuilder();
		body.append(getScreenCharacteristicsTag());
		body.append("<cid>").append(cid).append("</cid>");

		helper.setRequestBody(body.toString());
		final List<AdvertisementItem> advertisementItems = new ArrayList<AdvertisementItem>();

		addAdvertisementItemListener(helper, advertisementItems);

		helper.sendRequest();
		return advertisementItems;
	}
	
	/**
	 * The body is only the screen size tag. Failures propagate.
	 */
	public static List<AdvertisementItem> getSplashScreenAdvertisement() throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("get-ad-splash-screen");
		String body = "";
		body += getScreenCharacteristicsTag();
		helper.setRequestBody(body);
		final List<AdvertisementItem> advertisementItems = new ArrayList<AdvertisementItem>();
		addAdvertisementItemListener(helper, advertisementItems);
		helper.sendRequest();
		return advertisementItems;
	}
	
	/**
	 * Popup items are kept without a validity check. Failures propagate.
	 */
	public static List<AdvertisementPopupItem> getAdvertisementPopupBanners() throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("get-ad-popup-banners");
		String body = "";
		body += getScreenCharacteristicsTag();
		helper.setRequestBody(body);
		final List<AdvertisementPopupItem> advertisementPopupItems = new ArrayList<AdvertisementPopupItem>();
		addAdvertisementPopupItemListener(helper, advertisementPopupItems);
		helper.sendRequest();
		return advertisementPopupItems;
	}
	
	/**
	 * Each item element under the response becomes one popup item, in response order.
	 */
	private static void addAdvertisementPopupItemListener(HttpRequestHelper helper, 
			final List<AdvertisementPopupItem> advertisementPopupItems){
		Element itemElement = helper.getResponseElement().getChild("item");
		itemElement.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				AdvertisementPopupItem advertisementPopupItem = new AdvertisementPopupItem(attributes);
				advertisementPopupItems.add(advertisementPopupItem);
			}
		});
	}
	
	/**
	 * Items failing isValid are dropped here, unlike the popup and plastic bag lists.
	 */
	private static void addAdvertisementItemListener(HttpRequestHelper helper, 
			final List<AdvertisementItem> advertisementItems){
		Element itemElement = helper.getResponseElement().getChild("item");
		itemElement.setStartElementListener(new StartElementListener() {
			public void start(final Attributes attributes) {
				AdvertisementItem advertisementItem = new AdvertisementItem(attributes);
				if(advertisementItem.isValid()){
					advertisementItems.add(advertisementItem);
				}
			}
		});
	}
	/**
	 * Scale is always 1. For example, a 1080 by 1920 screen gives <screenSize width="1080"
	 * height="1920" scale="1"/>.
	 */
	private static String getScreenCharacteristicsTag(){
		String body = "<screenSize width=\"%1$s\" height=\"%2$s\" scale=\"1\"/>";
		Pair<Integer, Integer> screenSizes = UIUtils.getScreenSize();
		body = String.format(body, screenSizes.first, screenSizes.second);
		return body;
	}
	
	/**
	 * Sends the screen size plus one item per library entry with its cid and issue date. An empty
	 * list sends only the screen tag. Every returned item is kept, and failures propagate.
	 */
	public static List<AdvertisementPlasticBag> getAdvertisementPlasticBags(List<MyLibraryItem> myLibraryItems) throws Exception{
		HttpRequestHelper helper = new HttpRequestHelper("get-ad-plastic-bag");
		final List<AdvertisementPlasticBag> advertisementPlasticBags = new ArrayList<AdvertisementPlasticBag>();
		StringBuilder body = new StringBuilder();
		body.append(getScreenCharacteristicsTag());

		String newspaperItemString = "<item cid=\"%1$s\" date=\"%2$s\"/>";
		for(MyLibraryItem item : myLibraryItems){
			body.append(String.format(newspaperItemString, item.getCid(), AdvertisementPlasticBag.sDateFormat.format(item.getIssueDate())));
		}
		helper.setRequestBody(body.toString());

		Element itemElement = helper.getResponseElement().getChild("item");
		itemElement.setStartElementListener(new StartElementListener() {
			public void start(final Attributes attributes) {
				AdvertisementPlasticBag advertisementPlasticBag = new AdvertisementPlasticBag(attributes);
				advertisementPlasticBags.add(advertisementPlasticBag);
			}
		});
		helper.sendRequest();
		return advertisementPlasticBags;
	}
}
