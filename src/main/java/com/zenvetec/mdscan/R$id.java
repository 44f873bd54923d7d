/*
 * Holds integer identifier constants as public static final int fields of the final class R$id,
 * which other code reads as R$id.name. The 187 values run without a gap from 0x7f0a0460 to
 * 0x7f0a051a, and each field is one above the field before it in name order, so no two fields here
 * share a value. Every value carries the upper half 0x7f0a, while R$layout, R$string and R$style
 * use 0x7f0d, 0x7f13 and 0x7f14, so a value from one class never equals a value from another. The
 * class keeps no state and has no methods, so there is no call order to follow.
 */
package com.zenvetec.mdscan;

/**
 * Only static constants live here. Because they are compile-time constants, the Java compiler
 * copies each value into every class that reads it, so a changed number reaches a caller only
 * after that caller is compiled again.
 */
public final class R$id {
    /**
     * Lowest value in the class. Uppercase letters sort before the underscore, so the names with a
     * capital after the prefix come first: mbridgeAttached, mbridgeClicked and mbridgeDetached
     * take 0x0460, 0x0461 and 0x0462.
     */
    public static final int mbridgeAttached = 0x7f0a0460;
    public static final int mbridgeClicked = 0x7f0a0461;
    public static final int mbridgeDetached = 0x7f0a0462;
    /**
     * Its value follows from its position as the fourth field: 0x0460 plus 3 gives 0x0463.
     */
    public static final int mbridge_alertview_close_button = 0x7f0a0463;
    public static final int mbridge_alertview_contentview = 0x7f0a0464;
    public static final int mbridge_alertview_continue_button = 0x7f0a0465;
    public static final int mbridge_alertview_titleview = 0x7f0a0466;
    public static final int mbridge_animation_click_view = 0x7f0a0467;
    public static final int mbridge_bottom_finger_bg = 0x7f0a0468;
    public static final int mbridge_bottom_icon_iv = 0x7f0a0469;
    public static final int mbridge_bottom_item_rl = 0x7f0a046a;
    public static final int mbridge_bottom_iv = 0x7f0a046b;
    public static final int mbridge_bottom_play_bg = 0x7f0a046c;
    public static final int mbridge_bottom_ration = 0x7f0a046d;
    public static final int mbridge_bottom_title_tv = 0x7f0a046e;
    /**
     * R$layout has a field with this same name whose value is 0x7f0d0166, not 0x7f0a046f. Both are
     * plain ints, so passing one where the other is meant still compiles, and only the class
     * prefix at the call site tells them apart.
     */
    public static final int mbridge_bt_container = 0x7f0a046f;
    public static final int mbridge_bt_container_root = 0x7f0a0470;
    public static final int mbridge_center_view = 0x7f0a0471;
    public static final int mbridge_choice_frl = 0x7f0a0472;
    public static final int mbridge_choice_one_countdown_tv = 0x7f0a0473;
    public static final int mbridge_cta_layout = 0x7f0a0474;
    public static final int mbridge_ec_layout_center = 0x7f0a0475;
    public static final int mbridge_ec_layout_top = 0x7f0a0476;
    /**
     * The mbridge_full_ names form one run of thirteen values, from 0x0477 here to 0x0483 at
     * mbridge_full_tv_install.
     */
    public static final int mbridge_full_animation_content = 0x7f0a0477;
    public static final int mbridge_full_animation_player = 0x7f0a0478;
    public static final int mbridge_full_iv_close = 0x7f0a0479;
    public static final int mbridge_full_pb_loading = 0x7f0a047a;
    public static final int mbridge_full_player_parent = 0x7f0a047b;
    public static final int mbridge_full_rl_close = 0x7f0a047c;
    public static final int mbridge_full_rl_playcontainer = 0x7f0a047d;
    public static final int mbridge_full_tv_display_content = 0x7f0a047e;
    public static final int mbridge_full_tv_display_description = 0x7f0a047f;
    public static final int mbridge_full_tv_display_icon = 0x7f0a0480;
    public static final int mbridge_full_tv_display_title = 0x7f0a0481;
    public static final int mbridge_full_tv_feeds_star = 0x7f0a0482;
    public static final int mbridge_full_tv_install = 0x7f0a0483;
    public static final int mbridge_interstitial_iv_close = 0x7f0a0484;
    public static final int mbridge_interstitial_pb = 0x7f0a0485;
    public static final int mbridge_interstitial_wv = 0x7f0a0486;
    public static final int mbridge_iv_adbanner = 0x7f0a0487;
    public static final int mbridge_iv_adbanner_bg = 0x7f0a0488;
    public static final int mbridge_iv_appicon = 0x7f0a0489;
    public static final int mbridge_iv_close = 0x7f0a048a;
    public static final int mbridge_iv_flag = 0x7f0a048b;
    public static final int mbridge_iv_icon = 0x7f0a048c;
    public static final int mbridge_iv_iconbg = 0x7f0a048d;
    public static final int mbridge_iv_link = 0x7f0a048e;
    public static final int mbridge_iv_logo = 0x7f0a048f;
    public static final int mbridge_iv_pause = 0x7f0a0490;
    public static final int mbridge_iv_play = 0x7f0a0491;
    public static final int mbridge_iv_playend_pic = 0x7f0a0492;
    public static final int mbridge_iv_sound = 0x7f0a0493;
    public static final int mbridge_iv_sound_animation = 0x7f0a0494;
    public static final int mbridge_iv_vastclose = 0x7f0a0495;
    public static final int mbridge_iv_vastok = 0x7f0a0496;
    public static final int mbridge_layout_bottomLayout = 0x7f0a0497;
    public static final int mbridge_ll_loading = 0x7f0a0498;
    public static final int mbridge_ll_playerview_container = 0x7f0a0499;
    public static final int mbridge_lv_desc_tv = 0x7f0a049a;
    public static final int mbridge_lv_icon_iv = 0x7f0a049b;
    public static final int mbridge_lv_item_rl = 0x7f0a049c;
    /**
     * A name sorts ahead of every longer name that begins with it. So mbridge_lv_iv comes before
     * its _bg, _burl and _cover forms, and the four take 0x049d through 0x04a0.
     */
    public static final int mbridge_lv_iv = 0x7f0a049d;
    public static final int mbridge_lv_iv_bg = 0x7f0a049e;
    public static final int mbridge_lv_iv_burl = 0x7f0a049f;
    public static final int mbridge_lv_iv_cover = 0x7f0a04a0;
    public static final int mbridge_lv_sv_starlevel = 0x7f0a04a1;
    public static final int mbridge_lv_title_tv = 0x7f0a04a2;
    public static final int mbridge_lv_tv_install = 0x7f0a04a3;
    /**
     * The underscore sorts before the letter o, so this name comes ahead of mbridge_moreoffer_hls,
     * which gets the next value, 0x04a5.
     */
    public static final int mbridge_more_offer_ll_item = 0x7f0a04a4;
    public static final int mbridge_moreoffer_hls = 0x7f0a04a5;
    public static final int mbridge_my_big_img = 0x7f0a04a6;
    public static final int mbridge_native_ec_controller = 0x7f0a04a7;
    public static final int mbridge_native_ec_layer_layout = 0x7f0a04a8;
    public static final int mbridge_native_ec_layout = 0x7f0a04a9;
    public static final int mbridge_native_ec_rl = 0x7f0a04aa;
    public static final int mbridge_native_endcard_feed_btn = 0x7f0a04ab;
    public static final int mbridge_native_order_camp_controller = 0x7f0a04ac;
    public static final int mbridge_native_order_camp_feed_btn = 0x7f0a04ad;
    public static final int mbridge_native_pb = 0x7f0a04ae;
    public static final int mbridge_native_rl_root = 0x7f0a04af;
    /**
     * x sorts after the underscore, so the mbridge_nativex_ names follow every mbridge_native_
     * name. They start at 0x04b0, right after mbridge_native_rl_root at 0x04af.
     */
    public static final int mbridge_nativex_webview_layout = 0x7f0a04b0;
    public static final int mbridge_nativex_webview_layout_webview = 0x7f0a04b1;
    public static final int mbridge_order_view_h_lv = 0x7f0a04b2;
    public static final int mbridge_order_view_iv_close = 0x7f0a04b3;
    public static final int mbridge_order_view_lv = 0x7f0a04b4;
    public static final int mbridge_order_viewed_tv = 0x7f0a04b5;
    public static final int mbridge_playercommon_ll_loading = 0x7f0a04b6;
    public static final int mbridge_playercommon_ll_sur_container = 0x7f0a04b7;
    public static final int mbridge_playercommon_rl_root = 0x7f0a04b8;
    public static final int mbridge_progress = 0x7f0a04b9;
    /**
     * The prefix rule also sets this order: mbridge_progress, then mbridge_progressBar, then
     * mbridge_progressBar1 take 0x04b9, 0x04ba and 0x04bb.
     */
    public static final int mbridge_progressBar = 0x7f0a04ba;
    public static final int mbridge_progressBar1 = 0x7f0a04bb;
    public static final int mbridge_reward_bottom_layout = 0x7f0a04bc;
    public static final int mbridge_reward_bottom_widget = 0x7f0a04bd;
    public static final int mbridge_reward_choice_one_like_iv = 0x7f0a04be;
    public static final int mbridge_reward_click_tv = 0x7f0a04bf;
    public static final int mbridge_reward_cta_layout = 0x7f0a04c0;
    public static final int mbridge_reward_desc_tv = 0x7f0a04c1;
    public static final int mbridge_reward_end_card_item_iv = 0x7f0a04c2;
    public static final int mbridge_reward_end_card_item_title_tv = 0x7f0a04c3;
    public static final int mbridge_reward_end_card_like_tv = 0x7f0a04c4;
    public static final int mbridge_reward_end_card_more_offer_rl = 0x7f0a04c5;
    public static final int mbridge_reward_end_card_offer_title_rl = 0x7f0a04c6;
    public static final int mbridge_reward_header_layout = 0x7f0a04c7;
    public static final int mbridge_reward_icon_riv = 0x7f0a04c8;
    public static final int mbridge_reward_logo_iv = 0x7f0a04c9;
    public static final int mbridge_reward_popview = 0x7f0a04ca;
    public static final int mbridge_reward_root_container = 0x7f0a04cb;
    public static final int mbridge_reward_scale_webview_layout = 0x7f0a04cc;
    public static final int mbridge_reward_segment_progressbar = 0x7f0a04cd;
    public static final int mbridge_reward_stars_mllv = 0x7f0a04ce;
    public static final int mbridge_reward_title_tv = 0x7f0a04cf;
    public static final int mbridge_rl_content = 0x7f0a04d0;
    public static final int mbridge_rl_mediaview_root = 0x7f0a04d1;
    public static final int mbridge_rl_playing_close = 0x7f0a04d2;
    public static final int mbridge_sound_switch = 0x7f0a04d3;
    /**
     * The mbridge_splash_ names form one run of nineteen values, from 0x04d4 here to 0x04e6 at
     * mbridge_splash_tv_title.
     */
    public static final int mbridge_splash_feedback = 0x7f0a04d4;
    public static final int mbridge_splash_iv_foregroundimage = 0x7f0a04d5;
    public static final int mbridge_splash_iv_icon = 0x7f0a04d6;
    public static final int mbridge_splash_iv_image = 0x7f0a04d7;
    public static final int mbridge_splash_iv_image_bg = 0x7f0a04d8;
    public static final int mbridge_splash_iv_link = 0x7f0a04d9;
    public static final int mbridge_splash_landscape_foreground = 0x7f0a04da;
    public static final int mbridge_splash_layout_appinfo = 0x7f0a04db;
    public static final int mbridge_splash_layout_foreground = 0x7f0a04dc;
    public static final int mbridge_splash_topcontroller = 0x7f0a04dd;
    public static final int mbridge_splash_tv_adcircle = 0x7f0a04de;
    public static final int mbridge_splash_tv_adrect = 0x7f0a04df;
    public static final int mbridge_splash_tv_app_desc = 0x7f0a04e0;
    public static final int mbridge_splash_tv_appinfo = 0x7f0a04e1;
    public static final int mbridge_splash_tv_click = 0x7f0a04e2;
    public static final int mbridge_splash_tv_permission = 0x7f0a04e3;
    public static final int mbridge_splash_tv_privacy = 0x7f0a04e4;
    public static final int mbridge_splash_tv_skip = 0x7f0a04e5;
    public static final int mbridge_splash_tv_title = 0x7f0a04e6;
    public static final int mbridge_sv_starlevel = 0x7f0a04e7;
    public static final int mbridge_tag_icon = 0x7f0a04e8;
    public static final int mbridge_tag_title = 0x7f0a04e9;
    public static final int mbridge_temp_container = 0x7f0a04ea;
    /**
     * Uppercase V sorts before the underscore, so mbridge_textView comes ahead of
     * mbridge_text_layout. mbridge_textureview then follows at 0x04ed, because the underscore also
     * sorts before u.
     */
    public static final int mbridge_textView = 0x7f0a04eb;
    public static final int mbridge_text_layout = 0x7f0a04ec;
    public static final int mbridge_textureview = 0x7f0a04ed;
    public static final int mbridge_title_layout = 0x7f0a04ee;
    public static final int mbridge_top_control = 0x7f0a04ef;
    public static final int mbridge_top_finger_bg = 0x7f0a04f0;
    public static final int mbridge_top_icon_iv = 0x7f0a04f1;
    public static final int mbridge_top_item_rl = 0x7f0a04f2;
    public static final int mbridge_top_iv = 0x7f0a04f3;
    public static final int mbridge_top_play_bg = 0x7f0a04f4;
    public static final int mbridge_top_ration = 0x7f0a04f5;
    public static final int mbridge_top_title_tv = 0x7f0a04f6;
    public static final int mbridge_tv_appdesc = 0x7f0a04f7;
    public static final int mbridge_tv_apptitle = 0x7f0a04f8;
    public static final int mbridge_tv_count = 0x7f0a04f9;
    public static final int mbridge_tv_cta = 0x7f0a04fa;
    public static final int mbridge_tv_desc = 0x7f0a04fb;
    public static final int mbridge_tv_flag = 0x7f0a04fc;
    public static final int mbridge_tv_install = 0x7f0a04fd;
    public static final int mbridge_tv_number = 0x7f0a04fe;
    public static final int mbridge_tv_number_layout = 0x7f0a04ff;
    /**
     * The low half steps from 0x04ff to 0x0500 here without a gap. The count simply carries into
     * the next hex digit.
     */
    public static final int mbridge_tv_reward_status = 0x7f0a0500;
    public static final int mbridge_tv_title = 0x7f0a0501;
    public static final int mbridge_tv_vasttag = 0x7f0a0502;
    public static final int mbridge_tv_vasttitle = 0x7f0a0503;
    public static final int mbridge_vec_btn = 0x7f0a0504;
    public static final int mbridge_vec_iv_close = 0x7f0a0505;
    public static final int mbridge_vec_iv_icon = 0x7f0a0506;
    public static final int mbridge_vec_tv_desc = 0x7f0a0507;
    public static final int mbridge_vec_tv_title = 0x7f0a0508;
    /**
     * f sorts before i, so mbridge_vfpv and mbridge_vfpv_fl come ahead of every mbridge_video
     * name.
     */
    public static final int mbridge_vfpv = 0x7f0a0509;
    public static final int mbridge_vfpv_fl = 0x7f0a050a;
    /**
     * The six mbridge_video_common_alertview_ names take one run, 0x050b through 0x0510.
     */
    public static final int mbridge_video_common_alertview_cancel_button = 0x7f0a050b;
    public static final int mbridge_video_common_alertview_confirm_button = 0x7f0a050c;
    public static final int mbridge_video_common_alertview_contentview = 0x7f0a050d;
    public static final int mbridge_video_common_alertview_contentview_scrollview = 0x7f0a050e;
    public static final int mbridge_video_common_alertview_private_action_button = 0x7f0a050f;
    public static final int mbridge_video_common_alertview_titleview = 0x7f0a0510;
    public static final int mbridge_video_progress_bar = 0x7f0a0511;
    public static final int mbridge_video_templete_container = 0x7f0a0512;
    public static final int mbridge_video_templete_progressbar = 0x7f0a0513;
    public static final int mbridge_video_templete_videoview = 0x7f0a0514;
    public static final int mbridge_video_templete_webview_parent = 0x7f0a0515;
    public static final int mbridge_videoview_bg = 0x7f0a0516;
    public static final int mbridge_view_cover = 0x7f0a0517;
    public static final int mbridge_viewgroup_ctaroot = 0x7f0a0518;
    public static final int mbridge_windwv_close = 0x7f0a0519;
    /**
     * This is the highest value, 0x7f0a051a, which equals 0x7f0a0460 plus 186 and matches the
     * count of 187 fields. Because every value here is distinct, any of these constants can appear
     * together as case labels of one switch. Two equal case labels in a switch would not compile.
     */
    public static final int mbridge_windwv_content_rl = 0x7f0a051a;
}
