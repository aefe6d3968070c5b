// Stand-in for Amazon Insights' error (com.amazon.insights.error.InsightsError), which is not served.
package com.amazon.insights.error;

public class InsightsError {
    private final String mMessage;

    public InsightsError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
