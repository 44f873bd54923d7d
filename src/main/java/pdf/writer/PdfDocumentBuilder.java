/*
 * Builds a PDF one page at a time with PDFBox on Android, taking positions and sizes in inches and
 * multiplying them by 72 to get PDF points. The constructor creates the document and picks one
 * font for the whole document that can encode the highest character of the given text. open adds a
 * page and its content stream, and the draw and annotation methods write to that current page.
 * close must end each page's stream before the next open and before save, because open replaces
 * contentStream without closing it. save writes the document and closes it, optionally encrypting
 * it first.
 */
package pdf.writer;

import android.app.ActivityManager;
import android.content.Context;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDFontDescriptor;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import com.zenvetec.mdscan.PdfExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;


public class PdfDocumentBuilder {

    Context context;
    PDDocument document;
    PDPage page;
    PDPageContentStream contentStream;
    /**
     * Page height in inches, kept so the image methods can turn a top-down y into PDF's bottom-up
     * coordinate.
     */
    float pageHeight;
    float defaultWidth;
    float defaultHeight;
    /**
     * Stays null only when the constructor's text was null and no later open set it.
     */
    PDFont currentFont;
    /**
     * Resource name of the zero-alpha graphics state that open adds to a transparent page, or
     * null; drawText applies it.
     */
    String graphicsStateName;

    public PdfDocumentBuilder(Context context, float _defaultWidth, float _defaultHeight, boolean useCache, String text, String annotText) {
        this.context = context;
        // Must run before other PDFBox calls so the Android port can load its bundled resources.
        PDFBoxResourceLoader.init(context.getApplicationContext());

        if (useCache) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Buffers document data in temp files in the external cache dir rather than on the
            // heap.
            MemoryUsageSetting diskCacheConfig = MemoryUsageSetting.setupTempFileOnly();
            diskCacheConfig.setTempDir(context.getExternalCacheDir());
            document = new PDDocument(diskCacheConfig);
        } else {
            document = new PDDocument();
        }
        defaultWidth = _defaultWidth;
        defaultHeight = _defaultHeight;
        currentFont = null;
        chooseFont(text, annotText);
    }

    /**
     * Tests one character by encoding it; an exception of either caught type counts as not
     * encodable.
     */
    private boolean canEncode(PDFont font, char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    private void chooseFont(String text, String annotText) {
        if (text == null) return;
        // Finds the highest character below U+FF00. Empty text leaves 0, which selects PDType1Font.HELVETICA.
        char c_max = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            if (c >= 0xFF00) continue; // Ignore fullwidth symbols
            if (c > c_max)
                c_max = c;
        }
        // Text whose highest character is below U+0100, e.g. "Café" with 'é' (U+00E9), uses
        // built-in Helvetica and loads no font file.
        if (c_max < 256) {
            currentFont = PDType1Font.HELVETICA;
            return;
        }

        try {

            List<SystemFontRegistry.FontEntry> systemFonts = SystemFontRegistry.getSystemFonts();
            if (systemFonts == null) {
                currentFont = PDType1Font.HELVETICA;
                return;
            }
            int numFonts = systemFonts.size();

            // This default path is used whenever the file exists; the registry is searched only
            // when it is missing.
            String fontName = "/system/fonts/DroidSans.ttf";

            if (!new File(fontName).exists()) {
                String tmpFontName = null;

                // The loop has no break, so the last entry named sans-serif (case ignored) wins;
                // serif entries are tried only when none matches.
                for (int i = 0; i < numFonts; ++i) {
                    SystemFontRegistry.FontEntry entry = systemFonts.get(i);

                    if (entry.name.compareToIgnoreCase("sans-serif") != 0)
                        continue;
                    tmpFontName = entry.path;
                }
                if (tmpFontName == null) {
                    for (int i = 0; i < numFonts; ++i) {
                        SystemFontRegistry.FontEntry entry = systemFonts.get(i);

                        if (entry.name.compareToIgnoreCase("serif") != 0)
                            continue;
                        tmpFontName = entry.path;
                    }
                }

                if (tmpFontName != null) {
                    fontName = tmpFontName;
                }
            }
            // A missing or unparsable font file throws here, and the catch falls back to PDType1Font.HELVETICA.
            FileInputStream in = new FileInputStream(new File(fontName));
            PDType0Font tFont = PDType0Font.load(document, in);
            currentFont = tFont;

            // The first font is kept unless it fails on c_max. CJK-named TrueType fonts are tried
            // next, then any TrueType font, and each search replaces currentFont only on a
            // successful encode. If nothing fits, the first loaded font stays.
            if (!canEncode(currentFont, c_max)) {
                findCjkFont(c_max, systemFonts);
                if (!canEncode(currentFont, c_max))
                    findTtfFont(c_max, systemFonts);
            }
        } catch (Throwable t) {
            currentFont = PDType1Font.HELVETICA;
        }
    }

    /**
     * Loads each entry whose name contains "CJK" and whose path ends in "ttf" (path case ignored)
     * and keeps the first one that encodes c. Entries that fail to load are skipped.
     */
    private void findCjkFont(char c, List<SystemFontRegistry.FontEntry> systemFonts) {
        for (SystemFontRegistry.FontEntry entry : systemFonts) {
            if (entry.name.indexOf("CJK") == -1 || !entry.path.toLowerCase().endsWith("ttf"))
                continue;
            try {
                File file = new File(entry.path);
                FileInputStream in = new FileInputStream(file);
                PDType0Font fontType = PDType0Font.load(document, in);

                // Does the font contain the glyph we need?
                if (!canEncode(fontType, c))
                    continue;
                currentFont = fontType;
                break;
            } catch (Throwable t) {
            }

        }
    }

    /**
     * Same search as findCjkFont but over every TrueType path, whatever its name.
     */
    private void findTtfFont(char c, List<SystemFontRegistry.FontEntry> systemFonts) {
        for (SystemFontRegistry.FontEntry entry : systemFonts) {
            if (!entry.path.toLowerCase().endsWith("ttf"))
                continue;
            try {
                FileInputStream in = new FileInputStream(new File(entry.path));
                PDType0Font font = PDType0Font.load(document, in);

                // Does the font contain the glyph we need?
                if (!canEncode(font, c))
                    continue;
                currentFont = font;
                break;
            } catch (Throwable t) {
            }

        }
    }

    /**
     * Adds a 36 by 36 point note at 0.2 opacity whose lower-left corner sits 48 points in from the
     * top-right corner of the current page. For example, a 612 by 792 page puts it at (564, 744).
     * open must have been called first.
     */
    public void addNoteAnnotation(String text) throws IOException {
        float width = page.getMediaBox().getWidth();
        float height = page.getMediaBox().getHeight();
        PDType1Font pdFont = PDType1Font.HELVETICA_BOLD;
        PDAnnotationText annot = new PDAnnotationText();
        annot.setConstantOpacity(0.2f);
        annot.setRectangle(new PDRectangle(width - 48.0f, height - 48.0f, 36.0f, 36.0f));
        annot.setContents(text);
        page.getAnnotations().add(annot);
    }

    /**
     * Decodes imgFile as JPEG. y runs downward from the page top, so the bottom edge is pageHeight
     * - y - height; e.g. on an 11-inch page, y = 1 and height = 2 give 8 inches, or 576 points.
     */
    public void drawImage(float x, float y, float width, float height, String imgFile) throws IOException {
        FileInputStream stream = new FileInputStream(new File(imgFile));
        PDImageXObject ximage;
        try {
            ximage = JPEGFactory.createFromStream(document, stream);
        } finally {
            stream.close();
        }
        float y1 = pageHeight - y - height;
        contentStream.drawImage(ximage, x * 72.0f, y1 * 72.0f, width * 72.0f, height * 72.0f);
    }

    /**
     * Draws into a box with width and height swapped: it is height*72 wide and width*72 tall, with
     * its bottom edge at pageHeight - y - width.
     */
    public void drawImageRotated(float x, float y, float width, float height, String imgFile) throws IOException {
        FileInputStream stream = new FileInputStream(new File(imgFile));
        PDImageXObject ximage;
        try {
            ximage = JPEGFactory.createFromStream(document, stream);
        } finally {
            stream.close();
        }
        float y1 = pageHeight - y - width;
        contentStream.drawXObject(ximage, x * 72.0f, y1 * 72.0f, height * 72.0f, width * 72.0f);
    }

    /**
     * Unlike the image methods, this does not flip y with pageHeight, so y is measured up from the
     * page bottom.
     */
    public void drawText(float x, float y, float width, float height, String utf8Text) throws IOException {
        final PDFontDescriptor textContext = currentFont.getFontDescriptor();
        textContext.getAscent();
        textContext.getDescent();
        textContext.getXHeight();
        currentFont.getFontMatrix().getValue(0, 0);
        float pdfwidth = width * 72.0f;
        // Times 1000 because getStringWidth returns widths in thousandths of a text-space unit.
        final float maxWidth = pdfwidth * 1000.0f;
        float fontSize;
        try {
            final float unitsWidth = currentFont.getStringWidth(utf8Text);
            // This is the size at which the string spans the box width; e.g. a 2-inch box (144 pt)
            // and a string width of 2400 give 144000 / 2400 = 60. Empty text has width 0, so the
            // float division yields infinity instead of throwing, and only the height cap limits
            // it.
            fontSize = (maxWidth / unitsWidth);
            final float fontUnitsHeight = currentFont.getFontDescriptor().getCapHeight();
            // Caps the size so the cap height fits the box; e.g. a 0.5-inch box (36 pt) with cap
            // height 700 gives about 51.4, which is below 60 and wins.
            fontSize = Math.min(fontSize, (height * 72.0f * 1000.0f / fontUnitsHeight));
        } catch (Exception exc) {
            fontSize = (maxWidth / currentFont.getStringWidth("W")) * utf8Text.length();
            fontSize = Math.min(fontSize, (height * 72.0f * 1000.0f / currentFont.getFontDescriptor().getFontBoundingBox().getHeight()));
        }
        // Truncates to a whole point size, e.g. 51.4 becomes 51.
        fontSize = (int) fontSize;
        contentStream.beginText();
        contentStream.setFont(currentFont, fontSize);
        contentStream.setNonStrokingColor(0, 0, 255);
        // Set only for transparent pages that have a font, so the text is still written but filled
        // with alpha 0.
        if (graphicsStateName != null) {
            contentStream.appendRawCommands("/" + graphicsStateName + " gs\n");
        }
        // getDescent is negative in font units, so this raises the baseline and puts the glyph
        // bottoms at y; e.g. a descent of -200 at size 51 lifts it 10.2 points.
        contentStream.newLineAtOffset(x * 72.0f, y * 72.0f - currentFont.getFontDescriptor().getDescent() / 1000.0f * fontSize);

        contentStream.showText(utf8Text);
        contentStream.endText();
    }

    public void close() throws IOException {
        contentStream.close();
    }

    /**
     * Encryption uses an empty user password, the owner password from PdfExporter.loadSavedString,
     * a 128-bit key and a default AccessPermission. The document is closed after saving, so the
     * builder cannot be reused; on an IOException in the encrypted path, it is closed before the
     * exception is rethrown.
     */
    public void save(OutputStream stream, boolean encrypt) throws IOException {
        if (encrypt) {
            String password = PdfExporter.loadSavedString(context);
            AccessPermission ap = new AccessPermission();
            StandardProtectionPolicy spp = new StandardProtectionPolicy("", password, ap);
            spp.setEncryptionKeyLength(128);
            spp.setPermissions(ap);
            try {
                document.protect(spp);
                document.save(stream);
                document.close();
            } catch (IOException e) {
                document.close();
                throw e;
            }
        } else {
            document.save(stream);
            document.close();
        }
    }

    public void open(Context context, float width, float height, boolean textOnly, boolean transparent) throws IOException {
        pageHeight = height;
        // The media box is the size in inches times 72; e.g. 8.5 by 11 gives 612 by 792 points.
        page = new PDPage(new PDRectangle(0.0f, 0.0f, width * 72.0f, height * 72.0f));
        document.addPage(page);
        // Arguments false, false mean the page's contents are overwritten rather than appended to,
        // and the stream is left uncompressed.
        contentStream = new PDPageContentStream(document, page, false, false);

        // Helvetica is assigned only when no font was chosen, which happens when the constructor's
        // text was null.
        if (textOnly && currentFont == null) {
            try {
                currentFont = PDType1Font.HELVETICA;
            } catch (Throwable t) {
                currentFont = null;
            }
        }
        // Reset for each page, since every page has its own resources and the name is only valid
        // there.
        graphicsStateName = null;
        if ((currentFont != null) && transparent) {
            PDExtendedGraphicsState fontOptions = new PDExtendedGraphicsState();
            fontOptions.setNonStrokingAlphaConstant(0.0f);
            graphicsStateName = page.getResources().add(fontOptions).getName();
        }
    }
}
