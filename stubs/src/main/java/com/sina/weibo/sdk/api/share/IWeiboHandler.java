/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, not on a public registry): the handler an
 * activity implements to receive the Weibo app's answer to a share.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
