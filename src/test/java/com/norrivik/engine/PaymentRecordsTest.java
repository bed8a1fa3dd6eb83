/*
 * Checks the DatabaseHelper payment store from start to finish. A PaymentDescription built from
 * purchase JSON is saved and its raw blob is inspected. It is then read back field by field,
 * updated in place, listed with and without a filter, and deleted. The tmp table is emptied before
 * the test, so the row counts reflect only the rows inserted here.
 */
package com.norrivik.engine;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.norrivik.payment.openiab.PaymentDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentRecordsTest
{
	DatabaseHelper db;

	@Before
	public void setUp()
	{
		db = DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance);
		// The helper is shared across tests, so clearing tmp first keeps the list sizes below
		// exact.
		db.getWritableDatabase().delete("tmp", null, null);
	}

	/**
	 * The order id is derived as "o-" plus the sku, so "gems" gives "o-gems". Signature and store
	 * name are fixed, and the purchase time is 1000.
	 */
	static PaymentDescription payment(String sku) throws Exception
	{
		return new PaymentDescription(new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"orderId\":\"o-" + sku + "\"}", "sig", "play"), 1000);
	}

	@Test
	public void paymentRecordsAreStoredEncryptedReadBackFilteredAndDeleted() throws Exception
	{
		PaymentDescription d = payment("gems");
		d.setVerifyData(0, 2000, "ok");
		long id = db.savePaymentDescription(d);
		assertTrue(id > 0);

		try (Cursor c = db.getReadableDatabase().rawQuery("select content from tmp where rowid=?", new String[] {"" + id}))
		{
			c.moveToNext();
			// The blob must not hold the plain sku, and decrypting it must give exactly the
			// description's toString. So the stored form is the encrypted string form.
			assertFalse(new String(c.getBlob(0)).contains("gems"));
			assertEquals(d.toString(), new String(Cipher.decrypt(c.getBlob(0))));
		}

		PaymentDescription back = db.getPaymentDescription(id);
		assertEquals(id, back.getInternalId());
		assertEquals("gems", back.getPurchaseObject().getSku());
		assertEquals("o-gems", back.getPurchaseObject().getOrderId());
		assertEquals("sig", back.getPurchaseObject().getSignature());
		assertEquals("play", back.getPurchaseObject().getAppstoreName());
		assertEquals(1000, back.getPurchaseTime());
		assertEquals(2000, back.getVerifyTime());
		assertEquals("ok", back.getVerifyStatus());
		// A consume time of -1 means the purchase is not yet consumed; the filter below relies on
		// this.
		assertEquals(-1, back.getConsumeTime());

		back.setConsumeTime(3000);
		// Saving an object that already has an internal id updates its row and returns that id,
		// with no new insert.
		assertEquals(id, db.savePaymentDescription(back));
		long other = db.savePaymentDescription(payment("coins"));
		// This row's content cannot be read as a payment, yet it is stored. The listings below
		// skip it, which is why they count two rows and not three.
		db.savePaymentDescription(-1, "not json".getBytes());

		List<PaymentDescription> all = db.getPaymentDescriptions();
		assertEquals(2, all.size());
		// Only the coins record kept a consume time of -1, so the filter keeps exactly that one.
		List<PaymentDescription> open = db.getPaymentDescriptions(o -> ((PaymentDescription) o).getConsumeTime() < 0);
		assertEquals(1, open.size());
		assertEquals(other, open.get(0).getInternalId());
		assertEquals("coins", open.get(0).getPurchaseObject().getSku());

		assertTrue(db.deleteTransaction(id));
		assertNull(db.getPaymentDescription(id));
		// A second delete matches no row and so reports false.
		assertFalse(db.deleteTransaction(id));
	}
}
