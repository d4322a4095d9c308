/*
 * While no account is logged in, reads the first clipboard item and asks the server what it is,
 * then acts on the answer. An invite code is bound as a referral, a group invitation opens a join
 * prompt, and an exchange code opens a VIP exchange dialog. Each of these paths clears the
 * clipboard first, so a later checkClipboard finds empty text and stops. All dialogs use the
 * activity passed to the constructor, and the dialog paths return early once it is destroyed.
 */
package com.alvevel.reading.app.home.guide;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.app.home.ui.InviteResultDlg;
import com.alvevel.reading.user.profile.ReferralRequests;
import com.alvevel.reading.vip.model.VipCodeHelper;
import com.alvevel.reading.vip.ui.VipExchangeDlg;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipboardInviteHandler {

    private final Activity activity;

    public ClipboardInviteHandler(Activity activity) {
        this.activity = activity;
    }

    public void checkClipboard() {
        if (AppComponents.getAccountManager().isLoggedIn()) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        ClipData primaryClip = clipboard.getPrimaryClip();
        int itemCount = primaryClip == null ? 0 : primaryClip.getItemCount();

        if (itemCount == 0) {
            return;
        }

        CharSequence text = primaryClip.getItemAt(0).getText();
        // Skips empty text and anything over 50 characters, so long clipboard content is never
        // sent to the resolve endpoint.
        if (text == null || text.length() == 0 || text.length() > 50) {
            return;
        }

        // Final so the exchange-code branch can pass the same text from inside the nested
        // listener.
        final String key = text.toString();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("key", key);
        } catch (JSONException ignore) {
            return;
        }

        ApiHelper.sendRequest("/ugc/shear/plate/resolve", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                try {
                    if (task.result.success) {
                        JSONObject eng = task.result.data.optJSONObject("ent");
                        if (eng == null) {
                            return;
                        }
                        // optInt yields 0 for a missing type, which matches no branch and does
                        // nothing.
                        int eng_type = eng.optInt("type");
                        if (eng_type == 1) {
                            // meta is a JSON string inside ent. Malformed meta throws
                            // JSONException, which the outer catch only logs.
                            JSONObject metaData = new JSONObject(eng.optString("meta"));
                            String inviteCode = metaData.optString("code");
                            handleInviteCode(inviteCode);
                        } else if (eng_type == 2) {
                            JSONObject groupData = new JSONObject(eng.optString("meta"));
                            GroupInfo groupInfo = new GroupInfo();
                            groupInfo.parseInfo(groupData);
                            showInviteTip(groupInfo);
                        } else if (eng_type == 3) {
                            // Codes are checked only for accounts that are already VIP, and a
                            // failed check is dropped by the empty onError.
                            if (!AppComponents.getVipInfo().isVip()) {
                                return;
                            }
                            VipCodeHelper.checkExchangeCode(key, new VipCodeHelper.ExchangeListener() {
                                @Override
                                public void onSuccess(String vipText) {
                                    showVipExchange(key, vipText);
                                }

                                @Override
                                public void onError(String msg) {

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the clipboard before showing the dialog. Confirming redeems the same code that was
     * resolved, and cancelling only shows a toast.
     */
    private void showVipExchange(final String code, String vipText) {

        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        clearClipboard();
        VipExchangeDlg.show(activity, vipText, new VipExchangeDlg.ExchangeDialogListener() {
            @Override
            public void onExchangeConfirmed() {
                VipCodeHelper.useExchangeCode(code);
            }

            @Override
            public void onExchangeCancelled() {
                cn.cydevex.util.ToastUtil.show(R.string.vip_exchange_cancel);
            }
        });
    }

    /**
     * Shows a non-cancellable prompt naming the group, with a 16sp title and custom confirm text.
     * Confirming opens the join request screen for the group's dialog id.
     */
    private void showInviteTip(final GroupInfo groupInfo) {

        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        clearClipboard();
        String content = activity.getString(R.string.class_invite_tip, groupInfo.getGroupName());
        String okString = activity.getString(R.string.class_invite_tip_confirm_btn);
        SDAlertDlg dlg = SDAlertDlg.showDlg(content, activity, new SDAlertDlg.SDAlertDlgClickListener() {

            @Override
            public void onAlertDlgClicked(boolean confirmed) {
                if (confirmed) {
                    GroupApplyActivity.openFromContext(activity, groupInfo.getDialogId());
                }
            }
        });
        if (dlg != null) {
            TextView tv = dlg.findViewById(R.id.title);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            dlg.setCancelable(false);
            dlg.setConfirmText(okString);
        }
    }

    /**
     * Replaces the clip with empty plain text, which makes the length check in checkClipboard
     * return early next time.
     */
    private void clearClipboard() {
        ClipboardManager mgr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        mgr.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /**
     * Both analytics events and the clipboard clearing happen before binding, whatever its
     * outcome. The result dialog appears only for VIP accounts, and any bind error is shown as a
     * toast.
     */
    private void handleInviteCode(String inviteCode) {
        ShareReport.reportEvent(activity, "Main_Page", "确认邀请关系");
        ShareReport.reportEvent(activity, "Main_Page", "邀请码识别弹出");
        clearClipboard();

        ReferralRequests.bindReferCode(inviteCode, new ReferralRequests.ReferralBindCallback() {
            @Override
            public void onBound(String title, String desc, String button) {
                if (AppComponents.getVipInfo().isVip()) {
                    InviteResultDlg.show(activity, title, desc, button);
                }
            }

            @Override
            public void onError(String errorMessage) {
                ToastUtil.show(errorMessage);
            }
        });
    }
}
