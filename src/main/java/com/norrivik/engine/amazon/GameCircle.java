/*
 * Wraps the Amazon GameCircle client for the engine. init starts the client, its ready callback
 * stores it in agsGameClient, and the static entry points read it through the singleton set by the
 * constructor. While that client is null the entry points return quietly or report failure, except
 * login, which reschedules itself every three seconds until the client is ready. Login and
 * user-info requests are keyed by an op_id and answered through native OnSuccess or OnFailed on
 * the GL thread. Score and achievement updates map engine ids to Amazon ids through AwardsHelper
 * and only log errors.
 */
package com.norrivik.engine.amazon;

import android.content.res.Resources;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGames;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.norrivik.engine.AwardsHelper;
import com.norrivik.engine.EngineActivity;
import com.norrivik.engine.EngineGlobals;
import com.norrivik.engine.Log;
import com.norrivik.engine.R;

import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GameCircle {
    /**
     * Set by onServiceReady and nulled by onServiceNotReady; null means the service is
     * unavailable, and each static entry point checks it before use.
     */
    private AmazonGamesClient agsGameClient = null;
    private AmazonGamesCallback agsGameCallback = new AmazonGamesCallback() {
        public void onServiceReady(AmazonGamesClient client) {
            GameCircle.this.agsGameClient = client;
        }

        public void onServiceNotReady(AmazonGamesStatus status) {
            GameCircle.this.agsGameClient = null;
            Log.d("amazonGC", "onServiceNotReady:" + status.toString());
        }
    };
    /**
     * Last player returned by getUserInfo and exposed through getPlayer; null until a request
     * succeeds.
     */
    private Player playerInfo = null;

    /**
     * Registers the singleton, so an instance must be constructed before any static method is
     * called; a later construction replaces it.
     */
    public GameCircle() {
        instance = this;
    }

    /**
     * Releases the client only if it became ready.
     */
    public void release() {
        if (this.agsGameClient != null) {
            AmazonGamesClient.release();
        }
    }

    /**
     * Results are posted to the GL thread, so the native handlers do not run on the thread the SDK
     * callback arrived on.
     */
    private static void fireSuccess(final int op_id, final String result_json) {
        EngineGlobals.runInGLThread(new Runnable() {
            public void run() {
                GameCircle.OnSuccess(op_id, result_json);
            }
        });
    }

    private static void fireFailed(final int op_id, final int error_code, final String result_json) {
        EngineGlobals.runInGLThread(new Runnable() {
            public void run() {
                GameCircle.OnFailed(op_id, error_code, result_json);
            }
        });
    }

    /**
     * Achievements are always requested, and leaderboards are added only when the resource string
     * equals "1". The client is not returned here; it arrives later through agsGameCallback.
     */
    public void init(EngineActivity activity, Resources res) {
        EnumSet<AmazonGamesFeature> myGameFeatures;
        myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
        String resGCLeaderboard = res.getString(R.string.amazon_game_circle_leaderbords_enabled);
        if (resGCLeaderboard.equals("1")) {
            myGameFeatures.add(AmazonGamesFeature.Leaderboards);
        }
        AmazonGamesClient.initialize(activity, agsGameCallback, myGameFeatures);
    }

    public static void showAmazonGameCircleAchievements() {
        try {
            // An exception from any step goes to the engine's error handler instead of propagating
            // to the caller.
            AmazonGames agsGameClient = getInstance().agsGameClient;
            if (agsGameClient == null) {
                return;
            }
            agsGameClient.getAchievementsClient().showAchievementsOverlay();
        } catch (Exception ex) {
            com.norrivik.engine.Error.processException(ex);
        }

    }

    public static void showAmazonGameCircleLeaderboard(String leaderboardId) {
        try {
            AmazonGames agsGameClient = getInstance().agsGameClient;
            if (agsGameClient == null) {
                return;
            }
            LeaderboardsClient leader = agsGameClient.getLeaderboardsClient();
            // A null or empty id opens the overlay listing all leaderboards; otherwise only that
            // leaderboard is shown.
            if (leaderboardId == null || leaderboardId.length() == 0) {
                leader.showLeaderboardsOverlay();
            } else {
                leader.showLeaderboardOverlay(leaderboardId);
            }
        } catch (Exception ex) {
            com.norrivik.engine.Error.processException(ex);
        }
    }

    /**
     * Maps the engine leaderboard id through AwardsHelper before submitting; an unmapped id is
     * logged and skipped. The caller gets no result, and a failed submission is only logged from
     * the callback.
     */
    public static void updateAmazonGameCircleLeaderboard(String leaderboardId, int score) {
        try {
            AmazonGames agsGameClient = getInstance().agsGameClient;
            if (agsGameClient == null) {
                return;
            }
            final LeaderboardsClient leader = agsGameClient.getLeaderboardsClient();
            if (leader == null) {
                return;
            }
            final String amazonId = AwardsHelper.getHelper().getLeaderboardId(leaderboardId);
            if (amazonId == null) {
                Log.d("amazonGC", "Can't find:" + leaderboardId);
                return;
            }
            leader.submitScore(amazonId, score, leaderboardId).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
                public void onComplete(SubmitScoreResponse result) {
                    if (result.isError()) {
                        Log.d("amazonGC", (leaderboardId + ":" + amazonId) + ":" + result.toString());
                    }
                }
            });
        } catch (Exception ex) {
            com.norrivik.engine.Error.processException(ex);
        }
    }

    public static void showAmazonGameCircleLeaderboard() {
        try {
            AmazonGames agsGameClient = getInstance().agsGameClient;
            if (agsGameClient == null) {
                return;
            }
            LeaderboardsClient leader = agsGameClient.getLeaderboardsClient();
            leader.showLeaderboardsOverlay();
        } catch (Exception ex) {
            com.norrivik.engine.Error.processException(ex);
        }
    }

    private static native void OnSuccess(int op_id, String result_json);

    private static native void OnFailed(int op_id, int error_code, String result_json);

    private static native void OnCancel(int op_id);

    /**
     * Makes sure the player is signed in, showing the sign-in page when needed. It reports
     * fireSuccess with "{}" or fireFailed with code 0, and while the client is not ready it
     * reschedules itself until it is.
     */
    static void loginAmazonGameCircle(final int op_id) {
        AmazonGamesClient agsGame = getInstance().agsGameClient;
        if (agsGame == null) {
            // Client not ready yet; retry later, on a timer whose thread ends after the retry
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    GameCircle.loginAmazonGameCircle(op_id);
                }
            }, 3000);
            return;
        }
        // A missing player client fails at once rather than retrying.
        PlayerClient playerClient = agsGame.getPlayerClient();
        if (playerClient != null) {
            if (!playerClient.isSignedIn()) {
                agsGame.showSignInPage().setCallback(new AGResponseCallback<RequestResponse>() {
                    @Override
                    public void onComplete(RequestResponse result) {
                        if (result.isError()) {
                            fireFailed(op_id, 0, "");
                        } else {
                            fireSuccess(op_id, "{}");
                        }
                    }
                });
            } else {
                fireSuccess(op_id, "{}");
            }
        } else {
            fireFailed(op_id, 0, "");
        }
    }

    /**
     * Unlike login, a client that is not ready fails immediately. On success the Player is cached
     * for getPlayer and its id, alias and avatar URL are returned as JSON.
     */
    static void getUserInfo(final int op_id) {

        AmazonGames agsGame = getInstance().agsGameClient;
        if (agsGame == null) {
            fireFailed(op_id, 0, "");
            return;
        }
        PlayerClient playerClient = agsGame.getPlayerClient();
        if (playerClient != null) {
            if (playerClient.isSignedIn()) {
                playerClient.getLocalPlayer(op_id).setCallback(new AGResponseCallback<RequestPlayerResponse>() {
                    @Override
                    public void onComplete(RequestPlayerResponse result) {
                        if (result.isError()) {
                            fireFailed(op_id, 0, "");
                        } else {
                            Player player = result.getPlayer();
                            String playerId = player.getPlayerId();
                            String avatarUrl = player.getAvatarUrl();
                            String alias = player.getAlias();
                            getInstance().playerInfo = player;
                            // The alias is quoted as a JSON string; a null avatar URL becomes an
                            // empty string.
                            String json = String.format("{\"id\" : \"%s\", \"Name\" : %s, \"Picture\" : {\"url\" : \"%s\"}}",
                                    playerId, JSONObject.quote(alias), avatarUrl == null ? "" : avatarUrl);
                            fireSuccess(op_id, json);
                        }
                    }
                });
            } else {
                fireFailed(op_id, 0, "");
            }
        } else {
            fireFailed(op_id, 0, "");
        }
    }

    /**
     * Forwards the progress count as given after mapping the engine award id through AwardsHelper.
     * An unmapped id is logged and skipped, and a failed update is only logged.
     */
    public static void updateAmazonGameCircleProgress(String awardId, float count) {
        AmazonGames agsGameClient = getInstance().agsGameClient;
        if (agsGameClient == null) {
            return;
        }
        try {
            AchievementsClient achievementsClient = agsGameClient.getAchievementsClient();

            final String amazonId = AwardsHelper.getHelper().getAchievementId(awardId);
            if (amazonId == null) {
                Log.d("amazonGC", "Can't find:" + awardId);
                return;
            }
            achievementsClient.updateProgress(amazonId, count, awardId).setCallback(new AGResponseCallback<UpdateProgressResponse>() {
                public void onComplete(UpdateProgressResponse result) {
                    if (result.isError()) {
                        android.util.Log.d("amazonGC", ((awardId + ":" + amazonId) + ":" + count + ":") + result.toString());
                    }
                }
            });
        } catch (Exception ex) {
            com.norrivik.engine.Error.processException(ex);
        }

    }


    /**
     * When no instance has been constructed, this only logs and still returns null.
     */
    private static GameCircle getInstance() {
        if (instance == null) {
            Log.d("e", "e");
        }
        return instance;
    }

    /**
     * Returns the player cached by the last successful getUserInfo, or null before one has
     * succeeded.
     */
    public static Player getPlayer() {
        return getInstance().playerInfo;
    }

    private static GameCircle instance = null;

}
