/*
 * Holds four style constants, 0x7f14051c through 0x7f14051f, one per field in name order.
 */
package com.zenvetec.mdscan;

public final class R$style {
    public static final int mbridge_common_activity_style = 0x7f14051c;
    public static final int mbridge_reward_theme = 0x7f14051d;
    public static final int mbridge_transparent_common_activity_style = 0x7f14051e;
    public static final int mbridge_transparent_theme = 0x7f14051f;
}
