/* Stand-in for Amazon GameCircle (not served by any registry): the answer to a local-player request. */
package com.amazon.ags.api.player;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
    private final Player player;

    public RequestPlayerResponse(String error, Object[] userData, Player player) {
        super(error, userData);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
