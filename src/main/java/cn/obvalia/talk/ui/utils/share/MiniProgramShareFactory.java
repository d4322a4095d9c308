/*
 * Builds a WeChat mini-program share object from a Params bag by copying the page URL,
 * mini-program id and path, and it always requests a share ticket.
 */
package cn.obvalia.talk.ui.utils.share;

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

import cn.cydevex.data.Params;

/**
 * 微信小程序分享
 */
public class MiniProgramShareFactory {

    /**
     * 构建小程序
     * 配置启动微信小程序的参数，微信小程序分享的时候需要，包括配置原始小程序id和进入到小程序的某个特定页面。
     *
     * @return WXMiniProgramObject
     */
    public static WXMiniProgramObject buildMiniProgram(Params params) {
        WXMiniProgramObject wxMiniProgramObject = new WXMiniProgramObject();
        // Each key is read with an empty-string default argument.
        wxMiniProgramObject.webpageUrl = params.getString("url","");
        wxMiniProgramObject.userName = params.getString("miniprogram_id","");
        wxMiniProgramObject.path = params.getString("miniprogram_path","");
        wxMiniProgramObject.withShareTicket = true;
        return wxMiniProgramObject;
    }
}
