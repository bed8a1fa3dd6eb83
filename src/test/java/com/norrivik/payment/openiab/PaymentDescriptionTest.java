/*
 * Checks, under Robolectric, that a PaymentDescription written out with toString and read back
 * through its String constructor keeps its own times, its verify result and every field of the
 * wrapped Purchase, including the original JSON, the signature and the app store name.
 */
package com.norrivik.payment.openiab;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentDescriptionTest
{
	@Test
	public void roundTripKeepsPurchaseAndLocalTimes() throws Exception
	{
		String json = "{\"orderId\":null,\"productId\":\"p.gems\",\"purchaseTime\":1500,\"developerPayload\":null,\"purchaseToken\":\"tok\"}";
		PaymentDescription pd = new PaymentDescription(new Purchase("inapp", json, "sig", "com.google.play"), 10, 20, 30);
		pd.setVerifyData(0, 20, "server");

		PaymentDescription back = new PaymentDescription(pd.toString());
		// Ten is the time passed to the constructor. It is kept apart from the Purchase's own
		// purchaseTime of 1500, which is parsed from the JSON and checked further down.
		assertEquals(10, back.getPurchaseTime());
		assertEquals(20, back.getVerifyTime());
		assertEquals(0, back.getVerifyCode());
		assertEquals("server", back.getVerifyStatus());
		assertEquals(30, back.getConsumeTime());
		Purchase p = back.getPurchaseObject();
		assertEquals(json, p.getOriginalJson());
		assertEquals(1500, p.getPurchaseTime());
		assertEquals("p.gems", p.getSku());
		assertEquals("tok", p.getToken());
		assertEquals("sig", p.getSignature());
		assertEquals("com.google.play", p.getAppstoreName());
		// The JSON nulls for developerPayload and orderId must come back as null after the round
		// trip, not as the text "null".
		assertNull(p.getDeveloperPayload());
		assertNull(p.getOrderId());
	}
}
