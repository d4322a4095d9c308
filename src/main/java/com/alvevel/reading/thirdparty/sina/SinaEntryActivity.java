/*
 * Short-lived activity for Weibo SDK share results: onCreate hands its launch intent to
 * WeiboHelper with itself as the response handler, then finishes, and onResponse forwards each
 * result to the app's share helper.
 */
package com.alvevel.reading.thirdparty.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.utils.WeiboHelper;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class SinaEntryActivity extends Activity implements IWeiboHandler.Response {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    WeiboHelper.getInstance().handleResponse(intent, this);
    finish();
  }

  @Override
  public void onResponse(BaseResponse baseResponse) {
    AppComponents.getShareHelper().onResponse(baseResponse);
  }
}
