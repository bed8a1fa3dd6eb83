/*
 * Starts the token-refresh service twice. With the instance-ID service available, the refreshed
 * token must become Facebook's push registration id; with it unavailable, a failure must be logged
 * under Push and no id set. Each check polls for up to five seconds because the result arrives
 * asynchronously.
 */
package com.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EngineInstanceIDListenerServiceTest
{
	@Test
	public void refreshedTokenIsHandedToFacebook() throws Exception
	{
		AppEventsLogger.clearLoggedEvents();
		Robolectric.buildService(EngineInstanceIDListenerService.class).create().startCommand(0, 1);
		String[] token = new String[1];
		// The expected token is fetched on its own thread and joined before it is compared with
		// what the service handed on.
		Thread fetch = new Thread(() -> {
			try {
				token[0] = InstanceID.getInstance(EngineGlobals.ApplicationInstance).getToken("YOUR_GCM_SENDER_ID", "GCM");
			} catch (Exception e) {}
		});
		fetch.start();
		fetch.join();
		assertNotNull(token[0]);
		for (int i = 0; i < 500 && AppEventsLogger.getPushNotificationsRegistrationId() == null; i++)
			Thread.sleep(10);
		assertEquals(token[0], AppEventsLogger.getPushNotificationsRegistrationId());

		AppEventsLogger.clearLoggedEvents();
		InstanceID.setServiceAvailable(false);
		try {
			Robolectric.buildService(EngineInstanceIDListenerService.class).create().startCommand(0, 2);
			for (int i = 0; i < 500 && !failed(); i++)
				Thread.sleep(10);
			assertTrue(failed());
			assertNull(AppEventsLogger.getPushNotificationsRegistrationId());
		} finally {
			// Restored in finally, so a failed assert cannot leave the service unavailable for
			// later tests.
			InstanceID.setServiceAvailable(true);
		}
	}

	private static boolean failed()
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Push"))
			if (item.msg.equals("Failed to complete token refresh"))
				return true;
		return false;
	}
}
