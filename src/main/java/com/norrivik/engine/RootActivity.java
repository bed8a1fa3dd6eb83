/*
 * Routes each launch and finishes at once. If a game screen exists, it reports the tapped
 * reminder's id to the engine and reorders EngineActivity to the front; otherwise it passes the
 * start Uri on to PermissionActivity.
 */
package com.norrivik.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrivik.reminder.AlarmReceiver;

/**
 * The launcher, and the target of the reminder notification. While the game runs it brings the
 * game screen back (telling the engine which reminder was tapped); otherwise it starts the launch
 * chain with the Uri it was started with.
 */
public class RootActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (EngineActivity.getInstance() != null)
		{
			String id = getIntent().getStringExtra(AlarmReceiver.ALARM_ID);
			if (id != null)
				NativeEngineCallbacks.returnInGameFromNotification(id);

			Intent intent = new Intent(this, EngineActivity.class);
			// Brings the existing game instance forward instead of creating a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, PermissionActivity.class);
			intent.setData(getIntent().getData());
			startActivity(intent);
		}
		finish();
	}
}
