/* Stand-in for Amazon GameCircle (not served by any registry): the in-process state of the stand-in
 * service, set and read by tests through these statics: whether the service gets ready, the signed-in local
 * player, who signs in on the next sign-in page, and the overlays shown, scores submitted and achievement
 * progress sent. Logs under tag "GameCircle". */
package com.amazon.ags.api;

import android.util.Log;

import com.amazon.ags.api.player.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameCircleState {
    public static final String TAG = "GameCircle";

    private static boolean serviceReady = true;
    private static Player localPlayer;
    private static Player nextSignInPlayer;
    private static final List<String> shownOverlays = new ArrayList<>();
    private static final Map<String, Long> submittedScores = new LinkedHashMap<>();
    private static final Map<String, Float> achievementProgress = new LinkedHashMap<>();

    private GameCircleState() {
    }

    /** Whether AmazonGamesClient.initialize answers onServiceReady (true, the default) or onServiceNotReady. */
    public static synchronized void setServiceReady(boolean ready) {
        serviceReady = ready;
    }

    public static synchronized boolean isServiceReady() {
        return serviceReady;
    }

    /** The signed-in local player, or null for nobody signed in. */
    public static synchronized void setLocalPlayer(Player player) {
        localPlayer = player;
        Log.i(TAG, player == null ? "nobody signed in" : "signed in " + player);
    }

    public static synchronized Player getLocalPlayer() {
        return localPlayer;
    }

    /** Who signs in on the next sign-in page; null (the default) makes the page answer an error. */
    public static synchronized void setNextSignInPlayer(Player player) {
        nextSignInPlayer = player;
    }

    /** The player set for the next sign-in page, then forgotten. */
    public static synchronized Player takeNextSignInPlayer() {
        Player player = nextSignInPlayer;
        nextSignInPlayer = null;
        return player;
    }

    /** Pages shown, in order: "signin", "achievements", "leaderboards", or "leaderboard:<id>". */
    public static synchronized List<String> getShownOverlays() {
        return new ArrayList<>(shownOverlays);
    }

    public static synchronized void recordOverlay(String overlay) {
        shownOverlays.add(overlay);
        Log.i(TAG, "overlay shown: " + overlay);
    }

    /** The last score submitted to each leaderboard id. */
    public static synchronized Map<String, Long> getSubmittedScores() {
        return new LinkedHashMap<>(submittedScores);
    }

    public static synchronized void recordScore(String leaderboardId, long score) {
        submittedScores.put(leaderboardId, score);
        Log.i(TAG, "submitScore " + leaderboardId + " " + score);
    }

    /** The last progress (percent) sent for each achievement id. */
    public static synchronized Map<String, Float> getAchievementProgress() {
        return new LinkedHashMap<>(achievementProgress);
    }

    public static synchronized void recordProgress(String achievementId, float percent) {
        achievementProgress.put(achievementId, percent);
        Log.i(TAG, "updateProgress " + achievementId + " " + percent);
    }

    /** Back to the start: service ready, nobody signed in, nothing recorded. */
    public static synchronized void reset() {
        serviceReady = true;
        localPlayer = null;
        nextSignInPlayer = null;
        shownOverlays.clear();
        submittedScores.clear();
        achievementProgress.clear();
    }
}
