// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics.HitBuilders), whose
// implementation AAR is not served: a screen-view hit as its parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
