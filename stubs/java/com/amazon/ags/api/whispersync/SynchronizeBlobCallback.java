/* Stand-in for Amazon GameCircle (not served by any registry): told how a Whispersync blob
 * synchronization went, and handed the game data that arrives from the cloud. */
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.ErrorCode;

public interface SynchronizeBlobCallback {
    void onAlreadySynchronized();

    void onConflictDeferral();

    void onGameUploadSuccess();

    void onSynchronizeFailure(ErrorCode error);

    boolean onNewGameData(byte[] data);
}
