// Stand-in for the event hit builder of Google Analytics (Play services), which no registry
// serves: a(String) category, b(String) action, c(String) label, a() builds the hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class n {

    final Map<String, String> hit = new HashMap<String, String>();

    public n a(String category) {
        // Plain keys are used here, not the library's hit parameter keys, and no hit type is set.
        hit.put("category", category);
        return this;
    }

    public n b(String action) {
        hit.put("action", action);
        return this;
    }

    public n c(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
