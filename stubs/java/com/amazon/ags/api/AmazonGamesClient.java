/* Stand-in for the Amazon GameCircle client (not served by any registry): initialize answers the callback
 * on the main looper with a ready client (or not ready while GameCircleState says so); the client offers
 * achievements, leaderboards (only when that feature was asked for), the player, and the sign-in page, which
 * signs in the player GameCircleState holds for it or answers an error. Logs under tag "GameCircle". */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public final class AmazonGamesClient implements AmazonGames {
    private final AchievementsClient achievementsClient;
    private final LeaderboardsClient leaderboardsClient;
    private final PlayerClient playerClient = new PlayerClient();

    private AmazonGamesClient(EnumSet<AmazonGamesFeature> features) {
        achievementsClient = features.contains(AmazonGamesFeature.Achievements) ? new AchievementsClient() : null;
        leaderboardsClient = features.contains(AmazonGamesFeature.Leaderboards) ? new LeaderboardsClient() : null;
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features) {
        Log.i(GameCircleState.TAG, "initialize " + features + " from " + activity.getClass().getSimpleName());
        final boolean ready = GameCircleState.isServiceReady();
        final AmazonGamesClient client = ready ? new AmazonGamesClient(EnumSet.copyOf(features)) : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ready) {
                Log.i(GameCircleState.TAG, "service ready");
                callback.onServiceReady(client);
            } else {
                Log.i(GameCircleState.TAG, "service not ready: " + AmazonGamesStatus.CANNOT_INITIALIZE);
                callback.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
            }
        });
    }

    public static void release() {
        Log.i(GameCircleState.TAG, "release");
    }

    @Override
    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }

    @Override
    public LeaderboardsClient getLeaderboardsClient() {
        return leaderboardsClient;
    }

    @Override
    public PlayerClient getPlayerClient() {
        return playerClient;
    }

    @Override
    public AGResponseHandle<RequestResponse> showSignInPage() {
        GameCircleState.recordOverlay("signin");
        Player player = GameCircleState.takeNextSignInPlayer();
        if (player != null) {
            GameCircleState.setLocalPlayer(player);
            return new AGResponseHandle<>(new RequestResponse(null, null));
        }
        if (GameCircleState.getLocalPlayer() != null) {
            Log.i(GameCircleState.TAG, "sign-in page closed, player still signed in");
            return new AGResponseHandle<>(new RequestResponse(null, null));
        }
        Log.i(GameCircleState.TAG, "sign-in page closed without a sign-in");
        return new AGResponseHandle<>(new RequestResponse("sign-in page closed without a sign-in", null));
    }
}
