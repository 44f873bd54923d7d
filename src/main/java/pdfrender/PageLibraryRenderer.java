package pdfrender;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * Page count and page images of a PDF file, rendered by pdfbox-android. A page is scaled to fit
 * the given bounds, keeping its aspect ratio.
 */
public class PageLibraryRenderer {

    private final PDDocument document;
    private final PDFRenderer renderer;

    public PageLibraryRenderer(Activity activity, String pdfPath) throws IOException {
        PDFBoxResourceLoader.init(activity.getApplicationContext());
        document = PDDocument.load(new File(pdfPath));
        renderer = new PDFRenderer(document);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    /** The page fitted into maxWidth x maxHeight, or null when it can't be rendered. */
    public Bitmap renderPage(int maxWidth, int maxHeight, int index) {
        PDPage page = document.getPage(index);
        PDRectangle box = page.getCropBox();
        float width = box.getWidth();
        float height = box.getHeight();
        if (page.getRotation() % 180 != 0) {
            float swap = width;
            width = height;
            height = swap;
        }
        float scale = Math.min(maxWidth / width, maxHeight / height);
        try {
            return renderer.renderImage(index, scale);
        } catch (IOException e) {
            return null;
        }
    }

    public void close() throws IOException {
        document.close();
    }
}
