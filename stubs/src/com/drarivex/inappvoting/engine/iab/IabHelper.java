// Stand-in for the Play in-app billing helper (IabHelper), whose billing service is not served. It
// answers UNPAID: setup succeeds, the inventory owns no purchase, and every purchase flow ends
// unpaid. Only a test may make a flow paid, by setting sPaidForTests from test code in this package;
// a paid purchase is then owned until it is consumed. Replies arrive on the main thread.
package com.drarivex.inappvoting.engine.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Tests only: true makes purchase flows paid. Nothing outside the tests sets it. */
    static boolean sPaidForTests = false;
    /** The device's owned, unconsumed purchases by SKU (only a paid flow adds one). */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    public static class MyIllegalStateException extends Exception {
        MyIllegalStateException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) throws MyIllegalStateException {
        check("enableDebugLogging", false);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) throws MyIllegalStateException {
        check("startSetup", false);
        if (mSetupDone) throw new MyIllegalStateException("billing set up twice");
        mSetupDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "billing ready"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) throws MyIllegalStateException {
        check("queryInventory", true);
        final Inventory inventory = new Inventory();
        synchronized (sOwned) {
            inventory.purchases.putAll(sOwned);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory read"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws MyIllegalStateException {
        check("launchPurchaseFlow", true);
        Purchase paid = null;
        if (sPaidForTests) {
            long now = System.currentTimeMillis();
            try {
                paid = new Purchase("inapp", new JSONObject().put("orderId", sku + "." + now)
                        .put("packageName", activity.getPackageName()).put("productId", sku)
                        .put("purchaseTime", now).put("purchaseState", 0).put("developerPayload", extraData)
                        .put("purchaseToken", "inapp:" + sku + ":" + now).toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            synchronized (sOwned) {
                sOwned.put(sku, paid);
            }
        }
        final Purchase purchase = paid;
        final IabResult result = paid != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "paid")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** The stand-in opens no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) throws MyIllegalStateException {
        check("handleActivityResult", false);
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws MyIllegalStateException {
        check("consume", true);
        boolean owned;
        synchronized (sOwned) {
            Purchase held = sOwned.get(purchase.getSku());
            owned = held != null && held.getOrderId().equals(purchase.getOrderId());
            if (owned) sOwned.remove(purchase.getSku());
        }
        final IabResult result = owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "consumed " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "not owned: " + purchase.getSku());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() {
        mDisposed = true;
    }

    private void check(String operation, boolean needsSetup) throws MyIllegalStateException {
        if (mDisposed) throw new MyIllegalStateException(operation + " after dispose");
        if (needsSetup && !mSetupDone) throw new MyIllegalStateException(operation + " before setup");
    }
}
