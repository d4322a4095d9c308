/*
 * Holds one A/B test case parsed from a JSON object: its strategy and its case name.
 */
package com.alvevel.reading.util.abtest;

import org.json.JSONObject;

public class AbTestCase {
    private String strategy;
    private String caseName;

    public void parse(JSONObject object) {
        if (object == null) {
            return;
        }

        // Missing keys give empty strings; a null object leaves both fields null.
        strategy = object.optString("strategy");
        caseName = object.optString("casename");
    }

    public String getStrategy() {
        return strategy;
    }

    public String getCaseName() {
        return caseName;
    }
}
