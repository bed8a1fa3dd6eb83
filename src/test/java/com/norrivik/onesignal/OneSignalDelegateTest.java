/*
 * Checks that setting the device token stores it for getDeviceTokenId and passes it to the engine
 * as a notifyDeviceTokenId call recorded by EngineLog.
 */
package com.norrivik.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norrivik.engine.EngineLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneSignalDelegateTest
{
	@Test
	public void tokenIsStoredAndHandedToTheEngine()
	{
		OneSignalDelegate.setDeviceTokenId("tok");
		assertEquals("tok", OneSignalDelegate.getDeviceTokenId());
		assertTrue(EngineLog.calls().contains("OneSignalDelegate.notifyDeviceTokenId(tok)"));
	}
}
