/*
 * This process-wide singleton decides whether the daily-task guide appears. It shows only after an
 * A/B config with strategy "b" has been set and while a persisted preference flag is still false.
 * markGuideShown writes that flag through apply, so later checks return false, even after a
 * restart.
 */
package com.alvevel.reading.vip.model;

import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.util.abtest.AbTestCase;

public class DailyTaskGuide {

    private AbTestCase guideConfig;

    private static class Holder {
        private static final DailyTaskGuide INSTANCE = new DailyTaskGuide();
    }

    public static DailyTaskGuide getInstance() {
        return Holder.INSTANCE;
    }

    public void setGuideConfig(AbTestCase config) {
        this.guideConfig = config;
    }

    public boolean shouldShowGuide() {
        return !isGuideShown() &&
              guideConfig != null &&
              guideConfig.getStrategy().equals("b");
    }

    private boolean isGuideShown() {
        return AppComponents.getPrefs()
                .getBoolean("refresh_daily_task_guide", false);
    }

    public void markGuideShown() {
        AppComponents.getPrefs().edit()
                .putBoolean("refresh_daily_task_guide", true)
                .apply();
    }
}
