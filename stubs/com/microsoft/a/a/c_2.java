// Stands in for the telemetry SDK the app names com.microsoft.a.a (not served), under the shrunk
// names the app uses: the properties of one event. Plain stand-in.
package com.microsoft.a.a;

import java.util.Map;

public class c_2 {

    final String name;
    final Map<String, String> properties;
    final Map<String, Double> metrics;

    public c_2(String name) {
        this(name, null, null, null, null, null, null);
    }

    /**
     * The app passes null for the last four arguments, further event settings that the stand-in
     * does not use.
     */
    public c_2(String name, Map<String, String> properties, Map<String, Double> metrics,
               Object moreSettings1, Object moreSettings2, Object moreSettings3, Object moreSettings4) {
        this.name = name;
        this.properties = properties;
        this.metrics = metrics;
    }

    @Override
    public String toString() {
        return name + (properties == null ? "" : " " + properties) + (metrics == null ? "" : " " + metrics);
    }
}
