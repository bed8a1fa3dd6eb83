/*
 * Checks that CrashlyticsUserUpdateDelegate.updateUserInformation parses a JSON object. It uses
 * mgn_id as the Crashlytics user identifier and passes every other key on with its JSON type kept.
 * Malformed JSON must leave earlier values untouched.
 */
package com.norrivik.engine.crashlytics;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.Crashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsUserUpdateDelegateTest
{
	@Test
	public void userIdAndTypedKeysReachCrashlytics()
	{
		CrashlyticsUserUpdateDelegate.updateUserInformation(
			"{\"mgn_id\":\"m42\",\"i\":5,\"l\":5000000000,\"d\":1.5,\"s\":\"x\",\"b\":true}");
		assertEquals("m42", Crashlytics.getUserIdentifier());
		Map<String, Object> keys = Crashlytics.getKeys();
		// A number that fits an int stays an Integer, and 5000000000 becomes a Long, so each
		// assert needs the matching boxed type.
		assertEquals(5, keys.get("i"));
		assertEquals(5000000000L, keys.get("l"));
		assertEquals(1.5, keys.get("d"));
		assertEquals("x", keys.get("s"));
		assertEquals(true, keys.get("b"));
	}

	@Test
	public void badJsonChangesNothing()
	{
		CrashlyticsUserUpdateDelegate.updateUserInformation("{\"mgn_id\":\"m1\",\"k\":1}");
		// The closing brace is missing, so parsing fails before anything is applied and m1 and k=1
		// remain.
		CrashlyticsUserUpdateDelegate.updateUserInformation("{\"mgn_id\":\"m2\",\"k\":2");
		assertEquals("m1", Crashlytics.getUserIdentifier());
		assertEquals(1, Crashlytics.getKeys().get("k"));
	}
}
