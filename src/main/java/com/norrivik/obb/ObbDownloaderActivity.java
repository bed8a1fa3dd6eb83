/*
 * Forwards the Uri it was started with to a new EngineActivity and then finishes, so it never
 * stays on the back stack.
 */
package com.norrivik.obb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrivik.engine.EngineActivity;

/**
 * Step of the launch chain after the storage permission. The expansion files are Google Play's
 * download service, which this build does not have, so it goes straight on to the game screen
 * with the Uri the app was started with.
 */
public class ObbDownloaderActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(this, EngineActivity.class);
		// Without this copy, EngineActivity would find no data on its intent and the engine would
		// get no start URL.
		intent.setData(getIntent().getData());
		startActivity(intent);
		finish();
	}
}
