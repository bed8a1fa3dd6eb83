/* Stand-in for Amazon GameCircle (not served by any registry): the features a game asks for. */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements,
    Leaderboards
}
