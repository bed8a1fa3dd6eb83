/* Stand-in for Amazon GameCircle (not served by any registry): the answer to an achievement progress update. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

public class UpdateProgressResponse extends RequestResponse {
    public UpdateProgressResponse(String error, Object[] userData) {
        super(error, userData);
    }
}
