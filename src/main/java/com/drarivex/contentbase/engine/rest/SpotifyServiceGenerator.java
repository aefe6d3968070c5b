package com.drarivex.contentbase.engine.rest;

import com.drarivex.shared.engine.config.Config;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Builds Retrofit services for the Spotify Web API at the configured spotify-api-url. Requests carry
 * the user's access token as a bearer token, or the client id and secret as basic authorisation for
 * the accounts token endpoint, which SpotifyService names in full and which goes to the configured
 * spotify-accounts-url.
 */
public class SpotifyServiceGenerator {
    private static final String ACCOUNTS_URL = "https://accounts.spotify.com/";

    private static Retrofit sRetrofit = null;

    /**
     * The Retrofit instance the last service was built with, or null before the first.
     */
    public static Retrofit retrofit() {
        return sRetrofit;
    }

    public static <S> S createService(Class<S> serviceClass) {
        return create(serviceClass, null);
    }

    public static <S> S createService(Class<S> serviceClass, String accessToken) {
        return create(serviceClass, "Bearer " + accessToken);
    }

    public static <S> S createServiceWithBasicAuth(Class<S> serviceClass, String clientId, String clientSecret) {
        return create(serviceClass, Credentials.basic(clientId, clientSecret));
    }

    private static <S> S create(Class<S> serviceClass, final String authorization) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder request = chain.request().newBuilder();
                String url = chain.request().url().toString();
                if (url.startsWith(ACCOUNTS_URL)) {
                    request.url(HttpUrl.get(Config.getString("spotify-accounts-url") + url.substring(ACCOUNTS_URL.length())));
                }
                if (authorization != null) {
                    request.header("Authorization", authorization);
                }
                return chain.proceed(request.build());
            }
        }).build();

        sRetrofit = new Retrofit.Builder()
                .baseUrl(Config.getString("spotify-api-url"))
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
        return sRetrofit.create(serviceClass);
    }
}
