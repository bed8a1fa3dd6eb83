/*
 * Drives PermissionActivity through the storage-permission flow. The first explanation leads to a
 * denial that still allows a rationale, which brings back the same button with the "again" text. A
 * second denial without rationale switches the button to app settings and persists that choice. A
 * later grant forwards the launch Uri to ObbDownloaderActivity. The helpers check each dialog and
 * click it, then hand the activity a denied result in the order a real result arrives.
 */
package com.norrivik.engine;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import com.norrivik.obb.ObbDownloaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<PermissionActivity> c;

	/**
	 * Checks the title, message and positive-button text of the latest alert, then clicks it.
	 * Idling afterwards runs the work the click posted, such as the permission request or the
	 * settings launch, before the next step.
	 */
	private void dialog(int message, int button)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.permission_request_title), shadowOf(d).getTitle().toString());
		assertEquals(app.getString(message), shadowOf(d).getMessage().toString());
		Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(button), b.getText().toString());
		b.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The preceding click must have started the framework permission request for
	 * read-external-storage only. The rationale flag is set before the result arrives, so the
	 * activity sees the intended answer when it handles the denial. Pausing, receiving, then
	 * resuming matches how a result reaches an activity.
	 */
	private void deny(boolean rationale)
	{
		Intent ask = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
		assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE}, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
		c.pause();
		shadowOf(c.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {READ_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
		c.resume();
	}

	@Test
	public void explainsAsksAgainThenOffersSettingsAndGoesOnOnceGranted()
	{
		c = Robolectric.buildActivity(PermissionActivity.class, new Intent(app, PermissionActivity.class).setData(Uri.parse("td://open"))).setup();
		dialog(R.string.permission_request_text_default, R.string.grant_text);
		// With a rationale still allowed, the activity asks again using the "again" text and the
		// same grant button.
		deny(true);
		dialog(R.string.permission_request_text_again, R.string.grant_text);
		// Without a rationale after a denial, the activity switches to offering settings and
		// records SHOW_SETTINGS in LOCAL_PREFS.
		deny(false);
		assertTrue(app.getSharedPreferences("LOCAL_PREFS", 0).getBoolean("SHOW_SETTINGS", false));
		dialog(R.string.permission_request_text_again, R.string.goto_settings);
		ShadowActivity sa = shadowOf(c.get());
		Intent settings = sa.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent opens this app's own details page through a package: Uri.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// remembered: a new launch goes straight to the settings offer
		Robolectric.buildActivity(PermissionActivity.class).setup();
		dialog(R.string.permission_request_text_again, R.string.goto_settings);

		// After the grant, pausing and resuming lets the activity check the permission again and
		// move on.
		shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
		c.pause().resume();
		Intent obb = sa.getNextStartedActivity();
		// Earlier intents without a component, such as the permission request, may still be
		// queued; they are skipped until the explicit ObbDownloaderActivity launch.
		while (obb.getComponent() == null)
			obb = sa.getNextStartedActivity();
		assertEquals(ObbDownloaderActivity.class.getName(), obb.getComponent().getClassName());
		assertEquals("td://open", obb.getDataString());
	}
}
