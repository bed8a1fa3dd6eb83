/*
 * Starts one asynchronous Firebase fetch-and-activate per onCreate call and only logs the outcome;
 * nothing here reads the values.
 */
package com.norrivik.engine;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Fetches the Firebase remote config once the modules start, and activates it.
 */
public class RemoteConfig
{
	private static final String CLASS_TAG = "RemoteConfig";

	public void onCreate()
	{
		FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>()
		{
			@Override
			public void onComplete(@NonNull Task<Boolean> task)
			{
				// The Boolean result tells whether this call activated newly fetched values; false
				// means the fetched config was already active.
				if (task.isSuccessful())
					Log.d(CLASS_TAG, String.format("Remote config fetched, activated: %s", task.getResult()));
				else
					Log.d(CLASS_TAG, "Remote config fetch failed");
			}
		});
	}
}
