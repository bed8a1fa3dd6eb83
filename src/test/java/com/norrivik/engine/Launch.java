/*
 * Drives the app's launch chain in Robolectric, where each activity only records the next intent.
 * launch builds RootActivity, then PermissionActivity, clicks its dialog and grants storage
 * access, then builds ObbDownloaderActivity and EngineActivity from the intents their predecessors
 * started. next takes those intents off the application's queue in order, and run uses launch with
 * the launcher intent.
 */
package com.norrivik.engine;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norrivik.obb.ObbDownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): {@code mvn -B test -Dtest=Launch}. Robolectric creates EngineApp
 * from the manifest; the launcher intent starts RootActivity, and each activity it starts is
 * followed, the user granting the storage permission when PermissionActivity asks, until
 * EngineActivity runs. The run's log is printed at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	/** Follows the launch chain from RootActivity, started with the given intent, to EngineActivity. */
	static ActivityController<EngineActivity> launch(Intent start)
	{
		Application app = RuntimeEnvironment.getApplication();
		// setClass keeps the caller's action and data, so a deep-link Uri travels down the chain.
		start.setClass(app, RootActivity.class);
		Robolectric.buildActivity(RootActivity.class, start).setup();

		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, next(PermissionActivity.class)).setup().get();
		// the user's part: continue on the explanation, then allow the system prompt
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric shows no real system prompt, so the grant is set on the shadow application
		// and the result callback is called by hand.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		permission.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		Robolectric.buildActivity(ObbDownloaderActivity.class, next(ObbDownloaderActivity.class)).setup();
		return Robolectric.buildActivity(EngineActivity.class, next(EngineActivity.class)).setup();
	}

	/** The next started intent for that activity; others (such as the system's permission prompt) are passed over. */
	static Intent next(Class<?> activity)
	{
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(activity.getName()));
		return intent;
	}

	@Test
	public void run()
	{
		ActivityController<EngineActivity> game = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg);
		System.out.println("Running: " + game.get().getClass().getName());
		game.pause().stop().destroy();
	}
}
