/*
 * Stand-in for tess-two's TessBaseAPI (com.rmtheis:tess-two), whose native libraries are Android
 * builds that do not load here. It hands on to Debian's Tesseract (package tesseract-ocr) through
 * its command line: init checks the traineddata under datapath/tessdata, setImage writes the
 * bitmap as PNG, and the first result asked for runs `tesseract` once for the text, the hOCR and
 * the word table (TSV) that getResultIterator walks.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {

    /** Debian's own tessdata folder is SYSTEM_DATAPATH + "/tessdata". */
    public static final String SYSTEM_DATAPATH = "/usr/share/tesseract-ocr/5";

    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
        public static final int RIL_SYMBOL = 4;
    }

    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public static class ProgressValues {
        private final int percent;

        ProgressValues(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }
    }

    private final ProgressNotifier notifier;
    private String tessdata, language;
    private File image, out;
    private Process process;
    private boolean stopped;

    public TessBaseAPI() {
        this(null);
    }

    public TessBaseAPI(ProgressNotifier notifier) {
        this.notifier = notifier;
    }

    /** The version line of the installed `tesseract`, such as "5.3.0". */
    public String getVersion() {
        try {
            Process p = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start();
            String first = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")[0];
            return first.replace("tesseract", "").trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** As tess-two: datapath holds tessdata/, language is "eng", "eng+deu" or "script/Latin". */
    public boolean init(String datapath, String language) {
        if (datapath == null || language == null || language.isEmpty()) return false;
        File dir = new File(datapath, "tessdata");
        for (String lang : language.split("\\+"))
            if (!new File(dir, lang + ".traineddata").isFile()) return false;
        this.tessdata = dir.getPath();
        this.language = language;
        return true;
    }

    public void setImage(Bitmap bitmap) {
        clear();
        try {
            image = File.createTempFile("tess", ".png");
            try (FileOutputStream os = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (IOException e) {
            image = null;
        }
    }

    /** Runs the engine once for the current image; out is the base name of its three results. */
    private String result(String extension) {
        if (out == null && image != null && tessdata != null && !stopped) {
            try {
                File base = File.createTempFile("tess", "");
                ProcessBuilder pb = new ProcessBuilder("tesseract", image.getPath(), base.getPath(),
                        "--tessdata-dir", tessdata, "-l", language, "-c", "page_separator=",
                        "-c", "tessedit_create_txt=1", "-c", "tessedit_create_hocr=1", "-c", "tessedit_create_tsv=1");
                // one thread: the app runs a page per core, and OpenMP's waiting threads slow it down
                pb.environment().put("OMP_THREAD_LIMIT", "1");
                process = pb.redirectErrorStream(true).start();
                try (InputStream log = process.getInputStream()) {
                    log.readAllBytes();
                }
                if (process.waitFor() == 0) out = base;
                if (notifier != null) notifier.onProgressValues(new ProgressValues(100));
            } catch (IOException e) {
                return "";
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return "";
            }
        }
        if (out == null) return "";
        try {
            return new String(Files.readAllBytes(new File(out.getPath() + extension).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public String getUTF8Text() {
        return result(".txt").trim();
    }

    public String getHOCRText(int page) {
        return result(".hocr");
    }

    /** The words of the TSV table (level 5 rows) with their block, paragraph and line numbers. */
    public ResultIterator getResultIterator() {
        String tsv = result(".tsv");
        if (tsv.isEmpty()) return null;
        List<ResultIterator.Word> words = new ArrayList<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
            int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
            words.add(new ResultIterator.Word(new int[]{Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4])},
                    new int[]{left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])},
                    Float.parseFloat(c[10]), c[11].trim()));
        }
        return words.isEmpty() ? null : new ResultIterator(words);
    }

    /** Ends a recognition that is running. */
    public void stop() {
        stopped = true;
        if (process != null) process.destroy();
    }

    public void clear() {
        for (String ext : new String[]{"", ".txt", ".hocr", ".tsv"})
            if (out != null) new File(out.getPath() + ext).delete();
        if (image != null) image.delete();
        out = null;
        image = null;
    }

    public void end() {
        clear();
        tessdata = null;
    }
}
