/* Stand-in for OpenIAB's IabHelper (OpenIAB is not served by any registry): holds the billing
 * response codes and the listener interfaces that the project's callers use; the work is done by
 * org.onepf.oms.OpenIabHelper. */
package org.onepf.oms.appstore.googleUtils;

public final class IabHelper {
    // Billing response codes, as the store reports them.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own code for a purchase screen that was left without buying.
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * The private constructor makes this stub impossible to instantiate, unlike OpenIAB's
     * IabHelper, which is built from a context and key.
     */
    private IabHelper() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
