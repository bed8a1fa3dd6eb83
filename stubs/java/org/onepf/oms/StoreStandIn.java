/* Stand-in store behind the OpenIAB stand-in (OpenIAB is not served by any registry; a billing
 * service is not rebuilt): a plain in-process store. It answers unpaid: a purchase flow ends
 * cancelled unless a test's own call approved (or failed) it first; the catalogue (sku details)
 * and the owned purchases are empty until a test's own call fills them. It keeps what it is asked
 * (launched skus, consumed skus, inventory queries) so a test can read it. Logs under "OpenIAB". */
package org.onepf.oms;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.appstore.googleUtils.IabHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class StoreStandIn {
    private static final String TAG = "OpenIAB";

    /** The answer the store gives to one operation: a response code and, for a purchase, its data. */
    static final class Answer {
        final int code;
        final String message;
        final String json;
        final String signature;

        Answer(int code, String message, String json, String signature) {
            this.code = code;
            this.message = message;
            this.json = json;
            this.signature = signature;
        }
    }

    // store sku -> sku details JSON
    private static final Map<String, String> sCatalogue = new LinkedHashMap<String, String>();
    // store sku -> {purchase JSON, signature}; the store holds at most one owned purchase a sku
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();
    // outcomes set by a test for the next purchase flows, in order
    private static final LinkedList<Answer> sNextPurchases = new LinkedList<Answer>();
    private static final List<String> sLaunchedSkus = new ArrayList<String>();
    private static final List<String> sConsumedSkus = new ArrayList<String>();
    private static boolean sFailNextSetup = false;
    private static int sInventoryQueries = 0;
    private static int sOrderCount = 0;

    private StoreStandIn() {
    }

    // ---- test controls ----

    /** Empties the catalogue, the owned purchases, the outcomes set and the records. */
    public static synchronized void reset() {
        sCatalogue.clear();
        sOwned.clear();
        sNextPurchases.clear();
        sLaunchedSkus.clear();
        sConsumedSkus.clear();
        sFailNextSetup = false;
        sInventoryQueries = 0;
        Log.i(TAG, "store reset");
    }

    /** The next purchase flow ends with a purchase (each call approves one flow). */
    public static synchronized void approveNextPurchase() {
        sNextPurchases.add(new Answer(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success", null, null));
        Log.i(TAG, "next purchase approved");
    }

    /** The next purchase flow ends without a purchase, with this response code and message. */
    public static synchronized void failNextPurchase(int code, String message) {
        sNextPurchases.add(new Answer(code, message, null, null));
        Log.i(TAG, "next purchase fails: " + code + " " + message);
    }

    /** The next helper setup fails: no store is available. */
    public static synchronized void failNextSetup() {
        sFailNextSetup = true;
        Log.i(TAG, "next setup fails");
    }

    /** Adds an in-app item to the catalogue. */
    public static void addSkuDetails(String storeSku, String price, String title, String currencyCode,
            long priceAmountMicros) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", storeSku);
            json.put("type", "inapp");
            json.put("price", price);
            json.put("title", title);
            json.put("description", title);
            json.put("price_currency_code", currencyCode);
            json.put("price_amount_micros", priceAmountMicros);
            addSkuDetailsJson(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds a catalogue item given as the store's sku details JSON (it must hold productId). */
    public static synchronized void addSkuDetailsJson(String skuDetailsJson) {
        String storeSku;
        try {
            storeSku = new JSONObject(skuDetailsJson).optString("productId");
        } catch (JSONException e) {
            throw new IllegalArgumentException("sku details are not JSON: " + skuDetailsJson, e);
        }
        if (storeSku.isEmpty()) {
            throw new IllegalArgumentException("sku details without productId: " + skuDetailsJson);
        }
        sCatalogue.put(storeSku, skuDetailsJson);
        Log.i(TAG, "catalogue: " + skuDetailsJson);
    }

    /** Makes the user own storeSku, bought earlier with this payload; returns its order id. */
    public static synchronized String addOwnedPurchase(String storeSku, String developerPayload) {
        String[] purchase = newPurchase(storeSku, developerPayload, null);
        sOwned.put(storeSku, purchase);
        Log.i(TAG, "owned: " + purchase[0]);
        return orderIdOf(purchase[0]);
    }

    public static synchronized boolean isOwned(String storeSku) {
        return sOwned.containsKey(storeSku);
    }

    /** The owned purchases' JSON, in the order they were bought. */
    public static synchronized List<String> ownedPurchases() {
        List<String> result = new ArrayList<String>();
        for (String[] purchase : sOwned.values()) {
            result.add(purchase[0]);
        }
        return result;
    }

    /** The skus that purchase flows were launched for, as the app passed them. */
    public static synchronized List<String> launchedSkus() {
        return new ArrayList<String>(sLaunchedSkus);
    }

    /** The store skus consumed, in order. */
    public static synchronized List<String> consumedSkus() {
        return new ArrayList<String>(sConsumedSkus);
    }

    public static synchronized int inventoryQueries() {
        return sInventoryQueries;
    }

    // ---- used by OpenIabHelper ----

    static synchronized boolean takeSetupFailure() {
        boolean fail = sFailNextSetup;
        sFailNextSetup = false;
        return fail;
    }

    static synchronized void recordLaunch(String sku) {
        sLaunchedSkus.add(sku);
    }

    /** Answers a purchase flow for storeSku: already owned, the outcome a test set, or cancelled. */
    static synchronized Answer purchase(String storeSku, String developerPayload, String packageName) {
        String[] owned = sOwned.get(storeSku);
        if (owned != null) {
            return new Answer(IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned",
                    owned[0], owned[1]);
        }
        Answer outcome = sNextPurchases.poll();
        if (outcome == null) {
            return new Answer(IabHelper.IABHELPER_USER_CANCELLED, "User canceled.", null, null);
        }
        if (outcome.code != IabHelper.BILLING_RESPONSE_RESULT_OK) {
            return outcome;
        }
        String[] purchase = newPurchase(storeSku, developerPayload, packageName);
        sOwned.put(storeSku, purchase);
        return new Answer(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success", purchase[0], purchase[1]);
    }

    /** Counts an inventory query and answers the owned purchases {JSON, signature}. */
    static synchronized List<String[]> queryOwned() {
        sInventoryQueries++;
        return new ArrayList<String[]>(sOwned.values());
    }

    static synchronized String skuDetails(String storeSku) {
        return sCatalogue.get(storeSku);
    }

    /** Removes the owned purchase with this token; returns its store sku, or null if none is owned. */
    static synchronized String consume(String token) {
        for (Map.Entry<String, String[]> entry : sOwned.entrySet()) {
            if (token != null && !token.isEmpty() && token.equals(tokenOf(entry.getValue()[0]))) {
                String storeSku = entry.getKey();
                sOwned.remove(storeSku);
                sConsumedSkus.add(storeSku);
                return storeSku;
            }
        }
        return null;
    }

    private static String[] newPurchase(String storeSku, String developerPayload, String packageName) {
        sOrderCount++;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "standin-order-" + sOrderCount);
            if (packageName != null) {
                json.put("packageName", packageName);
            }
            json.put("productId", storeSku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            if (developerPayload != null) {
                json.put("developerPayload", developerPayload);
            }
            json.put("purchaseToken", "standin-token-" + sOrderCount);
            String text = json.toString();
            return new String[] { text, sign(text) };
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The stand-in store's signature: Base64 of the SHA-256 digest of the purchase JSON.
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String orderIdOf(String json) {
        try {
            return new JSONObject(json).optString("orderId");
        } catch (JSONException e) {
            return null;
        }
    }

    private static String tokenOf(String json) {
        try {
            return new JSONObject(json).optString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }
}
