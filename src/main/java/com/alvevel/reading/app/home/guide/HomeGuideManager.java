/*
 * Decides, when dismiss is called, whether the home guide should appear, and signals the UI with a
 * kShowGuide event. The A/B condition must be set on the shared instance before dismiss. Dismiss
 * then drops the instance, so the next getInstance starts with no condition.
 */
package com.alvevel.reading.app.home.guide;

import android.annotation.SuppressLint;

import cn.cydevex.EnumValue;
import cn.obvalia.talk.app.AppComponents;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.abtest.AbTestCase;

import de.greenrobot.event.EventBus;

public class HomeGuideManager {

    @SuppressLint("StaticFieldLeak")
    private static HomeGuideManager instance;

    private AbTestCase condition;

    public static HomeGuideManager getInstance() {
        if (instance == null) {
            instance = new HomeGuideManager();
        }
        return instance;
    }

    public void setCondition(AbTestCase condition) {
        this.condition = condition;
    }

    public void dismiss() {

        if (shouldShow()) {
            markShown();
            postShowEvent();
        }

        instance = null;
    }

    /**
     * Shows only when the guide was never flagged for this uid, the profile has no count above
     * zero, and the condition's strategy is "b". A null condition means no guide.
     */
    private boolean shouldShow() {
        if (hasShown()) {
            return false;
        }

        if (SelfProfileManager.getInstance().getProfile() != null
                && SelfProfileManager.getInstance().getProfile().getCount() > 0) {
            return false;
        }

        if (condition == null) {
            return false;
        }

        return condition.getStrategy().equals("b") ? true : false;
    }

    /**
     * The flag is stored only when the guide is posted, so a dismiss that a condition blocked
     * leaves the guide for a later one.
     */
    private boolean hasShown() {
        if (!AppComponents.getPrefs().getBoolean("has_show_home_guide" + AppComponents.getAccountManager().getUid(), false)) {
            return false;
        }
        return true;
    }

    /**
     * Keyed by uid, so each account on the device keeps its own flag.
     */
    private void markShown() {
        AppComponents.getPrefs().edit().putBoolean("has_show_home_guide" + AppComponents.getAccountManager().getUid(), true).apply();
    }

    private void postShowEvent() {
        EventBus.getDefault().post(new EnumValue(GuideEvent.kShowGuide));
    }

    public enum GuideEvent {
        kShowGuide,
    }
}
