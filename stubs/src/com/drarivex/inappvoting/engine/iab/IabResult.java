// Stand-in for the Play billing helper's result (IabResult), whose billing service is not served:
// a billing response code and its message.
package com.drarivex.inappvoting.engine.iab;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return mResponse + " " + mMessage;
    }
}
