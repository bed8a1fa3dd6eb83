/* Stand-in for Amazon GameCircle (not served by any registry): a player, with id, alias and avatar url. */
package com.amazon.ags.api.player;

public class Player {
    private final String playerId;
    private final String alias;
    private final String avatarUrl;

    public Player(String playerId, String alias, String avatarUrl) {
        this.playerId = playerId;
        this.alias = alias;
        this.avatarUrl = avatarUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getAlias() {
        return alias;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        return "Player{id=" + playerId + ", alias=" + alias + ", avatarUrl=" + avatarUrl + "}";
    }
}
