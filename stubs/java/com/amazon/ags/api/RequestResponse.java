/* Stand-in for Amazon GameCircle (not served by any registry): a request's response, an error (with its
 * message) or a success, with the user data the caller sent along. */
package com.amazon.ags.api;

import java.util.Arrays;

public class RequestResponse {
    private final String error;
    private final Object[] userData;

    /** error is null for a success. */
    public RequestResponse(String error, Object[] userData) {
        this.error = error;
        this.userData = userData == null ? new Object[0] : userData;
    }

    public boolean isError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public Object[] getUserData() {
        return userData;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + (error == null ? "success" : "error=" + error)
                + ", userData=" + Arrays.toString(userData) + "}";
    }
}
