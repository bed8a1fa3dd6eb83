/*
 * Wraps the OpenIAB billing helper for the native engine. onCreate reads the raw stores resource,
 * adding each store's key to the options builder and mapping item aliases to store skus, some of
 * them marked as entitled. onStart must come after it, since it builds the helper from those
 * options. Fifteen seconds after a successful setup, a timer queries the inventory, sends price
 * details to the engine, then runs the verify and consume passes over the owned purchases. tryBuy
 * launches a purchase, stores it through DatabaseHelper and reports to native code;
 * purchaseProcessed later consumes it unless its alias is entitled.
 */
package com.norrivik.payment.openiab;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.SkuManager;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.onepf.oms.util.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpenIABPaymentSystem 
{
	private final String CLASS_TAG = "[OpenIAB]";
	private static final int RC_REQUEST = 10001;
	/**
	 * Created by onStart and reused while its setup state stays successful; it is null until then,
	 * so the methods that use it without a check need onStart to have run first.
	 */
	private OpenIabHelper mHelper;
	/**
	 * Collects store keys while onCreate parses the resource; onStart adds its own settings and
	 * builds the helper options from it.
	 */
	private OpenIabHelper.Options.Builder mOptionBuilder = new OpenIabHelper.Options.Builder();
	/**
	 * Maps the store tag names used in the resource to the store codes that OpenIAB and SkuManager
	 * use; a tag with no entry here is logged and skipped.
	 */
	private Map<String, String> mHelperMapping = new HashMap<String, String>();
	/**
	 * per store, the skus marked as entitled; these are not consumed
	 */
	private Map<String, List<String>> mEntitledSku = new HashMap<String, List<String>>();
	
	/**
	 * Created only once setup succeeds, so onDestroy may find it null; it runs the single delayed
	 * inventory query.
	 */
	private Timer mOpenIABTimer = null;
	
	public OpenIABPaymentSystem() 
	{
		mHelperMapping.put("google", "com.google.play");
		mHelperMapping.put("amazon", "com.amazon.apps");
		mHelperMapping.put("samsungapp", "com.samsung.apps");
	}
	
	/**
	 * Parses the stores resource in one pass: each keys element goes to parseStoresKey and each
	 * purchases element goes to parsePurchases, and both read up to their own closing tag before
	 * handing control back here. A parse or read error is logged and stops parsing, keeping
	 * whatever keys and skus were registered before it.
	 */
	public void onCreate(Context context) 
	{
		InputStream is = context.getResources().openRawResource(R.raw.stores);
		
		XmlPullParser parser = Xml.newPullParser();
		try 
		{
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(is, null);
			int eventType = parser.next();
			
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if (eventType == XmlPullParser.START_TAG) 
				{
					String tagName = parser.getName();

					if (tagName.equals("keys")) 
					{
						parseStoresKey(parser);
					}
					else if (tagName.equals("purchases")) 
					{
						parsePurchases(parser);
					}
				}
				eventType = parser.next();
			}
		} 
		catch (XmlPullParserException e) 
		{
			Log.e(CLASS_TAG, e.toString());
		} 
		catch (IOException e) 
		{
			Log.e(CLASS_TAG, e.toString());
		}
	}
	
	/**
	 * Reads the purchases element, whose children are store tags holding item tags. For a mapped
	 * store, each item's name attribute is registered as an alias for its billingCode sku under
	 * that store code, and aliases whose isEntitled is exactly 1 go into that store's entitled
	 * list.
	 */
	private void parsePurchases(XmlPullParser parser) 
			throws XmlPullParserException, IOException
	{
		SkuManager skuManager = SkuManager.getInstance();
		for (;;)
		{
			int eventType = parser.next();
			// getName is null on text events, but it is only compared when the event is an end
			// tag.
			String tagName = parser.getName();
			if (eventType == XmlPullParser.END_TAG && tagName.equals("purchases"))
				break;
			
			if (eventType == XmlPullParser.START_TAG)
			{
				String storeName = parser.getName();
				String storeNameCode = mHelperMapping.get(storeName);
				List<String> entitledAliases = new ArrayList<String>();
				if (storeNameCode == null) 
				{
					Log.e(CLASS_TAG, String.format("No constant name for store id %s", storeName));
					// For an unmapped store, the items inside it are then met by this loop as
					// start tags, and each is logged as an unknown store.
					continue;
				}
				// The list is stored before it is filled and is filled in place, so a store listed
				// twice keeps only the entitled aliases from its last block.
				mEntitledSku.put(storeNameCode, entitledAliases);
				
				// read items until the closing tag of this store
				while ((eventType = parser.next()) != XmlPullParser.END_TAG || (tagName = parser.getName()) == null || !tagName.equals(storeName))
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						String alias = parser.getAttributeValue(null, "name");
						String sku = parser.getAttributeValue(null, "billingCode");
						skuManager.mapSku(alias, storeNameCode, sku);
						Log.d(CLASS_TAG, String.format("Payment %s successfully registered for store %s", alias, storeName));
						String isEntitled = parser.getAttributeValue(null, "isEntitled");
						// Any other value, or a missing attribute, leaves the item out of the
						// list, so purchaseProcessed consumes it.
						if (isEntitled != null && isEntitled.equals("1"))
						{
							entitledAliases.add(alias);
						} 
					}
				}
			}
		}
		
	}
	
	/**
	 * Reads the keys element: each child tag's name is a store id, and its key attribute is added
	 * to the options builder under the mapped store code.
	 */
	private void parseStoresKey(XmlPullParser parser) 
			throws XmlPullParserException, IOException
	{
		for(;;)
		{
			int eventType = parser.next();

			String tagName = parser.getName();
			
			if (eventType == XmlPullParser.END_TAG && tagName.equals("keys"))
			{
				break;
			}
			
			if (eventType == XmlPullParser.START_TAG) 
			{
				String name = parser.getName();
				String key = parser.getAttributeValue(null, "key");
				// A missing or empty key is logged and that store gets no key; this check comes
				// before the mapping lookup.
				if (key == null || key.isEmpty())
				{
					Log.e(CLASS_TAG, String.format("RSA for store %s key is null or empty", name));
				}
				else
				{
					String storeNameCode = mHelperMapping.get(name);
					if (storeNameCode == null) 
					{
						Log.e(CLASS_TAG, String.format("No constant name for store id %s", name));
						continue;
					}
					mOptionBuilder.addStoreKey(storeNameCode, key);
					Log.d(CLASS_TAG, String.format("Key for store %s successfully added", name));
				}
			}
		}
	}
	
	/**
	 * Cancelling the timer here keeps the delayed inventory query from starting after this point
	 * if it has not run yet.
	 */
	public void onDestroy(Context context) 
	{
		// Before onStart there is no helper to dispose of.
		if(mHelper != null)
			mHelper.dispose();
		if(mOpenIABTimer != null)
		{
			mOpenIABTimer.cancel();
			mOpenIABTimer = null;
		}
	}
	
	/**
	 * Does nothing when a helper is already set up; otherwise it builds a new helper from the
	 * options that onCreate filled and starts setup, which finishes asynchronously in the listener
	 * below.
	 */
	public void onStart(Context context) 
	{
		if(mHelper != null && mHelper.getSetupState() == OpenIabHelper.SETUP_RESULT_SUCCESSFUL) 
		{
			return;
		}
		
		Logger.setLoggable(false);
		mOptionBuilder.setCheckInventory(true);
		mOptionBuilder.setStoreSearchStrategy(2);
		mHelper = new OpenIabHelper(context, mOptionBuilder.build());
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			@Override
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					Log.e(CLASS_TAG, "Error during in-app system startup");
					Log.e(CLASS_TAG, result.toString());
					return;
				}
				// The timer exists only after a successful setup, so a failed setup schedules no
				// inventory query.
				mOpenIABTimer = new Timer("OpenIAB");
				mOpenIABTimer.schedule(new TimerTask() 
				{
					@Override
					public void run() 
					{
						// These are all the store skus that parsePurchases registered for the
						// connected store; the query asks for details of each one.
						final List<String> allSkus =  SkuManager.getInstance().getAllStoreSkus(mHelper.getConnectedAppstoreName());

						// Refresh info about all available skus some time after setup
						mHelper.queryInventoryAsync(true, allSkus, new IabHelper.QueryInventoryFinishedListener() 
						{
							@Override
							public void onQueryInventoryFinished(IabResult result, final Inventory inventory) 
							{
								if (!result.isFailure()) 
								{
									// The keys of the sku map are treated as aliases below, and
									// each is turned back into its store sku for the native call.
									final Map<String, SkuDetails> skuMap = inventory.getSkuMap();
									final List<String> allSkus = new ArrayList<String>(skuMap.keySet());
									// Prices go to the engine on its GL thread, while the verify
									// and consume passes below run on the thread that delivered
									// this result.
									EngineGlobals.runInGLThread(new Runnable() 
									{
										@Override
										public void run() 
										{
											for (String alias : allSkus) 
											{
												SkuDetails detail = inventory.getSkuDetails(alias);
												// If the details JSON cannot be parsed, the item is
												// still reported with these defaults; if only the
												// micros field is missing, the currency already read
												// is kept and the price stays 0.
												double priceAmount = 0d;
												String currencyCode = "USD";
												String storeSku = SkuManager.getInstance().getStoreSku(mHelper.getConnectedAppstoreName(), alias);
												
												try
												{
													JSONObject jsonObj = new JSONObject(detail.getJson());
													currencyCode = jsonObj.optString("price_currency_code");
													// Store prices come in micros, so a
													// price_amount_micros of 1990000 becomes 1.99.
													priceAmount = Double.parseDouble(jsonObj.optString("price_amount_micros")) / 1000000.0;
													Log.d(CLASS_TAG, String.format("price and currency for item %s : %f %s", storeSku, priceAmount, currencyCode));
												}
												catch(Exception e)
												{
													// no price and currency available
													Log.e(CLASS_TAG, "error when retrieving price and currency from SkuDetails");
												}

												updateSkuDetails(alias, 
														storeSku, 
														detail.getPrice(),
														detail.getTitle(),
														currencyCode,
														priceAmount);
											}
										}
									});

									Log.d(CLASS_TAG, "Query inventory was successful.");

									// Verify runs before consume, because checkForVerify may
									// create records for purchases not yet stored, and
									// checkForConsume only picks records whose verify time is
									// already set.
									List<Purchase> purchases = getAllPurchasesFromInventory(inventory);
									checkForVerify(purchases);
									checkForConsume(purchases);
								}
								else
								{
									Log.e(CLASS_TAG, String.format("Failed to load inventory %s", result));
								}
							}
						});
					}
				}, 15000);
				Log.d(CLASS_TAG, "In-app system successfully started");
				Log.d(CLASS_TAG, String.format("Connected store: %s", mHelper.getConnectedAppstoreName()));
			}
		});
	}
	
	/**
	 * Completes the purchase flow that tryBuy started; mHelper must exist here, so onStart has to
	 * have run.
	 */
	public void onActivityResult(final Context context, int requestCode, int resultCode, Intent data) 
	{
		// Pass on the activity result to the helper for handling
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onPause(Context context) 
	{
		
	}
	
	public void onResume(Context context) 
	{
		
	}
	
	public void onStop(Context context) 
	{
	}

	/**
	 * Starts a purchase of paymentName with a 16-character random developer payload. Together with
	 * store and sku, that payload is what checkForVerify and checkForConsume match stored records
	 * on.
	 */
	public void tryBuy(String paymentName, float mult) 
	{
		int len=16;
		String base="!#$&()*+-=.0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM?";
		StringBuilder sb = new StringBuilder();
		SecureRandom random = new SecureRandom();
		while(len-->0)
		{
			int i = random.nextInt(base.length()-1);
			sb.append(base.substring(i,i+1));
		}
		final String payload = sb.toString();
		final String name = paymentName;
		final float multiplier = mult;
		// When setup has not succeeded, nothing is launched and no native callback follows.
		if (mHelper.getSetupState() == OpenIabHelper.SETUP_RESULT_SUCCESSFUL) 
		{
			mHelper.launchPurchaseFlow(EngineGlobals.getMainActivity(), paymentName, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() 
			{
				@Override
				public void onIabPurchaseFinished(final IabResult result, final Purchase info) 
				{
					try
					{
						Runnable message = null;
						switch (result.getResponse()) 
						{
						case IabHelper.BILLING_RESPONSE_RESULT_OK:
						// An already owned item is handled like a fresh purchase: a new record is
						// stored and onPurchase is sent.
						case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: 
						{
							final String sku = info.getSku();
							final String json = info.getOriginalJson();
							// The signature is passed as a quoted JSON string literal, as it is in
							// checkForVerify.
							final String signature = JSONObject.quote(info.getSignature());
							final String orderID = info.getOrderId();
							
							DatabaseHelper dbHelper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
							PaymentDescription pd = new PaymentDescription(info);
							pd.setPurchaseTime(System.currentTimeMillis());
							// The save returns the record's internal id, the same id that
							// purchaseProcessed takes to find the record.
							final long id = dbHelper.savePaymentDescription(pd);
							pd.setInternalId(id);
							final String storeSku = SkuManager.getInstance().getStoreSku(mHelper.getConnectedAppstoreName(), sku);
							message = new Runnable() 
							{
								@Override
								public void run() 
								{
									// The float multiplier is truncated to an int, so 2.7 is sent
									// as 2.
									onPurchase(sku, storeSku, (int) (multiplier), id, signature, json, orderID);
								}
							};
						} break;
						case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
						case IabHelper.IABHELPER_USER_CANCELLED: 
						{
							message = new Runnable() 
							{
								@Override
								public void run() 
								{
									onCancel(name);
								}
							};
						} break;
						default: 
						{
							message = new Runnable() 
							{
								@Override
								public void run() 
								{
									onError(name, result.getResponse(), result
											.toString());
								}
							};
						} break;
						}
						// Each outcome leaves exactly one runnable for the GL thread; an exception
						// anywhere above is swallowed, and then no callback reaches native code.
						EngineGlobals.runInGLThread(message);
					}
					catch(Exception e)
					{
					}
				}
			}, payload);
		}
	}
	
	/**
	 * Finishes a purchase by its internal id. A consumable item is consumed asynchronously, and
	 * ConsumeFinishListener then stamps its consume time. Otherwise the record gets consume time
	 * 0, which keeps it out of checkForConsume, since that pass only picks records still at -1.
	 */
	public void purchaseProcessed(final long internalId) 
	{
		try
		{
			Log.d(CLASS_TAG, "purchaseProcessed");
			DatabaseHelper dbHelper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
			PaymentDescription pd = dbHelper.getPaymentDescription(internalId);
			if (pd == null)
			{
				Log.d(CLASS_TAG, "error 1209");
				return;
			}

			Purchase p = pd.getPurchaseObject();
			if (p == null)
			{
				Log.d(CLASS_TAG, "Payment description with null purchase object");
				return;
			}
			
			String appStoreName = mHelper.getConnectedAppstoreName();
			List<String> entitled = mEntitledSku.get(appStoreName);
			// Stored purchases hold store skus, so the sku is mapped back to the alias that the
			// entitled lists contain.
			String sku = SkuManager.getInstance().getSku(appStoreName, p.getSku());

			// With no entitled list for the connected store, the item is treated as entitled and
			// is not consumed.
			if (entitled != null && !entitled.contains(sku))
			{
				mHelper.consumeAsync(p, new ConsumeFinishListener(internalId, dbHelper));
			}
			else
			{
				pd.setConsumeTime(0);
				dbHelper.savePaymentDescription(pd);
			}
		}
		catch(Exception e)
		{
			com.norrivik.engine.Error.processException(e);
		}
	
	}
	
	/**
	 * Stores a verification status, the current time and the signature on the record with this
	 * internal id; a missing record is only logged.
	 */
	private void verificationCallback(long internalId, int status, String signature)
	{
		DatabaseHelper dbHelper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		PaymentDescription pd = dbHelper.getPaymentDescription(internalId);
		if (pd == null)
		{
			Log.d(CLASS_TAG, "error 1209");
			return;
		}
		
		pd.setVerifyData(status, System.currentTimeMillis(), signature);
		dbHelper.savePaymentDescription(internalId, pd);
	}
	

	
	/**
	 * True only once a helper exists and its setup has succeeded.
	 */
	public boolean isAvailable() 
	{
		if (mHelper == null) 
		{
			return false;
		} 
		else if (mHelper.getSetupState() != OpenIabHelper.SETUP_RESULT_SUCCESSFUL) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * For each purchase in inventory, finds a stored record from the same store with the same sku
	 * and payload that is verified but not consumed, and consumes it; a record without a purchase
	 * time (-1) gets one first.
	 */
	private void checkForConsume(List<Purchase> allPurchases) 
	{
		final DatabaseHelper dbHelper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		final String appStoreName = mHelper.getConnectedAppstoreName();
		List<PaymentDescription> allDescriptions = dbHelper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter() 
		{
			@Override
			public boolean filter(Object object) 
			{
				PaymentDescription pd = (PaymentDescription)object;
				Purchase p = pd.getPurchaseObject();
				if (p == null)
				{
					return false;
				}
				
				// The filter accepts store names that end with the connected store name, but the
				// match below needs them to be equal.
				if (!p.getAppstoreName().endsWith(appStoreName))
				{
					return false;
				}
				// A consume time of -1 marks a record that has not been consumed yet.
				if (pd.getConsumeTime() != -1l)
				{
					return false;
				}
				return true;
			}
		});

		for (Purchase p : allPurchases) 
		{
			PaymentDescription targetPD = null;
			for (PaymentDescription description : allDescriptions) 
			{
				Purchase p1 = description.getPurchaseObject();
				if (p1 == null)
				{
					continue;
				}
				
				String devPayload1 = "";
				String devPayload2 = "";
				// A null payload on either side counts as an empty string, so two purchases
				// without payloads match.
				if (p1.getDeveloperPayload() != null)
				{
					devPayload1 = p1.getDeveloperPayload();
				}
				if (p.getDeveloperPayload() != null)
				{
					devPayload2 = p.getDeveloperPayload();
				}
				if (appStoreName.equals(p1.getAppstoreName()) &&
						p1.getSku().equals(p.getSku()) &&
						devPayload2.equals(devPayload1) &&
						description.getVerifyTime() != -1l &&
						description.getConsumeTime() == -1l) 
				{
					targetPD = description;
					// The first matching record in the list is used.
					break;
				}
			}
			

			// A matched record with purchase time -1 gets the current time and is saved under its
			// id before it is consumed.
			if (targetPD != null && targetPD.getPurchaseTime() == -1l)
			{
				targetPD.setPurchaseTime(System.currentTimeMillis());
				targetPD.setInternalId(dbHelper.savePaymentDescription(targetPD.getInternalId(), targetPD));
			}
			// A purchase with no verified, unconsumed record is left for a later pass.
			if (targetPD != null)
				mHelper.consumeAsync(p, new ConsumeFinishListener(targetPD.getInternalId(), dbHelper));
		}
	}
	
	/**
	 * Sends onVerify for every purchase in the inventory. Only records from the connected store
	 * with verify time -1 are candidates, and a purchase with none of the same store, sku and
	 * payload gets a new record, so each purchase is reported with a stored internal id.
	 */
	private void checkForVerify(List<Purchase> allPurchases) 
	{
		final DatabaseHelper dbHelper = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		final String appStoreName = mHelper.getConnectedAppstoreName();
		List<PaymentDescription> allDescriptions = dbHelper.getPaymentDescriptions(new DatabaseHelper.IObjectFilter() 
		{
			@Override
			public boolean filter(Object object) 
			{
				PaymentDescription pd = (PaymentDescription)object;
				Purchase p = pd.getPurchaseObject();
				if (p == null)
				{
					return false;
				}
				
				if (!p.getAppstoreName().endsWith(appStoreName))
				{
					return false;
				}
				if (pd.getVerifyTime() != -1l)
				{
					return false;
				}
				return true;
			}
		});

		for (Purchase p : allPurchases) 
		{
			PaymentDescription targetPD = null;
			for (PaymentDescription description : allDescriptions) 
			{
				Purchase p1 = description.getPurchaseObject();
				if (p1 == null)
				{
					continue;
				}
				
				String devPayload1 = "";
				String devPayload2 = "";
				if (p1.getDeveloperPayload() != null)
				{
					devPayload1 = p1.getDeveloperPayload();
				}
				if (p.getDeveloperPayload() != null)
				{
					devPayload2 = p.getDeveloperPayload();
				}
				if (appStoreName.equals(p1.getAppstoreName()) &&
						p1.getSku().equals(p.getSku()) &&
						devPayload1.equals(devPayload2) &&
						description.getVerifyTime() == -1l) 
				{
					// There is no break here, so the last matching record in the list wins, unlike
					// in checkForConsume.
					targetPD = description;
				}
			}
			
			if (targetPD == null) 
			{
				targetPD = new PaymentDescription(p);
				targetPD.setPurchaseTime(System.currentTimeMillis());
				targetPD.setInternalId(dbHelper.savePaymentDescription(targetPD));
			}
			else if (targetPD.getPurchaseTime() == -1l)
			{
				targetPD.setPurchaseTime(System.currentTimeMillis());
				targetPD.setInternalId(dbHelper.savePaymentDescription(targetPD.getInternalId(), targetPD));
			}

			// The values sent come from the record's stored purchase, not from the inventory
			// object.
			p = targetPD.getPurchaseObject();
			final String sku = p.getSku();
			final String signature = JSONObject.quote(p.getSignature());
			final String json = p.getOriginalJson();
			final long internalId = targetPD.getInternalId();
			final String orderID = p.getOrderId();
			// The store sku is mapped back to its alias for native code.
			final String skuAlias = SkuManager.getInstance().getSku(mHelper.getConnectedAppstoreName(), sku);
			
			EngineGlobals.runInGLThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					onVerify(skuAlias, sku, internalId, signature, json, orderID);
				}
			});
		}
	}
	
	/**
	 * Rewrites the sku of each inventory purchase in place with the store sku that SkuManager
	 * holds for it, so both passes compare store skus.
	 */
	private List<Purchase> getAllPurchasesFromInventory(Inventory inventory) 
	{
		final List<Purchase> result = inventory.getAllPurchases();
		final SkuManager skuManager = SkuManager.getInstance();
		final String appStoreName = mHelper.getConnectedAppstoreName();
		for (final Purchase p : result) 
		{
			final String sku = skuManager.getStoreSku(appStoreName, p.getSku());
			p.setSku(sku);
		}

		return result;
	}
	
	/**
	 * Every call to these native methods in this class is made from a runnable posted with
	 * EngineGlobals.runInGLThread.
	 */
	private native void updateSkuDetails(String localAlias, String storeSku,	String price, String title, String currencyCode, double priceAmount);
	
	private native void onCancel(String paymentName);
	
	private native void onError(String paymentName, int code, String description);
	
	private native void onVerify(String localAlias, String productID, long internalId, String signature, String json, String orderId);
	
	private native void onPurchase(String localAlias, String productID, int itemID, long internalId, String signature, String json, String orderId);
	
}
