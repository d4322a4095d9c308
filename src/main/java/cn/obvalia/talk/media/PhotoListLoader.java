/*
 * Loads a user's photo list from the API, parsing each JSON element into a PhotoItem and adding
 * the account id as "owner" to every query. When showHeader is set, the first list update after
 * construction or refresh puts header rows at the top: a PhotoItem built from the account and, if
 * that account is the signed-in user, an empty PhotoItem ahead of it. The firstLoad flag makes
 * later page updates skip this, and refresh re-arms it.
 */
package cn.obvalia.talk.media;

import cn.cydevex.data.picture.PhotoItem;
import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

/**
 * 照片列表
 */
public class PhotoListLoader extends ApiListLoader {

    @Override
    protected Object parseElement(JSONObject jsonObject) {
        return parseItem(jsonObject);
    }

    private UserInfo account;

    private boolean firstLoad;

    private boolean showHeader;

    public PhotoListLoader(UserInfo account, boolean showHeader) {
        this.account = account;
        this.firstLoad = true;
        this.showHeader = showHeader;
    }

    protected PhotoItem parseItem(JSONObject jsonObject) {
        return new PhotoItem().parse(jsonObject);
    }

    @Override
    protected void fillQueryBody(JSONObject postData) {
        try {
            super.fillQueryBody(postData);
            // Restricts the query to the current account; setAccount changes which owner the next
            // query asks for.
            postData.put("owner", account.getId());
        } catch (Throwable thrown) {
            // Rethrows any failure, including the checked JSONException from put, as is and
            // without wrapping.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void refresh() {
        // Re-armed before super.refresh so the header rows are inserted again for the reloaded
        // list.
        firstLoad = true;
        super.refresh();
    }

    @Override
    protected String getPath() {
        return "/media/photo/get";
    }

    public void setAccount(UserInfo account) {
        this.account = account;
    }

    @Override
    public void notifyListUpdate() {
        if (firstLoad && showHeader) {
            // Both inserts use index 0, so for the signed-in user the empty PhotoItem ends at
            // index 0 and the account item at index 1.
            items.add(0, new PhotoItem(account));
            if (AppComponents.getAccountManager().getUserId() == account.getId()) {
                items.add(0, new PhotoItem());
            }
            firstLoad = false;
        }
        super.notifyListUpdate();
    }

    // 抛出异常而不必声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable itself is thrown; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
