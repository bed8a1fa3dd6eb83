/* Stand-in for the Amazon GameCircle player client (not served by any registry): answers from the local
 * player GameCircleState holds. Logs under tag "GameCircle". */
package com.amazon.ags.api.player;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleState;

public class PlayerClient {
    public boolean isSignedIn() {
        return GameCircleState.getLocalPlayer() != null;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
        Player player = GameCircleState.getLocalPlayer();
        Log.i(GameCircleState.TAG, "getLocalPlayer: " + player);
        if (player == null) {
            return new AGResponseHandle<>(new RequestPlayerResponse("not signed in", userData, null));
        }
        return new AGResponseHandle<>(new RequestPlayerResponse(null, userData, player));
    }
}
