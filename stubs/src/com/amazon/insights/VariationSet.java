// Stand-in for Amazon Insights' variation set (com.amazon.insights.VariationSet), which is not
// served: a variation per requested project. With no Insights server no project has test
// variables, so every variable reads as the default the app gives.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class VariationSet {
    private final Map<String, Variation> mVariations = new HashMap<String, Variation>();

    VariationSet(String... projectNames) {
        for (String project : projectNames) mVariations.put(project, new Variation());
    }

    public Variation getVariation(String projectName) {
        return mVariations.get(projectName);
    }

    public static class Variation {
        public String getVariableAsString(String name, String defaultValue) {
            return defaultValue;
        }
    }
}
