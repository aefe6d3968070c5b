/*
 * Holds one contestant record read by JsonParser. The annotated fields of the outer class and its
 * three nested types are the parse targets, with ContestantData, ContestantTeam and an array of
 * ContestantSong hanging off the top-level record. The only logic is shouldDim, which reads
 * status, voteable and tec_enabled together with a Config flag to decide whether the contestant is
 * shown dimmed.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.parsers.JsonParser;

import java.util.Date;

public class ContestantJson
{
    /**
     * Nested social, video and streaming details for the contestant, reached through the data
     * field.
     */
    public static class ContestantData
    {
        @JsonParser.JsonParsableAttribute
        public String tectonics_id;
        @JsonParser.JsonParsableAttribute
        public String category;
        @JsonParser.JsonParsableAttribute
        public String biog;
        @JsonParser.JsonParsableAttribute
        public String video_tag;
        @JsonParser.JsonParsableAttribute
        public boolean winner;
        @JsonParser.JsonParsableAttribute
        public String instagram_follow;
        @JsonParser.JsonParsableAttribute
        public String instagram_follow_username;
        @JsonParser.JsonParsableAttribute
        public String instagram_display;
        @JsonParser.JsonParsableAttribute
        public boolean instagram_enabled;
        @JsonParser.JsonParsableAttribute
        public String facebook_like;
        @JsonParser.JsonParsableAttribute
        public String facebook_page;
        @JsonParser.JsonParsableAttribute
        public String twitter_follow;
        @JsonParser.JsonParsableAttribute
        public String twitter_display;
        @JsonParser.JsonParsableAttribute
        public boolean twitter_enabled;
        /**
         * Unlike the other flags here, this one declares a default of "false" on its annotation.
         */
        @JsonParser.JsonParsableAttribute(defaultValue = "false")
        public boolean facebook_enabled;

        @JsonParser.JsonParsableAttribute
        public String spotify_playlist_id;
        @JsonParser.JsonParsableAttribute
        public String spotify_user_id;
    }

    public static class ContestantTeam
    {
        @JsonParser.JsonParsableAttribute
        public String category;
        @JsonParser.JsonParsableAttribute
        public String judge;
    }

    public static class ContestantSong
    {
        @JsonParser.JsonParsableAttribute
        public int id;
        @JsonParser.JsonParsableAttribute
        public int contestant;
        @JsonParser.JsonParsableAttribute
        public String title;
        @JsonParser.JsonParsableAttribute
        public int order;
        @JsonParser.JsonParsableAttribute
        public String image;
        @JsonParser.JsonParsableAttribute
        public boolean hero;
        @JsonParser.JsonParsableAttribute
        public boolean song_list;
        @JsonParser.JsonParsableAttribute
        public int content_type;
        @JsonParser.JsonParsableAttribute
        public String artwork;
        @JsonParser.JsonParsableAttribute
        public String album_itunes_url;
        @JsonParser.JsonParsableAttribute
        public String song_itunes_url;
        @JsonParser.JsonParsableAttribute
        public Date pubdate;
        @JsonParser.JsonParsableAttribute
        public String preview_url;
    }

    @JsonParser.JsonParsableAttribute
    public String edit_datetime;
    @JsonParser.JsonParsableAttribute
    public String image_url;
    @JsonParser.JsonParsableAttribute
    public String name;
    @JsonParser.JsonParsableAttribute
    public String image;
    @JsonParser.JsonParsableAttribute
    public int id;
    @JsonParser.JsonParsableAttribute
    public int display_order;
    /**
     * Boxed Integer, unlike the int display_order and tec_app_order, so it can hold null.
     */
    @JsonParser.JsonParsableAttribute
    public Integer order;
    @JsonParser.JsonParsableAttribute
    public String status;
    /**
     * Boxed Boolean; shouldDim treats null the same as false.
     */
    @JsonParser.JsonParsableAttribute
    public Boolean voteable;
    @JsonParser.JsonParsableAttribute
    public int tec_app_order;
    @JsonParser.JsonParsableAttribute
    public int tec_enabled;
    @JsonParser.JsonParsableAttribute
    public ContestantData data;
    @JsonParser.JsonParsableAttribute
    public String video_tag;
    @JsonParser.JsonParsableAttribute
    public ContestantTeam team;
    @JsonParser.JsonParsableAttribute
    public ContestantSong[] songs;

    /**
     * Chooses between two rules depending on whether status is present. voteable only matters when
     * status is null, and tec_enabled and the config flag only matter when it is not.
     */
    public boolean shouldDim()
    {
        boolean dim;
        if(status == null)
        {
            // Example: with status null, a null voteable gives true and a voteable of true gives
            // false.
            dim = voteable == null || !voteable;
        }
        else
        {
            // All three must hold. Status "O" with tec_enabled 0 and the flag on gives true, while
            // tec_enabled 1 or status "o" gives false, since the compare is case-sensitive. The
            // config lookup only runs once the first two checks pass.
            dim = tec_enabled == 0
                   && status.contentEquals("O")
                   && Config.getBoolean("contestants-fade-when-out");
        }

        return dim;
    }
}
