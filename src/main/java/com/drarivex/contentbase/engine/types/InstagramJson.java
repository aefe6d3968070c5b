/*
 * Serializable model of a media feed response, whose annotated fields are filled by the shared
 * JsonParser. Each FeedItem holds images keyed by resolution name, plus likes, author, caption,
 * link and creation time. getAllStandardImages walks data and collects each item's
 * standard-resolution URL through getStandardImage.
 */
package com.drarivex.contentbase.engine.types;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstagramJson implements Serializable {

    /**
     * Fixed serialization version; changing the fields without updating it can break reading
     * instances that were serialized earlier.
     */
    private static final long serialVersionUID = 1L;
    @JsonParsableAttribute
    public FeedItem[] data;

    public static class FeedItem  implements Serializable {
        /**
         * Keys of the images map; only STANDARD_RESOLUTION is read in this code.
         */
        public static final String THUMBNAIL = "thumbnail";
        public static final String LOW_RESOLUTION = "low_resolution";
        public static final String STANDARD_RESOLUTION = "standard_resolution";

        private static final long serialVersionUID = 1L;
        /**
         * hashMapValueType names Image as the type the parser builds for each map value.
         */
        @JsonParsableAttribute(hashMapValueType = Image.class)
        public HashMap<String, Image> images;
        @JsonParsableAttribute
        public Likes likes;
        @JsonParsableAttribute
        public Long created_time;
        @JsonParsableAttribute
        public String link;
        @JsonParsableAttribute
        public User user;
        @JsonParsableAttribute
        public Caption caption;

        /**
         * Returns the standard_resolution URL, or null when there is no images map or no such key.
         */
        public String getStandardImage() {
            Meldelio.evaluateEvent(this, "getStandardImage", null);
            String result = null;
            if (images != null && images.containsKey(STANDARD_RESOLUTION)) {
                result = images.get(STANDARD_RESOLUTION).url;
            }
            return result;
        }
    }

    public static class Image  implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public int height;
        @JsonParsableAttribute
        public int width;
        @JsonParsableAttribute
        public String url;
    }

    public static class Likes  implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public int count;
    }

    public static class User  implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public String profile_picture;
        @JsonParsableAttribute
        public String username;
    }

    public static class Caption  implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public String text;
    }

    /**
     * Collects standard URLs in feed order and skips items that have none; null or empty data
     * gives an empty list, never null. For example, three items where the middle one lacks
     * standard_resolution give two URLs.
     */
    public List<String> getAllStandardImages() {
        Meldelio.evaluateEvent(this, "getAllStandardImages", null);
        List<String> result = new ArrayList<>();
        if (data != null && data.length > 0) {
            for (FeedItem item : data) {
                String url = item.getStandardImage();
                if (url != null) {
                    result.add(url);
                }
            }
        }
        return result;
    }

}
