// Stand-in for Amazon Insights (com.amazon.insights.AmazonInsights), which is not served: one A/B
// test client and one event client per instance, with no Insights server behind them.
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    private final ABTestClient mABTestClient;
    private final EventClient mEventClient = new EventClient();

    private AmazonInsights(InsightsCredentials credentials) {
        mABTestClient = new ABTestClient(credentials);
    }

    public static InsightsCredentials newCredentials(String publicKey, String privateKey) {
        return new InsightsCredentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights(credentials);
    }

    public ABTestClient getABTestClient() {
        return mABTestClient;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }
}
