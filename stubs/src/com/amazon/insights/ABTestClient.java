// Stand-in for Amazon Insights' A/B test client (com.amazon.insights.ABTestClient), which is not
// served: it answers the projects asked for with a variation set (see VariationSet), or an error
// when the credentials lack a key.
package com.amazon.insights;

import com.amazon.insights.error.InsightsError;

public class ABTestClient {
    private final InsightsCredentials mCredentials;

    ABTestClient(InsightsCredentials credentials) {
        mCredentials = credentials;
    }

    public Request getVariations(String... projectNames) {
        return new Request(projectNames);
    }

    public class Request {
        private final String[] mProjects;

        Request(String[] projects) {
            mProjects = projects;
        }

        public void setCallback(InsightsCallback<VariationSet> callback) {
            if (mCredentials.publicKey == null || mCredentials.publicKey.isEmpty()
                    || mCredentials.privateKey == null || mCredentials.privateKey.isEmpty()) {
                callback.onError(new InsightsError("credentials without a key"));
            } else {
                callback.onComplete(new VariationSet(mProjects));
            }
        }
    }
}
