package app.painter;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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

	private static final String FONTS_XML = "/system/etc/fonts.xml";
	private static List<FontEntry> fonts = null;

	private FontManager() {
	}

	public static synchronized List<FontEntry> getFonts() {
		if (fonts == null) {
			List<String> names = readFamilies(new File(FONTS_XML));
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

	/** The name attributes of the family and alias elements, in file order, each once. */
	private static List<String> readFamilies(File file) {
		List<String> names = new ArrayList<String>();
		if (!file.canRead()) return names;
		try (InputStream in = new FileInputStream(file)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG) continue;
				if (!"family".equals(parser.getName()) && !"alias".equals(parser.getName())) continue;
				String name = parser.getAttributeValue(null, "name");
				if (name != null && !names.contains(name)) names.add(name);
			}
		} catch (Exception e) {
			// an unreadable configuration counts as none
			names.clear();
		}
		return names;
	}
}
