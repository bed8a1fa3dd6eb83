/* Stand-in for the Amazon GameCircle leaderboards client (not served by any registry): records the
 * overlays shown and, for a signed-in player, the scores submitted (GameCircleState); a score without a
 * signed-in player, or an overlay without a leaderboard id, answers an error. Logs under tag "GameCircle". */
package com.amazon.ags.api.leaderboards;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.GameCircleState;
import com.amazon.ags.api.RequestResponse;

public class LeaderboardsClient {
    public AGResponseHandle<RequestResponse> showLeaderboardsOverlay(Object... userData) {
        GameCircleState.recordOverlay("leaderboards");
        return new AGResponseHandle<>(new RequestResponse(null, userData));
    }

    public AGResponseHandle<RequestResponse> showLeaderboardOverlay(String leaderboardId, Object... userData) {
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            Log.i(GameCircleState.TAG, "showLeaderboardOverlay without a leaderboard id");
            return new AGResponseHandle<>(new RequestResponse("no leaderboard id", userData));
        }
        GameCircleState.recordOverlay("leaderboard:" + leaderboardId);
        return new AGResponseHandle<>(new RequestResponse(null, userData));
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score, Object... userData) {
        if (GameCircleState.getLocalPlayer() == null) {
            return new AGResponseHandle<>(new SubmitScoreResponse("not signed in", userData));
        }
        GameCircleState.recordScore(leaderboardId, score);
        return new AGResponseHandle<>(new SubmitScoreResponse(null, userData));
    }
}
