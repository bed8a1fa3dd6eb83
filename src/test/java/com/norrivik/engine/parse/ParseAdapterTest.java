/*
 * Tests ParseAdapter against ParseBackend, which keeps users, objects and analytics events and
 * answers on the main looper, so every background call is followed by idleMainLooper. The device
 * id derived from ANDROID_ID serves as the user name and as the Profile key. ParseAdapter keeps
 * profileObjectId and savingProfile in static fields. setUp resets them by reflection along with
 * the backend, so one test's profile or pending save cannot leak into the next.
 */
package com.norrivik.engine.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.norrivik.engine.EngineApp;
import com.norrivik.engine.EngineLog;
import com.parse.ParseACL;
import com.parse.ParseAnalytics;
import com.parse.ParseBackend;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParseAdapterTest
{
	private String device;

	@Before
	public void setUp() throws Exception
	{
		// A fixed ANDROID_ID makes getDeviceId_2 return the same device id throughout the test.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		device = EngineApp.getDeviceId_2();
		ParseBackend.reset();
		field("profileObjectId").set(null, null);
		field("savingProfile").set(null, false);
	}

	private static Field field(String name) throws Exception
	{
		Field f = ParseAdapter.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Saves an object directly to the backend and idles so it has an object id before it is
	 * returned.
	 */
	private static ParseObject stored(String className, String key, Object value)
	{
		ParseObject o = new ParseObject(className);
		o.put(key, value);
		o.saveInBackground(null);
		ShadowLooper.idleMainLooper();
		return o;
	}

	private static HashMap<String, String> profile(String coins)
	{
		return new HashMap<>(Collections.singletonMap("coins", coins));
	}

	@Test
	public void loginSignsUpTheDeviceAndKeepsItsProfile() throws Exception
	{
		// A Profile for this device exists before login, so login must find it and remember its id
		// rather than create a second one.
		String id = stored("Profile", "deviceId", device).getObjectId();
		ParseAdapter.login("");
		ShadowLooper.idleMainLooper();
		assertTrue(ParseBackend.hasUser(device));
		assertEquals(device, ParseUser.getCurrentUser().getUsername());
		assertEquals(id, field("profileObjectId").get(null));
		// Login sets a default ACL that denies public read.
		assertFalse(ParseACL.getDefaultACL().getPublicReadAccess());
		assertEquals(ParseAnalytics.APP_OPENED, ParseAnalytics.getEvents().get(0).getName());

		// the device id, which the profile holds, is no password
		ParseException[] refused = {null};
		ParseUser.logInInBackground(device, device, (user, e) -> refused[0] = e);
		ShadowLooper.idleMainLooper();
		// Using the device id as the password is refused with OBJECT_NOT_FOUND.
		assertEquals(ParseException.OBJECT_NOT_FOUND, refused[0].getCode());
	}

	@Test
	public void resumeLogsInAgainWhenNoneOrAnotherUser()
	{
		ParseAdapter.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(device, ParseUser.getCurrentUser().getUsername());

		// Signing up another user makes that user current. resume must notice the different name
		// and log the device user back in.
		ParseUser other = new ParseUser();
		other.setUsername("other");
		other.setPassword("pw");
		other.signUpInBackground(null);
		ShadowLooper.idleMainLooper();
		ParseAdapter.resume();
		ShadowLooper.idleMainLooper();
		assertEquals(device, ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void saveProfileCreatesThenUpdatesAndIgnoresACallDuringASave()
	{
		ParseAdapter.saveProfile(profile("40"));
		// The second call arrives while the first save is still pending, so it is ignored. The
		// result is one Profile holding 40.
		ParseAdapter.saveProfile(profile("50"));
		ShadowLooper.idleMainLooper();
		List<ParseObject> saved = ParseBackend.getObjects("Profile");
		assertEquals(1, saved.size());
		assertEquals("40", saved.get(0).get("coins"));
		assertEquals(device, saved.get(0).get("deviceId"));

		// The profile id is now known, so this save updates the same object and the count stays at
		// one.
		ParseAdapter.saveProfile(profile("60"));
		ShadowLooper.idleMainLooper();
		saved = ParseBackend.getObjects("Profile");
		assertEquals(1, saved.size());
		assertEquals("60", saved.get(0).get("coins"));
	}

	@Test
	public void getObjectsAnswersConvertedObjectsOrTheError() throws Exception
	{
		HashMap<String, Object> map = new HashMap<>();
		// Month 0 is January, so the expected text reads 02.01.2024 03:04:05.
		map.put("at", new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime());
		String id = stored("Score", "v", Arrays.asList(7, map)).getObjectId();
		// getObjects is private, so it is called by reflection with a request id, a class name and
		// an empty third argument.
		Method getObjects = ParseAdapter.class.getDeclaredMethod("getObjects", int.class, String.class, String.class);
		getObjects.setAccessible(true);
		getObjects.invoke(null, 5, "Score", "");
		getObjects.invoke(null, 6, "Bad Class", "");
		ShadowLooper.idleMainLooper();
		// Each answer goes through requestCallback as 0, the request id, the JSON results or null,
		// and the error text or null. Nested lists and maps are converted and dates are formatted.
		assertEquals(Arrays.asList(
				"ParseAdapter.requestCallback(0, 5, {\"results\":[{\"v\":[7,{\"at\":\"02.01.2024 03:04:05\"}],\"objectId\":\"" + id + "\"}]}, null)",
				"ParseAdapter.requestCallback(0, 6, null, Invalid class name: Bad Class)"), EngineLog.calls());
	}
}
