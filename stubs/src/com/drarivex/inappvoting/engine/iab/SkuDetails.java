// Stand-in for the Play billing helper's product details (SkuDetails), whose billing service is not
// served: a product's price and currency as the store's JSON gives them. The stand-in store has no
// catalogue, so no inventory holds any.
package com.drarivex.inappvoting.engine.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mPrice;
    private final String mCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
