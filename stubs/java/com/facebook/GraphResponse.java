/* Stand-in for the Facebook SDK (not served by any registry): the answer of the in-memory Graph
 * stand-in to a GraphRequest, either a JSON body or a FacebookRequestError. */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the raw body and the error; the SDK's answer also gives its request, its connection
 * and a JSON array body.
 */
public class GraphResponse {
    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    /** Null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }

    /** The body as JSON text; for an error, the Graph's error object. */
    public String getRawResponse() {
        return rawResponse;
    }

    /** The body of a successful answer, or null for an error. */
    public JSONObject getJSONObject() {
        if (error != null) {
            return null;
        }
        try {
            return new JSONObject(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return error != null ? "{GraphResponse: " + error + "}" : "{GraphResponse: " + rawResponse + "}";
    }
}
