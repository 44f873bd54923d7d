// Stand-in for ML Kit's TextRecognizer: recognises the image's bitmap in the background with
// Debian's Tesseract (through the TessBaseAPI stand-in, with Debian's own English data for the
// Latin script) and gives Tesseract's blocks, lines and words as ML Kit's blocks, lines and
// elements, each with its box.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer implements Closeable {
    private static final Executor BACKGROUND = Executors.newCachedThreadPool();

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(BACKGROUND, () -> recognize(image));
    }

    private static Rect rect(int[] box) {
        return new Rect(box[0], box[1], box[2], box[3]);
    }

    private static Text recognize(InputImage image) {
        TessBaseAPI api = new TessBaseAPI();
        // The task fails with this exception when Debian's English traineddata is missing.
        if (!api.init(TessBaseAPI.SYSTEM_DATAPATH, "eng"))
            throw new IllegalStateException("Tesseract's English data is not installed");
        api.setImage(image.getBitmapInternal());
        ResultIterator it = api.getResultIterator();
        List<Text.TextBlock> blocks = new ArrayList<>();
        // A failed Tesseract run or a page without words yields no blocks rather than a failed
        // task.
        if (it != null) {
            it.begin();
            Text.TextBlock block = null;
            Text.Line line = null;
            do {
                if (block == null || it.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_BLOCK)) {
                    block = new Text.TextBlock(rect(it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_BLOCK)));
                    blocks.add(block);
                }
                if (line == null || it.isAtBeginningOf(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)) {
                    line = new Text.Line(rect(it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)));
                    block.lines.add(line);
                }
                line.elements.add(new Text.Element(it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD),
                        rect(it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_WORD))));
            } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
        }
        api.end();
        return new Text(blocks);
    }

    /**
     * Releases nothing; each recognition makes and ends its own TessBaseAPI.
     */
    @Override
    public void close() {
    }
}
