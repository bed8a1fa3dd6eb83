/* Stand-in for Amazon GameCircle (not served by any registry): what a ready client offers. */
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.player.PlayerClient;

public interface AmazonGames {
    AchievementsClient getAchievementsClient();

    LeaderboardsClient getLeaderboardsClient();

    PlayerClient getPlayerClient();

    AGResponseHandle<RequestResponse> showSignInPage();
}
