/* Stand-in for the Facebook SDK (not served by any registry): the error a request to the
 * in-memory Graph stand-in answers with (code, type, message). */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only code, type and message; the SDK's error also carries a sub-code, an HTTP status and a
 * category, which this stub lacks.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The error as the Graph writes it: {"error":{"message":...,"type":...,"code":...}}. */
    String toJson() {
        try {
            JSONObject error = new JSONObject();
            error.put("message", errorMessage);
            error.put("type", errorType);
            error.put("code", errorCode);
            return new JSONObject().put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: code " + errorCode + ", type " + errorType + ", message " + errorMessage + "}";
    }
}
