/*
 * Stores one in-app purchase with local timestamps and server-verification results, and turns it
 * to and from a single JSON string for saving. toString writes the purchase's JSON and adds the
 * store name, signature, times, verify code and verify status as extra keys. The string
 * constructor reads those keys back, removes them, and passes the rest to a new Purchase as its
 * original JSON. Time, code and id fields use -1 to mean "not set".
 */
package com.norrivik.payment.openiab;

import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class PaymentDescription {
	public static final int RESULT_OK           = 0;
	public static final int RESULT_FAILED       = 1000;
	public static final int RESULT_SERVER_ERROR = 1001;

	public static final String APPSTORE_TAG     = "appStore";
	public static final String SIGNATURE_TAG    = "signature";

	public static final String VERIFYTIME_TAG   = "verifyTime";
	public static final String VERIFYCODE_TAG   = "verifyCode";
	public static final String VERIFYSTATUS_TAG = "verifyStatus";
	public static final String PURCHASETIME_TAG = "localPurchaseTime";
	public static final String CONSUMETIME_TAG  = "consumeTime";

	/**
	 * Stays null after the default constructor, or when the string constructor fails before the
	 * Purchase is built.
	 */
	private Purchase mPurchase = null;

	private long   mPurchaseTime = -1;
	private long   mVerifyTime   = -1;
	private int    mVerifyCode   = -1;
	private String mVerifyStatus = "";
	private long   mConsumeTime  = -1;

	/**
	 * Not written by toString, so an object rebuilt from a saved string always has -1 here.
	 */
	private long mInternalId = -1;

	public PaymentDescription()
	{
	}

	public PaymentDescription(String saveString)
	{
		// Fields read before an exception keep their parsed values, and later ones keep their
		// defaults.
		try
		{
			JSONObject orderInfo = new JSONObject(saveString);

			String appStore = orderInfo.optString(APPSTORE_TAG);
			String signature = orderInfo.optString(SIGNATURE_TAG);

			mPurchaseTime = orderInfo.optLong(PURCHASETIME_TAG, -1);
			mVerifyTime   = orderInfo.optLong(VERIFYTIME_TAG, -1);
			mVerifyCode   = orderInfo.optInt(VERIFYCODE_TAG, -1);
			mVerifyStatus = orderInfo.optString(VERIFYSTATUS_TAG, "");
			mConsumeTime  = orderInfo.optLong(CONSUMETIME_TAG, -1);

			// These keys are removed so the JSON handed to Purchase matches what was there before
			// toString added them.
			orderInfo.remove(APPSTORE_TAG);
			orderInfo.remove(SIGNATURE_TAG);
			orderInfo.remove(PURCHASETIME_TAG);
			orderInfo.remove(VERIFYCODE_TAG);
			orderInfo.remove(VERIFYSTATUS_TAG);
			orderInfo.remove(VERIFYTIME_TAG);
			orderInfo.remove(CONSUMETIME_TAG);

			mPurchase = new Purchase("inapp", orderInfo.toString(), signature, appStore);

			// toString can store a null payload or order id as the text "null", so that text is
			// turned back into null here.
			if (mPurchase.getDeveloperPayload() != null && mPurchase.getDeveloperPayload().equals("null"))
				mPurchase.setDeveloperPayload(null);

			if (mPurchase.getOrderId() != null && mPurchase.getOrderId().equals("null"))
				mPurchase.setOrderId(null);
		}
		catch (Exception exception)
		{
			com.norrivik.engine.Error.processException(exception);
		}
	}

	public PaymentDescription(Purchase purchase)
	{
		mPurchase = purchase;
	}

	public PaymentDescription(Purchase purchase, long purchaseTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
	}

	public PaymentDescription(Purchase purchase, long purchaseTime, long verifyTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
		mVerifyTime = verifyTime;
	}

	public PaymentDescription(Purchase purchase, long purchaseTime, long verifyTime, long consumeTime)
	{
		mPurchase = purchase;
		mPurchaseTime = purchaseTime;
		mVerifyTime = verifyTime;
		mConsumeTime = consumeTime;
	}

	public void setPurchaseTime(long time)
	{
		mPurchaseTime = time;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public void setVerifyData(int code, long time, String status)
	{
		mVerifyCode = code;
		mVerifyTime = time;
		mVerifyStatus = status;
	}

	public long getVerifyTime() { return mVerifyTime; }

	public int getVerifyCode()
	{
		return mVerifyCode;
	}

	public String getVerifyStatus()
	{
		return mVerifyStatus;
	}

	public void setConsumeTime(long time)
	{
		mConsumeTime = time;
	}

	public long getConsumeTime() { return mConsumeTime; }

	@Override
	public String toString()
	{
		try
		{
			// If mPurchase is null, this throws, the catch reports it, and the method returns "".
			String json = mPurchase.getOriginalJson();

			if(json == null || json.isEmpty())
			{
				// Falls back to the purchase's own text and keeps everything from the first '{',
				// so "X:{...}" becomes "{...}"; with no brace an empty object is used.
				json = mPurchase.toString();

				int pos = json.indexOf('{');
				if(pos == -1)
					json = "{}";
				else
					json = json.substring(pos);
			}

			JSONObject orderInfo = new JSONObject(json);

			orderInfo.put(APPSTORE_TAG, mPurchase.getAppstoreName());
			orderInfo.put(SIGNATURE_TAG, mPurchase.getSignature());

			orderInfo.put(PURCHASETIME_TAG, mPurchaseTime);
			orderInfo.put(VERIFYTIME_TAG, mVerifyTime);
			orderInfo.put(VERIFYSTATUS_TAG, mVerifyStatus);
			orderInfo.put(VERIFYCODE_TAG, mVerifyCode);
			orderInfo.put(CONSUMETIME_TAG, mConsumeTime);

			return orderInfo.toString();
		}
		catch (Exception exception)
		{
			com.norrivik.engine.Error.processException(exception);
		}

		return "";
	}

	public Purchase getPurchaseObject()
	{
		return mPurchase;
	}

	public void setInternalId(long id)
	{
		mInternalId = id;
	}

	public long getInternalId() { return mInternalId; }
}
