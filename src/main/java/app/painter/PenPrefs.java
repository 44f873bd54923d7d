/*
 * Reads and writes the drawing tool's settings in one private preferences file, with each getter
 * falling back to a fixed default when its key was never written. Setters save with apply, so the
 * new value is seen at once by later getters in the process while the disk write runs in the
 * background. Size and colour keys take the pen type as a suffix, so each type keeps its own pair.
 */
package app.painter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;

import com.calroren.superpainter.DoodlePen;

/**
 * The drawing tool's settings, kept in the preferences: the pen, the pen type with a size and a
 * colour for each type, the text size, colour, font and style, and the magnifier.
 */
public final class PenPrefs {
	private static final String FILE = "painter";

	private PenPrefs() {
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** The pen the tool opens with; stored by its code. */
	public static DoodlePen getPen(Context c) {
		// The pen is kept as its int code and rebuilt through fromCode; the default is the brush's
		// code.
		return DoodlePen.fromCode(prefs(c).getInt("pen", DoodlePen.BRUSH.getCode()));
	}

	public static void setPen(Context c, DoodlePen pen) {
		prefs(c).edit().putInt("pen", pen.getCode()).apply();
	}

	/** "brush", "marker" or "airbrush". */
	public static String getType(Context c) {
		return prefs(c).getString("type", "brush");
	}

	public static void setType(Context c, String type) {
		prefs(c).edit().putString("type", type).apply();
	}

	/**
	 * The key is "size_" plus the type, so type "marker" reads "size_marker" and falls back to 6;
	 * a type never saved gets the defaults.
	 */
	public static int getSize(Context c, String type) {
		return prefs(c).getInt("size_" + type, 6);
	}

	public static void setSize(Context c, String type, int size) {
		prefs(c).edit().putInt("size_" + type, size).apply();
	}

	/**
	 * Kept per type like the size, with red as the default.
	 */
	public static int getColor(Context c, String type) {
		return prefs(c).getInt("color_" + type, Color.RED);
	}

	public static void setColor(Context c, String type, int color) {
		prefs(c).edit().putInt("color_" + type, color).apply();
	}

	/**
	 * Text size is stored apart from the pen sizes, with 24 as the default.
	 */
	public static int getTextSize(Context c) {
		return prefs(c).getInt("text_size", 24);
	}

	public static void setTextSize(Context c, int size) {
		prefs(c).edit().putInt("text_size", size).apply();
	}

	public static int getTextColor(Context c) {
		return prefs(c).getInt("text_color", Color.BLACK);
	}

	public static void setTextColor(Context c, int color) {
		prefs(c).edit().putInt("text_color", color).apply();
	}

	public static String getFontFamily(Context c) {
		return prefs(c).getString("font_family", "sans-serif");
	}

	public static void setFontFamily(Context c, String family) {
		prefs(c).edit().putString("font_family", family).apply();
	}

	/**
	 * Bold and italic are stored as two separate flags, so the caller combines them into a
	 * typeface style.
	 */
	public static boolean isBold(Context c) {
		return prefs(c).getBoolean("bold", false);
	}

	public static void setBold(Context c, boolean b) {
		prefs(c).edit().putBoolean("bold", b).apply();
	}

	public static boolean isItalic(Context c) {
		return prefs(c).getBoolean("italic", false);
	}

	public static void setItalic(Context c, boolean b) {
		prefs(c).edit().putBoolean("italic", b).apply();
	}

	public static boolean isUnderlined(Context c) {
		return prefs(c).getBoolean("underlined", false);
	}

	public static void setUnderlined(Context c, boolean b) {
		prefs(c).edit().putBoolean("underlined", b).apply();
	}

	public static Paint.Align getAlign(Context c) {
		// The alignment is stored by its enum name, and valueOf throws IllegalArgumentException
		// for a stored string that names no constant.
		return Paint.Align.valueOf(prefs(c).getString("align", Paint.Align.LEFT.name()));
	}

	public static void setAlign(Context c, Paint.Align align) {
		prefs(c).edit().putString("align", align.name()).apply();
	}

	public static boolean isMagnifier(Context c) {
		return prefs(c).getBoolean("magnifier", false);
	}

	public static void setMagnifier(Context c, boolean b) {
		prefs(c).edit().putBoolean("magnifier", b).apply();
	}
}
