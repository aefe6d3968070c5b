/*
 * Retrofit interface that GETs a List of Twitter SDK Tweet objects from a full URL passed through
 * @Url.
 */
package com.drarivex.contentbase.engine.rest;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface TwitterService {
    @GET
    Call<List<Tweet>> twitterFeed(@Url String url);
}
