// Stand-in for the Play billing helper's inventory (Inventory), whose billing service is not served:
// the purchases owned and the product details known, by SKU.
package com.drarivex.inappvoting.engine.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
