/*
 * Hosts the game screen, which other classes reach statically through getInstance and
 * getDeviceInfo. onCreate runs in order: it registers the instance, sets up the native callbacks,
 * gathers device info, builds the layout and links the text field to the GL view. It then loads
 * the awards config, starts GameCircle and finally passes any start Uri to the engine. The GL view
 * follows the activity's pause and resume, and every activity result goes to the application's
 * Facebook, Google, payment and ad modules.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norrivik.engine.amazon.GameCircle;

/**
 * The game screen: the GL surface the engine draws on and the text field it types into. It starts
 * the engine, gathers the device info the engine reads, and hands activity results to the modules.
 */
public class EngineActivity extends Activity
{
	private static final String CLASS_TAG = "EngineActivity";

	/**
	 * Cleared in onDestroy only while it still points at this activity, so destroying an older
	 * instance never unregisters a newer one.
	 */
	private static EngineActivity mInstance = null;
	private static DeviceInfo mDeviceInfo = null;

	private EngineGLSurfaceView mGLSurfaceView = null;
	private GameCircle mGameCircle = null;

	public static EngineActivity getInstance()
	{
		return mInstance;
	}

	/**
	 * The device info the engine reads; null until the first EngineActivity is created.
	 */
	public static DeviceInfoInterface getDeviceInfo()
	{
		return mDeviceInfo;
	}

	/**
	 * Restores a backup made by DbBackup.backupAll (game data from Whispersync) into the app's store.
	 */
	public static boolean restoreAll(byte[] data)
	{
		return DbBackup.restoreAll(DatabaseHelper.getHelper(EngineGlobals.ApplicationInstance), data);
	}

	public EngineGLSurfaceView getGLSurfaceView()
	{
		return mGLSurfaceView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;

		NativeEngineCallbacks.create();

		// Created before setContentView, so the GL view's onSurfaceCreated can find it; onDestroy
		// never clears it.
		mDeviceInfo = new DeviceInfo();
		mDeviceInfo.initInfo(this);

		setContentView(R.layout.game_root_layout);
		mGLSurfaceView = (EngineGLSurfaceView) findViewById(R.id.engine_gl_view);
		EngineEditText editText = (EngineEditText) findViewById(R.id.engine_edit_text);
		editText.setCocos2dxGLSurfaceView(mGLSurfaceView);

		AwardsHelper.getHelper().loadConfig(getResources().openRawResource(R.raw.awards));

		mGameCircle = new GameCircle();
		mGameCircle.init(this, getResources());

		Uri startUri = getIntent().getData();
		if (startUri != null)
		{
			Log.d(CLASS_TAG, String.format("Start url %s", startUri));
			NativeEngineCallbacks.setStartUrl(startUri.toString());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		// The view is paused before super.onPause, mirroring onResume, which resumes it only after
		// super.onResume.
		mGLSurfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		mGameCircle.release();
		if (mInstance == this)
			mInstance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		EngineApp app = EngineGlobals.ApplicationInstance;
		// All four modules get every result, whatever the request code.
		app.mFacebookBridge.onActivityResult(requestCode, resultCode, data);
		app.mGoogleClient.onActivityResult(requestCode, resultCode, data);
		app.mPaymentSystem.onActivityResult(this, requestCode, resultCode, data);
		app.mAdManager.onActivityResult(requestCode, resultCode, data);
	}
}
