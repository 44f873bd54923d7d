package pdf.writer;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The fonts the Android framework lists on this machine: the families and aliases of
 * /system/etc/fonts.xml, and every font file of /system/fonts. PdfDocumentBuilder looks in it for
 * a font that holds non-Latin text; the painter's FontManager takes the family names from it.
 */
public class SystemFontRegistry {
    static final File FONTS_XML = new File("/system/etc/fonts.xml");
    static final File FONTS_DIR = new File("/system/fonts");

    public static class FontEntry {
        /** A family or alias name ("sans-serif", "serif-monospace", ...), or the file's base name. */
        public final String name;
        /** The font file's full path. */
        public final String path;
        /** True when name is a family or alias that Typeface.create knows. */
        public final boolean family;

        FontEntry(String name, String path, boolean family) {
            this.name = name;
            this.path = path;
            this.family = family;
        }
    }

    /**
     * The named families and aliases first, in the order of fonts.xml, each once and with its
     * regular font (weight 400, upright, else its first font); then each font file, unnamed
     * fallback fonts included, under its base name ("NotoSansCJK-Regular" for
     * NotoSansCJK-Regular.ttc). Empty when the machine has none.
     */
    public static List<FontEntry> getSystemFonts() {
        List<FontEntry> fonts = new ArrayList<>();
        HashSet<String> paths = new HashSet<>();
        try {
            readFontsXml(fonts, paths);
        } catch (Throwable e) {
            // an unreadable fonts.xml leaves the files of the font folder
        }
        File[] files = FONTS_DIR.listFiles();
        if (files != null) {
            for (File file : files) {
                String lower = file.getName().toLowerCase();
                if ((lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))
                        && paths.add(file.getPath()))
                    fonts.add(new FontEntry(baseName(file.getName()), file.getPath(), false));
            }
        }
        return fonts;
    }

    /**
     * Reads the families (name, fonts) and aliases (name, to, weight) of fonts.xml into fonts,
     * and each font file of an unnamed family after them; paths collects the files listed.
     */
    private static void readFontsXml(List<FontEntry> fonts, HashSet<String> paths) throws Exception {
        if (!FONTS_XML.exists())
            return;
        HashMap<String, List<String[]>> families = new HashMap<>();
        List<String[]> aliases = new ArrayList<>();
        List<String> fallbacks = new ArrayList<>();
        InputStream in = new FileInputStream(FONTS_XML);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String familyName = null;
            List<String[]> familyFonts = null;
            String weight = null, style = null;
            StringBuilder text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("family".equals(tag)) {
                        familyName = parser.getAttributeValue(null, "name");
                        familyFonts = new ArrayList<>();
                    } else if ("font".equals(tag)) {
                        weight = parser.getAttributeValue(null, "weight");
                        style = parser.getAttributeValue(null, "style");
                        text = new StringBuilder();
                    } else if ("alias".equals(tag)) {
                        String[] alias = {parser.getAttributeValue(null, "name"),
                                parser.getAttributeValue(null, "to"), parser.getAttributeValue(null, "weight")};
                        // an alias of a family read before it keeps its place in the file's order
                        if (!addAlias(fonts, families, alias))
                            aliases.add(alias);
                    }
                } else if (event == XmlPullParser.TEXT && text != null) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    if ("font".equals(tag) && text != null) {
                        String path = new File(FONTS_DIR, text.toString().trim()).getPath();
                        if (familyFonts != null)
                            familyFonts.add(new String[]{path, weight, style});
                        if (familyName == null && !fallbacks.contains(path))
                            fallbacks.add(path);
                        text = null;
                    } else if ("family".equals(tag)) {
                        if (familyName != null && familyFonts != null && !familyFonts.isEmpty()
                                && !families.containsKey(familyName) && !hasName(fonts, familyName)) {
                            families.put(familyName, familyFonts);
                            fonts.add(new FontEntry(familyName, pick(familyFonts, null), true));
                        }
                        familyName = null;
                        familyFonts = null;
                    }
                }
            }
        } finally {
            in.close();
        }
        for (String[] alias : aliases)
            addAlias(fonts, families, alias);
        for (FontEntry entry : fonts)
            paths.add(entry.path);
        for (String path : fallbacks) {
            if (paths.add(path))
                fonts.add(new FontEntry(baseName(new File(path).getName()), path, false));
        }
    }

    /** Adds the alias {name, to, weight} if its family is known and its name is new. */
    private static boolean addAlias(List<FontEntry> fonts, HashMap<String, List<String[]>> families, String[] alias) {
        List<String[]> target = families.get(alias[1]);
        if (target == null)
            return false;
        if (alias[0] != null && !hasName(fonts, alias[0]))
            fonts.add(new FontEntry(alias[0], pick(target, alias[2]), true));
        return true;
    }

    private static boolean hasName(List<FontEntry> fonts, String name) {
        for (FontEntry entry : fonts) {
            if (entry.name.equals(name))
                return true;
        }
        return false;
    }

    /** The upright font of the weight (400 when null), else the first font of the family. */
    private static String pick(List<String[]> familyFonts, String weight) {
        String wanted = weight != null ? weight : "400";
        for (String[] font : familyFonts) {
            if ((font[1] == null ? "400" : font[1]).equals(wanted) && !"italic".equals(font[2]))
                return font[0];
        }
        return familyFonts.get(0)[0];
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
