/*
 * The nested Artists type describes one page of artists. Each item carries images, a follower
 * count, genres and links. The page also has paging fields: a limit, a total, a next link and an
 * after cursor.
 */
package com.drarivex.contentbase.engine.types.spotify;

import java.util.ArrayList;
import java.util.List;

public class SpotifyFollowedArtists {

    public static class Artists {
        /**
         * The lists start empty, so a newly built object never holds a null list.
         */
        public List<Item> items = new ArrayList<>();
        public Integer limit;
        public String href;
        public String next;
        public Artists.Cursors cursors;
        public Integer total;

        public static class Cursors {
            public String after;
        }

        public static class Item {
            public String id;
            public List<Item.Image> images = new ArrayList<>();
            public Item.Followers followers;
            public Integer popularity;
            public String uri;
            public String href;
            public Item.ExternalUrls externalUrls;
            public List<String> genres = new ArrayList<>();
            public String name;
            public String type;

            public static class ExternalUrls {
                public String spotify;
            }

            public static class Image {
                public Integer width;
                public Integer height;
                public String url;
            }

            public static class Followers {
                /**
                 * Typed as Object, so it can hold any JSON value, including null.
                 */
                public Object href;
                public Integer total;
            }
        }
    }
}
