package app.painter;

import pdf.writer.SystemFontRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The font families the machine has, by the names Typeface.create takes: the named families and
 * aliases of the system font configuration (/system/etc/fonts.xml), or the three generic families
 * when it cannot be read.
 */
public final class FontManager {

	public static class FontEntry {
		public final String family;

		FontEntry(String family) {
			this.family = family;
		}
	}

	private static List<FontEntry> fonts = null;

	private FontManager() {
	}

	public static synchronized List<FontEntry> getFonts() {
		if (fonts == null) {
			List<String> names = readFamilies();
			if (names.isEmpty()) {
				names.add("sans-serif");
				names.add("serif");
				names.add("monospace");
			}
			List<FontEntry> list = new ArrayList<FontEntry>();
			for (String n : names) list.add(new FontEntry(n));
			fonts = Collections.unmodifiableList(list);
		}
		return fonts;
	}

	/** The named families and aliases of the system font configuration, in file order. */
	private static List<String> readFamilies() {
		List<String> names = new ArrayList<String>();
		for (SystemFontRegistry.FontEntry e : SystemFontRegistry.getSystemFonts()) {
			if (e.family) names.add(e.name);
		}
		return names;
	}
}
