/*
 * Shows that a full EngineActivity lifecycle fetches the values the server offers and activates
 * them, so they are the active values by the time the activity is destroyed.
 */
package com.norrivik.engine;

import static org.junit.Assert.assertEquals;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest
{
	@Test
	public void modulesStartFetchesAndActivatesTheRemoteConfig()
	{
		// Clears values left by other tests, so only the single pair set here can become active.
		FirebaseRemoteConfig.reset();
		FirebaseRemoteConfig.setServerValues(Collections.singletonMap("k", "v"));
		Robolectric.buildActivity(EngineActivity.class).setup().pause().stop().destroy();
		assertEquals(Collections.singletonMap("k", "v"), FirebaseRemoteConfig.getActiveValues());
	}
}
