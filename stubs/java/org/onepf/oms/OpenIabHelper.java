/* Stand-in for OpenIAB's OpenIabHelper (OpenIAB is not served by any registry; a billing service
 * is not rebuilt): connects to the stand-in store (StoreStandIn) when the options hold a store key,
 * and answers setup, inventory queries, purchase flows and consumes from that store through the
 * listeners, posted on the main looper as the library would. Skus are mapped through SkuManager.
 * Logs under "OpenIAB". */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenIabHelper {
    private static final String TAG = "OpenIAB";
    private static final String ITEM_TYPE_INAPP = "inapp";

    public static final int SETUP_RESULT_NOT_STARTED = -1;
    public static final int SETUP_RESULT_SUCCESSFUL = 0;
    public static final int SETUP_RESULT_FAILED = 1;
    public static final int SETUP_DISPOSED = 2;
    public static final int SETUP_IN_PROGRESS = 3;

    private final Context mContext;
    private final Options mOptions;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // request codes of purchase flows not answered yet
    private final List<Integer> mWaitingRequestCodes = new ArrayList<Integer>();
    private volatile int mSetupState = SETUP_RESULT_NOT_STARTED;
    private volatile String mConnectedAppstoreName = null;

    public OpenIabHelper(Context context, Options options) {
        mContext = context;
        mOptions = options;
        Log.i(TAG, "helper created, store keys for " + options.mStoreKeys.keySet()
                + ", checkInventory " + options.mCheckInventory
                + ", storeSearchStrategy " + options.mStoreSearchStrategy);
    }

    /** Connects to the first store the options hold a key for; fails when they hold none. */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        mSetupState = SETUP_IN_PROGRESS;
        Log.i(TAG, "setup started");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSetupState == SETUP_DISPOSED) {
                    Log.i(TAG, "setup not answered: helper disposed");
                    return;
                }
                IabResult result;
                if (mOptions.mStoreKeys.isEmpty() || StoreStandIn.takeSetupFailure()) {
                    mSetupState = SETUP_RESULT_FAILED;
                    result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "No suitable appstore was found");
                } else {
                    // The first store given a key is taken. The library instead looks for stores
                    // installed on the device and picks among them by the search strategy, which,
                    // like checkInventory, is only logged here.
                    mConnectedAppstoreName = mOptions.mStoreKeys.keySet().iterator().next();
                    mSetupState = SETUP_RESULT_SUCCESSFUL;
                    result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK,
                            "Setup successful. Connected to " + mConnectedAppstoreName);
                }
                Log.i(TAG, "setup finished: " + result);
                listener.onIabSetupFinished(result);
            }
        });
    }

    public int getSetupState() {
        return mSetupState;
    }

    public String getConnectedAppstoreName() {
        return mConnectedAppstoreName;
    }

    /**
     * Answers the owned purchases and, when querySkuDetails is set, the catalogue's details of the
     * skus asked for (aliases or store skus) and of the owned ones. Skus in the inventory are the
     * aliases mapped for the connected store.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final IabHelper.QueryInventoryFinishedListener listener) {
        Log.i(TAG, "inventory query, details " + querySkuDetails + ", skus " + moreSkus);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSetupState == SETUP_DISPOSED) {
                    Log.i(TAG, "inventory query not answered: helper disposed");
                    return;
                }
                if (mSetupState != SETUP_RESULT_SUCCESSFUL) {
                    IabResult result = notSetUp();
                    Log.i(TAG, "inventory query finished: " + result);
                    listener.onQueryInventoryFinished(result, null);
                    return;
                }
                SkuManager skuManager = SkuManager.getInstance();
                Inventory inventory = new Inventory();
                Set<String> detailSkus = new LinkedHashSet<String>();
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        detailSkus.add(skuManager.getStoreSku(mConnectedAppstoreName, sku));
                    }
                }
                for (String[] owned : StoreStandIn.queryOwned()) {
                    Purchase purchase = toPurchase(owned[0], owned[1]);
                    String storeSku = purchase.getSku();
                    purchase.setSku(skuManager.getSku(mConnectedAppstoreName, storeSku));
                    inventory.addPurchase(purchase);
                    detailSkus.add(storeSku);
                }
                if (querySkuDetails) {
                    for (String storeSku : detailSkus) {
                        String json = StoreStandIn.skuDetails(storeSku);
                        if (json == null) {
                            continue;
                        }
                        try {
                            SkuDetails details = new SkuDetails(ITEM_TYPE_INAPP, json);
                            details.setSku(skuManager.getSku(mConnectedAppstoreName, storeSku));
                            inventory.addSkuDetails(details);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Log.i(TAG, "inventory query finished: " + result + ", details " + inventory.getSkuMap().keySet()
                        + ", owned " + inventory.getAllOwnedSkus());
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Buys sku (an alias or a store sku) from the stand-in store. The listener hears the store's
     * answer: the purchase (its sku the alias), already owned, a failure a test set, or cancelled.
     */
    public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
            final IabHelper.OnIabPurchaseFinishedListener listener, final String extraData) {
        // The activity is only logged; the library starts the store's purchase screen from it.
        Log.i(TAG, "purchase flow launched: sku " + sku + ", request code " + requestCode + ", payload " + extraData
                + ", activity " + act);
        StoreStandIn.recordLaunch(sku);
        synchronized (mWaitingRequestCodes) {
            mWaitingRequestCodes.add(requestCode);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mWaitingRequestCodes) {
                    mWaitingRequestCodes.remove(Integer.valueOf(requestCode));
                }
                if (mSetupState == SETUP_DISPOSED) {
                    Log.i(TAG, "purchase flow not answered: helper disposed");
                    return;
                }
                if (mSetupState != SETUP_RESULT_SUCCESSFUL) {
                    IabResult result = notSetUp();
                    Log.i(TAG, "purchase finished: " + result);
                    listener.onIabPurchaseFinished(result, null);
                    return;
                }
                SkuManager skuManager = SkuManager.getInstance();
                String storeSku = skuManager.getStoreSku(mConnectedAppstoreName, sku);
                StoreStandIn.Answer answer = StoreStandIn.purchase(storeSku, extraData, mContext.getPackageName());
                IabResult result = new IabResult(answer.code, answer.message);
                Purchase purchase = null;
                if (answer.json != null) {
                    purchase = toPurchase(answer.json, answer.signature);
                    purchase.setSku(skuManager.getSku(mConnectedAppstoreName, storeSku));
                }
                Log.i(TAG, "purchase finished: " + result + (purchase == null ? "" : ", " + purchase));
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** Consumes the owned purchase with this purchase's token; the listener hears the result. */
    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        Log.i(TAG, "consume asked: sku " + purchase.getSku() + ", token " + purchase.getToken());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSetupState == SETUP_DISPOSED) {
                    Log.i(TAG, "consume not answered: helper disposed");
                    return;
                }
                IabResult result;
                if (mSetupState != SETUP_RESULT_SUCCESSFUL) {
                    result = notSetUp();
                } else {
                    String storeSku = StoreStandIn.consume(purchase.getToken());
                    if (storeSku != null) {
                        result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + storeSku);
                    } else {
                        result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                                "Item not owned: " + purchase.getSku());
                    }
                }
                Log.i(TAG, "consume finished: " + result);
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * True when the result is for a purchase flow of this helper still waiting for its answer. The
     * stand-in store opens no screen, so the flow answers by itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, while the library reads the purchase data and signature
        // from this intent to end the flow.
        boolean ours;
        synchronized (mWaitingRequestCodes) {
            ours = mWaitingRequestCodes.contains(requestCode);
        }
        Log.i(TAG, "activity result " + requestCode + "/" + resultCode + (ours ? " is for a purchase flow" : " not handled"));
        return ours;
    }

    public void dispose() {
        mSetupState = SETUP_DISPOSED;
        Log.i(TAG, "helper disposed");
    }

    private static IabResult notSetUp() {
        return new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up");
    }

    private Purchase toPurchase(String json, String signature) {
        try {
            return new Purchase(ITEM_TYPE_INAPP, json, signature, mConnectedAppstoreName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the helper is built from: a public key for each store to connect to. */
    public static class Options {
        private final Map<String, String> mStoreKeys;
        private final boolean mCheckInventory;
        private final int mStoreSearchStrategy;

        private Options(Map<String, String> storeKeys, boolean checkInventory, int storeSearchStrategy) {
            mStoreKeys = storeKeys;
            mCheckInventory = checkInventory;
            mStoreSearchStrategy = storeSearchStrategy;
        }

        public static class Builder {
            private final Map<String, String> mStoreKeys = new LinkedHashMap<String, String>();
            private boolean mCheckInventory = false;
            private int mStoreSearchStrategy = 0;

            /**
             * The public key is never used here, while the library checks each purchase's
             * signature against it.
             */
            public Builder addStoreKey(String storeName, String publicKey) {
                mStoreKeys.put(storeName, publicKey);
                return this;
            }

            public Builder setCheckInventory(boolean checkInventory) {
                mCheckInventory = checkInventory;
                return this;
            }

            public Builder setStoreSearchStrategy(int storeSearchStrategy) {
                mStoreSearchStrategy = storeSearchStrategy;
                return this;
            }

            public Options build() {
                return new Options(new LinkedHashMap<String, String>(mStoreKeys), mCheckInventory, mStoreSearchStrategy);
            }
        }
    }
}
