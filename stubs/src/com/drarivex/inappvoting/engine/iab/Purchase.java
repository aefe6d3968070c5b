// Stand-in for the Play billing helper's purchase (Purchase), whose billing service is not served:
// a purchase read from the store's JSON, with its signature.
package com.drarivex.inappvoting.engine.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return mItemType + " " + mOriginalJson;
    }
}
