/*
 * This lazy singleton holds A/B configs for a guide. shouldShowGuide is true only when a current
 * config is set and its strategy is "b". No persisted shown-flag is consulted, so the answer
 * changes only through setCurrentConfig.
 */
package com.alvevel.reading.vip.model;

import com.alvevel.reading.util.abtest.AbTestCase;

public class GuideManager {
    private AbTestCase pendingConfig;
    private AbTestCase currentConfig;

    private static class Holder {
        private static final GuideManager INSTANCE = new GuideManager();
    }

    public static GuideManager getInstance() {
        return Holder.INSTANCE;
    }

    public boolean shouldShowGuide() {
        return currentConfig != null &&
              currentConfig.getStrategy().equals("b");
    }

    public void setCurrentConfig(AbTestCase config) {
        this.currentConfig = config;
    }

    public void setPendingConfig(AbTestCase config) {
        this.pendingConfig = config;
    }
}
