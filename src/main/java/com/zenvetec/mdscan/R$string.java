/*
 * Holds 43 string constants as public static final int fields, from 0x7f130264 to 0x7f13028e, each
 * one above the field before it in name order. Every value shares the upper half 0x7f13, so none
 * of them can equal a value in R$id, R$layout or R$style.
 */
package com.zenvetec.mdscan;

public final class R$string {
    public static final int mbridge_cm_feedback_btn_text = 0x7f130264;
    public static final int mbridge_cm_feedback_dialog_close_close = 0x7f130265;
    public static final int mbridge_cm_feedback_dialog_close_submit = 0x7f130266;
    public static final int mbridge_cm_feedback_dialog_content_fraud = 0x7f130267;
    public static final int mbridge_cm_feedback_dialog_content_misleading = 0x7f130268;
    public static final int mbridge_cm_feedback_dialog_content_not_play = 0x7f130269;
    public static final int mbridge_cm_feedback_dialog_content_other = 0x7f13026a;
    public static final int mbridge_cm_feedback_dialog_content_por_violence = 0x7f13026b;
    public static final int mbridge_cm_feedback_dialog_content_sound_problems = 0x7f13026c;
    public static final int mbridge_cm_feedback_dialog_privacy_des = 0x7f13026d;
    public static final int mbridge_cm_feedback_dialog_submit_notice = 0x7f13026e;
    public static final int mbridge_cm_feedback_dialog_title = 0x7f13026f;
    public static final int mbridge_download_notify_cancel = 0x7f130270;
    public static final int mbridge_download_notify_continue = 0x7f130271;
    public static final int mbridge_download_notify_download_failed = 0x7f130272;
    public static final int mbridge_download_notify_download_finish_to_install = 0x7f130273;
    public static final int mbridge_download_notify_download_interrupt = 0x7f130274;
    /**
     * The underscore sorts before i, so mbridge_download_notify_download_interrupt gets 0x0274 and
     * this name gets 0x0275.
     */
    public static final int mbridge_download_notify_downloading = 0x7f130275;
    public static final int mbridge_download_notify_ins = 0x7f130276;
    public static final int mbridge_download_notify_ins_progress_des = 0x7f130277;
    public static final int mbridge_download_notify_network_error = 0x7f130278;
    public static final int mbridge_download_notify_open = 0x7f130279;
    public static final int mbridge_download_notify_open_progress_des = 0x7f13027a;
    public static final int mbridge_download_notify_pause = 0x7f13027b;
    public static final int mbridge_download_notify_prefix_download = 0x7f13027c;
    public static final int mbridge_download_notify_prefix_pause = 0x7f13027d;
    public static final int mbridge_download_notify_start_download = 0x7f13027e;
    public static final int mbridge_download_notify_update_finish_to_install = 0x7f13027f;
    public static final int mbridge_download_notify_update_package = 0x7f130280;
    /**
     * The mbridge_reward_ names start here at 0x0281 and run without a gap through 0x028b.
     */
    public static final int mbridge_reward_appdesc = 0x7f130281;
    public static final int mbridge_reward_apptitle = 0x7f130282;
    public static final int mbridge_reward_clickable_cta_btntext = 0x7f130283;
    public static final int mbridge_reward_endcard_ad = 0x7f130284;
    public static final int mbridge_reward_endcard_vast_notice = 0x7f130285;
    public static final int mbridge_reward_heat_count_unit = 0x7f130286;
    public static final int mbridge_reward_install = 0x7f130287;
    public static final int mbridge_reward_video_view_reward_time_complete = 0x7f130288;
    public static final int mbridge_reward_video_view_reward_time_left = 0x7f130289;
    public static final int mbridge_reward_video_view_reward_time_left_skip_time = 0x7f13028a;
    public static final int mbridge_reward_viewed_text_str = 0x7f13028b;
    /**
     * The bare name comes first, because a name sorts ahead of its own extensions, and _not comes
     * before _s because n precedes s. The three take the last values, 0x028c through 0x028e.
     */
    public static final int mbridge_splash_count_time_can_skip = 0x7f13028c;
    public static final int mbridge_splash_count_time_can_skip_not = 0x7f13028d;
    /**
     * This is the highest string value, 0x7f13028e, which is 0x7f130264 plus 42.
     */
    public static final int mbridge_splash_count_time_can_skip_s = 0x7f13028e;
}
