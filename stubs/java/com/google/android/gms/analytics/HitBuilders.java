// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders (not served here):
// builds a screen view hit as the SDK's parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        /**
         * A null name is put into the map here, whereas the Google Analytics builder skips it and
         * logs a warning.
         */
        public ScreenViewBuilder set(String name, String value) {
            params.put(name, value);
            return this;
        }

        public ScreenViewBuilder setAll(Map<String, String> values) {
            params.putAll(values);
            return this;
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            params.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
