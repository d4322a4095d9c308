package cn.weldalor.chat;

public enum MessageType {
	/*
	 * 普通消息――单双聊
	 */
	kUnknown(-1),
	kText(1),
	kPicture(2),
	kVoice(3),
	kShareGroup(4),
	kCheckInMessage(5),
	kShareTeacher(6),
	kShareCheckInGroup(7),
	kPalFishLink(8),//链接
    kTransfer(9),//红包
    kSharePodcast(10),//分享文章
	kRecommendPodcast(11),// 文章推荐
	kShareCourseOld(12),//分享课程
	kShareCourse(13),//分享课程
    kShareNote(14),//分享消息
	kShareBanner(15),//广告分享
	kPalFishCard(16),//名片分享
	kCheckInShare(17),// 晒打卡分享
	kDirectBroadcastingShare(18),// 直播课分享
	kShareCourseSpecial(19),// 分享专题
	kShareCourseCategory(20),// 分享分类
	kShareAlbum(21),// 分享专辑名片
	kShareProgram(22),// 分享直播课名片
	kShareOfficialCourse(23), // 分享体系课
	kFlashCard(24),// 分享闪卡
    kShareCourseClass(25),// 分享课程课节
	kCommonLink(26), // 通用链接
	kCheckInRedPaper(27), // 打卡红包


	/*
	 * 提示消息
	 */
	 kVoiceCall(101), // 语音通话
	 kTip(102), // tip
	 kLiveCastAlert(103), //直播即将开始提示

	/*
	 * 未关注用户的动态
	 */
	kFollowedPodcastMessage(10001), // 关注用户发表文章
	/*
	 * 文章下其他人发表评论 也包括用户自己评论
	 */
	kPodcastCommentMessage(10002), // 文章下评论
	/*
	 * 笔记被评论、讲解单评论、用户关注了我、笔记或文章被点赞 不会同时获取, 都通过CommentMessageManager管理
	 */
	kNoteCommentMessage(10003), // 笔记下评论
	kProgramComment(10005), // 直播课评论
	kDirectBroadcastingComment(10006), // 直播课评论
    kCourseComment(10007),//课程评论
	kFollowMessage(10008),//关注了我
	kLikeMessage(10009),//点赞
	kFollowedPodcastMessagePictureBook(10010),//关注用户发表带图绘本
	kGeneralComment(10011), // 通用评论
	/*
	 * 奖杯等获取
	 */
	kBadgeGainMessage(20001), // 获得奖杯
	kCouponGainMessage(20002), // 获得优惠券
	kOfficialCourseLevelUpdate(20003), // 体系课升段通知
	kPrepareLessonCommand(21001), //预备课通知
    kHangUpCallAlertMessage(20004), //语音通话结束提示
	/*
	 * 群组操作提示
	 */
	kGroupRemoveMember(1001), // 踢人
	kGroupInfoChanged(1002), // 群信息更新
	kGroupApplyMessage(1003),// 群申请
	
	/*
	 * 直播课相关消息
	 */
    kStartDirectBroadcasting(1101),
    kStopDirectBroadcasting(1102),
    kMemberUpdate(1103),
    kKickedFromRoom(1104),
    kDirectBroadcastRoomInfoUpdate(1105),
	kDirectBroadcastingNewQuestion(1106),
	kDirectBroadcastingAnswerQuestion(1107),
	kDirectBroadcastingCloseQuestion(1108),

	/*
	 * 多人房间消息
	 */
	kMultiRoomInfoUpdate(1201),
	kMultiRoomAddStar(1202),

    kReportLog(23001),

	/*
	 * shell
	 */
	// 好友分享了一本书 1000001
	kReadingProductShare(1000001),
	// 好友上传了一本新书 1000002
	kReadingProductNew(1000002),
	// 临近节假日提醒好友点赞 1000003
	kReadingProductLike(1000003),
	// 视听专区：邀请好友 1000004
	kReadingInviteFriends(1000004),
    // 一个才艺秀 1000005
    kReadingTalentShow(1000005),
	//	视听专区：老师上传推荐产品，通知好友 1000006
	kReadingNewProductRemind(1000006),
	// 红包
	kShellRedPager(1000007),
	// 红包到账通知
	kShellRedPagerNotice(1000008),
	// 好友成为付费会员通知 1000009
	kFriendsBeVipNotice(1000009);


    private int value;
	MessageType(int value) {
		this.value = value;
	}

	public static MessageType fromValue(int value) {
		// 带绘本的文章提醒按 10001 处理
		if (value == kFollowedPodcastMessagePictureBook.getValue()) {
			return kFollowedPodcastMessage;
		}
		for (MessageType type : MessageType.values()) {
			if (type.value == value) {
				return type;
			}
		}

		return kUnknown;
	}

    public int getValue() {
        return value;
    }

}
