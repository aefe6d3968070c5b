// Stand-in for TwitterKit's tweet model (com.twitter.sdk.android.core.models.Tweet), which is not
// served: the fields of a tweet's JSON that the timeline adapter shows, read by Moshi.
package com.twitter.sdk.android.core.models;

import com.squareup.moshi.Json;

public class Tweet {
    public long id;
    public String text;
    @Json(name = "created_at") public String createdAt;
    public User user;

    public static class User {
        public String name;
        @Json(name = "screen_name") public String screenName;
    }
}
