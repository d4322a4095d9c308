/*
 * Builds the URLs of in-app H5 pages: each constant maps to a path on the base domain from
 * ShareUrl.getDomain(false), so the configured "share_domain" is ignored and only ApiHelper.env
 * picks the test or production host. A few pages carry %d placeholders that callers fill with
 * integers, and kReadReport and kShareInPlayer also get the h_sub_src tracking parameter.
 * appendSourceParam is shared with ShareUrl.
 */
package cn.obvalia.talk.share;

import android.text.TextUtils;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;

/**
 * 拼接h5页
 */
public enum WebPage {
    kKnowCheckInGroup,
    kExperienceRule,
    kPrivacyPolicy,
    kTalentShowInstruction,
    kPictureBookContestWorkDetail,
    kUserScoreGuidance,//积分指南
    kUserQuestion,
    kUserWXFollow,
    kExpRankList,
    kInvitePage,//邀请好友
    kInviteTeacherPage,
    kErrorBook,
    kReadReport,
    kGroupRules,
    kFlowerRules, //红花规则
    kClassroomWeekRankRule,
    kClassroomTotalRankRule,
    kUserMyLevel,
    kShareInPlayer,
    kClassRankRule,
    kMyShell,
    kReadRule,//读书规则
    kReadRank,//读书排行榜
    kReadRankRule,//读书排行榜规则
    ;

    private static String getBaseUrl() {
        // false skips the online "share_domain" override, unlike share links.
        return ShareUrl.getDomain(false);
    }

    public String getUrl() {
        String path;
        switch (this) {
            case kKnowCheckInGroup:
                // Chinese display gets the Chinese help page, any other language the _en variant.
                path = DisplayUtil.isChinese() ? "/klian/web/appsite/help/dakagroup.html" :
                        "/klian/web/appsite/help/dakagroup_en.html";
                return getBaseUrl() + path;
            case kExperienceRule:
                return getBaseUrl() + "/klian/web/dist/picturebook/integration_rule.html";
            case kPrivacyPolicy:
                return getBaseUrl() + "/klian/html/help/privacy.html";
            case kTalentShowInstruction:
                return getBaseUrl() + "/klian/web/dist/picturebook/seek.html";
            case kPictureBookContestWorkDetail:
                return getBaseUrl() +
                        "/klian/web/dist/picturebook/contest/contest_product.html?uid=%d&submit=1";
            case kUserWXFollow:
                return getBaseUrl() + "/klian/web/dist/m/reading/bind-wechat.html";
            case kUserQuestion:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/FAQ.html";
            case kUserScoreGuidance:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/voice_score.html";
            case kExpRankList:
                // kMyShell returns this same URL.
                return getBaseUrl() + "/klian/web/dist/picturebook/rank/shell_rank.html";
            case kInvitePage:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/voice_invite.html";
            case kInviteTeacherPage:
                return getBaseUrl() + "/klian/web/dist/m/school/invite-teacher.html";
            case kErrorBook:
                return getBaseUrl() + "/klian/web/dist/picturebook/mobile/game_pkerror.html";
            case kReadReport:
                return appendSourceParam(getBaseUrl() + "/klian/web/dist/picturebook/mobile/read_report.html");
            case kGroupRules:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/class_rule.html";
            case kFlowerRules:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/redflower_rule.html";
            case kClassroomWeekRankRule:
                // The same page as kClassroomTotalRankRule, told apart only by the source value.
                return getBaseUrl() + "/klian/web/dist/picturebook/help/class_rank_rule.html?source=week";
            case kClassroomTotalRankRule:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/class_rank_rule.html?source=total";
            case kUserMyLevel:
                return getBaseUrl() + "/klian/web/dist/picturebook/group/redflower_grade.html";
            case kShareInPlayer:
                // Three integer placeholders are left for the caller; h_sub_src is appended after
                // them.
                return appendSourceParam(getBaseUrl() + "/klian/web/dist/picturebook/mobile/song_share.html?audioid=%d&audiotype=%d&albumid=%d");
            case kClassRankRule:
                return getBaseUrl() + "/klian/web/dist/picturebook/help/classroom_rank_rule.html";
            case kMyShell:
                return getBaseUrl() + "/klian/web/dist/picturebook/rank/shell_rank.html";
            case kReadRule: //读书规则
                return getBaseUrl() + "/klian/web/dist/m/reading/read-rules.html";
            case kReadRank: //读书排行榜
                return getBaseUrl() + "/klian/web/dist/m/reading/rank-list.html?level=%d";
            case kReadRankRule://读书排行榜规则
                return getBaseUrl() + "/klian/web/dist/m/reading/read-list-rule.html";
            default:
                // Every constant has a case; a constant added without one would return an empty
                // string.
                return "";
        }
    }

    /*H5页面添加渠道追踪参数*/
    public static String appendSourceParam(String url) {
        // A null or empty URL is returned unchanged, with no parameter added.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        if (url.contains("?")) {
            builder.append("&h_sub_src=");
        } else {
            builder.append("?h_sub_src=");
        }
        // The sub source is read on every call and appended as returned, with no URL encoding.
        builder.append(AppComponents.getVipInfo().getSubSource());
        return builder.toString();
    }

}
