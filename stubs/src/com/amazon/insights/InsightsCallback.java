// Stand-in for Amazon Insights' callback (com.amazon.insights.InsightsCallback), which is not served.
package com.amazon.insights;

import android.util.Log;

import com.amazon.insights.error.InsightsError;

public abstract class InsightsCallback<T> {
    public abstract void onComplete(T result);

    public void onError(InsightsError error) {
        Log.w("AmazonInsights", error.getMessage());
    }
}
