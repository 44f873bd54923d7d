/*
 * Stores one scanned document as a "Scan N" folder inside a project folder under the projects
 * directory. The folder holds a binary header (document.dat) with the title, modified time and
 * page names, plus text files for tags and OCR. A static instance and a static current-page index
 * hold the document that is open. openDocument and restoreState build them; saveState records the
 * location in a Bundle. Page access goes through PageList, which works on the raw pages list or,
 * when a PageTemplate is attached, on the template's groups. Most edits end in saveDocument, which
 * writes document.bak and renames it onto document.dat, and many then call scheduleSync to export
 * a PDF and queue it for the autosave targets.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import com.zenvetec.mdscanlite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanDocument {

    /**
     * Each suffix is appended to docFolder + "/" + dirName. saveDocument writes the binary header
     * to the .bak name first and renames it to the .dat name only after the write has finished.
     */
    public static String documentFileSuffix = "/document.dat";
    public static String backupFileSuffix = "/document.bak";
    public static String ocrFileSuffix = "/ocr.dat";
    public static String tagsFileSuffix = "/tags.dat";
    /**
     * The flag, the level and extraValues go into an optional block after the header, written only
     * when extraValues is non-empty. loadDocument restores them only when that block's count is
     * non-zero.
     */
    boolean extraFlag = true;
    int extraLevel = 0;
    String title = "";
    /**
     * Stored as an int, 1 or 0. Headers older than version 4 have no such field and load as true.
     */
    private boolean autoRotate = false;
    /**
     * dirName is the "Scan N" leaf and docFolder the full path of the project folder. Every file
     * path here is built from the two, so both must be set before any load or save.
     */
    private String dirName;
    private String docFolder;
    /**
     * Zero means unknown. getModified then falls back to the header file's timestamp, and
     * loadDocument replaces a stored zero with the current time.
     */
    private long modified = 0;

    private final int latestVersion = 5;
    /**
     * Holds the format version read from disk. saveDocument resets it to latestVersion,
     * saveIfNeeded compares the two, and loadPages passes it to each Page.
     */
    private int version = latestVersion;
    /**
     * Static, so it is shared by every instance rather than kept per document. It indexes PageList
     * entries, which are groups when a template is attached.
     */
    private static int currentPage;

    /**
     * Raw Page list. It stays null until a load or an add creates it, and many methods return
     * early or 0 while it is null.
     */
    private ArrayList pages = null;
    private ArrayList extraValues = null;

    private String label = null;
    private String note = null;

    // page template
    private PageTemplate pageView = null;

    /**
     * All index-based page access goes through this wrapper so that it follows pageView when one
     * is set.
     */
    private PageList pageList = new PageList();

    /**
     * The document currently open, replaced by openDocument, createDocument and setInstance.
     */
    private static ScanDocument instance = null;

    /**
     * Null until loadTags, addTag or getTags creates it. saveTags and removeTag read it directly,
     * so it must exist before they run.
     */
    private ArrayList tags = null;

    /**
     * Leaves folder, name and pages unset. Loaders fill them in afterwards, as restoreState and
     * isSameDocument do.
     */
    public ScanDocument() {
    }

    /**
     * docFolder here is the full project path. A new numbered subfolder is created inside it, and
     * modified is stamped with the current time.
     */
    public ScanDocument(Context context, String docFolder) {
        createScanFolder(context, docFolder);
        modified = new java.util.Date().getTime();
    }

    /**
     * Builds a new document from one image file. A null or empty destination falls back to the
     * default document folder.
     */
    public ScanDocument(Context context, String path, boolean colored, String destFolder, PageTemplate pageTemplate) {
        // A null or empty destination falls back to the default document folder.
        String folderName = (destFolder == null || destFolder.length() == 0) ? SettingsPrefs.getDefaultDocFolder(context) : destFolder;
        createScanFolder(context, AppEnvironment.getProjectsDir(context) + "/" + folderName);
        if (docFolder.length() == 0) return;

        // The template is attached before the first page is added so that PageList.add goes
        // through the template's append.
        pageView = pageTemplate;
        if (pageTemplate != null) {
            pageTemplate.setDocument(this);
        }
        modified = new java.util.Date().getTime();
        // addPageFromFile also saves the header and moves currentPage to the new page. The next
        // line then puts the index back to 0.
        addPageFromFile(context, path, colored);
        currentPage = 0;
    }

    /**
     * Resolves paths only and reads nothing. With no project name, name must be "project/doc": for
     * example "Common/Scan 3" gives docFolder projectsDir/Common and dirName "Scan 3". Any other
     * shape leaves both null.
     */
    public ScanDocument(Activity context, String projectName, String name) {
        if (projectName != null && projectName.length() != 0) {
            dirName = name;
            docFolder = AppEnvironment.getProjectsDir(context) + "/" + projectName;
        } else {
            String[] parts = name.split("/");
            if (parts.length == 2) {
                dirName = parts[1];
                docFolder = AppEnvironment.getProjectsDir(context) + "/" + parts[0];
            }
        }
    }

    /**
     * Rebuilds a document from a DocumentInfo inside a new folder of the "Common" project. It
     * copies title, modified time, pages, extra values, flag and level, but does not save.
     */
    public ScanDocument(Activity context, DocumentInfo info) {
        createScanFolder(context, AppEnvironment.getProjectsDir(context) + "/Common");
        if (docFolder.length() == 0) return;

        title = info.title;
        modified = info.modified;
        pages = new ArrayList();
        int count = info.pages.size();
        for (int i = 0; i < count; i++) {
            DocumentInfo.PageInfo pageInfo = (DocumentInfo.PageInfo) info.pages.get(i);
            // Each page is rooted at this document's new folder and keeps the crop data and
            // settings carried by the info.
            Page page = new Page(docFolder + "/" + dirName, pageInfo.pageName, pageInfo.imagePath, pageInfo.cropData, pageInfo.settings);
            getPageList().add(page);
        }

        if (info.extraValues != null) {
            extraValues = new ArrayList();
            int extraCount = info.extraValues.size();
            for (int i = 0; i < extraCount; i++) {
                extraValues.add((Integer) info.extraValues.get(i));
            }
        }
        extraFlag = info.extraFlag;
        extraLevel = info.extraLevel;
    }

    /**
     * Compares two document folders by the titles in their headers. Both paths must exist. If the
     * first header fails to load, the result is true only when the second fails too. Otherwise
     * both must load and the titles must match exactly.
     */
    public static boolean isSameDocument(String path1, String path2) {
        if (!new File(path1).exists()) return false;
        if (!new File(path2).exists()) return false;

        ScanDocument doc1 = new ScanDocument();
        ScanDocument doc2 = new ScanDocument();
        if (doc1.loadDocument(new File(path1 + documentFileSuffix)) == null)
            return doc2.loadDocument(new File(path2 + documentFileSuffix)) == null;

        if (doc2.loadDocument(new File(path2 + documentFileSuffix)) == null)
            return false;

        return doc1.title.compareTo(doc2.title) == 0;
    }

    /**
     * Walks three directory levels, project then document then page, and deletes the shot file
     * inside each page folder. Null entries and plain files are skipped at each level.
     */
    public static void deleteCacheFiles(Context context) {
        File[] folders = new File(AppEnvironment.getProjectsDir(context)).listFiles();
        if (folders == null) return;
        for (int i = 0, length = folders.length; i < length; i++) {
            if (folders[i] == null || !folders[i].isDirectory()) continue;
            File[] docs = folders[i].listFiles();
            if (docs == null) continue;
            for (int j = 0, length1 = docs.length; j < length1; j++) {
                if (docs[j] == null || !docs[j].isDirectory()) continue;
                File[] pages = docs[j].listFiles();
                if (pages == null) continue;
                for (int k = 0, length2 = pages.length; k < length2; k++) {
                    if (pages[k] == null || !pages[k].isDirectory()) continue;
                    File file = new File(pages[k], Page.getShotFileName());
                    if (file.exists())
                        // noinspection ResultOfMethodCallIgnored
                        file.delete();
                }
            }
        }
    }

    /**
     * Acts only when no instance exists and a Bundle is supplied. It rebuilds the open document
     * from the three keys that saveState writes, then reads the header and pages again.
     */
    public static void restoreState(Context context, Bundle state) {
        if (instance != null) return;
        if (state == null) return;

        instance = new ScanDocument();
        instance.docFolder = state.getString("STORE_DOCFOLDER");
        instance.dirName = state.getString("STORE_DIRNAME");
        currentPage = state.getInt("STORE_CURPAGE");

        // readDocument returns null when the header cannot be parsed. loadPages then only makes
        // sure the list exists.
        String[] pages = instance.readDocument();
        instance.loadPages(context, pages);
    }

    /**
     * Reading the header fills modified, and the page names are discarded. When document.dat is
     * missing or empty, the folder-scan fallback sets modified to the current time.
     */
    public static long getModifiedTime(Activity context, String projectName, String documentName) {
        ScanDocument sd = new ScanDocument(context, projectName, documentName);
        String[] pages = sd.readDocument();
        return sd.modified;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    /**
     * Lazily creates an empty instance with no folder, so its paths stay null until something
     * loads into it.
     */
    public static ScanDocument getInstance() {
        if (instance == null) {
            instance = new ScanDocument();
        }
        return instance;
    }

    /**
     * Uses the first page named in the header. Returns null when the header cannot be read or
     * lists no pages.
     */
    public static String getThumbnailPath(Activity context, String projectName, String documentName) {
        ScanDocument sd = new ScanDocument(context, projectName, documentName);

        String[] pages = sd.readDocument();
        if (pages == null || pages.length == 0) return null;

        return Page.getPagePath(context, projectName, documentName, pages[0]);
    }

    public static Bitmap getThumbnail(Activity context, String projectName, String documentName) {
        ScanDocument sd = new ScanDocument(context, projectName, documentName);

        String[] pages = sd.readDocument();
        if (pages == null || pages.length == 0) return null;

        return Page.loadThumbnail(context, projectName, documentName, pages[0]);
    }

    static void setCurrentPage(int currentPage) {
        ScanDocument.currentPage = currentPage;
    }

    public static void setInstance(ScanDocument instance) {
        ScanDocument.instance = instance;
    }

    /**
     * Uses the file timestamp of document.dat, not the modified value stored inside it.
     * File.lastModified gives 0 for a missing file, so a missing header yields the epoch date.
     */
    public static Date getModifiedDate(Activity context, String projectName, String documentName) {
        String filename;
        if (projectName == null || projectName.length() == 0) {
            filename = AppEnvironment.getProjectsDir(context) + "/" + documentName + documentFileSuffix;
        } else {
            filename = AppEnvironment.getProjectsDir(context) + "/" + projectName + "/" + documentName + documentFileSuffix;
        }

        File file = new File(filename);
        return new Date(file.lastModified());
    }

    /**
     * Pages must be loaded before saving, because saveDocument writes pages.size() and each page
     * name. With pages still null the save would throw and return false. After the save, the
     * rename is pushed to the cloud targets.
     */
    public static void renameDocument(Activity context, String projectName, String name, String newName) {
        ScanDocument sd = new ScanDocument(context, projectName, name);
        String[] pages = sd.readDocument();
        sd.loadPages(context, pages);
        sd.title = newName;
        sd.saveDocument();
        sd.syncToCloud(context);
    }

    /**
     * Counts every directory two levels below the projects directory, whether or not it holds a
     * header file.
     */
    public static int countDocuments(Context context) {
        int result = 0;
        File[] folders = new File(AppEnvironment.getProjectsDir(context)).listFiles();
        if (folders == null) return result;
        for (int i = 0, ii = folders.length; i < ii; i++) {
            if (folders[i] == null || !folders[i].isDirectory()) continue;

            File[] documents = folders[i].listFiles();
            if (documents == null) continue;
            for (File document : documents) {
                if (document == null || !document.isDirectory()) continue;
                result++;
            }
        }
        return result;
    }

    /**
     * Stores only the location and the current page. restoreState reloads everything else from
     * disk.
     */
    public static void saveState(Bundle state) {
        if (instance == null) return;

        state.putString("STORE_DOCFOLDER", instance.docFolder);
        state.putString("STORE_DIRNAME", instance.dirName);
        state.putInt("STORE_CURPAGE", currentPage);
    }

    public static int countPagesIn(Activity context, String projectName, String documentName) {
        ScanDocument sd = new ScanDocument(context, projectName, documentName);

        String[] pages = sd.readDocument();
        if (pages == null) return 0;

        return pages.length;
    }

    /**
     * Joins tags with ";". addTag turns any ";" inside a tag into ",", so loadTags can split the
     * text back: ["a","b"] becomes "a;b".
     */
    private void saveTags() {
        int length = tags.size();
        String text = "";
        for (int i = 0; i < length; i++) {
            if (i > 0) text += ";";
            text += (String) tags.get(i);
        }

        AppUtils.writeTextFile(text, docFolder + "/" + dirName + tagsFileSuffix);
    }

    /**
     * Same joining rule as saveTags, but it takes the list and the location from its arguments
     * instead of an instance.
     */
    public static void saveTagList(Activity context, String projectName, String documentName, ArrayList tags) {
        int length = tags.size();
        String text = "";
        for (int i = 0; i < length; i++) {
            if (i > 0) text += ";";
            text += (String) tags.get(i);
        }

        AppUtils.writeTextFile(text, AppEnvironment.getProjectsDir(context) + "/" + projectName + "/" + documentName + tagsFileSuffix);
    }

    /**
     * Builds "title, N pages". With a template, N becomes "groups(pages)": six pages grouped into
     * three gives "3(6)". Without a project, the folder's display title is put in front. Any
     * exception, such as a null page array from an unreadable header, yields "".
     */
    public static String getDescription(Activity context, String projectName, String name) {
        try {
            String result = "";
            ScanDocument sd = new ScanDocument(context, projectName, name);
            String[] pages = sd.readDocument();

            String title = sd.title;
            int pageCount = pages.length;

            PageTemplate pageView = PageTemplate.load(context, sd);
            String pageStr = Integer.toString(pageCount);
            if (pageView != null) {
                pageCount = pageView.getGroupCountFor(pageCount);
                pageStr = Integer.toString(pageCount) + "(" + Integer.toString(pages.length) + ")";
            }

            if (projectName == null || projectName.length() == 0) {
                result = new String(sd.getFolderName(context)) + "/" + title + ", " + pageStr + " " + context.getString(R.string.pages);
            } else {
                result = new String(title) + ", " + pageStr + " " + context.getString(R.string.pages);
            }
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The title comes from the header. It is "Untitled" when the stored length is zero or the
     * version is below 1, and the folder name when the fallback folder scan ran.
     */
    public static String getDocumentTitle(Activity context, String projectName, String name) {
        ScanDocument sd = new ScanDocument(context, projectName, name);
        String[] pages = sd.readDocument();

        String title = sd.title;
        return title;
    }

    public static long getSize(Activity context, String projectName, String documentName) {
        return calculateSize(context, projectName, documentName);
    }

    /**
     * Sizes are divided by 1024 once for KB and twice for MB. Adding 0.009 before formatting to
     * two decimals pushes values upward: 1536 bytes is 1.5 KB and prints as "1.51KB". Sizes of 1
     * MB or more print in MB.
     */
    public static String getFormattedSize(Activity context, String projectName, String documentName) {
        long size = calculateSize(context, projectName, documentName);

        float sz = ((float) size) / 1024.0f;
        float msz = ((float) sz) / 1024.0f;
        return msz >= 1.0 ? String.format("%.2fMB", msz + 0.009) : String.format("%.2fKB", sz + 0.009);
    }

    /**
     * Returns the loaded list: empty for an empty tags file, or null if reading the file throws
     * before the list is created.
     */
    public static ArrayList readTags(Activity context, String projectName, String documentName) {
        ScanDocument sd = new ScanDocument(context, projectName, documentName);
        sd.loadTags();
        return sd.tags;
    }

    /**
     * Tries "Scan 0", "Scan 1", and so on until it finds a name that does not exist, then creates
     * that folder. count is already incremented when the title is chosen, so folder "Scan 2" gets
     * getDefaultFileName(context, 3). If mkdirs fails, the loop still stops and dirName and title
     * stay as they were.
     */
    private void createScanFolder(Context context, String docFolder) {
        this.docFolder = docFolder;
        String prefix = "Scan ";
        int count = 0;
        while (true) {
            String name = prefix + Integer.toString(count);
            String sdcardPath = docFolder + "/" + name;
            File folder = new File(sdcardPath);
            count++;
            if (!folder.exists()) {
                if (folder.mkdirs()) {
                    dirName = name;
                    title = SettingsPrefs.getDefaultFileName(context, count);
                }
                break;
            }
        }
    }

    /**
     * Replaces the open document and resets the page index before reading the header and pages.
     */
    public static void openDocument(Activity context, String projectName, String name) {
        currentPage = 0;
        instance = new ScanDocument(context, projectName, name);
        String[] pages = instance.readDocument();
        instance.loadPages(context, pages);
    }

    /**
     * Draws raw pages [firstPage, endPage) into one grid bitmap and writes it as a JPEG at quality
     * 85 to the shared "tmp" path, returning that path. Any Throwable, including running out of
     * memory, returns null.
     */
    private synchronized String renderSheet(Activity context, int firstPage, int endPage, int sizePx, PrintLayout layout) {
        try {
            float[] docSize = new float[2];
            SettingsPrefs.loadPaperSize(context, docSize);

            // Landscape takes the first paper dimension as the width and portrait takes the
            // second. Both are multiplied by sizePx to get pixels.
            float pageWidth = (layout.landscape ? docSize[0] : docSize[1]) * sizePx;
            int cellWidth = (int) (pageWidth / layout.columns);
            float pageHeight = (layout.landscape ? docSize[1] : docSize[0]) * sizePx;
            int cellHeight = (int) (pageHeight / layout.rows);

            Bitmap.Config pixelFormat = SettingsPrefs.isUse24Bit(context) ?
                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            Bitmap bitmap = Bitmap.createBitmap(layout.columns * cellWidth, layout.rows * cellHeight, pixelFormat);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            canvas.drawColor(Color.WHITE);

            // Every sheet goes to the same path, so a caller must use the file before rendering
            // the next sheet. printTo does this by adding each sheet before it renders another.
            String path = AppUtils.getJpgPath(context, "tmp");
            for (int i = firstPage; i < endPage; i++) {
                // Cells fill row by row. With 2 columns, the fourth page of the sheet (offset 3)
                // lands at column 1, row 1.
                int cellX = (i - firstPage) % layout.columns;
                int cellY = (i - firstPage) / layout.columns;
                Page page = (Page) pages.get(i);
                Bitmap cellBitmap = page.loadBitmap(context, false, false);
                // A page whose bitmap cannot be loaded leaves its cell white.
                if (cellBitmap == null) continue;
                Rect srcRect = new Rect(0, 0, cellBitmap.getWidth(), cellBitmap.getHeight());

                if (layout.fitToPage) {
                    float[] docSizePt = new float[2];
                    SettingsPrefs.loadDocSize(context, docSizePt);
                    Point pageSize = ((Page) pages.get(i)).getPageSize();
                    float pWidth = docSizePt[0];
                    float pHeight = docSizePt[1];
                    // Swaps the document size so its orientation matches the page. A 3000x2000
                    // page with a 210x297 document size draws at 297x210, centred in its cell.
                    if (pageSize.x > pageSize.y ? pWidth < pHeight : pWidth > pHeight) {
                        float tmp = pWidth;
                        pWidth = pHeight;
                        pHeight = tmp;
                    }
                    int cWidth = (int) (pWidth * sizePx);
                    int cHeight = (int) (pHeight * sizePx);

                    int marginX = (cellWidth - cWidth) / 2;
                    int marginY = (cellHeight - cHeight) / 2;
                    int dstX = cellX * cellWidth + marginX;
                    int dstY = cellY * cellHeight + marginY;
                    Rect dstRect = new Rect(dstX, dstY, dstX + cWidth, dstY + cHeight);
                    canvas.drawBitmap(cellBitmap, srcRect, dstRect, paint);
                } else {
                    // Without fit mode, every page uses the one layout scale, so the sheet keeps
                    // the relative sizes of the pages.
                    int marginX = (cellWidth - (int) (cellBitmap.getWidth() * layout.scale)) / 2;
                    int marginY = (cellHeight - (int) (cellBitmap.getHeight() * layout.scale)) / 2;
                    int dstX = cellX * cellWidth + marginX;
                    int dstY = cellY * cellHeight + marginY;
                    Rect dstRect = new Rect(dstX, dstY, dstX + (int) (cellBitmap.getWidth() * layout.scale), dstY + (int) (cellBitmap.getHeight() * layout.scale));
                    canvas.drawBitmap(cellBitmap, srcRect, dstRect, paint);
                }

                cellBitmap.recycle();
            }

            // The stream is opened only after all cells are drawn. The sheet bitmap is recycled
            // once the JPEG is written.
            FileOutputStream out = new FileOutputStream(new File(path));

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            bitmap.recycle();
            return path;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The constructor has already saved once through addPageFromFile. This second save also stores
     * the attached template.
     */
    public static void createDocument(Context context, String path, boolean colored, String destFolder, PageTemplate pageTemplate) {
        instance = new ScanDocument(context, path, colored, destFolder, pageTemplate);
        instance.saveDocument();
    }

    /**
     * Works out how many document-sized pages fit on the paper, with 10% spacing around each. The
     * orientation comes from the first entry only, so the document needs at least one page.
     */
    private PrintLayout buildFitLayout(Activity context, int sizePx) {
        float[] docSize = new float[2];
        SettingsPrefs.loadDocSize(context, docSize);

        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(context, paperSize);
        float paperWidth = paperSize[0];
        float paperHeight = paperSize[1];

        PrintLayout result = new PrintLayout();
        result.sizePx = sizePx;
        result.fitToPage = true;
        Point pageSize = getPageList().get(0).getPageSize();

        float pWidth = docSize[0];
        float pHeight = docSize[1];
        if (pageSize.x > pageSize.y ? pWidth < pHeight : pWidth > pHeight) {
            float tmp = pWidth;
            pWidth = pHeight;
            pHeight = tmp;
        }
        // For example, paper 297 by 210 and a page of 100 by 60 gives columns (int)(297/110) = 2
        // and rows (int)(210/66) = 3. Each count is at least 1.
        result.columns = (int) (paperWidth / (pWidth * 1.10));
        if (result.columns < 1) result.columns = 1;
        result.rows = (int) (paperHeight / (pHeight * 1.10));
        if (result.rows < 1) result.rows = 1;

        // Always landscape, so renderSheet takes the first paper dimension as the sheet width.
        result.landscape = true;
        return result;
    }

    /**
     * For each divisor i of pagesPerSheet it tries i columns by pagesPerSheet/i rows, in both
     * orientations, and keeps the grid with the largest scale for each. For 4 it tries 1x4, 2x2
     * and 4x1. The starting grids stay only if no candidate scores above 0.
     */
    private PrintLayout buildLayout(Activity context, int pagesPerSheet, int sizePx, boolean fitToPage) {
        if (fitToPage) return buildFitLayout(context, sizePx);

        float scale = 0;
        float scale1 = 0;
        int bestPerRow = 1;
        int bestPerColumn = pagesPerSheet;
        int bestPerRow1 = pagesPerSheet;
        int bestPerColumn1 = 1;
        for (int i = 1; i <= pagesPerSheet; i++) {
            if (pagesPerSheet % i != 0) continue;
            int perRow = i;
            int perColumn = pagesPerSheet / perRow;
            float sc = computeScale(context, true, perRow, perColumn, sizePx);
            if (sc > scale) {
                scale = sc;
                bestPerRow = perRow;
                bestPerColumn = perColumn;
            }
            float sc1 = computeScale(context, false, perRow, perColumn, sizePx);
            if (sc1 > scale1) {
                scale1 = sc1;
                bestPerRow1 = perRow;
                bestPerColumn1 = perColumn;
            }
        }

        PrintLayout result = new PrintLayout();
        result.sizePx = sizePx;
        result.fitToPage = false;
        // Landscape wins only with a strictly larger scale, so a tie gives portrait.
        if (scale > scale1) {
            result.landscape = true;
            result.scale = scale;
            result.columns = bestPerRow;
            result.rows = bestPerColumn;
        } else {
            result.landscape = false;
            result.scale = scale1;
            result.columns = bestPerRow1;
            result.rows = bestPerColumn1;
        }

        return result;
    }

    /**
     * Divides the paper, in pixels, into perRow by perColumn cells. The result is the smallest
     * factor that fits any PageList entry inside a cell: a 1000x1400 cell and a 2000x2000 page
     * give min(0.5, 0.7) = 0.5.
     */
    private float computeScale(Activity context, boolean landscape, int perRow, int perColumn, int sizePx) {
        float[] paperSize = new float[2];
        SettingsPrefs.loadPaperSize(context, paperSize);
        float pageWidth = (landscape ? paperSize[0] : paperSize[1]) * sizePx / perRow;
        float pageHeight = (landscape ? paperSize[1] : paperSize[0]) * sizePx / perColumn;

        int count = getPageCount();
        // With no pages, this large starting value is returned unchanged.
        float scale = 10000000;
        for (int i = 0; i < count; i++) {
            Point pageSize = getPageList().get(i).getPageSize();
            if (Math.min(pageWidth / pageSize.x, pageHeight / pageSize.y) < scale)
                scale = Math.min(pageWidth / pageSize.x, pageHeight / pageSize.y);
        }

        return scale;
    }

    /**
     * Loads the document and sums the page file sizes reported by each PageList entry. Any
     * exception gives 0.
     */
    static long calculateSize(Activity context, String projectName, String documentName) {
        try {
            ScanDocument sd = new ScanDocument(context, projectName, documentName);
            String[] pages = sd.readDocument();
            sd.loadPages(context, pages);

            int pageCount = sd.getPageList().size();
            long fileSize = 0;
            for (int i = 0; i < pageCount; i++) {
                Page page = sd.getPageList().get(i);
                fileSize += page.getPageFileSize();
            }
            return fileSize;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Every indexed page operation passes through here, so indexes mean groups whenever pageView
     * is set.
     */
    private PageList getPageList() {
        return pageList;
    }

    /**
     * With no project name, the source project is the part of name before the first "/". Moving
     * within the same project does nothing.
     */
    public static void moveDocument(Activity context, String projectName, String name, String destProjectId, boolean deleteFlag) {
        String srcProjectId = projectName;
        if (srcProjectId == null || srcProjectId.length() == 0)
            srcProjectId = name.split("/")[0];

        if (srcProjectId.equals(destProjectId)) return;

        // The destination gets a new "Scan N" folder. The source pages, title, modified time, tags
        // and page template go into it before the source is optionally deleted.
        ScanDocument sd2 = new ScanDocument(context, AppEnvironment.getProjectsDir(context) + "/" + destProjectId);
        // The new copy keeps the source's modified time and title. mergeDocument expands any
        // template groups into plain pages, because this fresh document has no template.
        sd2.modified = ScanDocument.getModifiedTime(context, projectName, name);
        sd2.mergeDocument(context, projectName, name, true);
        String srcPath = new ScanDocument(context, projectName, name).getDirPath();
        // Copies the tags file and the template file by name from the old folder to the new one.
        // The source folder is deleted only when deleteFlag is set.
        for (String file : new String[]{tagsFileSuffix, "/doc_template.dat"})
            AppUtils.copyFile(srcPath + file, sd2.getDirPath() + file);
        ScanDocument.getModifiedDate(context, projectName, name);

        if (deleteFlag) {
            deleteDocument(context, projectName, name);
        }
    }

    public static void moveDocuments(Activity context, String projectName, ArrayList names, String destFolderName, boolean deleteFlag) {
        int length = names.size();
        for (int i = 0; i < length; i++) {
            String name = (String) names.get(i);
            ScanDocument.moveDocument(context, projectName, name, destFolderName, deleteFlag);
        }
    }

    /**
     * With no project name, name is taken as "project/doc" relative to the projects directory. The
     * whole document path is handed to AppUtils.deletePath before the backup is cleared.
     */
    public static void deleteDocument(Context context, String projectName, String name) {

        String filename;
        if (projectName == null || projectName.length() == 0) {
            filename = AppEnvironment.getProjectsDir(context) + "/" + name;
        } else {
            filename = AppEnvironment.getProjectsDir(context) + "/" + projectName + "/" + name;
        }
        AppUtils.deletePath(filename);

        BackupManager2.deleteBackup(context);
    }

    public static void deleteDocuments(Activity context, String projectName, ArrayList names) {
        int length = names.size();
        for (int i = 0; i < length; i++) {
            String name = (String) names.get(i);
            ScanDocument.deleteDocument(context, projectName, name);
        }
    }

    /**
     * An empty tags file gives an empty list. If the read throws first, tags is left as it was,
     * because all errors are swallowed.
     */
    private void loadTags() {
        try {
            String tagString = AppUtils.readTextFile(docFolder + "/" + dirName + tagsFileSuffix);
            tags = new ArrayList();
            if (tagString.length() == 0) return;

            String[] all_tags = tagString.split(";");
            int length = all_tags.length;
            for (int i = 0; i < length; i++) {
                tags.add(all_tags[i]);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The index is checked against PageList size, which counts groups when a template is set. An
     * out-of-range index does nothing. The removed entry's files are deleted before the header is
     * saved and a sync is queued.
     */
    public synchronized void deletePage(int index, Activity context) {
        if (index < 0) return;
        if (index >= getPageList().size()) return;
        Page page = getPageList().remove(index);
        page.deletePage();

        saveDocument();
        scheduleSync(context);
    }

    public void refreshView() {
        if (pageView == null) return;
        // Rebuilds the template's groups from the raw list. Without a template it does nothing.
        pageView.regroup(pages);
    }

    /**
     * selection holds one Boolean per PageList entry. Walking from the end keeps the indexes still
     * to visit valid: [true,false,true] removes index 2, then index 0.
     */
    public synchronized void deletePages(Activity context, ArrayList selection) {
        int count = selection.size();
        for (int i = count - 1; i >= 0; i--) {
            if (((Boolean) selection.get(i)).booleanValue()) {
                Page page = getPageList().remove(i);
                page.deletePage();
            }
        }
        saveDocument();
        scheduleSync(context);
    }

    /**
     * Only pages whose flag changes are written back through saveInfo.
     */
    public void clearSelection() {
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            if (page.isSelected()) {
                page.setSelected(false);
                page.saveInfo();
            }
        }
    }

    /**
     * Searches the raw list, not the groups, and returns the first selected page or null.
     */
    public Page getSelectedPage() {
        int count = pages.size();
        for (int i = 0; i < count; i++) {
            Page page = (Page) pages.get(i);
            if (page.isSelected()) return page;
        }

        return null;
    }

    public Page removePage(int index) {
        return getPageList().remove(index);
    }

    /**
     * Converts the current group index into a page offset through the template. Without a template
     * it is the index itself.
     */
    public int getDisplayIndex() {
        if (pageView == null) return currentPage;
        return pageView.getPageOffset(currentPage);
    }

    public void removeTag(String tag) {
        int index = tags.indexOf(tag);
        if (index != -1) {
            tags.remove(index);
            saveTags();
        }
    }

    /**
     * Without a template this is the clamped PageList lookup. With one, index is a raw page index
     * clamped to the last page, and the result is null when there are no pages.
     */
    public Page getPageAt(int index) {
        if (pageView == null) return getPageClamped(index);
        if (pages == null) return null;
        if (pages.size() == 0) return null;

        index = Math.min(index, pages.size() - 1);
        return (Page) pages.get(index);
    }

    /**
     * An out-of-range currentPage appends the new page and points currentPage at it. Otherwise the
     * entry at currentPage is replaced; without a template, the replaced page's files are deleted.
     */
    public synchronized void replaceOrAddPage(Context context, String newPageFile, boolean newPageColored) {
        if (pages == null) {
            pages = new ArrayList();
        }

        if (currentPage < 0 || currentPage >= getPageList().size()) {
            getPageList().add(new Page(context, docFolder + "/" + dirName + "/", newPageFile, newPageColored));
            currentPage = getPageList().size() - 1;
        } else {
            getPageList().set(currentPage, new Page(context, docFolder + "/" + dirName + "/", newPageFile, newPageColored));
        }

        saveDocument();
    }

    /**
     * Uses the stored time when it is set, and otherwise the timestamp of document.dat.
     */
    public long getModified() {
        if (modified == 0) {
            File file = new File(docFolder + "/" + dirName + documentFileSuffix);
            return file.lastModified();
        }
        return modified;
    }

    /**
     * Writes a big-endian header: int version, long modified, int title length, title as UTF-16
     * chars, int page count, int extra count, int autoRotate. An optional extra block and then
     * each page name follow. pages must not be null, or the write throws and false is returned.
     */
    public boolean saveDocument() {
        FileOutputStream out = null;
        try {
            version = latestVersion;

            File file = new File(docFolder + "/" + dirName + backupFileSuffix);
            out = new FileOutputStream(file);
            FileChannel fc = out.getChannel();

            // Each char takes two bytes: a title "Scan" gives 4+8+4+8+4+4+4 = 36 bytes.
            ByteBuffer in = ByteBuffer.allocateDirect(4 + 8 + 4 + title.length() * 2 + 4 + 4 + 4);

            in.putInt(latestVersion);
            in.putLong(modified);
            int titleLength = title.length();
            in.putInt(titleLength);

            if (titleLength > 0) {
                char[] titleCharArray = new char[titleLength];
                title.getChars(0, titleLength, titleCharArray, 0);
                for (int i = 0; i < titleLength; i++) {
                    in.putChar(titleCharArray[i]);
                }
            }

            // The count is the raw page count, not the group count, matching the names written by
            // the loop further down.
            in.putInt(pages.size());
            int extraSize = extraValues == null ? 0 : extraValues.size();
            in.putInt(extraSize);
            in.putInt(autoRotate ? 1 : 0);

            ((Buffer) in).position(0);
            fc.write(in);

            // The extra block is int flag (1 or 0), int level, then one int per value.
            // loadDocument reads it only when extraSize is non-zero.
            if (extraSize > 0) {
                ByteBuffer buf2 = ByteBuffer.allocateDirect(4 + 4 + extraSize * 4);
                if (extraFlag)
                    buf2.putInt(1);
                else
                    buf2.putInt(0);
                buf2.putInt(extraLevel);
                for (int i = 0; i < extraSize; i++) {
                    buf2.putInt(((Integer) extraValues.get(i)).intValue());
                }
                ((Buffer) buf2).position(0);
                fc.write(buf2);
            }

            // Each raw page writes its name to the header, and saveInfo stores its own data
            // alongside.
            for (int i = 0; i < pages.size(); i++) {
                ((Page) pages.get(i)).writeText(fc);
                ((Page) pages.get(i)).saveInfo();
            }

            fc.force(false);
            fc.close();
            out.flush();
            out.close();
            // Only a non-empty backup is renamed onto document.dat. If the write failed, the
            // exception skips this step and leaves the previous header in place.
            if (file.length() > 0) {
                file.renameTo(new File(docFolder + "/" + dirName + documentFileSuffix));
            }

            // The template is saved after the header, so both describe the same pages.
            if (pageView != null)
                pageView.save();

            return true;
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Writes the joined OCR text of all entries to path. Nothing is written when there are no
     * pages.
     */
    public void exportText(Activity context, String path) {
        if (pages == null) return;
        if (getPageList().size() == 0) return;

        String text = getText2();
        if (text == null) return;

        AppUtils.writeTextFile(text, path);
    }

    /**
     * In the background, each PageList entry's image is copied to a JPEG named "<title> Page N",
     * and only non-empty copies are collected as URIs. onFinished then offers them all through one
     * multi-file share chooser.
     */
    public void shareImages(Activity context) {
        if (pages == null) return;
        if (getPageList().size() == 0) return;

        final Activity finalContext = context;
        new BackgroundTask2(context) {
            ArrayList images = new ArrayList();

            @Override
            public void onFinished() {
                if (images.size() == 0) {
                    // With nothing to share, an error is shown only if a recorded error code is
                    // set.
                    if (AppEnvironment.lastError != AppEnvironment.ErrorCode.ERROR_OK) {
                        AppEnvironment.showError(context);
                    }
                    return;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.setType("image/jpeg");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
                Intent chooser = Intent.createChooser(intent, finalContext.getResources().getText(R.string.share));
                finalContext.startActivity(chooser);
            }

            @Override
            public void runInBackground() {
                int length = getPageList().size();
                for (int i = 0; i < length; i++) {
                    String destPath;
                    Page page = getPageList().get(i);
                    String fileName = getSafeTitle() + " Page " + Integer.toString(i + 1);
                    destPath = AppUtils.getJpgPath(context, fileName);
                    AppUtils.copyFile(page.pagePath(), destPath);

                    File file = new File(destPath);
                    if ((file.exists()) && (file.length() > 0)) {
                        images.add(AppUtils.getFileUri(context, file));
                    }
                }
            }
        };
    }

    /**
     * Concatenates readOcrText for each PageList entry, expanding groups into their member pages.
     * Two CRLF pairs are added depending on the entry's position among the PageList entries.
     * Returns null when there are no pages.
     */
    public String getText2() {
        if (pages == null) return null;
        if (getPageList().size() == 0) return null;

        int count = getPageList().size();
        String txt = "";
        for (int i = 0; i < count; i++) {
            Page page = getPageList().get(i);
            if (page instanceof PageTemplate.PageGroup) {
                PageTemplate.PageGroup group = (PageTemplate.PageGroup) page;
                Iterator<Page> iter = group.pages.iterator();
                while (iter.hasNext()) {
                    Page pageIt = iter.next();
                    txt += pageIt.readOcrText();
                    if (i < count - 1) {
                        txt += "\r\n\r\n";
                    }
                }
            } else {
                txt += page.readOcrText();
                if (i < count - 1) {
                    txt += "\r\n\r\n";
                }
            }
        }
        return txt;
    }

    /**
     * Builds a PDF named after the sanitised title in the background, then hands it to the service
     * chosen in settings: 0 Drive, 1 Dropbox, 2 OneDrive, 3 Yandex. Any other id does nothing.
     */
    public void exportDocument(Activity context) {
        if (pages == null) return;
        if (getPageList().size() == 0) return;

        final Activity finalContext = context;

        // With encryption enabled and the advanced writer selected, the encryption dialog comes
        // first, and its click handler runs the export with encryption on. Otherwise the export
        // runs at once with encryption off.
        if (SettingsPrefs.isPdfEncryption(context) && SettingsPrefs.getPdfWriter(context) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED) {
            PdfExporter.showEncryptDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new BackgroundTask2(finalContext) {
                        String path;

                        @Override
                        public void onFinished() {
                            int cloudId = SettingsPrefs.getSendLinkService(finalContext);
                            switch (cloudId) {
                                case 0:
                                    DriveUploader driveUploader = new DriveUploader();
                                    driveUploader.startSignIn(path, finalContext, title);
                                    break;
                                case 1:
                                    new DropboxUploader().startUpload(path, finalContext, title);
                                    break;
                                case 2:
                                    new OneDriveShareUploader().startUpload(path, finalContext, title);
                                    break;
                                case 3:
                                    new YandexShareUploader().startUpload(path, finalContext, title);
                                    break;
                            }
                        }

                        @Override
                        public void runInBackground() {
                            path = AppUtils.getPdfPath(finalContext, AppUtils.sanitizeFileName(title));
                            PdfExporter.savePdfToFile(ScanDocument.this, finalContext, path, true);
                        }
                    };
                }
            });
            return;
        }

        new BackgroundTask2(context) {
            String path;

            @Override
            public void onFinished() {
                int cloudId = SettingsPrefs.getSendLinkService(finalContext);
                switch (cloudId) {
                    case 0:
                        DriveUploader driveUploader = new DriveUploader();
                        driveUploader.startSignIn(path, context, title);
                        break;
                    case 1:
                        new DropboxUploader().startUpload(path, context, title);
                        break;
                    case 2:
                        new OneDriveShareUploader().startUpload(path, context, title);
                        break;
                    case 3:
                        new YandexShareUploader().startUpload(path, context, title);
                        break;
                }
            }

            @Override
            public void runInBackground() {
                path = AppUtils.getPdfPath(context, AppUtils.sanitizeFileName(title));
                PdfExporter.savePdfToFile(ScanDocument.this, context, path, false);
            }
        };
    }

    /**
     * Same dialog rule as exportDocument. In both branches the PDF is shared as "<safe
     * title>.pdf", with encryption taken from settings.
     */
    public void sharePdf(final Activity context) {
        if (pages == null) return;
        if (getPageList().size() == 0) return;

        if (SettingsPrefs.isPdfEncryption(context) && SettingsPrefs.getPdfWriter(context) == PdfExporter.PdfWriterMode.PDF_WRITER_ADVANCED) {
            PdfExporter.showEncryptDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new BackgroundTask2(context) {
                        String path;

                        @Override
                        public void onFinished() {
                            ShareUtils shareHelper = new ShareUtils();
                            shareHelper.share(context, path, "application/pdf", context.getString(R.string.sendpdf), AppUtils.sanitizeFileName(title) + ".pdf");
                        }

                        @Override
                        public void runInBackground() {
                            path = AppUtils.getPdfPath(context, AppUtils.sanitizeFileName(title));
                            PdfExporter.savePdfToFile(ScanDocument.this, context, path, SettingsPrefs.isPdfEncryption(context));
                        }
                    };
                }
            });
            return;
        }

        new BackgroundTask2(context) {
            String path;

            @Override
            public void onFinished() {
                ShareUtils shareHelper = new ShareUtils();
                shareHelper.share(context, path, "application/pdf", context.getString(R.string.sendpdf), AppUtils.sanitizeFileName(title) + ".pdf");
            }

            @Override
            public void runInBackground() {
                path = AppUtils.getPdfPath(context, AppUtils.sanitizeFileName(title));
                PdfExporter.savePdfToFile(ScanDocument.this, context, path, SettingsPrefs.isPdfEncryption(context));
            }
        };
    }

    /**
     * The document's own folder, the base of every per-document file path.
     */
    public String getDirPath() {
        return docFolder + "/" + dirName;
    }

    /**
     * Copies each PageList entry's image into the cache directory as "Page N.jpg", numbered from
     * 1, then zips those files under the sanitised title and shares the zip.
     */
    public void sendZip(final Activity context) {
        if (pages == null) return;
        if (getPageList().size() == 0) return;

        new BackgroundTask2(context) {
            String path;

            @Override
            public void onFinished() {
                ShareUtils shareHelper = new ShareUtils();
                shareHelper.share(context, path, "application/zip", context.getString(R.string.sendzip), AppUtils.sanitizeFileName(title) + ".zip");
            }

            @Override
            public void runInBackground() {
                String destPath;
                String[] fileNames;
                File folder = AppUtils.getCacheDirectory(context);

                int length = getPageList().size();
                fileNames = new String[length];
                for (int i = 0; i < length; i++) {
                    Page page = getPageList().get(i);
                    destPath = folder.getPath() + "/" + "Page " + Integer.toString(i + 1) + ".jpg";
                    AppUtils.copyFile(page.pagePath(), destPath);
                    fileNames[i] = destPath;
                }

                path = AppUtils.getZipPath(context, AppUtils.sanitizeFileName(title));
                PageZipper zipHelper = new PageZipper(fileNames, path);
                zipHelper.writeZip(context);
            }
        };
    }

    public void setAutoRotate(boolean value) {
        autoRotate = value;
    }

    public PageTemplate getPageView() {
        return pageView;
    }

    String getDocFolder() {
        return docFolder;
    }

    /**
     * Takes the last path component of docFolder, the project folder name, and maps it to a
     * display title.
     */
    String getFolderName(Context context) {
        String[] subParts = docFolder.split("/");
        if (subParts != null) {
            return FolderUtils.getFolderTitle(context, subParts[subParts.length - 1]);
        }
        return "";
    }

    /**
     * Attaches a template, groups the current raw pages with it and saves it. A null argument
     * throws on the setDocument call.
     */
    public void setPageView(PageTemplate pageView) {
        this.pageView = pageView;
        pageView.setDocument(this);
        this.pageView.regroup(pages);
        this.pageView.save();
    }

    public void setAllRotation(int angle) {
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            page.stopOcr(angle);
        }
    }

    /**
     * Returns the timestamp of document.dat, or the OCR file's timestamp if that is newer and text
     * is added to PDFs. scheduleSync compares this value with the exported copy.
     */
    public long getLastModified(Context context) {
        File file = new File(docFolder + "/" + dirName + documentFileSuffix);
        long lastModified = file.lastModified();
        if (SettingsPrefs.isAddTextToPdf(context)) {
            long ocrModified = getOcrModified();
            if (ocrModified > lastModified) {
                lastModified = ocrModified;
            }
        }
        return lastModified;
    }

    /**
     * An unchanged title does nothing. This method does not call saveDocument; it only starts the
     * cloud rename.
     */
    public void setTitle(Activity context, String newTitle) {
        if (title.compareTo(newTitle) == 0) return;
        title = newTitle;
        syncToCloud(context);
    }

    public String getSafeTitle() {
        return AppUtils.sanitizeFileName(title);
    }

    /**
     * The language and the text from saveOcrText both go to ocr.dat, so each call overwrites what
     * the other wrote.
     */
    public void saveOcr(Activity context) {
        String language = SettingsPrefs.getOcrLanguage(context);
        AppUtils.writeTextFile(language, docFolder + "/" + dirName + ocrFileSuffix);
    }

    public String loadOcr(Context context) {
        return AppUtils.readTextFile(docFolder + "/" + dirName + ocrFileSuffix);
    }

    public void saveOcrText(Activity context, String text) {
        AppUtils.writeTextFile(text, docFolder + "/" + dirName + ScanDocument.ocrFileSuffix);
    }

    /**
     * Zero when ocr.dat is missing, so getLastModified ignores it.
     */
    public long getOcrModified() {
        File file = new File(docFolder + "/" + dirName + ocrFileSuffix);
        if (!file.exists()) return 0;
        return file.lastModified();
    }

    /**
     * Clamps the index down to the last entry; a negative index is not clamped. Returns null when
     * there are no entries.
     */
    public Page getPageClamped(int index) {
        if (getPageList() == null) return null;
        if (getPageList().size() == 0) return null;

        index = Math.min(index, getPageList().size() - 1);
        return getPageList().get(index);
    }

    public String getTitle() {
        return title;
    }

    public void insertPage(int index, Page page) {
        getPageList().insert(index, page);
    }

    public ArrayList getTags() {
        if (tags == null) tags = new ArrayList();
        return tags;
    }

    /**
     * Appends a page built from the image file and makes it current. With a template, that is the
     * new last group index. Saves but does not queue a sync.
     */
    public synchronized void addPageFromFile(Context context, String newPageFile, boolean newPageColored) {
        if (pages == null) {
            pages = new ArrayList();
        }

        getPageList().add(new Page(context, docFolder + "/" + dirName + "/", newPageFile, newPageColored));
        currentPage = getPageList().size() - 1;

        saveDocument();
    }

    /**
     * Copies the page into this document's folder through Page's copy constructor. A group is
     * flattened and each member is copied in order. Saves after adding.
     */
    synchronized void addPage(Page page) {
        if (pages == null) {
            pages = new ArrayList();
        }

        if (page instanceof PageTemplate.PageGroup) {
            PageTemplate.PageGroup group = (PageTemplate.PageGroup) page;
            Iterator<Page> iter = group.pages.iterator();
            while (iter.hasNext()) {
                Page otherPage = iter.next();
                Page pageCopy = new Page(docFolder + "/" + dirName, otherPage);
                getPageList().add(pageCopy);
            }
        } else {
            Page pageCopy = new Page(docFolder + "/" + dirName, page);
            getPageList().add(pageCopy);
        }

        saveDocument();
    }

    /**
     * Loads the other document and adds each of its PageList entries through addPage, which saves
     * each time. N entries therefore mean N saves, plus a final save after the optional title
     * copy.
     */
    public synchronized void mergeDocument(Activity context, String projectId, String name, boolean copyTitle) {
        ScanDocument sd = new ScanDocument(context, projectId, name);
        String[] pageNames = sd.readDocument();
        sd.loadPages(context, pageNames);

        int count = sd.getPageList().size();
        for (int i = 0; i < count; i++) {
            Page page = sd.getPageList().get(i);
            this.addPage(page);
        }
        if (copyTitle) {
            this.title = sd.title;
        }
        saveDocument();
        scheduleSync(context);
    }

    /**
     * Copies page, or every member of a group, into this folder right after index.
     */
    public synchronized void insertAfter(Activity context, int index, Page page) {
        if (pages == null) {
            pages = new ArrayList();
        }

        if (page instanceof PageTemplate.PageGroup) {
            PageTemplate.PageGroup group = (PageTemplate.PageGroup) page;
            // Members are inserted in reverse at index+1 so they end up in order: group [X,Y]
            // after index 0 of [A,B] gives [A,Y,B], then [A,X,Y,B]. At or past the last index they
            // are appended instead.
            if (index < getPageList().size() - 1) {
                for (int i = group.pages.size() - 1; i >= 0; i--) {
                    Page otherPage = (Page) group.pages.get(i);
                    Page pageCopy = new Page(docFolder + "/" + dirName, otherPage);
                    getPageList().insert(index + 1, pageCopy);
                }
            } else {
                Iterator<Page> iter = group.pages.iterator();
                while (iter.hasNext()) {
                    Page otherPage = iter.next();
                    Page pageCopy = new Page(docFolder + "/" + dirName, otherPage);
                    getPageList().add(pageCopy);
                }
            }
        } else {
            Page pageCopy = new Page(docFolder + "/" + dirName, page);
            getPageList().insert(index + 1, pageCopy);
        }

        saveDocument();
        scheduleSync(context);
    }

    public void addTag(String tag) {
        if (tags == null) tags = new ArrayList();

        // ";" is the separator in tags.dat, so it is swapped for ",". A tag that is already
        // present is ignored, and nothing is saved for it.
        tag = tag.replaceAll(";", ",");
        int index = tags.indexOf(tag);
        if (index == -1) {
            tags.add(tag);
            saveTags();
        }
    }

    public synchronized void refreshPages(Activity context) {
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            page.applyDrawOverlay(context);
        }
    }

    public synchronized void reloadPages(Activity context) {
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            page.applyImageOverlay(context);
        }
    }

    public synchronized void printTo(Activity context, ScanDocument destDocument, int pagesPerSheet, int sizePx, boolean fitToPage) {
        PrintLayout layout = buildLayout(context, pagesPerSheet, sizePx, fitToPage);

        int pagePerSheet = layout.columns * layout.rows;
        // Sheets needed is the ceiling of raw pages over cells: 7 pages on a 2x2 grid give 2
        // sheets, covering [0,4) and [4,7).
        int count = (pages.size() + pagePerSheet - 1) / pagePerSheet;
        if (count == 0) return;

        for (int i = 0, ii = count; i < ii; i++) {
            // Each sheet is added to destDocument before the next render overwrites the shared
            // temporary JPEG. Sheets that fail to render are skipped.
            String path = renderSheet(context, i * pagePerSheet, Math.min((i + 1) * pagePerSheet, pages.size()), sizePx, layout);
            if (path == null) continue;
            destDocument.addPageFromFile(context, path, true);
        }
    }

    public boolean getAutoRotate() {
        return autoRotate;
    }

    /**
     * Runs on a new thread. The device copy is updated before the Wi-Fi check, so it happens even
     * offline. The remote services are reached only when the Wi-Fi rule allows.
     */
    public void syncToCloud(final Activity context) {
        new Thread(new Runnable() {
            public void run() {
                if (SettingsPrefs.isAutosaveDev(context)) {
                    DriveHelper.updateEntry(context, ScanDocument.this);
                }

                if (SettingsPrefs.isAutosaveWifi(context) && !AppUtils.isOnline(context))
                    return;

                if (SettingsPrefs.isAutosaveDrive(context)) {
                    new GoogleDriveHelper().sync(context, ScanDocument.this);
                }
                if (SettingsPrefs.isAutosaveYandexDrive(context)) {
                    new YandexDriveUtils2().renameRemoteFileAsync(context, ScanDocument.this);
                }
                if (SettingsPrefs.isAutosaveDropbox(context)) {
                    DropboxAccountManager.startPendingUpload(context, ScanDocument.this);
                }
                if (SettingsPrefs.isAutosaveOnedrive(context)) {
                    new OneDriveManager().startRenameTask(context, ScanDocument.this);
                }
                if (SettingsPrefs.isAutosaveWebdav(context)) {
                    WebDavBackup.uploadDocument(context, ScanDocument.this);
                }

            }
        }).start();
    }

    /**
     * Counts selected raw pages; 0 when nothing is loaded.
     */
    public int countSelected() {
        if (pages == null) return 0;
        int result = 0;
        for (int i = 0, ii = pages.size(); i < ii; i++) {
            Page page = (Page) pages.get(i);
            if (page.isSelected())
                result++;
        }
        return result;
    }

    public int getPageCount() {
        if (getPageList() == null) return 0;
        return getPageList().size();
    }

    /**
     * Marks backup data as changed, waits five seconds, then exports and uploads inside a lock on
     * this document. The synchronized edit methods cannot run while the export is in progress.
     */
    public void scheduleSync(final Activity context) {
        Runnable task = new Runnable() {
            public void run() {
                BackupManager manager = new BackupManager(context);
                manager.dataChanged();

                try {
                    // An interrupted wait is ignored and the sync goes ahead at once.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                ScanDocument document = ScanDocument.this;
                synchronized (document) {
                    long docLastModified = getLastModified(context);
                    String filename = getSafeTitle();
                    String pdfPath = null;

                    if (SettingsPrefs.isAutosaveDev(context)) {
                        if (StorageHelper.isScopedStorageAvailable()) {
                            Uri uri = DriveHelper.getOrCreateUri(context, ScanDocument.this);
                            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                            // A missing device file gets a time one less than the document's,
                            // which forces the export.
                            long lastModified = docLastModified - 1;
                            if (file.exists()) {
                                lastModified = file.lastModified();
                            }

                            // A new PDF is made only when the document, or its OCR, is at least as
                            // new as the existing device copy. With scoped storage it is written
                            // to a temporary path and then copied into the content URI.
                            if (docLastModified >= lastModified) {
                                pdfPath = AppUtils.getPdfPath(context, filename);
                                PdfExporter.savePdfToFile(ScanDocument.this, context, pdfPath, false);

                                try {
                                    ContentResolver contentResolver = context.getContentResolver();
                                    OutputStream stream = contentResolver.openOutputStream(uri);

                                    AppUtils.copyFileTo(pdfPath, stream);
                                    stream.close();
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            String devPath = DriveHelper.getOrCreateFileName(context, ScanDocument.this);
                            File file = new File(devPath);
                            long lastModified = docLastModified - 1;
                            if (file.exists()) {
                                lastModified = file.lastModified();
                            }

                            if (docLastModified >= lastModified) {
                                PdfExporter.savePdfToFile(ScanDocument.this, context, devPath, false);
                                pdfPath = devPath;
                            }
                        }
                    }

                    if (SettingsPrefs.isAutosaveDrive(context) ||
                            SettingsPrefs.isAutosaveDropbox(context) ||
                            SettingsPrefs.isAutosaveOnedrive(context) ||
                            SettingsPrefs.isAutosaveWebdav(context) ||
                            SettingsPrefs.isAutosaveYandexDrive(context)) {
                        // Under the Wi-Fi-only setting the cloud part stops when offline, but the
                        // device copy above has already been handled.
                        if (SettingsPrefs.isAutosaveWifi(context) && !AppUtils.isOnline(context))
                            return;

                        // A PDF made for the device is reused for the uploads; otherwise one is
                        // exported now. Every enabled service gets the same path and file name.
                        if (pdfPath == null) {
                            pdfPath = AppUtils.getPdfPath(context, filename);
                            PdfExporter.savePdfToFile(ScanDocument.this, context, pdfPath, false);
                        }

                        if (SettingsPrefs.isAutosaveDrive(context)) {
                            new GoogleDriveHelper().scheduleUpload(context, ScanDocument.this, pdfPath, filename, true);
                        }

                        if (SettingsPrefs.isAutosaveYandexDrive(context)) {
                            new YandexDriveUtils2().uploadFileAsync(context, ScanDocument.this, pdfPath, filename, true);
                        }

                        if (SettingsPrefs.isAutosaveDropbox(context)) {
                            DropboxAccountManager.startShareUpload(context, ScanDocument.this, pdfPath, filename, true);
                        }

                        if (SettingsPrefs.isAutosaveOnedrive(context)) {
                            new OneDriveManager().startUploadTask(context, ScanDocument.this, pdfPath, filename, true);
                        }

                        if (SettingsPrefs.isAutosaveWebdav(context)) {
                            WebDavBackup.saveDocument(context, ScanDocument.this, pdfPath, filename, true);
                        }
                    }
                }
            }
        };

        // All tasks on the shared executor are cancelled before this one is queued.
        TaskExecutor.getInstance().cancelAll();
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * Same flow as scheduleSync, except the device copy is always exported, with no timestamp
     * check. It takes any Context and passes false to every uploader where scheduleSync passes
     * true.
     */
    public void scheduleSilentSync(Context context) {
        final Context finalContext = context;

        Runnable task = new Runnable() {
            public void run() {
                BackupManager manager = new BackupManager(finalContext);
                manager.dataChanged();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }

                ScanDocument document = ScanDocument.this;
                synchronized (document) {
                    String pdfPath = null;
                    String filename = ScanDocument.this.getSafeTitle();

                    if (SettingsPrefs.isAutosaveDev(finalContext)) {
                        if (StorageHelper.isScopedStorageAvailable()) {
                            pdfPath = AppUtils.getPdfPath(finalContext, filename);
                            PdfExporter.savePdfToFile(ScanDocument.this, finalContext, pdfPath, false);

                            Uri uri = DriveHelper.getOrCreateUri(finalContext, ScanDocument.this);
                            try {
                                ContentResolver contentResolver = finalContext.getContentResolver();
                                OutputStream stream = contentResolver.openOutputStream(uri);

                                AppUtils.copyFileTo(pdfPath, stream);
                                stream.close();
                            } catch (Throwable e) {
                            }
                        } else {
                            pdfPath = DriveHelper.getOrCreateFileName(finalContext, ScanDocument.this);
                            PdfExporter.savePdfToFile(ScanDocument.this, finalContext, pdfPath, false);
                        }
                    }

                    if (SettingsPrefs.isAutosaveDrive(finalContext) ||
                            SettingsPrefs.isAutosaveDropbox(finalContext) ||
                            SettingsPrefs.isAutosaveOnedrive(finalContext) ||
                            SettingsPrefs.isAutosaveWebdav(finalContext) ||
                            SettingsPrefs.isAutosaveYandexDrive(finalContext)) {
                        if (SettingsPrefs.isAutosaveWifi(finalContext) && !AppUtils.isOnline(finalContext))
                            return;

                        if (pdfPath == null) {
                            pdfPath = AppUtils.getPdfPath(finalContext, filename);
                            PdfExporter.savePdfToFile(ScanDocument.this, finalContext, pdfPath, false);
                        }

                        if (SettingsPrefs.isAutosaveDrive(finalContext)) {
                            new GoogleDriveHelper().scheduleUpload(finalContext, ScanDocument.this, pdfPath, filename, false);
                        }

                        if (SettingsPrefs.isAutosaveYandexDrive(finalContext)) {
                            new YandexDriveUtils2().uploadFileAsync(finalContext, ScanDocument.this, pdfPath, filename, false);
                        }

                        if (SettingsPrefs.isAutosaveDropbox(finalContext)) {
                            DropboxAccountManager.startShareUpload(finalContext, ScanDocument.this, pdfPath, filename, false);
                        }

                        if (SettingsPrefs.isAutosaveOnedrive(finalContext)) {
                            new OneDriveManager().startUploadTask(finalContext, ScanDocument.this, pdfPath, filename, false);
                        }

                        if (SettingsPrefs.isAutosaveWebdav(finalContext)) {
                            WebDavBackup.saveDocument(finalContext, ScanDocument.this, pdfPath, filename, false);
                        }
                    }
                }
            }
        };

        TaskExecutor.getInstance().cancelAll();
        TaskExecutor.getInstance().execute(task);
    }

    /**
     * Integer mean of the entries' progress values: 80, 90 and 95 give 265/3 = 88. It divides by
     * the entry count, so at least one page is required.
     */
    public int getAverageQuality() {
        int quality = 0;
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            quality += page.getProgress();
        }
        return quality / length;
    }

    /**
     * Counts PageList entries whose text file exists on disk.
     */
    public int countExistingFiles() {
        if (pages == null) return 0;
        if (getPageList().size() == 0) return 0;

        int count = getPageList().size();
        int total = 0;
        for (int i = 0; i < count; i++) {
            Page page = getPageList().get(i);
            File ftf = new File(page.textPath());
            if (ftf.exists()) total++;
        }
        return total;
    }

    /**
     * Raw page count, whereas getPageCount counts PageList entries, which are groups under a
     * template.
     */
    public int getPageTotal() {
        if (pages == null) return 0;
        return pages.size();
    }

    /**
     * Deletes each group's files and the template, then clears pageView. PageList falls back to
     * raw pages, and the header is saved without a template.
     */
    public void release() {
        if (pageView == null) return;
        int count = getPageList().size();
        for (int i = 0; i < count; i++) {
            Page page = getPageList().get(i);
            if (page instanceof PageTemplate.PageGroup) {
                ((PageTemplate.PageGroup) page).deleteFiles();
            }
        }

        pageView.deleteTemplate();
        pageView = null;

        saveDocument();
    }

    /**
     * Loads the header and pages only when nothing is loaded yet, then sums page file sizes. Any
     * exception gives 0.
     */
    public long getTotalSize(Context context) {
        try {
            if (pages == null && getPageList().size() == 0) {
                String[] filenames = readDocument();
                loadPages(context, filenames);
            }

            long size = 0;
            int length = getPageList().size();
            for (int i = 0; i < length; i++) {
                Page page = getPageList().get(i);
                size += page.getPageFileSize();
            }

            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Collects selected pages from the raw list, not groups.
     */
    ArrayList getSelectedPages() {
        ArrayList result = new ArrayList();
        int count = pages.size();
        for (int i = 0; i < count; i++) {
            Page page = (Page) pages.get(i);
            if (page.isSelected())
                result.add(page);
        }
        return result;
    }

    /**
     * Rewrites the header when the loaded file's version differs from the latest, which stores it
     * in the current format.
     */
    public void saveIfNeeded() {
        if (version != latestVersion) {
            saveDocument();
        }
    }

    /**
     * Fallback when document.dat is missing or empty: it lists subfolders whose names start with
     * "Page". File.list gives no guaranteed order. It also sets modified to now and the title to
     * the folder name.
     */
    public String[] scanPageFolders() {
        FilenameFilter folderFilter = new FilenameFilter() {
            public boolean accept(File file, String s) {
                if (!s.startsWith("Page")) return false;
                File f = new File(file, s);
                return f.isDirectory();
            }
        };

        String[] result = new File(docFolder + "/" + dirName).list(folderFilter);
        modified = new java.util.Date().getTime();
        title = dirName;

        return result;
    }

    public String[] readDocument() {
        File file = new File(docFolder + "/" + dirName + documentFileSuffix);

        return loadDocument(file);
    }

    /**
     * Reads the format that saveDocument writes. Each field's read loops until its buffer is full,
     * because one channel read may return fewer bytes. End of file, or any exception, returns
     * null.
     */
    public String[] loadDocument(File file) {
        if (file.exists() && file.length() != 0) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                FileChannel fc = in.getChannel();

                ByteBuffer buf = ByteBuffer.allocate(4);

                while (buf.remaining() > 0) {
                    if (fc.read(buf) == -1) return null;
                }
                ((Buffer) buf).position(0);
                version = buf.getInt();
                // Headers below version 1 hold no time or title, so the next int read is the page
                // count.
                if (version < 1) {
                    modified = new java.util.Date().getTime();
                    title = "Untitled";
                } else {
                    buf = ByteBuffer.allocate(8);

                    while (buf.remaining() > 0) {
                        if (fc.read(buf) == -1) return null;
                    }
                    ((Buffer) buf).position(0);
                    modified = buf.getLong();

                    buf = ByteBuffer.allocate(4);
                    while (buf.remaining() > 0) {
                        if (fc.read(buf) == -1) return null;
                    }
                    ((Buffer) buf).position(0);

                    int titleLength = buf.getInt();
                    int i;
                    char[] titleCharArray;

                    if (titleLength > 0) {
                        buf = ByteBuffer.allocate(titleLength * 2);

                        while (buf.remaining() > 0) {
                            if (fc.read(buf) == -1) return null;
                        }
                        ((Buffer) buf).position(0);
                        titleCharArray = new char[titleLength];

                        for (i = 0; i < titleLength; i++) {
                            titleCharArray[i] = buf.getChar();
                        }

                        title = new String(titleCharArray);
                    } else {
                        title = "Untitled";
                    }
                }

                buf = ByteBuffer.allocate(4);
                while (buf.remaining() > 0) {
                    if (fc.read(buf) == -1) return null;
                }
                ((Buffer) buf).position(0);
                int numPages = buf.getInt();

                // From version 2 an extra count follows the page count. From version 4 the
                // autoRotate int follows it; older files default to true.
                if (version > 1) {
                    ((Buffer) buf).position(0);
                    while (buf.remaining() > 0) {
                        if (fc.read(buf) == -1) return null;
                    }
                    ((Buffer) buf).position(0);
                    int extraSize = buf.getInt();

                    if (version > 3) {
                        ((Buffer) buf).position(0);
                        while (buf.remaining() > 0) {
                            if (fc.read(buf) == -1) return null;
                        }
                        ((Buffer) buf).position(0);
                        autoRotate = buf.getInt() == 1;
                    } else autoRotate = true;

                    // The shared four-byte buffer is rewound before every read, once for the flag,
                    // once for the level and once per extra value.
                    if (extraSize != 0) {
                        ((Buffer) buf).position(0);
                        while (buf.remaining() > 0) {
                            if (fc.read(buf) == -1) return null;
                        }
                        ((Buffer) buf).position(0);

                        if (buf.getInt() != 0)
                            extraFlag = true;
                        else
                            extraFlag = false;

                        ((Buffer) buf).position(0);
                        while (buf.remaining() > 0) {
                            if (fc.read(buf) == -1) return null;
                        }

                        ((Buffer) buf).position(0);
                        extraLevel = buf.getInt();

                        extraValues = new ArrayList();
                        for (int i = 0; i < extraSize; i++) {
                            ((Buffer) buf).position(0);
                            while (buf.remaining() > 0) {
                                if (fc.read(buf) == -1) return null;
                            }
                            ((Buffer) buf).position(0);

                            int value = buf.getInt();
                            extraValues.add(Integer.valueOf(value));
                        }
                    }
                }

                // Page names are read with Page's own string format, one per counted page.
                String[] pageNames = new String[numPages];
                for (int i = 0; i < numPages; i++) {
                    String pageName = Page.readStringFromChannel(fc);
                    pageNames[i] = pageName;
                }

                fc.force(false);
                fc.close();
                in.close();

                // A zero stored time is replaced with the current time. Tags are loaded only after
                // a successful parse.
                if (modified == 0) modified = new java.util.Date().getTime();

                loadTags();
                return pageNames;
            } catch (Exception e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return scanPageFolders();
    }

    /**
     * Builds raw Page objects from the names using the version read from the header, then loads
     * any saved template. A null name array leaves the template unchanged.
     */
    public void loadPages(Context context, String[] pageNames) {
        if (pages == null) {
            pages = new ArrayList();
        }

        if (pageNames == null) return;
        int count = pageNames.length;

        getPageList().clear(context);
        for (int i = 0; i < count; i++) {
            Page page = new Page(docFolder + "/" + dirName, pageNames[i], version);
            pages.add(page);
        }

        pageView = PageTemplate.load(context, this);
    }

    public void resetPages() {
        int length = getPageList().size();
        for (int i = 0; i < length; i++) {
            Page page = getPageList().get(i);
            page.deleteOcrFiles();
        }
    }

    /**
     * selection holds one Boolean per PageList entry. Selected pages, or every member of a
     * selected group, get the new target size. A group's combined image and icon are deleted so
     * they can be rebuilt. The batch is started only when at least one page was marked, sized by
     * the number of pages.
     */
    public void applyToSelected(Activity context, int widthInPixels, int heightInPixels, ArrayList selection, ScanProcessor.ProcessMode processMode) {
        int count = 0;
        for (int i = 0, ii = selection.size(); i < ii; i++) {
            if (((Boolean) selection.get(i)).booleanValue()) {
                Page page = getPageList().get(i);
                if (page instanceof PageTemplate.PageGroup) {
                    PageTemplate.PageGroup group = (PageTemplate.PageGroup) page;
                    Iterator<Page> iter = group.pages.iterator();
                    while (iter.hasNext()) {
                        count++;
                        Page pageIt = iter.next();
                        pageIt.setTargetSize(widthInPixels, heightInPixels);
                    }
                    group.deleteCombinedPage();
                    group.deleteIcon();
                } else {
                    count++;
                    page.setTargetSize(widthInPixels, heightInPixels);
                }
            }
        }

        if (count == 0) return;

        ScanProcessor processor = new ScanProcessor();
        processor.startBatch(context, true, count, processMode);
        processor.start2(context);
    }

    /**
     * Grid for print sheets: columns by rows cells, landscape choosing which paper axis is the
     * width, and scale used only when fitToPage is false.
     */
    class PrintLayout {
        int sizePx;
        int columns;
        int rows;
        boolean landscape;
        float scale;
        boolean fitToPage;
    }

    /**
     * Index-based view of the pages. With no template it works on the raw list, and with one it
     * delegates to the template's groups, passing the raw list along so both stay in step.
     */
    class PageList {
        public void clear(Context context) {
        }

        /**
         * The raw page count without a template, the group count with one.
         */
        public int size() {
            if (pageView == null) {
                if (pages == null) return 0;
                return pages.size();
            }
            return pageView.getGroupCount();
        }

        Page get(int index) {
            if (pageView == null)
                return (Page) pages.get(index);
            return pageView.getPage(index);
        }

        /**
         * Without a template this removes a raw page; with one, a whole group.
         */
        public Page remove(int index) {
            if (pageView == null)
                return (Page) pages.remove(index);
            return pageView.removeGroup(index, pages);
        }

        public void add(Page page) {
            if (pageView == null)
                pages.add(page);
            else
                pageView.append(page, pages);
        }

        public void insert(int index, Page page) {
            if (pageView == null)
                pages.add(index, page);
            else
                pageView.insertAt(index, page, pages);
        }

        /**
         * Without a template the replaced page's files are deleted. With one, the template handles
         * the replacement.
         */
        public void set(int index, Page page) {
            if (pageView == null)
                ((Page) pages.set(index, page)).deletePage();
            else
                pageView.replacePage(index, page, pages);
        }
    }
}
