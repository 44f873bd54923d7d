package pdf.writer;

import android.app.ActivityManager;
import android.content.Context;

import com.calroren.pdfbox.pdmodel.encryption.AccessPermission;
import com.calroren.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.zenvetec.mdscan.PdfExporter;

import h6.j_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import o5.e_2;
import o5.h_2;
import o5.i;
import v5.a0;
import v5.c0_2;
import v5.r_2;
import v5.s_2;

/**
 * Builds one PDF. The constructor picks a font from the text, open adds a page and content stream,
 * and the draw methods take inches, multiplied by 72 to get points. Call close before save.
 */
public class PdfDocumentBuilder {

    Context context;
    e_2 document;
    h_2 page;
    i contentStream;
    float pageHeight;
    float defaultWidth;
    float defaultHeight;
    r_2 currentFont;
    String graphicsStateName;

    public PdfDocumentBuilder(Context context, float _defaultWidth, float _defaultHeight, boolean useCache, String text, String annotText) {
        this.context = context;
        b5.b_2.b(context.getApplicationContext());

        if (useCache) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            l5.b_2 diskCacheConfig = l5.b_2.i();
            diskCacheConfig.f(context.getExternalCacheDir());
            document = new e_2(diskCacheConfig);
        } else {
            document = new e_2();
        }
        defaultWidth = _defaultWidth;
        defaultHeight = _defaultHeight;
        currentFont = null;
        chooseFont(text, annotText);
    }

    private boolean canEncode(r_2 font, char c) {
        return font.f(String.valueOf(c));
    }

    private void chooseFont(String text, String annotText) {
        // Null text leaves currentFont null, so drawText then depends on open with textOnly set.
        if (text == null) return;
        // Finds the highest character below U+FF00. Empty text leaves 0, which selects c0_2.A.
        char c_max = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char c = text.charAt(i);
            if (c >= 0xFF00) continue; // Ignore fullwidth symbols
            if (c > c_max)
                c_max = c;
        }
        // When every character is below 256, no system font is loaded.
        if (c_max < 256) {
            currentFont = c0_2.A;
            return;
        }

        try {

            List<SystemFontRegistry.FontEntry> systemFonts = SystemFontRegistry.getSystemFonts();
            if (systemFonts == null) {
                currentFont = c0_2.A;
                return;
            }
            int numFonts = systemFonts.size();

            // This fixed path is tried first. The registry is searched only when the file does not
            // exist.
            String fontName = "/system/fonts/DroidSans.ttf";

            if (!new File(fontName).exists()) {
                String tmpFontName = fontName;

                // The loop does not break, so the last matching entry wins.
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
            // A missing or unparsable font file throws here, and the catch falls back to c0_2.A.
            FileInputStream in = new FileInputStream(new File(fontName));
            a0 tFont = a0.Q(document, in);
            currentFont = tFont;

            // Only c_max is checked, not every character. The search tries CJK fonts first, then
            // any TTF. If neither matches, the font already loaded is kept.
            if (!canEncode(currentFont, c_max)) {
                findCjkFont(c_max, systemFonts);
                if (!canEncode(currentFont, c_max))
                    findTtfFont(c_max, systemFonts);
            }
        } catch (Throwable t) {
            currentFont = c0_2.A;
        }
    }

    private void findCjkFont(char c, List<SystemFontRegistry.FontEntry> systemFonts) {
        for (SystemFontRegistry.FontEntry entry : systemFonts) {
            // The name must contain "CJK" exactly as written, while the extension check ignores
            // case. Other file types, such as .ttc, are skipped.
            if (entry.name.indexOf("CJK") == -1 || !entry.path.toLowerCase().endsWith("ttf"))
                continue;
            try {
                File file = new File(entry.path);
                FileInputStream in = new FileInputStream(file);
                a0 fontType = a0.Q(document, in);

                // Does the font contain the glyph we need?
                if (!canEncode(fontType, c))
                    continue;
                currentFont = fontType;
                break;
            } catch (Throwable t) {
            }

        }
    }

    private void findTtfFont(char c, List<SystemFontRegistry.FontEntry> systemFonts) {
        for (SystemFontRegistry.FontEntry entry : systemFonts) {
            if (!entry.path.toLowerCase().endsWith("ttf"))
                continue;
            try {
                FileInputStream in = new FileInputStream(new File(entry.path));
                a0 font = a0.Q(document, in);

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
     * The note rectangle is placed 48 points in from the page's width and height, with both
     * extents set to 36.
     */
    public void addNoteAnnotation(String text) throws IOException {
        float width = page.j().g();
        float height = page.j().h();
        c0_2 pdFont = c0_2.w;
        j_2 annot = new j_2();
        annot.V(0.2f);
        annot.E(new p5.h_2(width - 48.0f, height - 48.0f, 36.0f, 36.0f));
        annot.B(text);
        page.f().add(annot);
    }

    public void drawImage(float x, float y, float width, float height, String imgFile) throws IOException {
        FileInputStream stream = new FileInputStream(new File(imgFile));
        b6.c ximage = b6.a_2.b(document, stream);
        // y is measured from the top, and the PDF origin is bottom-left. For example, on an 11
        // inch page with y 1 and height 2, y1 is 8, which is 576 points.
        float y1 = pageHeight - y - height;
        contentStream.p(ximage, x * 72.0f, y1 * 72.0f, width * 72.0f, height * 72.0f);
    }

    public void drawImageRotated(float x, float y, float width, float height, String imgFile) throws IOException {
        FileInputStream stream = new FileInputStream(new File(imgFile));
        b6.c ximage = b6.a_2.b(document, stream);
        // The rotated variant swaps width and height, so the flip subtracts width.
        float y1 = pageHeight - y - width;
        contentStream.q(ximage, x * 72.0f, y1 * 72.0f, height * 72.0f, width * 72.0f);
    }

    public void drawText(float x, float y, float width, float height, String utf8Text) throws IOException {
        final s_2 textContext = currentFont.k();
        textContext.a();
        textContext.d();
        textContext.m();
        currentFont.m().r(0, 0);
        float pdfwidth = width * 72.0f;
        // Font widths are in thousandths of text space, hence the factor of 1000. For example, 2
        // inches is 144 points, and text measuring 5000 units gives size 28.8.
        final float maxWidth = pdfwidth * 1000.0f;
        float fontSize;
        try {
            final float unitsWidth = currentFont.w(utf8Text);
            fontSize = (maxWidth / unitsWidth);
            final float fontUnitsHeight = currentFont.k().c();
            // The size is also capped so the font height fits the box height.
            fontSize = Math.min(fontSize, (height * 72.0f * 1000.0f / fontUnitsHeight));
        } catch (Exception exc) {
            // This fallback runs when the text cannot be measured with the current font.
            fontSize = (maxWidth / currentFont.w("W")) * utf8Text.length();
            fontSize = Math.min(fontSize, (height * 72.0f * 1000.0f / currentFont.k().f().d()));
        }
        // The size is truncated to a whole number, so 28.8 becomes 28.
        fontSize = (int) fontSize;
        contentStream.m();
        contentStream.v0(currentFont, fontSize);
        contentStream.F0(0, 0, 255);
        // Applies the graphics state that open registers when transparent is set.
        if (graphicsStateName != null) {
            contentStream.b("/" + graphicsStateName + " gs\n");
        }
        contentStream.y(x * 72.0f, y * 72.0f - currentFont.k().d() / 1000.0f * fontSize);

        contentStream.K0(utf8Text);
        contentStream.r();
    }

    public void close() throws IOException {
        contentStream.close();
    }

    public void save(OutputStream stream, boolean encrypt) throws IOException {
        if (encrypt) {
            String password = PdfExporter.loadSavedString(context);
            AccessPermission ap = new AccessPermission();
            StandardProtectionPolicy spp = new StandardProtectionPolicy("", password, ap);
            // Uses a 128-bit key. The password is whatever PdfExporter.loadSavedString returns.
            spp.setEncryptionKeyLength(128);
            spp.setPermissions(ap);
            try {
                document.E0(spp);
                document.G0(stream);
                document.close();
            } catch (IOException e) {

            }
        } else {
            document.G0(stream);
            document.close();
        }
    }

    public void open(Context context, float width, float height, boolean textOnly, boolean transparent) throws IOException {
        pageHeight = height;
        // The page box is in points. For example, 8.5 by 11 inches gives 612 by 792.
        page = new h_2(new p5.h_2(0.0f, 0.0f, width * 72.0f, height * 72.0f));
        document.a(page);
        contentStream = new i(document, page, false, false);

        // With textOnly set, open makes sure a font exists even when the constructor left none.
        if (textOnly && currentFont == null) {
            try {
                currentFont = c0_2.A;
            } catch (Throwable t) {
                currentFont = null;
            }
        }
        graphicsStateName = null;
        // The graphics state is registered only when a font exists and transparent is set. Its
        // name is later used by drawText.
        if ((currentFont != null) && transparent) {
            f6.a_2 fontOptions = new f6.a_2();
            fontOptions.J(0.0f);
            graphicsStateName = page.d().d(fontOptions).getName();
        }
    }
}
