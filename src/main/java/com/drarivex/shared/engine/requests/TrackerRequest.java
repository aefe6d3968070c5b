/*
 * Fires an uncached GET at a URL and ignores the response. The URL passes through
 * StringUtil.urlCacheBustify once at construction, and getAsync runs the request in a
 * ServerRequestTask whose task listener is null, so no result is delivered.
 */
package com.drarivex.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.StringUtil;
import com.drarivex.shared.engine.http.Http;

public class TrackerRequest {
    private ServerRequest<String> mRequest;

    private TrackerRequestListener mListener;

    private final String mUrl;

    public TrackerRequest(String url) {
        mUrl = StringUtil.urlCacheBustify(url);
    }

    public void getAsync() {
        Meldelio.evaluateEvent(this, "getAsync", null);
        if (mListener == null) {
            mListener = new TrackerRequestListener();
            // Built only on the first call. FORCE_DONT_USE bypasses the cache, and with no parser
            // the body is never parsed, so the result is always null.
            mRequest = new ServerRequest<String>(mUrl, Http.CacheMode.FORCE_DONT_USE, null, mListener);
        }

        // With a null task listener, publishResult drops everything.
        ServerRequestTask<String> stringServerRequestTask = new ServerRequestTask<String>(null);
        stringServerRequestTask.execute(mRequest);
    }

    /**
     * Receives the request's callbacks; each body holds nothing but its Meldelio.evaluateEvent
     * call.
     */
    class TrackerRequestListener implements ServerRequest.ServerRequestListener<String> {

        @Override
        public void onRequestStarted(ServerRequest request) {
            Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});
        }

        @Override
        public void onError(ServerRequest request, ErrorType errorType, Exception e) {
            Meldelio.evaluateEvent(this, "onError", new Object[]{request, errorType, e});
        }

        @Override
        public void onCancelled(ServerRequest request) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
        }

        @Override
        public void onRequestFinished(ServerRequest<String> request, String result, boolean success) {
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, success});
        }
    }
}
