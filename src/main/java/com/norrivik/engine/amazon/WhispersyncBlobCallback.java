/*
 * Handles Whispersync blob synchronization events. Only incoming game data is acted on: the bytes
 * go to EngineActivity.restoreAll, and its boolean result is returned to the SDK.
 */
package com.norrivik.engine.amazon;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.whispersync.SynchronizeBlobCallback;
import com.norrivik.engine.EngineActivity;

public class WhispersyncBlobCallback implements SynchronizeBlobCallback {

	/**
	 * These status notifications change no state and log nothing, so sync successes and failures
	 * are invisible here.
	 */
	@Override
	public void onAlreadySynchronized() {}

	@Override
	public void onConflictDeferral() {}

	@Override
	public void onGameUploadSuccess() {}

	@Override
	public void onSynchronizeFailure(ErrorCode error) {}

	@Override
	public boolean onNewGameData(byte[] data) {
		return EngineActivity.restoreAll(data);
	}
}
