/* Stand-in for OpenIAB's SkuManager (OpenIAB is not served by any registry): maps the app's own
 * sku aliases to each store's skus and back. A sku that has no mapping maps to itself. */
package org.onepf.oms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SkuManager {
    private static final SkuManager INSTANCE = new SkuManager();

    // store name -> (alias -> store sku), and store name -> (store sku -> alias)
    private final Map<String, Map<String, String>> mStoreSkus = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> mAliases = new HashMap<String, Map<String, String>>();

    private SkuManager() {
    }

    public static SkuManager getInstance() {
        return INSTANCE;
    }

    /**
     * Maps alias sku to storeSku for the store storeName. An alias mapped again for the same store
     * takes the new store sku.
     */
    public synchronized SkuManager mapSku(String sku, String storeName, String storeSku) {
        if (sku == null || sku.isEmpty() || storeName == null || storeName.isEmpty()
                || storeSku == null || storeSku.isEmpty()) {
            throw new IllegalArgumentException("Cannot map sku '" + sku + "' to '" + storeSku
                    + "' for store '" + storeName + "': empty value");
        }
        Map<String, String> storeSkus = mStoreSkus.get(storeName);
        Map<String, String> aliases = mAliases.get(storeName);
        if (storeSkus == null) {
            storeSkus = new LinkedHashMap<String, String>();
            aliases = new HashMap<String, String>();
            mStoreSkus.put(storeName, storeSkus);
            mAliases.put(storeName, aliases);
        }
        String previous = storeSkus.put(sku, storeSku);
        if (previous != null && !previous.equals(storeSku)) {
            aliases.remove(previous);
        }
        aliases.put(storeSku, sku);
        return this;
    }

    public synchronized String getStoreSku(String appstoreName, String sku) {
        Map<String, String> storeSkus = mStoreSkus.get(appstoreName);
        String storeSku = storeSkus == null ? null : storeSkus.get(sku);
        return storeSku == null ? sku : storeSku;
    }

    public synchronized String getSku(String appstoreName, String storeSku) {
        Map<String, String> aliases = mAliases.get(appstoreName);
        String sku = aliases == null ? null : aliases.get(storeSku);
        return sku == null ? storeSku : sku;
    }

    /**
     * The store skus mapped for the store, in the order they were mapped; empty for a store with
     * none.
     */
    public synchronized List<String> getAllStoreSkus(String appstoreName) {
        Map<String, String> storeSkus = mStoreSkus.get(appstoreName);
        return storeSkus == null ? new ArrayList<String>() : new ArrayList<String>(storeSkus.values());
    }
}
