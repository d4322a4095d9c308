/*
 * Builds a user search request on ApiListLoader: fillRequestParams adds the keyword after the base
 * class's parameters, getPath gives the endpoint, and parseItem turns each JSON item of the result
 * into a UserInfo through parseUser.
 */
package com.alvevel.reading.book.data;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

/**
 * 用户搜索的接口封装
 */

public class UserSearchRequest extends ApiListLoader {
    private String keyword;

    public UserSearchRequest(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Lets one request object be reused; the new keyword is sent the next time fillRequestParams
     * runs.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    protected void fillRequestParams(JSONObject jsonObject) {
        try {
            super.fillRequestParams(jsonObject);
            // putOpt skips a null keyword, so such a request carries only the base parameters; its
            // checked JSONException is passed on unchanged through sneakyThrow.
            jsonObject.putOpt("key", keyword);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected String getPath() {
        return "/account/search/user/all";
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseUser(jsonObject);
    }

    protected UserInfo parseUser(JSONObject jsonObject) {
        UserInfo user = new UserInfo();
        user.fromJson(jsonObject);
        return user;
    }

    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
