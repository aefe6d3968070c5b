// Stand-in for Amazon Insights' credentials (com.amazon.insights.InsightsCredentials), which is not
// served: the public and private key an app identifies itself with.
package com.amazon.insights;

public class InsightsCredentials {
    final String publicKey;
    final String privateKey;

    InsightsCredentials(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
