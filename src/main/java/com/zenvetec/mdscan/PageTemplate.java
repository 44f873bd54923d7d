/*
 * Lays out a document's pages on printed sheets of a fixed size. Each PageGroup takes a run of
 * consecutive pages, draws them into a grid of cells on one sheet bitmap, and stores the result as
 * combined_page.jpg in the first grouped page's folder. PageTemplate holds the sheet and cell
 * sizes in inches, the dpi and the ordered list of groups. The grid size is transient and is
 * recomputed by updateGrid. insertAt, append, removeGroup and replacePage change the groups and
 * the caller's flat page list together, so both must start in step; regroup rebuilds the groups
 * from the flat list. The template is stored as doc_template.dat by save and read by load, which
 * must be followed by setDocument because the document reference is not serialized.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class PageTemplate implements Serializable {
  /**
   * Compared with cellHeight, this decides whether computePlacement turns a page; multiplied by
   * dpi it gives the cell's width in pixels.
   */
  private float cellWidth = 0; // same unit as sheetWidth
  private float cellHeight = 0; // same unit as sheetHeight
  private float sheetWidth = 0; // inches
  private float sheetHeight = 0;
  /**
   * Transient, so a deserialized template has no document until setDocument runs; save,
   * deleteTemplate and getGroupCount dereference it.
   */
  private transient ScanDocument document;
  /**
   * When false, sheet width and height swap in renderSheet and computePlacement, but updateGrid
   * always resets it to true.
   */
  private boolean portrait = true;
  private int dpi = 300; // dpi for combined images
  /**
   * Recomputed by updateGrid; rows * columns is the most pages one group holds and the stride
   * between groups in the flat page list.
   */
  private transient int columns = 1;
  private transient int rows = 1;
  private transient float scale = 1.0f;
  private boolean enabled = true;

  /**
   * One page's cell on the sheet, in inches, and whether the page is drawn a quarter turn
   * counter-clockwise to fit it.
   */
  class Placement {
    public RectF bounds;
    public boolean rotated = false;
  }

  public static String getIconFileName() {
    return "combined_icon.jpg";
  }

  /**
   * A Page that stands for several pages. As a non-static inner class, each group refers to its
   * PageTemplate for sheet size, dpi and grid. Its files carry a combined_ prefix inside the first
   * grouped page's folder.
   */
  class PageGroup extends Page implements Serializable {
    ArrayList<Page> pages = new ArrayList<Page>();
    /**
     * Selects the page used for thumbnails and by replacePage and getPageOffset; append points it
     * at the page it just added, and nextPage cycles it.
     */
    private int index = 0; // index of current page in pages (for editing)

    /**
     * Each path method copies baseDir and pageName from the first grouped page into the group's
     * own fields before building the path, which deleteIcon and deleteCombinedPage later rely on;
     * an empty group yields "".
     */
    @Override
    public String pagePath() {

      if (pages == null || pages.size() == 0)
        return ("");

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_page.jpg";
    }

    @Override
    protected String undoPath() {

      if (pages == null || pages.size() == 0)
        return ("");

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_bu.jpg";
    }

    @Override
    protected String redoPath() {

      if (pages == null || pages.size() == 0)
        return ("");

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_redo.jpg";
    }

    @Override
    public String textPath() {
      if (pages == null || pages.size() == 0)
        return ("");

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_page.txt";
    }

    @Override
    public boolean hasOcrFile() {
      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        if (page.hasOcrFile())
          return true;
      }
      return false;
    }

    @Override
    public String htmlPath() {
      if (pages == null || pages.size() == 0)
        return ("");
      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_page.html";
    }

    @Override
    public String ocrPath() {
      if (pages == null || pages.size() == 0)
        return ("");
      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      return baseDir + "/" + pageName + "/combined_page.ocr";
    }

    /**
     * True only when every grouped page is filtered, so an empty group counts as filtered;
     * saveBitmapWithoutInfo then stores the sheet in grayscale.
     */
    @Override
    public boolean isFiltered() {
      int cnt = pages.size();
      for (int i = 0; i < cnt; i++) {
        if (!((Page) (pages.get(i))).isFiltered())
          return false;
      }
      return true;
    }

    @Override
    public String readOcrText() {
      String str = "";
      // Each page's text is followed by CRLF, including the last one.
      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        str += page.readOcrText() + "\r\n";
      }
      return str;
    }

    /**
     * Returns the cached combined_icon.jpg when present. Otherwise it renders the sheet if needed,
     * scales it to fit a square of 128 density-independent pixels and caches that. For example, at
     * density 2 the square is 256 px, and a 2550x3300 sheet gets scale 256/3300, giving 197x256.
     */
    @Override
    public Bitmap loadIcon(Context context) {
      if (pages == null || pages.size() == 0)
        return null;

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;
      String path = baseDir + "/" + pageName + "/";
      String combinedIconPath = path + getIconFileName();
      File file = new File(combinedIconPath);
      if (file.exists()) {
        return BitmapFactory.decodeFile(combinedIconPath);
      }
      String combinedPagePath = path + "combined_page.jpg";
      File page = new File(combinedPagePath);
      if (!page.exists()) {
        renderSheet(context);
      }

      int ICON_WIDTH = (int) (AppEnvironment.getDisplayDensity() * 128.0F + 0.5F);
      int ICON_HEIGHT = (int) (AppEnvironment.getDisplayDensity() * 128.0F + 0.5F);

      Bitmap image;
      try {
        image = BitmapFactory.decodeFile(combinedPagePath);
      } catch (Throwable e) {
        return null;
      }

      if (image == null)
        return null;

      int width = image.getWidth();
      int height = image.getHeight();

      float scale;
      // Cross-multiplying compares aspect ratios without division; a sheet wider than the square
      // is fitted by width, anything else by height.
      if (width * ICON_HEIGHT > height * ICON_WIDTH)
        scale = (float) ICON_WIDTH / width;
      else
        scale = (float) ICON_HEIGHT / height;
      int nw = (int) (width * scale);
      int nh = (int) (height * scale);

      Bitmap icon = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(icon);
      Paint mPaint = new Paint();
      mPaint.setFilterBitmap(true);
      mPaint.setAntiAlias(true);

      // Create rectangle for scaling bitmap
      Rect sourceRect = new Rect(0, 0, width, height);
      Rect targetRect = new Rect(0, 0, nw, nh);
      canvas.drawBitmap(image, sourceRect, targetRect, mPaint);
      // The full-size sheet is released right after drawing, so only the small icon stays in
      // memory.
      if (image != icon)
        image.recycle();
      // A failed write returns null even though the icon was built.
      try {
        FileOutputStream fileOutStr = new FileOutputStream(file);
        icon.compress(Bitmap.CompressFormat.JPEG, 95, fileOutStr);
        fileOutStr.close();
      } catch (Exception e) {
        return null;
      }
      return icon;
    }

    // Loads combined_page.jpg, rendering it again when it is missing
    // or older than one of the grouped pages
    @Override
    protected Bitmap loadPageBitmap(Context context, boolean thumbnail, boolean dim, boolean showOutlines) {

      // Thumbnails show the group's current page instead of the sheet; index is clamped in case
      // pages were removed since it was set.
      if (thumbnail == true) { // use the current page of the group
        if (index >= pages.size())
          index = pages.size() - 1;
        return ((Page) pages.get(index)).loadPageBitmap(context, thumbnail, dim, showOutlines);
      }

      {
        // regenerate if no file or some
        // files are newer than combined_image
        String combinedPagePath = pagePath();
        File page = new File(combinedPagePath);
        if (page.exists()) {

          Iterator<Page> i = pages.iterator();
          while (i.hasNext()) {
            Page child = (Page) i.next();
            File pageInGroup = new File(child.pagePath());
            // A child at least as new as the sheet triggers a re-render; a missing child file
            // reports lastModified 0 and does not.
            if (pageInGroup.lastModified() >= page.lastModified()) {
              renderSheet(context);
              break;
            }
          }
        } else
          renderSheet(context);
      }

      return super.loadPageBitmap(context, thumbnail, dim, showOutlines);
    }

    /**
     * Stores an edited sheet as combined_page.jpg, in grayscale when all grouped pages are
     * filtered. It then drops the cached icon and saves each child's info. With rememberUndo it
     * also rebuilds the icon and calls onPageChanged. Any exception is swallowed.
     */
    @Override
    public synchronized void saveBitmapWithoutInfo(
        Context context,
        Bitmap image,
        int quality,
        boolean rememberUndo,
        boolean preventAddingAnnotations) {

      if (pages == null || pages.size() == 0)
        return;

      baseDir = ((Page) pages.get(0)).baseDir;
      pageName = ((Page) pages.get(0)).pageName;

      try {
        Bitmap scaled;
        if (preventAddingAnnotations) {
          new WatermarkDrawer(image);
        }

        if (isFiltered()) {
          scaled = AppUtils.toGrayscale(image);
        } else
          scaled = image;

        // toGrayscale may yield null, in which case nothing is written.
        if (scaled == null)
          return;

        FileOutputStream fileOutStr = new FileOutputStream(pagePath());
        boolean success = scaled.compress(
            Bitmap.CompressFormat.JPEG, quality, fileOutStr);
        if (success == false) {
          fileOutStr.close();
          if (scaled != image)
            scaled.recycle();
          return;
        }
        fileOutStr.close();

        // Delete the icon
        String imagePath = baseDir + "/" + pageName + "/" + getIconFileName();
        File file = new File (imagePath);
        file.delete();

        File file2 = new File(baseDir + "/" + pageName + "/" + getIconFileName());
        if (file2.exists())
          file2.delete();

        saveInfo();

        // Without undo the icon stays deleted, so the next loadIcon rebuilds it from the saved
        // file.
        if (!rememberUndo) {
          if (scaled != image) {
            scaled.recycle();
          }
          return;
        }

        // Unlike loadIcon, this icon is drawn from the bitmap in memory, without bitmap filtering,
        // at JPEG quality 85.
        file = new File(baseDir + "/" + pageName + "/" + getIconFileName());
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        scaled.getConfig();

        int ICON_WIDTH = (int) (AppEnvironment.getDisplayDensity() * 128.0F + 0.5F);
        int ICON_HEIGHT = (int) (AppEnvironment.getDisplayDensity() * 128.0F + 0.5F);

        float scale;
        if (width * ICON_HEIGHT > height * ICON_WIDTH)
          scale = (float) ICON_WIDTH / width;
        else
          scale = (float) ICON_HEIGHT / height;
        int nw = (int) (width * scale);
        int nh = (int) (height * scale);

        Bitmap icon = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint mPaint = new Paint();

        // Create rectangle for scaling bitmap
        Rect sourceRect = new Rect(0, 0, width, height);
        Rect targetRect = new Rect(0, 0, nw, nh);
        canvas.drawBitmap(scaled, sourceRect, targetRect, mPaint);
        FileOutputStream fileOutStr2 = new FileOutputStream(file);
        icon.compress(Bitmap.CompressFormat.JPEG, 85, fileOutStr2);
        if (icon != scaled)
          icon.recycle();
        fileOutStr2.close();      

        if (scaled != image)
          scaled.recycle();

        if (rememberUndo) {
          onPageChanged(context);
        }
      } catch (Exception e) {

      }
    }

    // Renders the grouped pages onto one sheet and saves it as combined_page.jpg
    private synchronized void renderSheet(Context context) {

      // Sheet pixels are inches times dpi, swapped in landscape; for example, 8.5x11 inches at 300
      // dpi gives 2550x3300. Any Throwable, including running out of memory, abandons the render
      // without writing a file.
      try {

        float[] sheetSize = new float[2];
        sheetSize[0] = sheetWidth;
        sheetSize[1] = sheetHeight;
        int width = (int) ((portrait ? sheetSize[0] : sheetSize[1])
            * dpi);
        int height = (int) ((portrait ? sheetSize[1] : sheetSize[0])
            * dpi);

        Bitmap sheetBitmap;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving the memory of a large
        // sheet.
        if (SettingsPrefs.isUse24Bit(context)) {
          sheetBitmap = Bitmap.createBitmap(width, height,
              Bitmap.Config.ARGB_8888);
        } else {
          sheetBitmap = Bitmap.createBitmap(width, height,
              Bitmap.Config.RGB_565);
        }
        Canvas canvas = new Canvas(sheetBitmap);
        Paint mPaint = new Paint();

        // Margins and cells of missing pages stay white.
        canvas.drawColor(Color.WHITE);

        String outPath = pagePath();

        int pageCnt = pages.size();
        for (int i = 0; i < pageCnt; i++) {
          int x = i % columns;
          int y = i / columns;

          Bitmap bitmap = ((Page) pages.get(i)).loadBitmap(context, false, false);

          // A page that fails to load leaves its cell blank; later pages keep their cells because
          // placement uses i.
          if (bitmap == null) {
            continue;
          }

          Placement p = computePlacement(i, bitmap);
          // The canvas is rotated -90 degrees about the cell's centre in pixels; save and restore
          // confine this to the one page.
          if (p.rotated) {
            canvas.save();
            Matrix m = new Matrix();
            m.setRotate(-90, p.bounds.centerX() * dpi,
                p.bounds.centerY() * dpi);
            canvas.setMatrix(m);
          }
          
          Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
          Rect target = new Rect(
              (int) (p.bounds.left * dpi), (int) (p.bounds.top * dpi),
              (int) (p.bounds.right * dpi), (int) (p.bounds.bottom * dpi));
          if (p.rotated) {
            // Swapping the target's aspect around the same centre makes it fill the cell after
            // rotation. For example, a 600x400 px cell gives d=100 and a 400x600 target, which the
            // rotation turns back into 600x400.
            int d = ( target.width() - target.height())/2;
            target.inset(d, -d);
          }
          canvas.drawBitmap(bitmap, source, target, mPaint);
          if (p.rotated) {
            canvas.restore();
          }
          // Each page is released after drawing, so besides the sheet only one page bitmap is held
          // at a time.
          bitmap.recycle();
        }

        FileOutputStream fileOutStr = new FileOutputStream(new File(outPath));
        sheetBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutStr);
        fileOutStr.close();
        sheetBitmap.recycle();

      } catch (Throwable e) {
        return;
      }
    }

    @Override
    public boolean saveInfo() {
      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        page.saveInfo();
      }
      return true;
    }

    @Override
    public void deletePage() {

      int pageCnt = pages.size();
      for (int i = 0; i < pageCnt; i++) {
        Page page = ((Page) pages.get(i));
        page.deletePage();
      }
    }

    @Override
    public int[] runOcr(Activity activity) {
      int totalW = 0;
      int totalH = 0;
      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        int[] size = page.runOcr(activity);
        totalW += size[0];
        totalH += size[1];
      }
    
      return new int[]{ totalW, totalH / pages.size() };
    }

    @Override
    public String getRecognizedText() {
      String text = "";
      boolean success = false;
      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        String str = page.getRecognizedText();
        if (str != null && str.length() > 0) {
          success = true;
          text += str + "\r\n";
        }
      }

      if (!success)
        return null;
      return text;
    }

    @Override
    public void setRecognizedText(String text) {
      if (pages.size() > 0) {
        Page page0 = ((Page) pages.get(0));
        page0.setRecognizedText(text);
      }
    }

    /**
     * Splits the sheet into columns x rows equal regions and centres a cell of cellWidth x
     * cellHeight inches in the region for this index. For example, on 8.5x11 inches at 300 dpi
     * with a 8x5 cell, rows is 2, W=2550 and H=1650. Index 1 then sits at px=75, py=1725, giving
     * bounds of 0.25, 5.75, 8.25 and 10.75 inches.
     */
    Placement computePlacement(int index, Bitmap bitmap) {
      Placement p = new Placement();
      float[] sheetSize = new float[2];
      sheetSize[0] = sheetWidth;
      sheetSize[1] = sheetHeight;

      int width = (int) ((portrait ? sheetSize[0] : sheetSize[1])
          * dpi);
      int height = (int) ((portrait ? sheetSize[1] : sheetSize[0])
          * dpi);

      int W = width / columns;
      int H = (int) height / rows;

      int x = index % columns;
      int y = index / columns;

      Point size;

      // Without a bitmap, the page's stored size decides the orientation.
      if (bitmap == null) {
        Page page = ((Page) pages.get(index));
        size = page.getPageSize();
      } else {
        size = new Point(bitmap.getWidth(), bitmap.getHeight());
      }

      // A page is turned when its orientation differs from the cell's; a square cell or square
      // page is never turned.
      if ((cellHeight > cellWidth && size.y < size.x) ||
          (cellHeight < cellWidth && size.y > size.x)) {
        p.rotated = true;
      } else
        p.rotated = false;

      int px = x * W + (W - (int) (cellWidth * dpi)) / 2;
      int py = y * H + (H - (int) (cellHeight * dpi)) / 2;

      p.bounds = new RectF(
          (float) (px) / dpi,
          (float) (py) / dpi,
          (float) (px) / dpi + cellWidth,
          (float) (py) / dpi + cellHeight);
      return p;
    }

    /**
     * Wraps to 0 after the last page; an empty group also ends at 0.
     */
    public void nextPage() {
      int pageCnt = pages.size();
      index++;
      if (index >= pageCnt)
        index = 0;
    }

    /**
     * Removes every combined_ file from each member's folder, not only the first page's.
     */
    public void deleteFiles() {
      if (pages == null || pages.size() == 0)
        return;

      for (Iterator it = pages.iterator(); it.hasNext();) {
        Page page = (Page) (it.next());
        String pagePath = page.baseDir + "/" + page.pageName + "/";
        new File(pagePath + "combined_page.jpg").delete();
        new File(pagePath + "combined_bu.jpg").delete();
        new File(pagePath + "combined_redo.jpg").delete();
        new File(pagePath + "combined_icon.jpg").delete();
        new File(pagePath + "combined_page.txt").delete();
        new File(pagePath + "combined_page.html").delete();
        new File(pagePath + "combined_page.ocr").delete();
      }
    }

    /**
     * Uses the baseDir and pageName last copied from the first page by a path method or loadIcon.
     */
    public void deleteIcon() {
      String imagePath = baseDir + "/" + pageName + "/" + getIconFileName();
      File file = new File (imagePath);
      file.delete();
    }

    public void deleteCombinedPage() {
      String imagePath = baseDir + "/" + pageName + "/combined_page.jpg";
      File file = new File (imagePath);
      file.delete();
    }
  }

  /**
   * Takes the sheet size first and the cell size second, both in inches; context is not used, and
   * the grid is derived at once.
   */
  public PageTemplate(Context context, float pageWidth, float pageHeight, float inchWidth,
      float inchHeight) {

    sheetWidth = pageWidth;
    sheetHeight = pageHeight;
    cellWidth = inchWidth;
    cellHeight = inchHeight;

    updateGrid();
  }

  /**
   * Uses one column, with as many rows as cells fit with 10% spacing, clamped to 1..4. For
   * example, 11 / (5 * 1.1) gives 2 rows.
   */
  private void updateGrid() {
    columns = 1;
    rows = (int) (sheetHeight / (cellHeight * 1.1));
    if (rows < 1)
      rows = 1;
    if (rows > 4)
      rows = 4;
    portrait = true;
  }

  /**
   * Transient fields are zero after deserialization; without this, rows * columns would be 0 and
   * the grid divisions would throw.
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();
    updateGrid();
  }

  /**
   * Returns null when the file is missing, holds another type or fails to read in any way.
   */
  static PageTemplate load(Context context, ScanDocument document) {
    String path = document.getDirPath() + "/doc_template.dat";
    File file = new File(path);
    if (!file.exists())
      return null;

    try {
      FileInputStream fis = new FileInputStream(file);

      Object obj;
      try {
        SafeObjectInputStream ois = new SafeObjectInputStream(fis);
        obj = ois.readObject();

        ois.close();
      } finally {
        fis.close();
      }

      if (!(obj instanceof PageTemplate))
        return null;

      PageTemplate pt = (PageTemplate) obj;
      pt.setDocument(document); // to locate main document dir
      pt.updateGrid();

      int documentPageCount = document.getPageCount();

      // Relink the grouped pages to the document's page objects by name
      if (documentPageCount != 0) {
        for (Iterator it = pt.groups.iterator(); it.hasNext();) {
          PageGroup group = (PageGroup) (it.next());

          int cnt = group.pages.size();
          for (int i = 0; i < cnt; i++) {
            // Grouped pages are matched to the document's pages, or to pages nested in its groups,
            // by equal pageName; a page with no match keeps its deserialized object.
            int pageCount = document.getPageCount();
            Page gPage = ((Page) group.pages.get(i));

            for (int ii = 0; ii < pageCount; ii++) {
              Page dPage = (Page) document.getPageClamped(ii);
              if (dPage instanceof PageGroup) {
                for (Iterator it2 = ((PageGroup) dPage).pages.iterator(); it2.hasNext();) {
                  Page nestedPage = (Page) (it2.next());

                  // compare page names
                  if (nestedPage.pageName.compareTo(gPage.pageName) == 0) {
                    // page names are the same
                    group.pages.set(i, nestedPage);
                    break;
                  }
                }
              } else {
                // compare page names
                if (dPage.pageName.compareTo(gPage.pageName) == 0) {
                  // page names are the same
                  group.pages.set(i, dPage);
                  break;
                }
              }
            }
          }
        }
      }

      return pt;
    }
    catch (Throwable e) {
    }
    return null;
  }

  /**
   * point is a group index; a point past the last group appends instead.
   */
  public void insertAt(int point, Page page, ArrayList documentPages) {

    if (point >= groups.size()) {
      append(page, documentPages);
      return;
    }

    if (page instanceof PageGroup) {
      PageGroup tgroup = (PageGroup) page;
      int count = tgroup.pages.size();
      int pageCount = rows * columns;
      // The flat offset is the start of group point plus its fill; a full group gives remainder 0,
      // so the pages go in front of that group's pages.
      int offset = point * pageCount + ((PageGroup) groups.get(point)).pages.size() % pageCount;

      int j = point;
      for (int i = 0; i < count; i++) {
        Page pagei = (Page) tgroup.pages.get(i);
        PageGroup group = ((PageGroup) groups.get(j));

        // Pages join the group at j while it has room. Once it is full, the page starts a new
        // group inserted at j, which later pages fill.
        if (group.pages.size() < pageCount) {
          group.pages.add(pagei);
          group.deleteIcon();
          group.deleteCombinedPage();
        } else {
          // The first page's new group goes at j itself, ahead of the full group; later pages move
          // j to the new group so they fill it.
          if (i > 0)
            j++;
          PageGroup pageGroup = new PageGroup();
          groups.add(j, pageGroup);
          pageGroup.pages.add(pagei);
        }
      }
      // adjust pages
      documentPages.addAll(offset, tgroup.pages);
    } else {
      // point = index of page group
      int pageCount = rows * columns;
      PageGroup group = ((PageGroup) groups.get(point));

      // Computed before the add, so it uses the size before insertion. For example, 2 per group,
      // point 1 and one page give 3.
      int offset = point * pageCount + group.pages.size() % pageCount;

      if (group.pages.size() < pageCount) {
        group.pages.add(page);
        group.deleteIcon();
        group.deleteCombinedPage();
      } else {
        // A full group is pushed back by a new group at point holding just this page.
        PageGroup pageGroup = new PageGroup();
        groups.add(point, pageGroup);
        pageGroup.pages.add(page);
      }
      // adjust pages
      documentPages.add(offset, page);
    }
  }

  /**
   * Groups are flattened recursively. A new group starts when the flat list length is a multiple
   * of the group size, so with 2 per group and 4 pages the fifth page starts a third group; this
   * needs the list and the groups to be in step.
   */
  public void append(Page page, ArrayList pages) {

    if (page instanceof PageGroup) {
      int count = ((PageGroup) page).pages.size();
      for (int i = 0; i < count; i++) {
        append((Page) (((PageGroup) page).pages.get(i)), pages);
      }
    } else {
      PageGroup group;
      int pageCount = rows * columns;
      if (pages.size() % pageCount == 0) {
        group = new PageGroup();
        group.index = group.pages.size();
        group.pages.add(page);
        groups.add(group);
      } else {
        group = ((PageGroup) groups.get(groups.size() - 1));
        group.index = group.pages.size();
        group.pages.add(page);
        group.deleteIcon();
        group.deleteCombinedPage();
      }
      // adjust pages
      pages.add(page);
    }
  }

  public void setDocument(ScanDocument document) {
    this.document = document;
  }

  void deleteTemplate() {
    String path = document.getDirPath() + "/doc_template.dat";
    new File(path).delete();
  }

  /**
   * Flat position of a group's current page, e.g. 2 per group, group 1 with index 1 gives 3; a
   * negative index gives 0.
   */
  public int getPageOffset(int index) {
    if (index < 0)
      return 0;

    if (index >= groups.size())
      return ((groups.size() - 1) * columns * rows - 1);

    return (index * columns * rows + ((PageGroup) groups.get(index)).index);
  }

  /**
   * Returns the group itself as a Page, or null when out of range.
   */
  public Page getPage(int index) {
    if (groups == null)
      return null;
    if (index < 0 || index >= groups.size())
      return null;
    return (Page) groups.get(index);
  }

  /**
   * Ordered PageGroups; the group at position k covers flat pages from k * rows * columns.
   */
  @SuppressWarnings("unchecked")
  private ArrayList groups = new ArrayList();

  // number of groups for specific length
  public int getGroupCountFor(int size) {
    // Ceiling division: 5 pages at 2 per group gives 3, and 0 pages give 0.
    return (size + (columns * rows) - 1) / (columns * rows);
  }

  /**
   * Rebuilds all groups as consecutive slices of the flat list; only the last may be short, and
   * new groups start with index 0.
   */
  public void regroup(ArrayList pages) {

    int pageCount = pages.size();
    int pageSetCount = columns * rows;
    int groupCount = (pageCount + pageSetCount - 1) / pageSetCount;

    groups.clear(); // PageGroup

    for (int i = 0; i < groupCount; i++) {
      PageGroup group = new PageGroup();
      int start = i * pageSetCount;

      for (int i2 = start; i2 < ((i + 1) * pageSetCount); i2++) {
        if (i2 == pages.size())
          break;
        group.pages.add((Page) pages.get(i2));
      }
      groups.add(group);
    }
  }

  /**
   * Drops the group and its pages from the flat list, matched by remove(Object) first and by
   * position otherwise; returns the removed group.
   */
  public Page removeGroup(int index, ArrayList pages) {
    PageGroup group = (PageGroup) (groups.remove(index));
    int cnt = group.pages.size();
    int pageCount = columns * rows;
    for (int i = 0; i < cnt; i++) {
      if (!pages.remove((Page) group.pages.get(i))) {
        pages.remove(index * pageCount + i);
      }
    }
    return group;
  }

  /**
   * Replaces the group's current page in both lists, deletes the old page, and removes the sheet
   * and icon so they are rebuilt; a PageGroup argument is ignored.
   */
  public void replacePage(int point, Page page, ArrayList pages) {
    PageGroup group = ((PageGroup) groups.get(point));

    if (page instanceof PageGroup) {
      return; // Not supported
    } else {
      pages.set(
          point * columns * rows + group.index,
          page);
      Page oldPage = (Page) group.pages.set(group.index, page);

      oldPage.deletePage();
      group.deleteCombinedPage();
      group.deleteIcon();
    }
  }

  /**
   * A mismatch between the count expected from the document's page total and the list size asks
   * the document to refresh, but the list size is returned either way.
   */
  public int getGroupCount() {
    if (groups == null)
      return 0;

    int pageCount = document.getPageTotal();
    int pageSetCount = columns * rows;
    int groupCount = (pageCount + pageSetCount - 1) / pageSetCount;

    if (groupCount != groups.size()) {
      document.refreshView();
    }
    return groups.size();
  }

  /**
   * Serializes the whole template with its groups; errors are swallowed, so callers cannot tell
   * whether the file was written.
   */
  void save() {
    String path = document.getDirPath() + "/doc_template.dat";

    File file = new File(path);

    try {
      FileOutputStream fos = new FileOutputStream(file);
      try {
        ObjectOutputStream oos = new ObjectOutputStream(fos);

        oos.writeObject(this);

        oos.close();
      } finally {
        fos.close();
      }
    } catch (Throwable e) {
    }
  }
}
