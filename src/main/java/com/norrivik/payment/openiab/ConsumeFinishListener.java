/*
 * Stamps a stored payment record once the store confirms a consume. On an OK response it loads the
 * record for the internal id given at construction, sets its consume time to the current time and
 * saves it under that same id.
 */
package com.norrivik.payment.openiab;

import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.Log;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class ConsumeFinishListener implements IabHelper.OnConsumeFinishedListener
{
	private DatabaseHelper mDbHelper;
	private long mPaymentInternalId;
	
	public ConsumeFinishListener(long paymentInternalId, DatabaseHelper dbHelper) 
	{
		mPaymentInternalId = paymentInternalId;
		mDbHelper = dbHelper;
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) 
	{
		Log.d("[OpenIAB]", "Consume result: " + result.toString());
		
		// Any other response returns at once and leaves the record unchanged.
		if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_OK)
		{
			return;
		}
		
		// A missing database helper or a missing record is only logged.
		if (mDbHelper == null)
		{
			Log.d("ConsumeListener", "DB helper is null");
			return;
		}
		PaymentDescription pd = mDbHelper.getPaymentDescription(mPaymentInternalId);
		if (pd == null)
		{
			Log.d("ConsumeListener", "No payment description");
			return;
		}
		pd.setConsumeTime(System.currentTimeMillis());
		mDbHelper.savePaymentDescription(mPaymentInternalId, pd);
	}

}
