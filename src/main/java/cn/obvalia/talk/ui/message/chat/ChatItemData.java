/*
 * Wraps any data object with a type number, optional share info and enabled and selected flags.
 */
package cn.obvalia.talk.ui.message.chat;

import cn.obvalia.talk.ui.utils.share.ShareItem;

public class ChatItemData {
    private Object data;
    /**
     * This class has no setter for enabled or selected, so after construction they stay true and
     * false.
     */
    private boolean enabled = true;
    private boolean selected = false;
    private ShareItem shareInfo = null;
    private int type = 0;

    public ChatItemData(Object data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getData() {
        return data;
    }

    public ShareItem getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareItem shareInfo) {
        this.shareInfo = shareInfo;
    }
}
