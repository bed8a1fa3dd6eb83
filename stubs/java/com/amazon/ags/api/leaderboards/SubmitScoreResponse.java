/* Stand-in for Amazon GameCircle (not served by any registry): the answer to a score submission. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class SubmitScoreResponse extends RequestResponse {
    public SubmitScoreResponse(String error, Object[] userData) {
        super(error, userData);
    }
}
