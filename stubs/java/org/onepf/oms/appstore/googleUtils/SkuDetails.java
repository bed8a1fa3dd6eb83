/* Stand-in for OpenIAB's SkuDetails (OpenIAB is not served by any registry): an item of the
 * store's catalogue parsed from its JSON (productId, type, price, title, description); the JSON is
 * kept whole for the fields the callers read from it (price_currency_code, price_amount_micros). */
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mJson;
    private final String mType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private String mSku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        mJson = jsonSkuDetails;
        mSku = json.optString("productId");
        mType = json.optString("type", itemType);
        mPrice = json.optString("price");
        mTitle = json.optString("title");
        mDescription = json.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
