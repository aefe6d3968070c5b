/*
 * Retrofit interface that fetches a List of Highlight objects with a GET to a full URL the caller
 * supplies through @Url.
 */
package com.drarivex.contentbase.engine.rest;

import com.drarivex.contentbase.engine.types.highlights.Highlight;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface HighlightsService {
    @GET
    Call<List<Highlight>> highlightsFeed(@Url String url);
}
