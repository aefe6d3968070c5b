// Stand-in for the Play licensing callback (com.google.android.vending.licensing.LicenseCallback),
// which is not served: it receives the licence server's answer.
package com.google.android.vending.licensing;

public interface LicenseCallback {
    void dataFromServer(int responseCode, String signedData, String signature);
}
