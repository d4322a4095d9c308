/*
 * Fetches A/B test cases by name from the server, caches them by case name, and hands each
 * requested case to the feature manager that uses it. loadCases first checks the cache; if any
 * name is missing, it requests all the given names in one call, stores each returned case that has
 * a non-empty name, then dispatches every requested name and calls the listener. One lazily
 * created instance shares the cache with all callers. The cache is emptied whenever the login
 * state changes, so the next load fetches cases for the new uid.
 */
package com.alvevel.reading.util.abtest;

import android.text.TextUtils;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.app.home.guide.HomeGuideManager;
import com.alvevel.reading.book.data.PictureBookManager;
import com.alvevel.reading.vip.model.DailyTaskGuide;
import com.alvevel.reading.vip.model.GuideManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbTestManager {

    /**
     * Keyed by case name; a later response entry with the same name replaces the earlier one.
     */
    private HashMap<String, AbTestCase> cases;

    private AbTestManager() {
        cases = new HashMap<>();
        AppComponents.getAccountManager().addLoginStateListener(new AccountManager.LoginStateListener() {
            @Override
            public void onLoginStateChanged() {
                cases.clear();
            }
        });
    }

    public static AbTestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Requests all names, not just the missing ones: with ["picturebook", "picturebook_record"]
     * and only "picturebook" cached, both go in the request. An empty list counts as all cached,
     * so the listener fires at once and no request is sent.
     */
    public void loadCases(final ArrayList<String> names, final OnCompleteListener listener) {
        if (allCached(names, listener)) {
            return;
        }
        JSONArray caseArray = new JSONArray();
        for (int i = 0; i < names.size(); i++) {
            JSONObject caseObject = new JSONObject();
            try {
                caseObject.put("casename", names.get(i));
                caseObject.put("caseapp", 4);
                caseArray.put(caseObject);
            } catch (JSONException ignored) {
            }
        }

        JSONObject audioCasesParam = new JSONObject();
        try {
            audioCasesParam.put("caseusers", caseArray);
            audioCasesParam.put("uid", AppComponents.getAccountManager().getUid());
            audioCasesParam.put("version", 1);
        } catch (JSONException ignored) {
        }

        ApiHelper.sendRequest("/base/abtest/picturebook/common/list", audioCasesParam, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.succeeded) {
                    JSONObject ret = httpTask.result.data.optJSONObject("ent");
                    if (ret != null) {
                        JSONArray infosArray = ret.optJSONArray("infos");
                        if (infosArray != null) {
                            for (int i = 0; i < infosArray.length(); i++) {
                                // A non-object entry gives null, parse then leaves the case name
                                // null, and the empty-name check below skips it.
                                JSONObject infoObj = infosArray.optJSONObject(i);
                                AbTestCase cs = new AbTestCase();
                                cs.parse(infoObj);
                                if (!TextUtils.isEmpty(cs.getCaseName())) {
                                    cases.put(cs.getCaseName(), cs);
                                }
                            }
                        }
                    }
                }

                // Dispatch every requested case, even when the request failed.
                for (int i = 0; i < names.size(); i++) {
                    // Each handler receives whatever the cache holds for the name, which is null
                    // if the server never returned that case.
                    dispatchCase(names.get(i));
                }
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    // Notifies the listener right away when every requested case is already cached.
    private boolean allCached(ArrayList<String> names, OnCompleteListener listener) {
        boolean result = true;
        for (int i = 0; i < names.size(); i++) {
            AbTestCase cs = cases.get(names.get(i));
            if (cs == null) {
                result = false;
                break;
            }
        }

        if (result && listener != null) {
            listener.onFinish();
        }
        return result;
    }

    /**
     * Passes the cached case for each known name to its consumer and ignores unknown names; the
     * value comes from the cache and may be null.
     */
    private void dispatchCase(String caseName) {
        switch (caseName) {
            case "picturebook":
                HomeGuideManager.getInstance().setCondition(cases.get("picturebook"));
                break;
            case "picturebook_vip_discount_leftamount":
                GuideManager.getInstance().setPendingConfig(cases.get("picturebook_vip_discount_leftamount"));
                break;
            case "picturebook_vipuser_newpay":
                GuideManager.getInstance().setCurrentConfig(cases.get("picturebook_vipuser_newpay"));
                break;
            case "picturebook_sign_guidecard":
                DailyTaskGuide.getInstance().setGuideConfig(cases.get("picturebook_sign_guidecard"));
                break;
            case "picturebook_record":
                PictureBookManager.getInstance().setShareRecord(cases.get("picturebook_record"));
            default:
                break;
        }
    }

    public interface OnCompleteListener {
        void onFinish();
    }


    /**
     * The holder class keeps the single instance lazy: it is created, and its login listener
     * registered, on the first getInstance call.
     */
    private static class InstanceHolder {
        private static final AbTestManager INSTANCE = new AbTestManager();
    }
}
