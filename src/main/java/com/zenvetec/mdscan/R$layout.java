/*
 * Holds 47 layout constants as public static final int fields, from 0x7f0d0164 to 0x7f0d0192, each
 * one above the field before it in name order. Callers read them as R$layout.name. Because they
 * are compile-time constants, their numbers are fixed into each caller when that caller is
 * compiled.
 */
package com.zenvetec.mdscan;

public final class R$layout {
    public static final int mbridge_activity = 0x7f0d0164;
    public static final int mbridge_alertview_layout = 0x7f0d0165;
    /**
     * R$id has a field with this same name whose value is 0x7f0a046f. Only the class prefix at a
     * call site tells the two apart.
     */
    public static final int mbridge_bt_container = 0x7f0d0166;
    public static final int mbridge_cm_alertview = 0x7f0d0167;
    public static final int mbridge_cm_feedback_notice_layout = 0x7f0d0168;
    public static final int mbridge_cm_feedbackview = 0x7f0d0169;
    public static final int mbridge_cm_loading_layout = 0x7f0d016a;
    public static final int mbridge_interstitial_activity = 0x7f0d016b;
    public static final int mbridge_more_offer_activity = 0x7f0d016c;
    public static final int mbridge_nativex_fullbasescreen = 0x7f0d016d;
    public static final int mbridge_nativex_fullscreen_top = 0x7f0d016e;
    public static final int mbridge_nativex_mbmediaview = 0x7f0d016f;
    public static final int mbridge_nativex_playerview = 0x7f0d0170;
    public static final int mbridge_order_layout_item = 0x7f0d0171;
    public static final int mbridge_order_layout_list_landscape = 0x7f0d0172;
    public static final int mbridge_order_layout_list_portrait = 0x7f0d0173;
    public static final int mbridge_playercommon_player_view = 0x7f0d0174;
    public static final int mbridge_reward_activity_video_templete = 0x7f0d0175;
    public static final int mbridge_reward_activity_video_templete_transparent = 0x7f0d0176;
    public static final int mbridge_reward_clickable_cta = 0x7f0d0177;
    public static final int mbridge_reward_end_card_layout_landscape = 0x7f0d0178;
    /**
     * A name with a digit suffix sorts right after its bare form. So the _1302 variants sit
     * directly after their landscape and portrait bases, at 0x0179 and 0x017b.
     */
    public static final int mbridge_reward_end_card_layout_landscape_1302 = 0x7f0d0179;
    public static final int mbridge_reward_end_card_layout_portrait = 0x7f0d017a;
    public static final int mbridge_reward_end_card_layout_portrait_1302 = 0x7f0d017b;
    public static final int mbridge_reward_end_card_more_offer_item = 0x7f0d017c;
    public static final int mbridge_reward_endcard_h5 = 0x7f0d017d;
    public static final int mbridge_reward_endcard_native_half_landscape = 0x7f0d017e;
    public static final int mbridge_reward_endcard_native_half_portrait = 0x7f0d017f;
    public static final int mbridge_reward_endcard_native_hor = 0x7f0d0180;
    public static final int mbridge_reward_endcard_native_land = 0x7f0d0181;
    public static final int mbridge_reward_endcard_vast = 0x7f0d0182;
    public static final int mbridge_reward_layer_floor = 0x7f0d0183;
    public static final int mbridge_reward_layer_floor_302 = 0x7f0d0184;
    /**
     * Order here is by character, not by numeric value, so _5002010 comes before _802. Digits also
     * sort before letters, so _bottom and _half_portrait close the floor group at 0x0189 and
     * 0x018a.
     */
    public static final int mbridge_reward_layer_floor_5002010 = 0x7f0d0185;
    public static final int mbridge_reward_layer_floor_802 = 0x7f0d0186;
    public static final int mbridge_reward_layer_floor_902 = 0x7f0d0187;
    public static final int mbridge_reward_layer_floor_904 = 0x7f0d0188;
    public static final int mbridge_reward_layer_floor_bottom = 0x7f0d0189;
    public static final int mbridge_reward_layer_floor_half_portrait = 0x7f0d018a;
    public static final int mbridge_reward_more_offer_view = 0x7f0d018b;
    public static final int mbridge_reward_videoend_cover = 0x7f0d018c;
    public static final int mbridge_reward_videoview_item = 0x7f0d018d;
    public static final int mbridge_reward_view_tag_item = 0x7f0d018e;
    public static final int mbridge_same_choice_one_layout_landscape = 0x7f0d018f;
    public static final int mbridge_same_choice_one_layout_portrait = 0x7f0d0190;
    public static final int mbridge_splash_landscape = 0x7f0d0191;
    /**
     * This is the last layout value, 0x7f0d0192, which is 0x7f0d0164 plus 46 for the 47 fields.
     */
    public static final int mbridge_splash_portrait = 0x7f0d0192;
}
