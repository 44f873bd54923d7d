package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.zenvetec.mdscanlite.R;
import pdf.writer.PdfDocumentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

public class Page implements TessBaseAPI.ProgressNotifier, Serializable {
	protected String pageName; ///< Directory name of the page files
	protected String baseDir; ///< Directory that contains the page directory
	private transient Point[] corners = new Point[4]; ///< Corners of the page rectangle, 0..10000 scale
	private float angle = 0;
	private int selected = 0; ///< Selected flag
	private int targetWidth = 0;
	private int targetHeight = 0;
	private String recognizedText = "";
	private String notes = "";
	private transient int progress = 0; ///< Current OCR progress percentage
    transient TessBaseAPI tessApi; ///< OCR engine API handle
    /**
     * Static, so all pages share one value, as they do redoFlag.
     */
    static boolean backupFlag; ///< Filtered state of the undo copy
    static boolean redoFlag; ///< Filtered state of the redo copy
    private boolean filtered = false; ///< Filtered (stored as grayscale) flag
	transient Signature drawOverlay = null; ///< Stroke-annotation working buffer
	transient Stamp imageOverlay = null; ///< Image-stamp working buffer

	/**
	 * 
	 * @return JPEG name of a page shot
	 */
	public static String getShotFileName() {
		return "shot.jpg";
	}
	
	public Page() {		
	}

	/**
	 * Load a page from its page.dat file
	 *
	 * @param baseDir directory that contains the page directory
	 * @param pageName page directory name
	 * @param version format version of the stored data
	 */
	public Page(String baseDir, String pageName, int version) {
		this.pageName = pageName;
		this.baseDir = baseDir;
		// Default corners cover the whole image, clockwise from top-left.
		corners[0] = new Point(0, 0);
		corners[1] = new Point(10000, 0);
		corners[2] = new Point(10000, 10000);
		corners[3] = new Point(0, 10000);
		if (pageName == null || pageName.length() == 0) {
			AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
			return;
		}
		AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
		// page.dat holds big-endian ints in the order saveInfo writes them: 8 corner coordinates,
		// angle, selected, target width and height, then, from format 5, two length-prefixed
		// UTF-16 strings.
		File f = new File(this.baseDir + "/" + pageName + "/page.dat");
		// A missing or unreadable file is swallowed: the page keeps its default corners and empty
		// text, and lastError stays ERROR_OK.
		try {
			FileInputStream finp = new FileInputStream(f);
			FileChannel fchan = finp.getChannel();
			ByteBuffer cornerBuffer = ByteBuffer.allocate(32);
			cornerBuffer.position(0);
			while (cornerBuffer.remaining() > 0) {
				// A file shorter than 32 bytes keeps the whole-image corners set above. Corners
				// are replaced only after all 8 ints have arrived.
				if (fchan.read(cornerBuffer) == -1) { finp.close(); return; }
			}
			cornerBuffer.position(0);
			for (int q = 0; q < 4; q++) {
				corners[q] = new Point();
				corners[q].x = cornerBuffer.getInt();
				corners[q].y = cornerBuffer.getInt();
			}
			ByteBuffer intBuffer = ByteBuffer.allocate(4);
			intBuffer.position(0);
			while (intBuffer.remaining() > 0) {
				if (fchan.read(intBuffer) == -1) { finp.close(); return; }
			}
			intBuffer.position(0);
			angle = intBuffer.getInt();
			intBuffer.position(0);
			// Reads selected. End of file here leaves selected at 0 and skips the target size.
			while (true) {
				if (intBuffer.remaining() <= 0) {
					intBuffer.position(0);
					selected = intBuffer.getInt();
					intBuffer.position(0);
					while (intBuffer.remaining() > 0 && fchan.read(intBuffer) != -1) {}
					intBuffer.position(0);
					targetWidth = intBuffer.getInt();
					intBuffer.position(0);
					while (intBuffer.remaining() > 0 && fchan.read(intBuffer) != -1) {}
					intBuffer.position(0);
					targetHeight = intBuffer.getInt();
					break;
				}
				if (fchan.read(intBuffer) == -1) {
					selected = 0;
					break;
				}
			}
			// Older formats end after the target size, so text and notes stay empty.
			if (version >= 5) {
				intBuffer.position(0);
				if (fchan.read(intBuffer) == 4) {
					intBuffer.position(0);
					int sblen = intBuffer.getInt();
					if (sblen > 0) {
						// The length counts chars, and each char is stored as 2 bytes.
						ByteBuffer textBuffer = ByteBuffer.allocate(sblen * 2);
						while (textBuffer.remaining() > 0 && fchan.read(textBuffer) != -1) {}
						textBuffer.position(0);
						char[] charka = new char[sblen];
						for (int q = 0; q < sblen; q++) charka[q] = textBuffer.getChar();
						recognizedText = new String(charka);
					}
				}
				// Notes are optional: a file that ends after the recognized text keeps notes
				// empty.
				try {
					intBuffer.position(0);
					if (fchan.read(intBuffer) == 4) {
						intBuffer.position(0);
						int slen = intBuffer.getInt();
						if (slen > 0) {
							ByteBuffer notesBuffer = ByteBuffer.allocate(slen * 2);
							while (notesBuffer.remaining() > 0 && fchan.read(notesBuffer) != -1) {}
							notesBuffer.position(0);
							char[] ch = new char[slen];
							for (int q = 0; q < slen; q++) ch[q] = notesBuffer.getChar();
							notes = new String(ch);
						}
					}
				} catch (Throwable t) {
				}
			}
			fchan.close();
			finp.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Create a new page directory and copy the given shot and page images into it
	 *
	 * @param baseDir directory that gets the new page directory
	 * @param shotFile source of shot.jpg
	 * @param pageFile source of page.jpg
	 * @param cnrs page corners, or null for the whole image
	 * @param angle stored angle value
	 */
	public Page(String baseDir, String shotFile, String pageFile, Point[] cnrs, float angle) {
		// Sets baseDir and, on success, pageName. pageName stays null when the directory could not
		// be made.
		createPageDir(baseDir);
		if (pageName == null || pageName.length() == 0) {
			AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
			return;
		}
		AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
		String dir = this.baseDir + "/" + pageName + "/";
		AppUtils.copyFile(shotFile, dir + "shot.jpg");
		AppUtils.copyFile(pageFile, dir + "page.jpg");
		this.angle = angle;
		// A null entry in cnrs leaves that corner null.
		if (cnrs != null) {
			for (int i = 0; i < 4; i++) {
				if (cnrs[i] != null) corners[i] = new Point(cnrs[i]);
			}
		} else {
			corners[0] = new Point(0, 0);
			corners[1] = new Point(10000, 0);
			corners[2] = new Point(10000, 10000);
			corners[3] = new Point(0, 10000);
		}
	}

	/**
	 * Copy a page into a new page directory
	 *
	 * @param baseDir directory that gets the new page directory
	 * @param other page to copy
	 */
	public Page(String baseDir, Page other) {
		// Copies the other page's image files and corners into a new PageN directory. Text and
		// notes are copied only in memory, and page.dat is not written here.
		this(baseDir, other.shotPath(), other.pagePath(), other.corners, other.angle);
		recognizedText = other.recognizedText;
		notes = other.notes;
	}

	/**
	 * Create a new page directory from an image file
	 *
	 * @param context application context
	 * @param baseDir directory that gets the new page directory
	 * @param imagePath source image
	 * @param deleteSource true to delete the source image afterwards
	 */
	public Page(Context context, String baseDir, String imagePath, boolean deleteSource) {
		createPageDir(baseDir);
		corners[0] = new Point(0, 0);
		corners[1] = new Point(10000, 0);
		corners[2] = new Point(10000, 10000);
		corners[3] = new Point(0, 10000);
		if (pageName == null || pageName.length() == 0) {
			AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
			return;
		}
		AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
		ShotMetadata meta = new ShotMetadata(imagePath);
		angle = 0;
		String dir = this.baseDir + "/" + pageName + "/";
		// With a separate shot, that shot is moved into shot.jpg, and imagePath becomes page.jpg
		// with the stored corners. Otherwise both files come from imagePath, and the corners cover
		// the whole image.
		if (meta.hasShot()) {
			AppUtils.copyImageFile(meta.shotPath, dir + "shot.jpg");
			new File(meta.shotPath).delete();
			AppUtils.prepareShotFile(dir + "shot.jpg");
			AppUtils.copyFile(imagePath, dir + "page.jpg");
			updateTitleFromImage(context);
			if (meta.corners != null) {
				corners[0] = new Point(meta.corners[0].x, meta.corners[0].y);
				corners[1] = new Point(meta.corners[1].x, meta.corners[1].y);
				corners[2] = new Point(meta.corners[2].x, meta.corners[2].y);
				corners[3] = new Point(meta.corners[3].x, meta.corners[3].y);
			}
		} else {
			AppUtils.copyImageFile(imagePath, dir + "shot.jpg");
			AppUtils.prepareShotFile(dir + "shot.jpg");
			AppUtils.copyFile(dir + "shot.jpg", dir + "page.jpg");
			updateTitleFromImage(context);
		}
		if (deleteSource) new File(imagePath).delete();
	}

	/**
	 * Create the first free "PageN" directory under the given directory
	 *
	 * @param baseDir directory that gets the new page directory
	 */
	private void createPageDir(String baseDir) {
		this.baseDir = baseDir;
		int i = 0;
		String name;
		File dir;
		// Picks the first unused name: with Page0 and Page1 present, the new directory is Page2. A
		// deleted name is taken again by the next page.
		do {
			name = "Page" + Integer.toString(i);
			dir = new File(baseDir + "/" + name);
			i++;
		} while (dir.exists());
		// On failure pageName is left unchanged, and callers check it for null.
		if (!dir.mkdirs()) return;
		pageName = name;
	}
	
	/**
	 * 
	 * @return string with size of page JPEG image
	 */
	String formatSize(){
		String res;
		// Sizes below 1 MB (1048576 bytes) are shown in KB. The added 0.009 pushes values up
		// before %.2f rounds: 1536 bytes are 1.5 KB and show as "1.51KB".
		float size_in = (float)getPageFileSize()/1024.0f;
		float size_meg = size_in/1024.0f;
		if(size_meg >= 1.0f){
			res =  String.format("%.2fMB", size_meg+0.009);
		}else{
			res =  String.format("%.2fKB", size_in+0.009);
		}

        return res;
	}	

	/**
	 * 
	 * @return file path of a page JPEG image
	 */
	public String pagePath(){
		return baseDir+"/"+pageName+"/page.jpg";
	}

	/**
	 * 
	 * @return file path of a page shot JPEG image
	 */
	public String shotPath(){
		return baseDir+"/"+pageName+"/shot.jpg";
	}

	/**
	 * @return file path of the page JPEG image in the given document directory
	 */
	public static String getPagePath(Activity parent, String basedir, String docdir, String pagedir) {
		return AppEnvironment.getProjectsDir(parent) + "/" + basedir + "/" + docdir + "/" + pagedir + "/page.jpg";
	}
	
	/**
	 * 
	 * @return path of a page's hOCR results file
	 */
	public String htmlPath(){
		return baseDir+"/"+pageName+"/page.html";
	}

    /**
     * delete OCR results
     */
    public void deleteOcrFiles(){
        (new File(textPath())).delete();
        (new File(htmlPath())).delete();
        (new File(ocrPath())).delete();
    }

    /**
     * Orders recognized lines top to bottom, then left to right
     */
    private static class LineOrder implements Comparable<LineOrder> {
        Text.Line line;

        LineOrder(Text.Line line) {
            this.line = line;
        }

        @Override
        public int compareTo(LineOrder other) {
            // Falls back to bounding boxes only when this line has no corner points. The other
            // line's points are then replaced as well.
            Point[] pts0 = line.getCornerPoints();
            Point[] pts1 = other.line.getCornerPoints();
            if (pts0 == null) {
                Rect r;
                pts0 = new Point[4];
                r = line.getBoundingBox();
                pts0[0] = new Point(r.left, r.top);
                pts0[1] = new Point(r.right, r.top);
                pts0[2] = new Point(r.right, r.bottom);
                pts0[3] = new Point(r.left, r.bottom);
                pts1 = new Point[4];
                r = other.line.getBoundingBox();
                pts1[0] = new Point(r.left, r.top);
                pts1[1] = new Point(r.right, r.top);
                pts1[2] = new Point(r.right, r.bottom);
                pts1[3] = new Point(r.left, r.bottom);
            }
            // compare the middle of the left edges
            int mid0 = (pts0[0].y + pts0[3].y) / 2;
            int mid1 = (pts1[0].y + pts1[3].y) / 2;
            // Lines whose left-edge middles share a y are ordered by top-left x. Lines equal both
            // ways compare as 0.
            if (mid0 < mid1) return -1;
            if (mid1 < mid0) return 1;
            if (pts0[0].x < pts1[0].x) return -1;
            if (pts0[0].x > pts1[0].x) return 1;
            return 0;
        }
    }

    private int[] runOcrVariantC(Activity parent) {
        return ViewDefaults.getOffset(this, parent);
    }

    private int[] runOcrVariantD(Activity parent) {
        return ViewDefaults.getSize(this, parent);
    }

    private int[] runOcrVariantE(Activity parent) {
        return new OcrScanner().recognizeText(this, parent);
    }

    /**
     * Recognizes with ML Kit, writes page.ocr and page.txt, and returns the word count and
     * confidence. Any await failure returns {0, 0} without writing files.
     */
    private int[] ocrWithMlKit(Activity parent) {
        TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        Bitmap bmp = loadBitmap(parent, false, false);
        if (bmp == null) {
            recognizer.close();
            return (new int[]{0, 0});
        }

        InputImage imgIn = InputImage.fromBitmap(bmp, 0);

        final Task<Text> result =
            recognizer.process(imgIn);

        Text mlKitText;
        try {
            // Blocks for up to 330000 ms (5.5 minutes). Tasks.await must not be called on the main
            // thread.
            mlKitText = Tasks.await(result, 330000L, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
            recognizer.close();
            return (new int[]{0, 0});
        } catch (InterruptedException e) {
            e.printStackTrace();
            recognizer.close();
            return (new int[] {0, 0});
        } catch (TimeoutException e) {
            e.printStackTrace();
            recognizer.close();
            return (new int[] {0, 0});
        }

        List<Text.TextBlock> textBlocks = mlKitText.getTextBlocks();
        int nBlocks = textBlocks.size();
        HashMap<String, Integer> map = new HashMap<>();
        float confidence = 0;
        int nlines = 0;
        for (int i = 0; i < nBlocks; i++) {
            Text.TextBlock block = textBlocks.get(i);
            nlines += block.getLines().size();
            // ML Kit gives no confidence, a fixed value is counted per block
            confidence += 90;
            String fullLang = block.getRecognizedLanguage();
            // Blocks tagged "und" are not counted. Other blocks count under the first two
            // characters of their language tag.
            if (fullLang.compareToIgnoreCase("und") != 0) {
                String lang = fullLang.substring(0, 2);
                Integer langCount = map.get(lang);
                if (langCount == null) {
                    map.put(lang, 1);
                } else {
                    map.put(lang, langCount + 1);
                }
            }
        }

        // most frequent language of the blocks
        int bigLangCount = 0;
        String bigLang = null;
        // On a tie, the first key in HashMap iteration wins, and that order is not defined.
        for (String lang : map.keySet()) {
            if (map.get(lang) > bigLangCount) {
                bigLangCount = map.get(lang);
                bigLang = lang;
            }
        }
        if (bigLang != null) {
            // Called only when at least one block had a known language.
            ScanDocument.getInstance().saveOcrText(parent, bigLang);
        }

        // Flattens the lines of all blocks so they are sorted across block borders.
        LineOrder[] linePkg = new LineOrder[nlines];
        int kline = 0;
        for (int i = 0; i < nBlocks; i++) {
            for (Text.Line line : textBlocks.get(i).getLines()) {
                linePkg[kline] = new LineOrder(line);
                kline++;
            }
        }
        try {
            Arrays.sort(linePkg);
        } catch (Throwable t) {
            // keep the unsorted order
        }

        File ocrfile = new File(ocrPath());
        FileOutputStream fop;
        FileChannel fChan = null;
        try {
            fop = new FileOutputStream(ocrfile);
            try {
                fChan = fop.getChannel();
                // the 8 byte header is written after all words
                fChan.position(8);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            fop = null;
        }

        String textBlockString = "";
        int nelems = 0;
        for (int lineprts = 0; lineprts < nlines; lineprts++) {
            Text.Line line = linePkg[lineprts].line;
            List<Text.Element> elemList = line.getElements();
            int elSize = elemList.size();
            int totWidths = 0;
            int totHeights = 0;
            for (Text.Element elem : elemList) {
                Rect r = elem.getBoundingBox();
                String elemSymText = elem.getText();
                nelems++;
                textBlockString += elemSymText + " ";
                if (elemSymText.length() > 0) {
                    // Per-char width of each word. charWidth below averages these values over the
                    // line.
                    totWidths += r.width() / elemSymText.length();
                }
                totHeights += r.height();
                int chLength = elemSymText.length();
                if (fChan != null && chLength > 0) {
                    // word record: left, top, right, bottom, length, chars
                    ByteBuffer record = ByteBuffer.allocateDirect(chLength * 2 + 20);
                    int[] box = {r.left, r.top, r.right, r.bottom};
                    for (int c = 0; c < 4; c++) {
                        record.putInt(box[c]);
                    }
                    record.putInt(chLength);
                    char[] charka = new char[chLength];
                    elemSymText.getChars(0, chLength, charka, 0);
                    for (int c = 0; c < chLength; c++) {
                        record.putChar(charka[c]);
                    }
                    record.position(0);
                    try {
                        fChan.write(record);
                    } catch (IOException e) {
                    }
                }
            }
            // Both averages round up: per-char widths 12 and 10 give (22 + 1) / 2 = 11.
            int charWidth = (totWidths + elSize - 1) / elSize;
            int xcheight = (totHeights + elSize - 1) / elSize;

            // separate this line from the next one by newlines and spaces
            if (lineprts < nlines - 1) {
                Point[] pts0 = line.getCornerPoints();
                Point[] pts1 = linePkg[lineprts + 1].line.getCornerPoints();
                if (pts0 == null) {
                    Rect r;
                    pts0 = new Point[4];
                    r = line.getBoundingBox();
                    pts0[0] = new Point(r.left, r.top);
                    pts0[1] = new Point(r.right, r.top);
                    pts0[2] = new Point(r.right, r.bottom);
                    pts0[3] = new Point(r.left, r.bottom);

                    pts1 = new Point[4];
                    r = linePkg[lineprts + 1].line.getBoundingBox();
                    pts1[0] = new Point(r.left, r.top);
                    pts1[1] = new Point(r.right, r.top);
                    pts1[2] = new Point(r.right, r.bottom);
                    pts1[3] = new Point(r.left, r.bottom);
                }
                int leading;
                if (xcheight == 0) {
                    leading = 0;
                } else {
                    // Newlines are the gap from this line's left-edge middle to the next line's
                    // top, in text heights, rounded up. A middle of 110, a next top of 150 and a
                    // height of 20 give (40 + 19) / 20 = 2.
                    leading = (pts1[0].y - (pts0[0].y + pts0[3].y) / 2 + xcheight - 1) / xcheight;
                }
                if (leading < 0)
                    leading = 0;
                int trailing;
                if (charWidth == 0) {
                    trailing = 0;
                } else {
                    // Spaces are the gap from this line's right edge to the next line's left edge,
                    // in char widths. A gap of 60 with width 12 gives 5.
                    trailing = (pts1[0].x - pts0[1].x) / charWidth;
                }
                // A next line that neither moves down nor leaves a gap is split off by one
                // newline.
                if (trailing <= 0 && leading == 0) {
                    leading = 1;
                    trailing = 0;
                }
                // At most 4 newlines are written between lines.
                if (leading > 4)
                    leading = 4;
                if (leading == 0 && trailing <= 0) {
                    trailing = 1;
                }
                for (int i = 0; i < leading; i++)
                    textBlockString += "\n";
                for (int i = 0; i < trailing; i++)
                    textBlockString += " ";
            }
        }

        // The header stores the element count and the average of the per-block value, which is 90
        // whenever any block was found.
        if (fChan != null) {
            try {
                fChan.position(0);
                ByteBuffer header = ByteBuffer.allocateDirect(8);
                header.putInt(nelems);
                header.putFloat(confidence / textBlocks.size());
                header.position(0);
                fChan.write(header);
                fChan.force(false);
                fChan.close();
                fop.flush();
                fop.close();
            } catch (IOException e) {
            }
        }
        // page.txt is written even when page.ocr could not be opened.
        AppUtils.writeTextFile(textBlockString, textPath());

        try {
            recognizer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{nelems, (int) (confidence / textBlocks.size())};
    }

	/**
	 * 
	 * @return file path of a page's recognized plain text result file
	 */
	public String textPath(){
		return baseDir+"/"+pageName+"/page.txt";
	}
	
	/**
	 * 
	 * @return file path of a page's word boxes file
	 */
	public String ocrPath(){
		return baseDir+"/"+pageName+"/page.ocr";
	}

    /**
     * load page resolution size from JPEG file
     */
	Point getPageSize(){
		return AppUtils.getImageSizeFromFile(pagePath());
	}

	/**
	 * 
	 * @return true if page .ocr file is present in storage, otherwise false
	 */
	public boolean hasOcrFile(){
	    File f=new File(ocrPath());
	    return f.exists();
	}

	/**
	 * load recognized page text from file system to memory
	 * 
	 * @return string with text
	 */
	public String readOcrText(){
	    String s = textPath();
	    File f=new File(s);
	    if(!f.exists()) return "";

	    return AppUtils.readTextFile(s);
	}

	/**
	 * load the shot image of a page
	 * 
	 * @param context application context
	 * @return shot image of a page
	 */
	public Bitmap loadPreview(Context context, boolean original){
		// The original flag has no effect, and the shot file is always loaded.
		return loadPageBitmap(context, true, false, false);
	}

	/**
	 * load page image as a Bitmap
	 */
	public synchronized Bitmap loadBitmap(Context context, boolean filter, boolean detectFiltered){
		return loadPageBitmap(context, false, filter, detectFiltered);
	}
	
	/**
	 * load page as a Bitmap
	 * 
	 * @param context application context
	 * @param shot true to load shot.jpg, false to load page.jpg
	 * @param filter passed to the bitmap loader
	 * @param detectFiltered true to set the filtered flag if page.jpg is grayscale
	 * @return page as a Bitmap, rotated by its EXIF orientation
	 */
	protected Bitmap loadPageBitmap(Context context, boolean shot, 
			boolean filter, boolean detectFiltered){
		Bitmap bmp;
		Bitmap.Config cfg;
		Bitmap.Config bmpCfg;
		try{
			String filename = shot ? shotPath() : pagePath(); 
			File f = new File(filename);
			if(!f.exists()) return null;
			
			bmp = AppUtils.loadBitmap(context, filename, filter);
			
			// This only ever sets the flag. A color page.jpg does not clear an earlier true value.
			if(detectFiltered && !shot && !filtered){
				filtered = AppUtils.isGrayscale(bmp);
			}
			
			// EXIF errors or lack of memory keep the unrotated bitmap.
			try{
				ExifInterface exif = new ExifInterface(filename);
				int rotation =
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,    
				                ExifInterface.ORIENTATION_NORMAL);
				float rotation_angle_cw;
				switch(rotation){
				case ExifInterface.ORIENTATION_ROTATE_180: rotation_angle_cw = 180.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_90: rotation_angle_cw = 90.0f; break;
				case ExifInterface.ORIENTATION_ROTATE_270: rotation_angle_cw = 270.0f; break;
				default: rotation_angle_cw = 0.0f; break;
				}
				if(rotation_angle_cw != 0.0f){
					Matrix mtx = new Matrix();
					mtx.postRotate(rotation_angle_cw, 0, 0);
					// The rotated copy replaces the source, which is recycled and must not be used
					// afterwards.
					Bitmap b2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
					bmp.recycle();
					bmp = b2;
				}
			}catch(Exception e){
			}catch (OutOfMemoryError err){
			}
			
			// The config follows the 24-bit preference: ARGB_8888 uses 4 bytes per pixel, RGB_565
			// uses 2.
			cfg = SettingsPrefs.isUse24Bit(context) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
			bmpCfg = bmp.getConfig();
        } catch (Exception e) {
			return null;
		}catch (OutOfMemoryError e){
			return null;
		}

		// If the copy fails, the bitmap keeps its decoded config.
		if(bmpCfg != cfg){
			try{
				Bitmap b2 = bmp.copy(cfg, true);
				bmp.recycle();
				bmp = b2;
			}catch(Exception e){
			}catch(OutOfMemoryError e){
			}
		}

		return bmp;
	}
	
	/**
	 * @return path of the page's undo copy
	 */
	protected String undoPath(){
		return baseDir+"/"+pageName+"/bu.jpg";
	}
	
	/**
	 * @return path of the page's redo copy 
	 */
	protected String redoPath(){
		return baseDir+"/"+pageName+"/redo.jpg";
	}

	/**
	 * @param selected true to set as selected
	 */
	void setSelected(boolean selected){
		this.selected = selected ? 1 : 0;
	}
	
	/**
	 * 
	 * @return true if page is selected
	 */
	public boolean isSelected(){
		return selected == 1;
	}
	
	/**
	 * Mark the page as selected, store the target size and create shot.jpg if missing
	 * 
	 * @param width target width
	 * @param height target height
	 */
	public void setTargetSize(int width, int height){
		// Setting the target size also selects the page. shot.jpg is created from page.jpg only if
		// it is missing.
		this.selected = 1;
		targetWidth = width;
		targetHeight = height;
		
		File shot=new File(shotPath());
		if(!shot.exists()) AppUtils.copyFile(pagePath(), shotPath());
	}
	
	public int getTargetWidth() {
		return targetWidth;
	}
	
	public int getTargetHeight() {
		return targetHeight;
	}
	
	/**
	 * @param cnrs X,Y coordinates of 4 corners
	 */
	public void setCorners(Point[] cnrs) {
		// cnrs must hold 4 non-null points. Each is copied, so later changes to cnrs do not affect
		// the page.
		for(int i=0; i<4; i++){
			corners[i] = new Point(cnrs[i]);
		}
	}
	
	/**
	 * 
	 * @return corners X,Y coordinates
	 */
	public Point[] getCorners(){
		// Returns the live array, so a caller's changes alter the page.
		return corners;
	}

	/**
	 * Unset corners are initialized to cover the whole image.
	 * 
	 * @return true if corners were unset or cover the whole image
	 */
	public boolean hasDefaultCorners(){
		// When corners or its first point is missing, the whole-image corners are created and the
		// page counts as default. Only corners[0] is checked for null.
		if(corners!=null && corners[0]!=null){
			return corners[0].x == 0 && corners[0].y == 0 &&
			   corners[1].x == 10000 && corners[1].y == 0 &&
			   corners[2].x == 10000 && corners[2].y == 10000 &&
			   corners[3].x == 0 && corners[3].y == 10000;
		}
		if(corners==null) corners = new Point[4]; 
		corners[0] = new Point(0, 0);
		corners[1] = new Point(10000, 0);
		corners[2] = new Point(10000, 10000);
		corners[3] = new Point(0, 10000);
		return true;
	}

	/**
	 * set corners to cover the whole image
	 */
	public void setDefaultCorners(){
		// Existing points are changed in place, so arrays returned earlier by getCorners see the
		// new values.
		if(corners!=null && corners[0]!=null){
			corners[0].x = 0;
			corners[0].y = 0;
			corners[1].x = 10000;
			corners[1].y = 0;
			corners[2].x = 10000;
			corners[2].y = 10000;
			corners[3].x = 0;
			corners[3].y = 10000;
			return;
		}
		if(corners==null) corners = new Point[4];
		corners[0] = new Point(0, 0);
		corners[1] = new Point(10000, 0);
		corners[2] = new Point(10000, 10000);
		corners[3] = new Point(0, 10000);
	}
	
	/**
	 * 
	 * @return true if page is stored as a grayscale
	 */
	public boolean isFiltered(){
		return filtered;
	}
	
	/**
	 * set page flag "filtered" 
	 * 
	 * @param filtered true if page file is stored as a grayscale, otherwise false
	 */
	public synchronized void setFiltered(boolean filtered){
		this.filtered = filtered;
	}

	/**
	 * Clear old copies and save page.jpg as undo copy
	 */
	public void backup(){
		// Starts a new undo step: any redo copy is discarded, and the undo copy records the
		// current filtered state.
		clearBackups();
		AppUtils.copyFile(pagePath(), undoPath());
		backupFlag = filtered;
	}

	/**
	 * Redo: page.jpg goes to the undo copy, the redo copy becomes page.jpg
	 */
	public void restoreBackup(){
		// hasBackup checks the redo copy. The current page is saved as the undo copy before the
		// redo copy overwrites it, so undo can reverse this step.
		if(!hasBackup()) return;
		AppUtils.copyFile(pagePath(), undoPath());
		backupFlag = filtered;
		
		AppUtils.copyFile(redoPath(), pagePath());
		filtered = redoFlag;
		
		(new File(redoPath())).delete();
		redoFlag = false;
	}
	
	/**
	 * @return true if a redo copy of the page exists
	 */
	public boolean hasBackup(){
		return (new File(redoPath())).exists();
	}
	
	/**
	 * @return true if an undo copy of the page exists
	 */
	public boolean hasUndoFile(){
		return (new File(undoPath())).exists();
	}

	/**
	 * Undo: page.jpg goes to the redo copy, the undo copy becomes page.jpg
	 */
	public void undo(){
		// The current page goes to the redo copy before the undo copy overwrites it.
		if(!hasUndoFile()) return;
		AppUtils.copyFile(pagePath(),  redoPath());
		redoFlag = filtered;

		AppUtils.copyFile(undoPath(), pagePath());
		filtered = backupFlag;
		
		(new File(undoPath())).delete();		
		backupFlag = false;
	}

	/**
	 * delete undo and redo copies
	 */
	public void clearBackups(){
		(new File(undoPath())).delete();		
		(new File(redoPath())).delete();		
		backupFlag = false;
		redoFlag = false;
	}

	/**
	 * Saves given bitmap to "shot.jpg" 
	 * 
	 * @param original bitmap to save
	 * @param quality JPG image quality factor
	 */
	public synchronized void saveShot(Bitmap original, int quality){
		try{
			FileOutputStream fout = new FileOutputStream(shotPath());
	        try{
	        if(!original.compress(Bitmap.CompressFormat.JPEG, quality, fout)) return;
	        }finally{
	        	fout.close();
	        }
		}catch (Exception e) {
		}
	}
	
	/**
	 * @return size of shot.jpg as an X,Y pair
	 */
	Point getShotSize(){
		return AppUtils.getImageSizeFromFile(shotPath());
	}
	
	/**
	 * Save bitmap as page.jpg, update title and info, and optionally create icon.jpg
	 */
	public synchronized void saveBitmapAndIcon(Context context, Bitmap original, int quality, boolean create_icon, boolean watermark){
		try{
			if(watermark) new WatermarkDrawer(original);

			// A filtered page is stored in grayscale. bmp is recycled only when it is that
			// grayscale copy, never the caller's bitmap.
			Bitmap bmp = filtered ? AppUtils.toGrayscale(original) : original;
			if(bmp==null) return;
				
			FileOutputStream fout = new FileOutputStream(pagePath());
	        try{
	        if(!bmp.compress(Bitmap.CompressFormat.JPEG, quality, fout)){
	        	if(bmp!=original) bmp.recycle();
	        	return;
	        }
	        }finally{
	        fout.close();
	        }
	        // updateTitleFromImage can change notes and write page.dat. saveInfo below writes it
	        // again.
	        updateTitleFromImage(context);

			(new File(baseDir + "/"+pageName + "/icon.jpg")).delete();
			File icon = new File(baseDir + "/"+pageName + "/icon.jpg");
			if(icon.exists()) icon.delete();
			this.saveInfo();
			if(!create_icon){
				if(bmp!=original) bmp.recycle();
				return;
			}
			
	        icon = new File(baseDir + "/"+pageName+"/icon.jpg");
			
		    int width = bmp.getWidth();
		    int height = bmp.getHeight();
		    bmp.getConfig();
			
			// The icon box is 128 density-independent pixels, so at density 2.0 it is 256 x 256.
			int iconWidth = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);
			int iconHeight = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);
			float scale;
		    // Fits the longer side: a 2000 x 3000 page in a 256 box gets scale 256/3000 and a 170
		    // x 256 icon.
		    if(width*iconHeight>height*iconWidth){
			    scale = (float) iconWidth/width;
		    }else{
			    scale = (float) iconHeight/height;
		    }
		    int scaledWidth = (int) (width*scale);
		    int scaledHeight = (int) (height*scale);
		    
			Bitmap scaledImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		    
			Canvas canvas = new Canvas(scaledImage);
			Paint paint = new Paint();
			
			canvas.drawBitmap(bmp, new Rect(0,0,width,height), 
						new Rect(0,0,scaledWidth,scaledHeight), paint);

			FileOutputStream out = new FileOutputStream(icon);
			scaledImage.compress(Bitmap.CompressFormat.JPEG, 85, out);
			
	        if(scaledImage!=bmp) scaledImage.recycle();
	        out.close();
	        
		    if(bmp!=original) bmp.recycle();
	        // onPageChanged runs only when an icon was created.
	        if(create_icon) onPageChanged(context);
		} catch (Exception e) {
		}
	}

	/**
	 * Save bitmap as page.jpg and info without updating the title, and optionally create icon.jpg
	 */
	public synchronized void saveBitmapWithoutInfo(Context context, Bitmap original, int quality, boolean create_icon, boolean watermark){
		try{
			if(watermark) new WatermarkDrawer(original);

			Bitmap bmp = filtered ? AppUtils.toGrayscale(original) : original;
			if(bmp==null) return;
				
			FileOutputStream fout = new FileOutputStream(pagePath());
	        if(!bmp.compress(Bitmap.CompressFormat.JPEG, quality, fout)){
	        	if(bmp!=original) bmp.recycle();
	        	return;
	        }
			
	        fout.close();

			(new File(baseDir + "/"+pageName + "/icon.jpg")).delete();
			File icon = new File(baseDir + "/"+pageName + "/icon.jpg");
			if(icon.exists()) icon.delete();
			this.saveInfo();
			if(!create_icon){
				if(bmp!=original) bmp.recycle();
				return;
			}
			
	        icon = new File(baseDir + "/"+pageName+"/icon.jpg");
			
		    int width = bmp.getWidth();
		    int height = bmp.getHeight();
		    bmp.getConfig();
			
			int iconWidth = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);
			int iconHeight = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);
			float scale;
		    if(width*iconHeight>height*iconWidth){
			    scale = (float) iconWidth/width;
		    }else{
			    scale = (float) iconHeight/height;
		    }
		    int scaledWidth = (int) (width*scale);
		    int scaledHeight = (int) (height*scale);
		    
			Bitmap scaledImage = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		    
			Canvas canvas = new Canvas(scaledImage);
			Paint paint = new Paint();
			
			canvas.drawBitmap(bmp, new Rect(0,0,width,height), 
						new Rect(0,0,scaledWidth,scaledHeight), paint);

			FileOutputStream out = new FileOutputStream(icon);
			scaledImage.compress(Bitmap.CompressFormat.JPEG, 85, out);
			
	        if(scaledImage!=bmp) scaledImage.recycle();
	        out.close();
	        
		    if(bmp!=original) bmp.recycle();
	        if(create_icon) onPageChanged(context);
		} catch (Exception e) {
		}
	}

	/**
	 * Called after the page image changes: drops the page's thumbnails, which are made again from
	 * the new page.jpg when next loaded.
	 */
	public void onPageChanged(Context context) {
		new File(baseDir + "/" + pageName + "/icon.jpg").delete();
		new File(baseDir + "/" + pageName + "/" + PageTemplate.getIconFileName()).delete();
	}

	public Signature getDrawOverlay() {
		return(drawOverlay);
	}

	public Stamp getImageOverlay() {
		return(imageOverlay);
	}

	public void initDrawOverlay(Context context) {
		drawOverlay = new Signature(context, this);
	}

	public void initImageOverlay(Context context, Uri uri) {
		imageOverlay = new Stamp(context, this, uri);
	}

	public void updateDrawOverlay(Context context) {
		Signature overlay = drawOverlay;
		if (overlay == null) return;
		overlay.updateBounds(context, this);
	}

	public void clearDrawOverlay() {
		drawOverlay = null;
	}

	public void clearImageOverlay() {
		imageOverlay = null;
	}

	/**
	 * draw the stroke overlay onto page.jpg and drop the overlay
	 */
	public void applyDrawOverlay(Context context) {
		if (drawOverlay == null) return;
		try {
			Bitmap bmp = loadBitmap(context, false, false);
			Bitmap overlay = drawOverlay.loadBitmap();
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The overlay is scaled into its bounds on the page. page.jpg is rewritten with the
			// preferred quality and no grayscale conversion. On any error the overlay is kept.
			canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()), drawOverlay.bounds, paint);
			File file = new File(pagePath());
			OutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, SettingsPrefs.getQuality(context), out);
			out.flush();
			out.close();
			drawOverlay = null;
			onPageChanged(context);
		} catch (Throwable t) {
		}
	}

	/**
	 * draw the image stamp onto page.jpg and drop the stamp
	 */
	public void applyImageOverlay(Context context) {
		if (imageOverlay == null) return;
		try {
			Bitmap bmp = loadBitmap(context, false, false);
			Bitmap overlay = imageOverlay.decodeBitmap();
			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Same steps as applyDrawOverlay. On any error the stamp is kept.
			canvas.drawBitmap(overlay, new Rect(0, 0, overlay.getWidth(), overlay.getHeight()), imageOverlay.bounds, paint);
			File file = new File(pagePath());
			OutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, SettingsPrefs.getQuality(context), out);
			out.flush();
			out.close();
			imageOverlay = null;
			onPageChanged(context);
		} catch (Throwable t) {
		}
	}

	/**
	 * delete the page directory
	 */
	public void deletePage() {
		AppUtils.deleteDirectory(baseDir + "/" + pageName);
		PageCache.remove(this);
	}

	@Override
  	public boolean equals(Object o){
		if(!(o instanceof Page)) return false;
		// Page groups compare by identity.
		if(this instanceof PageTemplate.PageGroup){
			return super.equals(o);
		}

        Page other = (Page) o;
		// Pages are equal when both directory names match, and both names must be non-null.
		return pageName.compareTo(other.pageName)==0 && baseDir.compareTo(other.baseDir)==0;
	}
	
	public String getRecognizedText(){
		return recognizedText;
	}
	
	public void setRecognizedText(String text){
		recognizedText = text;
	}
	
    @Override
    public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
    	progress = progressValues.getPercent();
    }

    /**
     * 
     * @return current progress percentage of a page recognition
     */
    public int getProgress() {
    	return(progress);
    }
 
    /**
     * stop recognizing this page
     */
    public void stopOcr(int progress) {
		// Stops only when progress is nonzero and an engine handle exists.
		if(progress!=0 && tessApi!=null) tessApi.stop();
    }

	public void shareImage(Activity parent, String share_name){
        String path = AppUtils.getJpgPath(parent,
                AppUtils.sanitizeFileName(share_name));
		AppUtils.copyFile(pagePath(), path);
        // Under this preference the shot's EXIF data is copied into the shared file.
        if(SettingsPrefs.isUnsupportedFeature(parent)) AppUtils.copyExif(shotPath(), path);

        ShareUtils sharer = new ShareUtils();
        sharer.share(parent, path, "image/jpeg", parent.getString(R.string.sendimg), AppUtils.sanitizeFileName(share_name) + ".jpg");
	}

    public void updateTitleFromImage(Context context) {
        // Returns without change unless the autosave JPEGs preference is set. A non-empty result replaces
        // notes and is saved to page.dat right away.
        if(!SettingsPrefs.isAutosaveJpegs(context)) return;
        String sanitizedText = ScanStorageKt.saveToGallery(context, pagePath(), notes);
        if(sanitizedText!=null && sanitizedText.length()!=0){
            notes = sanitizedText;
            this.saveInfo();
        }
    }

	/**
	 * pass the word boxes of page.ocr to a PDF builder
	 */
	public void drawTextTo(PdfDocumentBuilder doc, float offx, float offy, float szx, float szy){
	    File ocrf=new File(ocrPath());
	    if(!ocrf.exists()) return;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
    	// Decodes only the bounds to get the pixel size of page.jpg, which the word boxes are
    	// measured in.
    	BitmapFactory.decodeFile(pagePath(), opts);
	    int pageWidth = opts.outWidth;
	    int pageHeight = opts.outHeight;

		try(FileChannel fchan = new FileInputStream(ocrf).getChannel()){
			ByteBuffer header = ByteBuffer.allocateDirect(8);
			header.position(0);
			while (header.remaining() > 0) {
				if (fchan.read(header) == -1) return;
			}
			header.position(0);
			int totWords = header.getInt();
			// Skips the average confidence.
			header.getInt();

			for (int i = 0; i < totWords; i++) {
				ByteBuffer rectBuffer = ByteBuffer.allocateDirect(16);
				rectBuffer.position(0);
				while (rectBuffer.remaining() > 0) {
					// A truncated file stops drawing at the last whole word.
					if (fchan.read(rectBuffer) == -1) return;
				}
				rectBuffer.position(0);
				int[] rect = new int[4];
				rectBuffer.position(0);
				for (int c = 0; c < 4; c++)
					rect[c] = rectBuffer.getInt();

				ByteBuffer lenBuffer = ByteBuffer.allocateDirect(4);
				lenBuffer.position(0);
				while (lenBuffer.remaining() > 0) {
					if (fchan.read(lenBuffer) == -1) return;
				}
				lenBuffer.position(0);
				int charlen = lenBuffer.getInt();

				ByteBuffer charBuffer = ByteBuffer.allocateDirect(charlen * 2);
				charBuffer.position(0);
				while (charBuffer.remaining() > 0) {
					if (fchan.read(charBuffer) == -1) return;
				}
				char[] charka = new char[charlen];
				charBuffer.position(0);
				for (int c = 0; c < charlen; c++) {
					charka[c] = charBuffer.getChar();
				}
				String textString = new String(charka);

				float pageW = pageWidth;
				float pageH = pageHeight;
				// PDF y axis points up
				doc.drawText(rect[0] * szx / pageW + offx,
						(pageHeight - rect[3]) * szy / pageH + offy,
						(rect[2] - rect[0]) * szx / pageW,
						(rect[3] - rect[1]) * szy / pageH,
						textString);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * draw the words of page.ocr, fitted into their boxes, onto a PDF page
	 * 
	 * @param ipage PDF page to draw on
	 * @param offx X offset of the page image on the PDF page
	 * @param offy Y offset of the page image on the PDF page
	 * @param szx width of the page image on the PDF page
	 * @param szy height of the page image on the PDF page
	 */
	public void drawTextOnPdfPage(PdfDocument.Page ipage, float offx, float offy, float szx, float szy){
	    File ocrf=new File(ocrPath());
	    if(!ocrf.exists()) return;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(pagePath(), opts);
	    int pageWidth = opts.outWidth;
		int pageHeight = opts.outHeight;

		Canvas canvas = ipage.getCanvas();
		try(FileChannel fchan = new FileInputStream(ocrf).getChannel()){
			ByteBuffer header = ByteBuffer.allocateDirect(8);
			header.position(0);
			while (header.remaining() > 0) {
				if (fchan.read(header) == -1) return;
			}
			header.position(0);
			int totWords = header.getInt();
			header.getInt();

			Paint paint = new Paint();
			for (int i = 0; i < totWords; i++) {
				ByteBuffer rectBuffer = ByteBuffer.allocateDirect(16);
				rectBuffer.position(0);
				while (rectBuffer.remaining() > 0) {
					if (fchan.read(rectBuffer) == -1) return;
				}
				rectBuffer.position(0);
				int[] rect = new int[4];
				rectBuffer.position(0);
				for (int c = 0; c < 4; c++)
					rect[c] = rectBuffer.getInt();

				ByteBuffer lenBuffer = ByteBuffer.allocateDirect(4);
				lenBuffer.position(0);
				while (lenBuffer.remaining() > 0) {
					if (fchan.read(lenBuffer) == -1) return;
				}
				lenBuffer.position(0);
				int sblen = lenBuffer.getInt();

				ByteBuffer charBuffer = ByteBuffer.allocateDirect(sblen * 2);
				charBuffer.position(0);
				while (charBuffer.remaining() > 0) {
					if (fchan.read(charBuffer) == -1) return;
				}
				char[] charka = new char[sblen];
				charBuffer.position(0);
				for (int c = 0; c < sblen; c++) {
					charka[c] = charBuffer.getChar();
				}
				String textString = new String(charka);

				float pageH = pageHeight;
				// Text size is the box height scaled to the PDF: a 40 px box on a 4000 px page
				// drawn 800 high gives 8.
				paint.setTextSize((rect[3] - rect[1]) * szy / pageH);
				Rect bounds = new Rect();
				paint.getTextBounds(textString, 0, textString.length(), bounds);

				float pageW = pageWidth;
				float left = rect[0] * szx / pageW + offx;
				float bottom = rect[3] * szy / pageH + offy;
				float right = rect[2] * szx / pageW + offx;
				float top = rect[1] * szy / pageH + offy;
				// center the text in its box
				float dx = (right - left - bounds.width()) / 2.0f;
				float dy = (top - bottom - bounds.height()) / 2.0f;
				// Subtracting bounds.left and bounds.bottom places the glyph bounds, not the
				// baseline, at the computed point.
				canvas.drawText(textString, left + dx - bounds.left, top - dy - bounds.bottom, paint);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Run text recognition for this page with the engine chosen in the preferences.
	 * 
	 * @param parent activity
	 * @return number of recognized words and recognition confidence
	 */
	public int[] runOcr(Activity parent){

	    // With language storage ready, engine two or ML Kit is used. Otherwise engine three,
	    // engine four, or Tesseract with a script or a language runs.
	    if(OcrLanguageManager.isStorageReady(parent)){
			if (SettingsPrefs.isOcrEngineTwo(parent)) {
				return(runOcrVariantE(parent));
			} else {
				return ocrWithMlKit(parent);
			}
	    }else{
			if (SettingsPrefs.isOcrEngineThree(parent))
				return(runOcrVariantC(parent));
	    	if(SettingsPrefs.isOcrEngineFour(parent))
	    		return(runOcrVariantD(parent));
	    	if(SettingsPrefs.isUseTessScript(parent)){
			    String path = OcrLanguageManager.getFirstScriptPath(parent);
			    if(path==null) return new int[]{0, 0};
			    String script = SettingsPrefs.getOcrScript(parent);
			    // A script name S is passed to Tesseract as "script/S".
			    script = "script/" + script;
		    	return recognize(parent, path, script);
	    	}else{
			    String path = OcrLanguageManager.getFirstLanguagePath(parent);
			    if(path==null) return new int[]{0, 0};
			    return recognize(parent, path, SettingsPrefs.getOcrLanguage(parent));
	    	}
	    }
	}

	/**
	 * OCR page image with Tesseract
	 *
	 * @param parent activity
	 * @param ocrDir directory with the trained data
	 * @param language language or script name
	 * @return number of recognized words and recognition confidence
	 */
	private int[] recognize(Activity parent, String ocrDir, String language) {
		// Progress is reset before the engine reports new values through onProgressValues.
		progress = 0;

		// Passing this page makes it the progress notifier.
		tessApi = new TessBaseAPI(this);
		tessApi.getVersion();
		// A failed init returns {0, 0} without recognizing anything.
		if(!tessApi.init(ocrDir, language)){
			tessApi.end();
			tessApi = null;
			return new int[]{0, 0};
		}	
		
		Bitmap bmp = loadBitmap(parent, false, false);
		if(bmp==null){
			tessApi.end();
			tessApi = null;
			return new int[]{0, 0};
		}
		// Tesseract gets an ARGB_8888 copy. If copying fails, the original bitmap is passed.
		if(bmp.getConfig()!=Bitmap.Config.ARGB_8888){
			try{
				Bitmap b2 = bmp.copy(Bitmap.Config.ARGB_8888, true);
				bmp.recycle();
				bmp = b2;
			}catch(Exception e){
			}catch(OutOfMemoryError e){
			}
		}

		tessApi.setImage(bmp);
		tessApi.getHOCRText(0);
		String utf8text = tessApi.getUTF8Text();

		// An empty result ends the engine and writes no files.
		if(utf8text.length()==0){
			tessApi.end();
			tessApi = null;
			return new int[]{0, 0};
		}

		AppUtils.writeTextFile(utf8text, textPath());
		AppUtils.writeTextFile(tessApi.getHOCRText(0), htmlPath());

		ResultIterator iter 
			= tessApi.getResultIterator();

		if(iter==null){
			tessApi.end();
			tessApi = null;
			return new int[]{0, 0};
		}
			
		iter.begin();
		float confidence = 0;
		
		FileOutputStream fop;
		FileChannel fChan = null;
		try {
			fop = new FileOutputStream(new File(ocrPath()));
			try {
				fChan = fop.getChannel();
				// the 8 byte header is written after all words
				fChan.position(8);
			} catch (Exception e) {
			}
	 	} catch (Exception e) {
			fop = null;
		}

		int totCount = 0;
		do{
			String text1 = iter.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
			int[] ele = iter.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_WORD);
			// Confidence is summed over every word, but the count and the records include only
			// non-empty words.
			confidence += iter.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD);

			int sblen = text1.length();
			if (fChan != null && sblen > 0)
			{
				totCount++;
				// word record: left, top, right, bottom, length, chars
				ByteBuffer record = ByteBuffer.allocateDirect(sblen * 2 + 20);
				for (int c = 0; c < 4; c++)
				{
					record.putInt(ele[c]);
				}
				record.putInt(sblen);
				char[] charka = new char[sblen];
				text1.getChars(0, sblen, charka, 0);
				for(int c=0; c<sblen; c++) {
					record.putChar(charka[c]);
				}
		  		record.position(0);
				try {
					fChan.write(record);
				} catch (IOException e) {
				}
			}
		}while(iter.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));

		// The average is over written words: per-word values 80 and 90 give 85.
		float avgConfidence = confidence / totCount;
		if (fChan != null)
		{
			try {
				fChan.position(0);
				ByteBuffer header = ByteBuffer.allocateDirect(8);
				header.putInt(totCount);
				header.putFloat(avgConfidence);
				header.position(0);
				fChan.write(header);
				fChan.force(false);
				fChan.close();
				fop.flush();
				fop.close();
			} catch (IOException e) {
			}
		}

		if(totCount==0){
			tessApi.end();
			tessApi = null;
			return new int[]{0, 0};
		}
		tessApi.end();
		tessApi = null;
		return new int[]{totCount, (int)avgConfidence};
	}

	/**
	 * load thumbnail image of a page from storage
	 * 
	 * @param parent activity
	 * @param basedir first directory level below the projects directory
	 * @param docdir second directory level
	 * @param pagedir page directory
	 * @return thumbnail of the page
	 */
	public static Bitmap loadThumbnail(Activity parent, String basedir, String docdir, String pagedir) {
		String prefix = AppEnvironment.getProjectsDir(parent); 
		return loadOrCreateIcon(parent, prefix + "/" + basedir + "/" + docdir + "/" + pagedir + "/");
	}

	/**
	 * @return thumbnail of this page
	 */
	public Bitmap loadIcon(Context context) {
		return loadOrCreateIcon(context, baseDir + "/" + pageName + "/");
	}
		
	/**
	 * @return size of page.jpg in bytes, 0 if missing
	 */
    public long getPageFileSize(){
	    String pg = baseDir+"/"+pageName+"/page.jpg";
	    File tst=new File(pg);

	    return tst.exists() ? tst.length() : 0L;
    }

	/**
	 * Read a length-prefixed string
	 * 
	 * @param fchan file channel to read
	 * @return decoded String or null
	 */
	public static String readStringFromChannel(FileChannel fchan) {
		try{
			// Format is a big-endian int char count, then 2 bytes per char, so "Page3" takes 4 +
			// 10 = 14 bytes. End of file before the full string returns null.
			ByteBuffer bb = ByteBuffer.allocate(4);
			while(bb.remaining()>0) if(fchan.read(bb)==-1) return null;
			bb.position(0);
			int sblen = bb.getInt();
			
			bb = ByteBuffer.allocate(2 * sblen);
			while(bb.remaining()>0) if(fchan.read(bb)==-1) return null;
			bb.position(0);
			char[] charka = new char[sblen];
			for(int q=0; q<sblen; q++) charka[q] = bb.getChar();

			return new String(charka);
		}catch(IOException e){
			return null;
		}
	}

	/**
	 * Write the page directory name as a length-prefixed string
	 * 
	 * @param fchan file channel to write
	 */
	@SneakyThrows
	public void writeText(FileChannel fchan){
		// Writes the layout readStringFromChannel reads.
		ByteBuffer buffer = ByteBuffer.allocateDirect(pageName.length() * 2 + 4);

		int sblen = pageName.length();
		buffer.putInt(sblen);
		char[] charka = new char[sblen];
		pageName.getChars(0, sblen, charka, 0);
		for(int q=0; q<sblen; q++) buffer.putChar(charka[q]);
		buffer.position(0);
		fchan.write(buffer);
	}

	/**
	 * Custom deserialization: corners follow the default fields
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// Transient fields are not restored and field initializers do not run on deserialization,
		// so corners is rebuilt here.
		ois.defaultReadObject();
		
		if(corners==null) corners = new Point[4];
		// Reads 8 ints in the order writeObject wrote them.
		for(int q=0; q<4; q++){
			corners[q] = new Point();
			corners[q].x = ois.readInt();
			corners[q].y = ois.readInt();
		}
	}

	/**
	 * Custom serialization: corners follow the default fields
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException  {
		oos.defaultWriteObject();
		
		for(int q=0; q<4; q++){
			// A missing corner is written as 0,0 and is also set on this page.
			if(corners[q]==null) corners[q] = new Point();
			oos.writeInt(corners[q].x);
			oos.writeInt(corners[q].y);
		}
	}

	/**
	 * load thumbnail from page's directory; if not found, create icon.jpg from page.jpg
	 * 
	 * @param context application context
	 * @param base page directory ending with "/"
	 * @return thumbnail of the page, or null
	 */
	private static Bitmap loadOrCreateIcon(Context context, String base) {
		// The thumbnail file takes precedence over icon.jpg. icon.jpg is generated only when both
		// are missing.
		String file = base + PageTemplate.getIconFileName();
		if(new File(file).exists()) return BitmapFactory.decodeFile(file);

		String iconFile = base + "icon.jpg";
		File icon = new File(iconFile);
		if(icon.exists()){
			return BitmapFactory.decodeFile(iconFile);
		}

		String pageFile = base + "page.jpg";

		int iconWidth = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);
		int iconHeight = (int)(AppEnvironment.getDisplayDensity() * 128.0f + 0.5f);

		Bitmap bmp;
		try{
			bmp = BitmapFactory.decodeFile(pageFile);
		}catch(Throwable t){
			return null;
		}
		if(bmp==null) return null;

		int width=bmp.getWidth(), height=bmp.getHeight();
		float scale;
		if(width*iconHeight>height*iconWidth){
			scale = (float) iconWidth/width;
		}else{
			scale = (float) iconHeight/height;
		}
		int scaledWidth = (int)(width*scale);
		int scaledHeight = (int)(height*scale);

		Bitmap b = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		// Filtering smooths the downscale here, unlike the icon built when saving.
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		canvas.drawBitmap(bmp, new Rect(0,0,width,height), 
				new Rect(0,0,scaledWidth,scaledHeight), paint);
		
		if(bmp!=b) bmp.recycle();

        try {
			FileOutputStream fout = new FileOutputStream(icon);
	        b.compress(Bitmap.CompressFormat.JPEG, 95, fout);
			fout.close();
			// The new icon bitmap is returned only when icon.jpg was written.
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Save page fields to page.dat
	 *
	 * @return true on success
	 */
	public boolean saveInfo() {
        // Without a page directory nothing is written, and lastError is set.
        if(pageName==null || pageName.length()==0){
        	AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_FOLDERS;
            return false;
        }
        AppEnvironment.lastError = AppEnvironment.ErrorCode.ERROR_OK;
        String filename = baseDir+"/"+pageName+"/page.dat";
        File f = new File(filename);
		try{
		    FileOutputStream fout = new FileOutputStream(f);
			
			FileChannel fchan = fout.getChannel();
			// 8 corner ints, 4 ints, 2 lengths and the chars of both strings
            ByteBuffer buffer = ByteBuffer.allocateDirect(recognizedText.length() * 2 + 56 + notes.length() * 2);
			
			for(int q=0; q<4; q++){
			    buffer.putInt(corners[q].x);
			    buffer.putInt(corners[q].y);
			}
			// The angle is stored as a whole number, so 12.7 is saved and read back as 12.
			buffer.putInt((int)angle);
			buffer.putInt(selected);
			buffer.putInt(targetWidth);
			buffer.putInt(targetHeight);
			
			int sblen = recognizedText.length();
			buffer.putInt(sblen);
			if(sblen > 0){
				char[] charka = new char[sblen];
				recognizedText.getChars(0, sblen, charka, 0);
				for(int q=0; q<sblen; q++) buffer.putChar(charka[q]);
			}

            int slen = notes.length();
            buffer.putInt(slen);
            if(slen > 0){
                char[] ch = new char[slen];
                notes.getChars(0, slen, ch, 0);
                for(int i=0; i<slen; i++) buffer.putChar(ch[i]);
            }

			buffer.position(0);
			fchan.write(buffer);
			fchan.close();
			fout.flush();
			fout.close();
        } catch(Exception e) {
        	return false;
        }
        // Runs only after page.dat was written without an exception.
        ScanDocument.getInstance().saveIfNeeded();

        return true;
	}

}
