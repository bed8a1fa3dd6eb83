/*
 * Sends engine analytics to Facebook App Events through an AppEventsLogger that exists only while
 * the activity is resumed. onResume creates the logger if the SDK is initialized and onPause drops
 * it; every logging path checks it for null, so events reported while paused or before
 * initialization are discarded. logEventWithParameters maps purchases and the level 6 milestone to
 * the standard purchase and achieved-level events, then logs the event itself either with a summed
 * value or as a plain parameter bundle. Timed-event calls are treated as ordinary events.
 */
package com.norrivik.engine.report;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class FacebookReportDelegate implements iReportDelegate {
    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onResume(Context context) {
        if(FacebookSdk.isInitialized()){
        	mAppEventLogger = AppEventsLogger.newLogger(context);
		}
    }

    @Override
    public void onPause(Context context) {
		// Dropping the logger here is what turns calls between onPause and the next onResume into
		// no-ops.
		mAppEventLogger = null;
    }

    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public void init() {

    }

    @Override
    public void applicationDidBecomeActive() {

    }

    @Override
    public void applicationDidEnterBackground() {

    }

    @Override
    public void deinit() {

    }

    @Override
    public void logEvent(String eventName, int eventType) {
    	if(mAppEventLogger != null) {
    		mAppEventLogger.logEvent(eventName);
		}
    }

    @Override
    public void logEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		if(mAppEventLogger == null){
			return;
		}

		// A purchase goes through logPurchase with the sku as fb_content_id; params must be
		// non-null and price must parse as a double. Execution then continues, so purchase_info is
		// also logged under its own name below.
		if(eventName.equals(PURCHASE_EVENT)){
			final String currencyCode = params.get("currencyCode");
			final double price = Double.parseDouble(params.get("price"));
			Map<String, String> purchaseInfo= new HashMap<>();
			purchaseInfo.put(FB_CONTENT_ID, params.get("sku"));
			logPurchase(currencyCode, price, purchaseInfo);
		}

		if(eventName.equals(LEVEL_EVENT) && params != null && params.containsKey(LEVEL_NUMBER_PARAM)){
			Map<String, String> levelParams= new HashMap<>();
			// Only level 6 triggers the standard achieved-level event, with the level number as
			// fb_level.
			if(Integer.parseInt(params.get(LEVEL_NUMBER_PARAM)) == 6) {
				levelParams.put(FB_LEVEL, params.get(LEVEL_NUMBER_PARAM));
				mAppEventLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, convertmapToBundle(levelParams));
			}
		}

		// The value to sum travels in the cummulitive parameter: it is parsed as a double and
		// removed from a copy, so the caller's map is untouched. Example: {cummulitive=2.5,
		// mode=x} logs value 2.5 with only mode in the bundle.
		if(eventType == EVENT_TYPE_CUMMULITIVE){

			Map<String, String> cummulitiveParams = new HashMap<>(params);
			double cummulitive = Double.parseDouble(cummulitiveParams.get(CUMMULITIVE_TAG));
			cummulitiveParams.remove(CUMMULITIVE_TAG);

			logCummulitiveValue(eventName, cummulitive, cummulitiveParams);
		}
		else{
			mAppEventLogger.logEvent(eventName, convertmapToBundle(params));
		}

	}

    @Override
	public void logTimedEvent(String eventName, int eventType) {
		logEvent(eventName, eventType);
	}

	@Override
	public void logTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		logEventWithParameters(eventName, eventType, params);
	}

	@Override
	public void logEndTimedEvent(String eventName, int eventType) {
		logEvent(eventName, eventType);
	}

	@Override
	public void endTimedEventWithParameters(String eventName, int eventType, Map<String, String> params) {
		logEventWithParameters(eventName, eventType, params);
	}

	@Override
    public void setUserProperty(String propertyName, String value) {

    }

	@Override
	public void setGDPRConsent(boolean consent) {
		// Once the SDK is initialized, advertiser id collection and auto logging follow the consent flag.
		if(FacebookSdk.isInitialized()) {
			FacebookSdk.setAdvertiserIDCollectionEnabled(consent);
			FacebookSdk.setAutoLogAppEventsEnabled(consent);
		}
	}

	@Override
	public void setScreen(String screenName) {

	}

    @Override
    public String delegateName() {
        return ms_delegate_name;
    }

	private void logPurchase(String currencyCode, double purchaseAmount, Map<String, String> purchaseInfo) {
		if(mAppEventLogger != null) {
			// currencyCode must be a valid ISO 4217 code, or Currency.getInstance throws to the
			// caller.
			BigDecimal bd = BigDecimal.valueOf(purchaseAmount);
			Currency currency = Currency.getInstance(currencyCode);

			mAppEventLogger.logPurchase(bd, currency, convertmapToBundle(purchaseInfo));
		}
	}

	private void logCummulitiveValue(String eventName, double valueToSum, Map<String, String> params){
		if(mAppEventLogger != null) {
			mAppEventLogger.logEvent(eventName, valueToSum, convertmapToBundle(params));
		}
	}


	/**
	 * Every value is stored with putString, whatever its content.
	 */
	private Bundle convertmapToBundle(Map<String, String> params)
	{
		final Bundle b = new Bundle();
		for(Map.Entry<String, String> entry : params.entrySet())
		{
			b.putString(entry.getKey(), entry.getValue());
		}
		return b;
	}
    private AppEventsLogger mAppEventLogger = null;
    public final static String PURCHASE_EVENT = "purchase_info";
	public final static String LEVEL_EVENT = "level";
	public final static String LEVEL_NUMBER_PARAM = "level_number";
    public static final String ms_delegate_name = "facebookrd";
    private static final String CUMMULITIVE_TAG = "cummulitive";
    private static final String FB_CONTENT_ID = "fb_content_id";
    private static final String FB_LEVEL = "fb_level";
}
