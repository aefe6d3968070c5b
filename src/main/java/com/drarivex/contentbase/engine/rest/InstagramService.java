/*
 * Retrofit interface that GETs a JsonInstagram from a full URL given by the caller via @Url.
 */
package com.drarivex.contentbase.engine.rest;

import com.drarivex.contentbase.engine.types.instagram.JsonInstagram;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface InstagramService {
    @GET
    Call<JsonInstagram> instagramFeed(@Url String url);
}
