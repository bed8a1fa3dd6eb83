/* Stand-in for OpenIAB's IabResult (OpenIAB is not served by any registry): the response code and
 * message of a billing operation, as the project's callers read them. */
package org.onepf.oms.appstore.googleUtils;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null message becomes empty here, whereas the library fills the message from a
        // description of the response code.
        mMessage = message == null ? "" : message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
