package com.drarivex.shared.engine;

public class ParamStringUtils {
    public enum ImageRatio {
        RATIO_16BY9, RATIO_9BY4, RATIO_2_22TO1, RATIO_1TO1
    }

    /**
     * Generates the param string for image loading
     * @param url The url of the image you are loading
     * @param width The width in pixels
     * @param height The height in pixels
     * @return generated URL
     */
    public static String createParamUrl( String url, int width, int height ) {
        // On screens denser than 2x, scale the requested size down to its 2x equivalent.
        float density = AppContextProvider.getContext().getResources().getDisplayMetrics().density;
        // Example: width 300 at density 3 becomes round(300 * 2 / 3) = 200.
        if (density > 2) {
            width = Math.round(width * 2.0f / density);
            height = Math.round(height * 2.0f / density);
        }

        // url must not already carry a query string, because the parameters are appended after
        // '?'.
        return  url + "?width="+ width +"&height="+height+"&scaleup=false";
    }

    public static String createParamUrl( String url, int width, ImageRatio ratio ) {
        if ( ratio == ImageRatio.RATIO_16BY9 ) {
            // Example: width 1280 gives height 720.
            return createParamUrl( url, width, calculateHeightRatio( width, 9, 16 ) );
        } else if ( ratio == ImageRatio.RATIO_9BY4 ) {
            return createParamUrl( url, width, calculateHeightRatio( width, 4, 9 ) );
        } else if ( ratio == ImageRatio.RATIO_2_22TO1 ) {
            // Example: width 444 gives height 200.
            return createParamUrl( url, width, calculateHeightRatio( width, 1, 2.22f ) );
        } else {
            // RATIO_1TO1 gives a square.
            return createParamUrl( url, width, width );
        }
    }

    private static int calculateHeightRatio( int width, float leftPart, float rightPart ) {
        return Math.round( width * leftPart / rightPart );
    }

    public static String getEscapedString(String unescapedJson) {
        // Only double quote, space and apostrophe are encoded. Other characters pass through
        // unchanged.
        return unescapedJson.replace("\"", "%22").replace(" ", "%20").replace("'", "%27");
    }
}
