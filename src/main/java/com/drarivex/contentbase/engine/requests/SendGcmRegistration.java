/*
 * Builds and starts a one-off OAuth-signed POST whose JSON reply is parsed into a GcmRegisterJson.
 * One handler object receives both the request's and the task's callbacks, which is why
 * SendGcmRegistrationPostHandler joins both listener interfaces.
 */
package com.drarivex.contentbase.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.types.GcmRegisterJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

public class SendGcmRegistration {
    public SendGcmRegistration() {
    }

    public static void sendGcmRegistration(String url, CommonsHttpOAuthConsumer oauth_consumer, SendGcmRegistrationPostHandler handler) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.requests.SendGcmRegistration",
                "sendGcmRegistration", new Object[]{url, oauth_consumer, handler});
        // Nothing is added to this list before setPostData, so the POST carries no name-value
        // pairs.
        ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

        OAuthServerRequestTask<GcmRegisterJson> post = new OAuthServerRequestTask<GcmRegisterJson>(handler);

        // FORCE_DONT_USE is passed as the cache mode, and a fresh JsonParser typed to
        // GcmRegisterJson turns the reply into the type the handler expects.
        OAuthServerRequest<GcmRegisterJson> request = new OAuthServerRequest<GcmRegisterJson>(
                url,
                Http.CacheMode.FORCE_DONT_USE,
                oauth_consumer,
                new JsonParser<GcmRegisterJson>(GcmRegisterJson.class),
                handler);

        request.setPostData(postData);

        // The request must be fully configured, post data included, before execute hands it to the
        // task.
        post.execute(request);
    }

    /**
     * Single callback type accepted by sendGcmRegistration; it serves as both the request listener
     * and the task listener.
     */
    public interface SendGcmRegistrationPostHandler
        extends OAuthServerRequest.OAuthServerRequestListener<GcmRegisterJson>,
                OAuthServerRequestTask.OAuthServerRequestTaskListener<GcmRegisterJson> {

    }
}
