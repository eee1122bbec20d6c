/*
 * Event names and parameter keys for analytics, kept as string constants in one class with no
 * behaviour of its own. Callers pass them to the AnalyticsLogger methods. In FlurryAnalytics, the
 * fragment-scoped methods add an underscore and the fragment's getSimpleName() value to these
 * names, and page names get a "pv_" prefix in logPvEvent. The two activity suffixes already begin
 * with an underscore, so they can be appended directly. Changing a value renames the event as
 * reported, so data logged under the old name no longer matches.
 */
package me.papa.analytics;

/**
 * Every member is a public static final String, so each value is a compile-time constant inlined
 * into callers; a changed value takes effect there only once those callers are rebuilt.
 */
public class AnalyticsDefinition {

    // common
    public static final String PARAM_GOTOPAGE_NAME = "gotoPage";
    /**
     * Unlike the click values further down, PARAM_NAME and PARAM_VALUE carry no "c_" prefix.
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_VALUE = "value";
    public static final String GOTOPAGE = "gotoPage";

    // Activity suffixes
    public static final String HOMEACTIVITY = "_HomeActivity";
    public static final String CROPPERACTIVITY = "_CropperActivity";


    /**
     * SELECTCATEGORY_NONE is SELECTCATEGORY with "_none" appended.
     */
    public static final String SELECTCATEGORY = "selectcategory";
    public static final String SELECTCATEGORY_NONE = "selectcategory_none";
    /**
     * Passed to logOnLoadMore, LOADMORE becomes "loadmore_" plus the fragment's simple name, e.g.
     * "loadmore_HomeFragment" when that name is HomeFragment.
     */
    public static final String LOADMORE = "loadmore";
    public static final String REFRESH = "refresh";
    public static final String PARAM_PLAY = "play";

    // OnClick Event
    public static final String C_UPDATE = "c_update";
    public static final String C_SEARCH = "c_search";
    /**
     * Passed to logOnClick with a fragment whose simple name is PlayerFragment, C_PLAY is reported
     * as "c_play_PlayerFragment".
     */
    public static final String C_PLAY = "c_play";
    public static final String C_PLAY_PREVIOUS = "c_play_previous";//上一个
    public static final String C_PAUSE = "c_pause";//暂停
    public static final String C_PLAY_NEXT = "c_play_next";//下一个
    public static final String C_STOP = "c_stop";//停止
    public static final String C_PLAY_LIST = "c_play_list";//播放列表
    public static final String C_DRAG_SEEKBAR = "c_drag_seekbar";

    public static final String C_HOT = "c_hot";//热门
    public static final String C_NEW = "c_new";//新鲜
    public static final String C_NEARBY = "c_nearby";//附近
    public static final String C_BACK = "c_back";//返回键

    public static final String C_DOWNLOAD = "c_download";
    public static final String C_REVIEW = "c_review";
    public static final String C_COMMENT = "c_comment";

    /**
     * C_BLACK_CANCEL and C_BLACK_CONFIRM share the "c_black_" stem and differ only in the last
     * word.
     */
    public static final String C_REPORT = "c_report";
    public static final String C_BLACK_CANCEL = "c_black_cancel";//取消
    public static final String C_BLACK_CONFIRM = "c_black_confirm";//确认

    /**
     * C_CYCLE and C_CANCEL_CYCLE form a pair; the second value inserts "cancel_" right after the
     * "c_" prefix.
     */
    public static final String C_CYCLE = "c_cycle";
    public static final String C_CANCEL_CYCLE = "c_cancel_cycle";

    /**
     * The "c_detail_" group; C_DETAIL_FOLLOW and C_DETAIL_UNFOLLOW further down use the same stem.
     */
    public static final String C_DETAIL_AVATAR = "c_detail_avatar";
    public static final String C_DETAIL_PHOTO = "c_detail_photo";
    public static final String C_DETAIL_SLIDE = "c_detail_slide";
    public static final String C_DETAIL_BUTTON = "c_detail_button";
    public static final String C_PHOTO = "c_photo";
    public static final String C_PHOTO_DETAIL = "c_photo_detail";
    public static final String C_CLEAN_CACHE = "c_clean_cache";


    public static final String C_COMMENT_AVATAR = "c_comment_avatar";
    public static final String C_BANNER = "c_banner";
    public static final String C_CURRENCY = "c_currency";
    public static final String C_LOG_OUT = "c_log_out";
    public static final String C_CROP_DONE = "c_crop_done";
    public static final String C_DETAIL_UNFOLLOW = "c_detail_unfollow";
    public static final String C_FAVOR_LIST_MORE = "c_favor_list_more";
    public static final String C_RECORDING = "c_recording";
    public static final String C_POST = "c_post";
    public static final String C_CO_PUBLISH = "c_co_publish";
    /**
     * Same pairing shape as C_CYCLE: the cancel value inserts "cancel_" after "c_", as C_LIKED and
     * C_CANCEL_LIKED do below.
     */
    public static final String C_LIKE_POST = "c_like_post";
    public static final String C_CANCEL_LIKE_POST = "c_cancel_like_post";
    public static final String C_EDITOR_AVATAR = "c_editor_avatar";
    /**
     * The "c_profile_" values continue with C_PROFILE_FOLLOW and C_PROFILE_UNFOLLOW a few lines
     * down.
     */
    public static final String C_PROFILE_NAV_ALBUM = "c_profile_nav_album";
    public static final String C_PROFILE_NAV_POST = "c_profile_nav_post";
    public static final String C_DETAIL_FOLLOW = "c_detail_follow";
    public static final String C_PROFILE_FOLLOW = "c_profile_follow";
    public static final String C_PROFILE_UNFOLLOW = "c_profile_unfollow";

    public static final String C_TIMELINE_RELATED_POST = "c_timeline_related_post";
    /**
     * The network name follows "c_share_" directly, and each cancel form joins "cancel" to it with
     * no separator, e.g. "c_share_cancelsina" beside "c_share_sina".
     */
    public static final String C_SHARE_SINA = "c_share_sina";//新浪微博
    public static final String C_SHARE_WECHAT = "c_share_wechat";// 微信好友
    public static final String C_SHARE_CANCELSINA = "c_share_cancelsina";//新浪微博(取消)
    public static final String C_SHARE_CANCELWECHAT = "c_share_cancelwechat";// 微信好友(取消)
    public static final String C_SHARE_CANCELQZONE = "c_share_cancelqzone";//空间(取消)
    public static final String C_SHARE_CANCELRENREN = "c_share_cancelrenren";//人人(取消)
    public static final String C_SHARE_CANCELTXWB = "c_share_canceltxwb";//腾讯微博(取消)
    public static final String C_LIKED = "c_liked";
    public static final String C_CANCEL_LIKED = "c_cancel_liked";
    public static final String C_FOLLOW = "c_follow";
    public static final String C_UNFOLLOW = "c_unfollow";
    public static final String C_TIMELINE = "c_timeline";
    public static final String C_FANSLIST = "c_fanslist";
    public static final String C_FOLLOWLIST = "c_followlist";
    public static final String C_MESSEAGE = "c_messeage";
    /**
     * The "c_inbox_" values extend C_INBOX with one more word after an underscore.
     */
    public static final String C_INBOX = "c_inbox";
    public static final String C_INBOX_NEARBY = "c_inbox_nearby";
    public static final String C_INBOX_CONTENT = "c_inbox_content";
    public static final String C_INBOX_PROFILE = "c_inbox_profile";

    public static final String C_SETTING_INBOX = "c_setting_inbox";
    public static final String C_SETTING_PUSH = "c_setting_push";
    public static final String C_SETTING = "c_setting";
    public static final String C_AVATAR = "c_avatar";
    public static final String C_CANCEL_BANNER = "c_cancel_banner";
    public static final String C_MORE = "c_more";
    public static final String C_BINDING = "c_binding";
    public static final String C_AUTHENTICATION = "c_authentication";
    public static final String C_ACCOUNT_CERTIFICATION = "c_account_certification";
    public static final String C_SELF = "c_self";
    public static final String C_MORE_ADDRESSLIST = "c_more_addresslist";
    public static final String C_MORE_QQ_FRIEND = "c_more_qq_friend";
    public static final String C_INVITE = "c_invite";
    public static final String C_HOME_RECOMMEND = "c_home_recommend";
    public static final String C_MORE_TOP_CHANNEL = "c_more_top_channel";
    public static final String C_MORE_TOP_PROFILE = "c_more_top_profile";
    public static final String C_MORE_REPORT = "c_more_report";
    public static final String C_MORE_REPORT_CONFIRM = "c_more_report_confirm";
    public static final String C_MORE_COPYCLICK = "c_more_copyclick";
    public static final String C_MORE_DOWNLOAD = "c_more_download";
    public static final String C_MORE_DELETE = "c_more_delete";
    public static final String C_DRAFT = "c_draft";
    public static final String C_FEEDCARD_BANNER = "c_feedcard_banner";
    public static final String C_SHARE_TXWB = "c_share_txwb";//腾讯微博
    public static final String C_SHARE_QZONE = "c_share_qzone";//空间
    public static final String C_SHARE_RENREN = "c_share_renren";//人人
    public static final String C_SHARE = "c_share";//分享键
    public static final String C_HANDSETVOICE = "c_handsetvoice_switch";
    public static final String C_CANCEL_HANDSETVOICE = "c_cancel_handsetvoice";
    /**
     * Start/stop pair differing only in the verb after "c_".
     */
    public static final String C_START_RANDOM_PLAY = "c_start_random_play";
    public static final String C_STOP_RANDOM_PLAY = "c_stop_random_play";
    public static final String C_ALBUM = "c_album";
    public static final String C_MORE_WEIBO = "c_more_weibo";
    public static final String C_MORE_WECHATFRIEND = "c_more_wechatfriend";
    public static final String C_MORE_WECHATCIRCLE = "c_more_wechatcircle";
    public static final String C_REFER = "c_refer";
    /**
     * The "c_channel_" values; C_CHANNEL below holds their shared stem.
     */
    public static final String C_CHANNEL_SETTING = "c_channel_setting";
    public static final String C_CHANNEL_SUBSCRIBE = "c_channel_subscribe";
    public static final String C_SUBSCRIBE = "c_subscribe";
    public static final String C_CHANNEL_DETAIL = "c_channel_detail";
    public static final String C_FOLLOW_CHANNEL = "c_follow_channel";
    public static final String C_UNFOLLOW_CHANNEL = "c_unfollow_channel";
    public static final String C_CHANNEL_HOME = "c_channel_home";
    public static final String C_CHANNEL_TIMELINE = "c_channel_timeline";
    /**
     * The constant name lacks the C_ prefix, but its value still begins with "c_".
     */
    public static final String CHANNEL_HEADER_AD = "c_channel_header_ad";
    public static final String C_CHANNEL_CREATE = "c_channel_create";
    public static final String C_CHANNEL_STICK = "c_channel_stick";
    public static final String C_USER_NEARBY = "c_user_nearby";
    public static final String C_CHANNEL = "c_channel";
    public static final String C_DISCOVERY = "c_discovery";
    public static final String C_XIAMI_MUSIC_SELECT = "c_xiami_music_select ";
    public static final String C_RECOMMEND_MUSIC_SELECT = "c_recommend_music_select ";
    public static final String C_LOCAL_MUSIC_SELECT = "c_local_music_select ";

    public static final String C_RECOMMEND_CHANNEL = "recommend_channel";
    public static final String C_CHANNEL_CANCEL_STICK = "c_channel_cancel_stick";
    public static final String C_FAVOR_POST = "c_favor_post";

    public static final String C_PUBLISH = "c_publish";
    public static final String C_PUBLISH_SUBMIT = "c_publish_submit";

    /**
     * The only value here with a "dc_" prefix instead of "c_".
     */
    public static final String DC_LIKE = "dc_like";
    /**
     * C_RETURN_CANCEL, C_RETURN_SAVE and C_RETURN_RE share the "c_return_" stem.
     */
    public static final String C_RETURN_CANCEL = "c_return_cancel";
    public static final String C_RETURN_SAVE = "c_return_save";


    public static final String C_RETURN_RE = "c_return_re";



    public static final String PUSH_RECEIVED = "push_received";
    /**
     * Ends with an underscore, so it works as a prefix: appending an id such as "42" gives
     * "c_push_consume_42".
     */
    public static final String C_PUSH_CONSUME = "c_push_consume_";
}
