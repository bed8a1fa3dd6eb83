/*
 * Tests the OpenIAB payment system against StoreStandIn, whose static purchases, sku details and
 * failure switches are reset before each test. start runs a real engine activity and takes its
 * payment system and database helper. buy calls tryBuy, finds the database record by the store
 * order id and waits for the engine's onPurchase. verify and processed play the engine's replies.
 * call builds expected engine calls from the stored signature and the store's purchase JSON, so
 * they match exactly.
 */
package com.norrivik.payment.openiab;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.norrivik.engine.DatabaseHelper;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.EngineLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.SkuManager;
import org.onepf.oms.StoreStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class OpenIABPaymentSystemTest
{
	/**
	 * G is a store name used with SkuManager. SKU is prefixed to each alias to form the store sku,
	 * so gems_100 becomes com.norrivik.engine.gems_100.
	 */
	static final String G = "com.google.play", SKU = "com.norrivik.engine.";
	ActivityController<EngineActivity> game;
	OpenIABPaymentSystem ps;
	DatabaseHelper db;

	@Before
	public void reset()
	{
		StoreStandIn.reset();
	}

	@After
	public void close()
	{
		// Tests that never call start leave game null.
		if (game != null)
			game.pause().stop().destroy();
	}

	void start()
	{
		game = Robolectric.buildActivity(EngineActivity.class).setup();
		ps = EngineGlobals.ApplicationInstance.mPaymentSystem;
		db = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
	}

	static String owned(String storeSku)
	{
		// Returns the first owned purchase JSON whose productId is this sku, or null.
		for (String json : StoreStandIn.ownedPurchases())
			if (json.contains("\"productId\":\"" + storeSku + "\""))
				return json;
		return null;
	}

	/** The id of the newest record of the store's purchase of storeSku. */
	long record(String storeSku) throws Exception
	{
		String order = new JSONObject(owned(storeSku)).getString("orderId");
		long id = -1;
		// A later match overwrites an earlier one; the result is -1 if no record has this order
		// id.
		for (PaymentDescription pd : db.getPaymentDescriptions())
			if (order.equals(pd.getPurchaseObject().getOrderId()))
				id = pd.getInternalId();
		return id;
	}

	String call(String name, String alias, String extra, long id, String json) throws Exception
	{
		// Quoting the signature as JSON gives the same form the engine call uses.
		String sig = JSONObject.quote(db.getPaymentDescription(id).getPurchaseObject().getSignature());
		return "OpenIABPaymentSystem." + name + "(" + alias + ", " + SKU + alias + ", " + extra + id + ", " + sig + ", "
				+ json + ", " + new JSONObject(json).getString("orderId") + ")";
	}

	/** The engine buys alias and hears of the purchase; returns the record id. */
	long buy(String alias) throws Exception
	{
		ps.tryBuy(alias, 2.7f);
		// Lets the purchase work posted to the main looper run before the record is looked up.
		ShadowLooper.idleMainLooper();
		long id = record(SKU + alias);
		// await is used because the onPurchase call may arrive after tryBuy returns.
		assertTrue(EngineLog.calls().toString(), EngineLog.await(call("onPurchase", alias, "2, ", id, owned(SKU + alias))));
		return id;
	}

	/** The engine's verification answer (private, called through JNI). */
	void verify(long id, int status, String signature) throws Exception
	{
		// Reflection is needed because verificationCallback is private.
		Method m = OpenIABPaymentSystem.class.getDeclaredMethod("verificationCallback", long.class, int.class, String.class);
		m.setAccessible(true);
		m.invoke(ps, id, status, signature);
	}

	void processed(long id)
	{
		ps.purchaseProcessed(id);
		ShadowLooper.idleMainLooper();
	}

	boolean logged(String tag, String msg)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(msg))
				return true;
		return false;
	}

	@Test
	public void storeConfigGivesKeysAndSkuMappings()
	{
		start();
		// The configured keys cover G and com.amazon.apps.
		assertTrue(logged("OpenIAB", "helper created, store keys for [" + G + ", com.amazon.apps]"));
		SkuManager skus = SkuManager.getInstance();
		assertEquals(SKU + "gems_100", skus.getStoreSku(G, "gems_100"));
		assertEquals("no_ads", skus.getSku("com.amazon.apps", SKU + "amazon.no_ads"));
	}

	@Test
	public void storeConfigSkipsEmptyKeysAndUnknownStores()
	{
		// The empty google key and the unknown mars store are dropped. Only samsungapp is left,
		// logged as com.samsung.apps together with its item mapping.
		final String xml = "<stores><keys><google key=\"\"/><mars key=\"m\"/><samsungapp key=\"s\"/></keys>"
				+ "<purchases><mars><item name=\"x_item\" billingCode=\"mars.x\"/></mars>"
				+ "<samsungapp><item name=\"x_item\" billingCode=\"sam.x\"/></samsungapp></purchases></stores>";
		final Context app = RuntimeEnvironment.getApplication();
		Context ctx = new ContextWrapper(app)
		{
			@Override
			public Resources getResources()
			{
				Resources r = app.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration())
				{
					@Override
					public InputStream openRawResource(int id)
					{
						// Any raw resource returns this XML, so the store config is read from it.
						return new ByteArrayInputStream(xml.getBytes());
					}
				};
			}
		};
		// A separate instance run through create, start and destroy, outside the activity.
		OpenIABPaymentSystem own = new OpenIABPaymentSystem();
		own.onCreate(ctx);
		own.onStart(ctx);
		own.onDestroy(ctx);
		assertTrue(logged("OpenIAB", "helper created, store keys for [com.samsung.apps],"));
		assertEquals("sam.x", SkuManager.getInstance().getStoreSku("com.samsung.apps", "x_item"));
	}

	@Test
	public void setupFailureLeavesPaymentsUnavailableUntilTheNextStart()
	{
		// The first setup fails, so payments are off until restarting the activity runs setup
		// again.
		StoreStandIn.failNextSetup();
		start();
		assertFalse(ps.isAvailable());
		game.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(ps.isAvailable());
	}

	@Test
	public void setupReportsDetailsThenVerifiesAndConsumesOwnedPurchases() throws Exception
	{
		StoreStandIn.addSkuDetails(SKU + "gems_100", "$0.99", "100 Gems", "USD", 990000);
		StoreStandIn.addSkuDetailsJson("{\"productId\":\"" + SKU + "gems_500\",\"price\":\"5 EUR\",\"title\":\"500\",\"price_currency_code\":\"EUR\"}");
		start();
		assertTrue(ps.isAvailable());
		// bought before: gems_100 verified but not consumed, gems_500 not verified; no_ads unknown here
		StoreStandIn.approveNextPurchase();
		long verified = buy("gems_100");
		// Status 0 verifies gems_100; gems_500 is left unverified.
		verify(verified, 0, "ok");
		StoreStandIn.approveNextPurchase();
		long known = buy("gems_500");
		String json = owned(SKU + "gems_500");
		// Owned in the store, but never bought through this database.
		StoreStandIn.addOwnedPurchase(SKU + "no_ads", "earlier");
		String unknownJson = owned(SKU + "no_ads");

		// Polls up to 400 times, 100 ms apart, until the first inventory query, idling the looper
		// each time.
		for (int i = 0; i < 400 && StoreStandIn.inventoryQueries() == 0; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// Price micros 990000 become 0.99; JSON details without micros give 0.
		assertTrue(EngineLog.await("OpenIABPaymentSystem.updateSkuDetails(gems_100, " + SKU + "gems_100, $0.99, 100 Gems, USD, 0.99)"));
		assertTrue(EngineLog.await("OpenIABPaymentSystem.updateSkuDetails(gems_500, " + SKU + "gems_500, 5 EUR, 500, EUR, 0)"));
		assertTrue(EngineLog.calls().toString(), EngineLog.await(call("onVerify", "gems_500", "", known, json)));
		long unknown = record(SKU + "no_ads");
		// The unknown purchase gets a new record, newer than the earlier ones, and is sent for
		// verification.
		assertTrue(unknown > known);
		assertTrue(EngineLog.await(call("onVerify", "no_ads", "", unknown, unknownJson)));
		ShadowLooper.idleMainLooper();
		// Only the verified gems_100 is consumed and stamped; unverified purchases wait.
		assertEquals("[" + SKU + "gems_100]", StoreStandIn.consumedSkus().toString());
		assertTrue(db.getPaymentDescription(verified).getConsumeTime() > 0);
	}

	@Test
	public void tryBuyAnswersOnPurchase() throws Exception
	{
		start();
		StoreStandIn.approveNextPurchase();
		long id = buy("gems_100");
		PaymentDescription pd = db.getPaymentDescription(id);
		assertEquals(owned(SKU + "gems_100"), pd.getPurchaseObject().getOriginalJson());
		assertTrue(pd.getPurchaseTime() > 0);
	}

	@Test
	public void tryBuyOwnedCancelledAndFailed() throws Exception
	{
		start();
		// Buying a sku that is already owned still answers onPurchase.
		StoreStandIn.addOwnedPurchase(SKU + "gems_500", "earlier");
		buy("gems_500");
		// With no approval queued, the purchase is answered as onCancel.
		ps.tryBuy("no_ads", 1f);
		assertTrue(EngineLog.await("OpenIABPaymentSystem.onCancel(no_ads)"));
		// Queued failures apply in order: response 1 gives onCancel, and response 3 gives onError
		// with the code and IabResult text.
		StoreStandIn.failNextPurchase(1, "User canceled");
		StoreStandIn.failNextPurchase(3, "Billing unavailable");
		ps.tryBuy("gems_100", 1f);
		ps.tryBuy("gems_100", 1f);
		assertTrue(EngineLog.await("OpenIABPaymentSystem.onError(gems_100, 3, IabResult: Billing unavailable (response: 3))"));
		assertTrue(EngineLog.calls().contains("OpenIABPaymentSystem.onCancel(gems_100)"));
	}

	@Test
	public void purchaseProcessedConsumesAndStampsTheRecord() throws Exception
	{
		start();
		StoreStandIn.approveNextPurchase();
		long id = buy("gems_100");
		processed(id);
		assertEquals("[" + SKU + "gems_100]", StoreStandIn.consumedSkus().toString());
		assertTrue(db.getPaymentDescription(id).getConsumeTime() > 0);
	}

	@Test
	public void purchaseProcessedKeepsEntitledItemsAndSkipsUnknownOrUnownedOnes() throws Exception
	{
		start();
		StoreStandIn.approveNextPurchase();
		// no_ads isn't consumed when processed; it stays owned and its consume time stays 0.
		long entitled = buy("no_ads");
		processed(entitled);
		assertTrue(StoreStandIn.isOwned(SKU + "no_ads"));
		assertEquals(0, db.getPaymentDescription(entitled).getConsumeTime());

		StoreStandIn.approveNextPurchase();
		long first = buy("gems_100");
		// Bought twice, but only one consume happens, and the second record ends with consume time
		// -1.
		long again = buy("gems_100");
		processed(first);
		processed(again);
		String records = db.getPaymentDescriptions().toString();
		// An id with no record changes no record.
		processed(999999);
		assertEquals(records, db.getPaymentDescriptions().toString());
		assertEquals("[" + SKU + "gems_100]", StoreStandIn.consumedSkus().toString());
		assertEquals(-1, db.getPaymentDescription(again).getConsumeTime());
	}

	@Test
	public void verificationCallbackKeepsStatusTimeAndSignature() throws Exception
	{
		start();
		StoreStandIn.approveNextPurchase();
		long id = buy("gems_500");
		// The status, time and signature are stored as given; getVerifyStatus returns the
		// signature string.
		verify(id, 1000, "server-signature");
		PaymentDescription pd = db.getPaymentDescription(id);
		assertEquals(1000, pd.getVerifyCode());
		assertTrue(pd.getVerifyTime() > 0);
		assertEquals("server-signature", pd.getVerifyStatus());
	}
}
