/* Stand-in for OpenIAB's Purchase (OpenIAB is not served by any registry): a purchase parsed from
 * the store's original JSON (productId, orderId, developerPayload, purchaseToken, purchaseTime),
 * kept with its item type, signature and store name. */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mAppstoreName;
    private String mOrderId;
    private String mSku;
    private long mPurchaseTime;
    private String mDeveloperPayload;
    private String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature, String appstoreName)
            throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mAppstoreName = appstoreName;
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mPurchaseTime = json.optLong("purchaseTime");
        mDeveloperPayload = json.optString("developerPayload");
        // Unlike OpenIAB's Purchase, this stub keeps no packageName or purchaseState, and it takes
        // the token only from purchaseToken, never from "token".
        mToken = json.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getAppstoreName() {
        return mAppstoreName;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + ", store:" + mAppstoreName + ", sku:" + mSku + "): " + mOriginalJson;
    }
}
