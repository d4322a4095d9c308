/*
 * Carries one in-app share payload: a message type and a JSON content string, both fixed at
 * construction, plus a checked flag that starts false.
 */
package cn.obvalia.talk.ui.utils.share;

import cn.weldalor.chat.MessageType;

import java.io.Serializable;

/**
 * 用来分享的内容对象
 */
public class ShareItem implements Serializable {
    private final MessageType type;//消息类型
    private final String content;//消息内容,json结构
    /**
     * The only field that changes after construction, through setChecked.
     */
    private boolean checked;//是否被选中,默认为否
    /**
     *
     * @param type ,消息类型
     * @param content, 消息内容
     */
    public ShareItem(MessageType type, String content) {
        this.type = type;
        this.content = content;
        this.checked = false;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public MessageType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
