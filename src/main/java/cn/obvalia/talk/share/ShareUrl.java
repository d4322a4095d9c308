/*
 * Builds share link templates: each constant maps to a path on the share domain, either with
 * format placeholders (%s, %d) for callers to fill with String.format or ending in "=" so an id
 * can be appended. The domain comes from the online config's "share_domain" when set, otherwise
 * the test host when ApiHelper.env is 2, otherwise the production host. Some entries pass through
 * WebPage.appendSourceParam to add the h_sub_src tracking parameter.
 */
package cn.obvalia.talk.share;

import android.text.TextUtils;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

/**
 * 分享链接
 */
public enum ShareUrl {
    kCourseShareUrl,
    kShareLogoUrl,
    kBounesShareLogoUrl,
    kGroupShareBaseUrl, //口袋群体验课分享
    kClassShareBaseUrl,//班级分享
    kTeacherShareBaseUrl,//教师分享
    kPodcastShareUrl,//播客分享
    kNoteShareUrl,//课程笔记分享
    kShareOrderRecordUrl,//分享老师成绩单
    kCheckInShareBaseUrl,//分享打卡
    kShareDirectBroadcasting,//分享直播间
    kShareCourseCategory,//课程分类分享
    kShareCourseSpec,//课程专题分享
    kShareAlbum,//分享专辑
    kShareProgram,//分享节目
    kSharePictureBookProduct,//分享读书产物
    kSharePictureBookApp,//分享读书app
    kSharePictureBookAppWithCode,//分享读书app并带有邀请码
    kSharePictureBook,//分享一本绘本
    kShareHomework,//分享作业
    kShareInviteTeacher,//分享邀请老师
    kShareVip,//分享VIP
    kShareVipBook,//分享VIP阅读书籍
    ;

    /**
     * With useCustomDomain false the config value is ignored; WebPage calls it that way, while
     * share links here pass true. A set config value takes priority over the env check.
     */
    static String getDomain(boolean useCustomDomain) {
        String domain = AppComponents.getOnlineConfig().getString("share_domain");
        if (useCustomDomain && !TextUtils.isEmpty(domain)) {
            return domain;
        }
        // An env equal to 2 selects the test host; any other value gives the production host.
        if (ApiHelper.env == 2) {
            return "https://test.share-site.example";
        }
        return "https://www.share-site.example";
    }

    /**
     * Share links honour the configured "share_domain" override.
     */
    static String getDefaultDomain() {
        return ShareUrl.getDomain(true);
    }

    public String getUrl() {
        switch (this) {
            case kCourseShareUrl:
                return getDefaultDomain() + "/klian/web/dist/mobile/course/course.html?id=%s&refer=%s";
            case kShareLogoUrl:
                // A fixed image URL with no placeholders.
                return getDefaultDomain() + "/klian/html/img/picturebook/share_logo.png";
            case kBounesShareLogoUrl:
                return getDefaultDomain() + "/klian/html/img/bounesShare.png";
            case kGroupShareBaseUrl:
                return getDefaultDomain() + "/klian/web/share/appsite003/appsite003.html?id=%s&name=%s";
            case kClassShareBaseUrl:
                return getDefaultDomain() + "/klian/web/dist/m/school/student.html?uid=%s&dialogid=%s";
            case kTeacherShareBaseUrl:
                return getDefaultDomain() + "/klian/web/share/teacher_share.html?id=%s&uid=%s";
            case kCheckInShareBaseUrl:
                return getDefaultDomain() +
                        "/klian/web/share/daka.html?name=%s&days=%s&time=%s&curtime=%s&tname=%s&uid=%s";
            case kPodcastShareUrl:
                // The URL already contains "?", so h_sub_src is joined with "&" after the %d
                // placeholders, which callers must fill with integer arguments.
                return WebPage.appendSourceParam(getDefaultDomain() +
                        "/klian/web/share/boke/boke.html?id=%d&src=%d");
            case kNoteShareUrl:
                // Ends in "id=", so the caller appends the id directly instead of formatting.
                return getDefaultDomain() + "/klian/web/share/note/note.html?id=";
            case kShareOrderRecordUrl:
                return getDefaultDomain() + "/klian/web/share/record/record.html?uid=%s&oid=%s";
            case kShareDirectBroadcasting:
                return getDefaultDomain() + "/klian/web/dist/mobile/live/live.html?id=%s&uid=%s";
            case kShareCourseSpec:
                return getDefaultDomain() + "/klian/web/share/courselist.html?type=";
            case kShareCourseCategory:
                return getDefaultDomain() + "/klian/web/share/coursetype.html?id=";
            case kShareAlbum:
                return getDefaultDomain() + "/klian/web/share/album.html?id=";
            case kShareProgram:
                return getDefaultDomain() + "/klian/web/share/program.html?id=";
            case kSharePictureBookProduct:
                return WebPage.appendSourceParam(getDefaultDomain() + "/klian/web/dist/m/reading/read-share.html?productid=%s&bookid=%s&official=%s&uid=%s");
            case kSharePictureBook:
                return WebPage.appendSourceParam(getDefaultDomain() + "/klian/web/dist/picturebook/picturebook_share.html?uid=%s&bookid=%s");
            case kSharePictureBookApp:
                // %d needs an integer argument; passing a String throws
                // IllegalFormatConversionException when formatted.
                return WebPage.appendSourceParam(getDefaultDomain() + "/klian/web/dist/picturebook/picture_invitation.html?uid=%d");
            case kSharePictureBookAppWithCode:
                return WebPage.appendSourceParam(getDefaultDomain() + "/klian/web/dist/picturebook/picture_invitation.html?uid=%d&code=%s");
            case kShareHomework:
                return getDefaultDomain() + "/klian/web/dist/picturebook/homework/homework.html?workid=%s";
            case kShareInviteTeacher:
                return getDefaultDomain() + "/klian/web/dist/picturebook/group/download.html?uid=%d";
            case kShareVip:
                return getDefaultDomain() + "/klian/web/dist/m/reading/vip-share.html?uid=%d";
            case kShareVipBook:
                return getDefaultDomain() + "/klian/web/dist/m/picture/book-share.html?bookid=%d&uid=%d";
            default:
                // Every current constant has a case; a constant added without one would return an
                // empty string.
                return "";
        }
    }
}
