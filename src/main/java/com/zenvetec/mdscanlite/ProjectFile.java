/*
 * Loads, edits and saves a binary scan project. The file holds a header with format version,
 * timestamp, UTF-16 title and page count. Version 2 adds a marks block of two flag ints and the
 * marked page positions. One record per page follows, which ScanPage reads and writes. load and
 * the static helpers call readHeader first, which leaves the channel at the first page record, so
 * page reads must come after it. Several editing methods end by calling save, which rewrites the
 * file from memory; mergeFrom, appendCopy and clearMarks leave saving to the caller. The static
 * selectedPages list is a clipboard shared by all instances: selectPages fills it, and
 * pasteSelected and pasteSelectedAfter insert copies from it.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProjectFile {


    private String filePath;
    private String title;
    private long timestamp;
    /**
     * Format version written by save; readHeader keeps the version it reads in a local variable,
     * so loading never changes this.
     */
    private final int version = 2;

    private ArrayList<ScanPage> pages;
    /**
     * A null list means no marks, and save then writes a mark count of 0.
     */
    private ArrayList<Integer> markedIndices; // index of selected pages
    /**
     * Written as 1 or 0 in the marks block; readHeader sets it from any non-zero value.
     */
    boolean flagged = false;
    int marker = 0;

    /**
     * Holds page objects from whichever project last called selectPages, not copies.
     */
    static public ArrayList<ScanPage> selectedPages = null;


    /**
     * Becomes -1 when the last page is removed; getCurrentPage then returns null.
     */
    private int currentIndex = 0;

    // reads the header and returns the number of pages stored after it
    private int readHeader(FileChannel channel) {

        // Reads version, timestamp, title, page count and, for version 2, the marks block, setting
        // title, timestamp, flagged, marker and markedIndices on this instance as it goes. The
        // size checks return 0 before a field that would run past the end of the file, and any
        // exception also yields 0.
        try {

            // read version
            ByteBuffer bb_int = ByteBuffer.allocate(4);
            int version = 0;
            // If the file ends before four bytes, the still-zero version is returned as the page
            // count.
            while (bb_int.remaining() > 0) {
                if (channel.read(bb_int) == -1) {
                    return version;
                }
            }
            bb_int.position(0);
            // read version
            version = bb_int.getInt();

            if (version >= 1) {
                // Needs 8 bytes of timestamp plus 4 bytes of title length.
                if (channel.size() - channel.position() < 12) {
                    return 0;
                }
                // read date
                ByteBuffer bb_long = ByteBuffer.allocate(8);
                while (bb_long.remaining() > 0) {
                    channel.read(bb_long);
                }
                bb_long.position(0);
                timestamp = bb_long.getLong();

                // Reuses bb_int for the title length, so the shared getInt below serves both
                // branches.
                bb_int.position(0);
                while (bb_int.remaining() > 0) {
                    channel.read(bb_int);
                }
                bb_int.position(0);

            } else {
                // No stored date, so the load time is used; nothing is written back unless save is
                // called.
                timestamp = new Date().getTime();
                // old files store the title length in place of the version
                bb_int.position(0);
            }

            // get title
            int title_length = bb_int.getInt();
            // The title takes 2 bytes per char and is followed by the 4-byte page count, so a
            // 5-char title needs 14 bytes left; a negative or oversized length returns 0 before
            // allocating.
            if (title_length < 0 || (long) title_length * 2 + 4 > channel.size() - channel.position()) {
                return 0;
            }
            ByteBuffer bb = ByteBuffer.allocate(title_length*2);
            while (bb.remaining() > 0) {
                channel.read(bb);
            }
            bb.position(0);
            char[] title_text = new char[title_length];
            for (int i = 0; i < title_length; i++) {
                title_text[i] = bb.getChar();
            }
            title = new String(title_text);

            // get page list
            bb_int.position(0);
            while (bb_int.remaining() > 0) {
                channel.read(bb_int);
            }
            bb_int.position(0);
            int length = bb_int.getInt();

            // Only version 2 and later carry the marks block; version 1 stops after the page
            // count.
            if (version > 1) {

                if (channel.size() - channel.position() < 4) {
                    return 0;
                }
                // flags
                bb_int.position(0);
                while (bb_int.remaining() > 0) {
                    channel.read(bb_int);
                }
                bb_int.position(0);
                int flag_length = bb_int.getInt();

                // A non-zero count needs two flag ints plus one int per mark, e.g. 3 marks need
                // 3*4+8 = 20 bytes; Math.max stops a negative count from making the product
                // negative.
                if (flag_length != 0
                        && (long) Math.max(flag_length, 0) * 4 + 8 > channel.size() - channel.position()) {
                    return 0;
                }

                if (flag_length != 0) {

                    // flag 1
                    bb_int.position(0);
                    while (bb_int.remaining() > 0) {
                        channel.read(bb_int);
                    }
                    bb_int.position(0);
                    int f = bb_int.getInt();
                    if (f != 0) {
                        flagged = true;
                    } else {
                        flagged = false;
                    }

                    // flag 2
                    bb_int.position(0);
                    while (bb_int.remaining() > 0) {
                        channel.read(bb_int);
                    }
                    bb_int.position(0);
                    marker = bb_int.getInt();

                    markedIndices = new ArrayList<Integer>();
                    for (int i = 0; i < flag_length; i++) {
                        // flag index
                        bb_int.position(0);
                        while (bb_int.remaining() > 0) {
                            channel.read(bb_int);
                        }
                        bb_int.position(0);
                        int index = bb_int.getInt();
                        markedIndices.add(index);
                    }
                }
            }
            // Returns the stored page count, which may exceed the pages actually present; load
            // stops early at end of file.
            return length;

        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Builds the title, a comma, the stored page count and the R.string.pages text from the header
     * alone; returns "" if the file cannot be opened or read.
     */
    static public String getSummary(Context context, String filePath) {
        File file = new File(filePath);
        String summary = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();
            // An empty path makes the constructor assign a fresh path and default title instead of
            // loading; readHeader overwrites that title once it reaches it.
            ProjectFile project = new ProjectFile("");
            int length = project.readHeader(channel);
            char[] title = project.title.toCharArray();
            summary = new String(title) + ", " + Integer.toString(length) + " " + context.getString(R.string.pages);
        } catch (Exception e) {

        } finally {
            closeQuietly(fis);
        }

        return summary;
    }

    /**
     * True only when both files open and their header titles are equal; any failure gives false.
     */
    static public boolean hasSameTitle(String path0, String path1) {
        File file0 = new File(path0);
        File file1 = new File(path1);
        FileInputStream fis0 = null;
        FileInputStream fis1 = null;

        try {

            fis0 = new FileInputStream(file0);
            fis1 = new FileInputStream(file1);
            FileChannel channel0 = fis0.getChannel();
            FileChannel channel1 = fis1.getChannel();

            ProjectFile project0 = new ProjectFile("");
            project0.readHeader(channel0);

            ProjectFile project1 = new ProjectFile("");
            project1.readHeader(channel1);

            return project0.title.equals(project1.title);

        } catch (Exception e) {

        } finally {
            closeQuietly(fis0);
            closeQuietly(fis1);
        }
        return false;
    }

    /**
     * Returns the header title; if the file can't be opened it returns "", and if the header stops
     * early the instance's default title may come back.
     */
    static public String getTitleOf(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();

            ProjectFile project = new ProjectFile("");
            project.readHeader(channel);

            return project.title;

        } catch (Exception e) {

        } finally {
            closeQuietly(fis);
        }
        return "";
    }

    /**
     * Fully loads the project, deletes each loaded page's files, then the project file; if loading
     * fails partway, only pages read before the failure are cleaned up.
     */
    static public void deleteProject(String filePath) {
        ProjectFile project = new ProjectFile(filePath);
        for (int i = 0; i < project.pages.size(); i++) {
            ScanPage p = project.pages.get(i);
            p.deleteFiles();
        }
        File file = new File(filePath);
        file.delete();
    }


    /**
     * After readHeader the channel sits at the first page record, so one ScanPage read gives page
     * one; null when the header says zero pages or anything fails.
     */
    static public String getFirstPagePath(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();

            ProjectFile project = new ProjectFile("");
            int length = project.readHeader(channel);

            if (length != 0) {
                ScanPage p = new ScanPage(channel);
                return p.getCachePath();
            }

        } catch (Exception e) {

        } finally {
            closeQuietly(fis);
        }
        return null;
    }

    /**
     * Same reading path as getFirstPagePath, but returns the first page's icon.
     */
    static public Bitmap getFirstPageBitmap(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();

            ProjectFile project = new ProjectFile("");
            int length = project.readHeader(channel);
            if (length != 0) {
                ScanPage p = new ScanPage(channel);
                return p.getIcon();
            }

        } catch (Exception e) {

        } finally {
            closeQuietly(fis);
        }
        return null;
    }

    /**
     * Sums getFileSize over every page of a fully loaded project; 0 if anything throws.
     */
    static long getTotalSize(String filePath) {
        try {
            ProjectFile project = new ProjectFile(filePath);
            int pn = project.pages.size();
            long sum = 0;
            for (int i = 0; i < pn; i++) {
                ScanPage p = project.pages.get(i);
                sum = sum + p.getFileSize();
            }
            return sum;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Uses 1024-based units: 1048576 bytes or more prints MB, otherwise KB, both to two decimals
     * after adding 0.009, e.g. 1536 bytes gives 1.509, shown as "1.51KB".
     */
    static String formatSize(String path) {
        long size = getTotalSize(path);

        float sizeMB = size / (float)1024 / (float)1024;
        float sizeKB = size / (float)1024;

        if (sizeMB >= 1) {
            return String.format("%.2fMB", sizeMB + 0.009);
        } else {
            return String.format("%.2fKB", sizeKB + 0.009);
        }

    }


    /**
     * Copies a project and its page files from an older MDScan folder tree into the app's current
     * directories, rewrites the page paths, saves the copy and restores its recorded modification
     * time.
     */
    static public boolean relinkProject(String path) {

        // path must contain "/MDScan"; indx + 8 keeps that segment plus one more character, e.g.
        // "/sdcard/MDScan/Projects/a.mds" gives "/sdcard/MDScan/".
        int indx = path.lastIndexOf("/MDScan");
        String dir = path.substring(0, indx + 8);

        String shotsDir = dir + "Shots/";
        String pagesDir = dir + "Pages/";
        String projectsDir = dir + "Projects/";

        File pt = new File(path);
        String ptName = pt.getName();

        // The source is the file of the same name in the Projects folder under that root, not
        // necessarily path itself.
        String new_path = PathResolver.copyToDirectory(projectsDir + ptName, MDScanActivity.getProjectsDir(), false);
        ProjectFile pr = new ProjectFile(new_path);
        // Walks backwards so removing a page doesn't shift pages still to visit; a page whose
        // image or cache copy returns an empty path is dropped.
        for (int i = pr.pages.size() - 1; i >= 0; i--) {
            ScanPage sp = pr.pages.get(i);
            File ptCache = new File(sp.getCachePath());
            String ptCacheName = ptCache.getName();
            File ptImage = new File(sp.getImagePath());
            String ptImageName = ptImage.getName();
            String new_shot_path = PathResolver.copyToDirectory(shotsDir + ptImageName, MDScanActivity.getShotsDir(), false);
            if (new_shot_path.length() == 0) {
                pr.pages.remove(i);
                continue;
            }
            sp.setImagePath(new_shot_path);
            String new_page_path = PathResolver.copyToDirectory(pagesDir + ptCacheName, MDScanActivity.getPagesDir(), false);
            if (new_page_path.length() == 0) {
                pr.pages.remove(i);
                continue;
            }
            sp.setCachePath(new_page_path);
            pr.pages.set(i, sp);
        }
        // Persists the page list with the new file locations into the copied project.
        pr.save();

        // An optional sidecar file holds a modification time as 8 big-endian bytes; if it is
        // missing or unreadable, dt_long stays 0 and the copy keeps its own time.
        // ProjectsSortComparator orders unlisted projects by this time.
        String dt_path = path + "_dt";
        File dt_file = new File(dt_path);
        long dt_long = 0;
        InputStream is0 = null;
        try {
            is0 = new FileInputStream(dt_file);
            ByteBuffer bb_long = ByteBuffer.allocate(8);
            is0.read(bb_long.array(), 0, 8);
            dt_long = bb_long.getLong();
        } catch (Exception ee) {

        } finally {
            closeQuietly(is0);
        }
        if (dt_long != 0) {
            File tmpProject = new File(new_path);
            tmpProject.setLastModified(dt_long);
        }

        return true;
    }


    /**
     * Reads the header, then pages until the stored count or end of file, whichever comes first,
     * so a truncated file yields fewer pages; exceptions are swallowed, keeping pages already
     * read.
     */
    private void load(String file_path) {

        filePath = file_path;
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();

            int length = readHeader(channel);
            for (int i = 0; i < length; i++) {
                if (channel.position() >= channel.size()) {
                    break;
                }
                ScanPage p = new ScanPage(channel);
                pages.add(p);
            }

            channel.close();
            fis.close();

        } catch (Exception ex) {

        }
    }

    /**
     * True if the shared clipboard holds at least one page whose isModified is true.
     */
    static public boolean hasMarkedSelection() {
        boolean marked = false;
        if (selectedPages != null) {
            int n = selectedPages.size();
            if (n != 0) {
                for (int i = 0; i < n; i++) {
                    if (selectedPages.get(i).isModified()) {
                        return true;
                    }
                }
            }
        }
        return marked;
    }

    /**
     * An empty path creates a new, unsaved project at MDScanActivity.nextProjectPath(); any other
     * path loads that file. Nothing is written until save.
     */
    public ProjectFile(String file_path) {
        releasePages();
        pages = new ArrayList<ScanPage>();

        if (file_path.equals("")) {
            filePath = MDScanActivity.nextProjectPath();
            File f = new File(filePath);
            String name = f.getName();
            // Drops the last four characters of the file name, e.g. "Scan3.mds" becomes "Scan3".
            title = name.substring(0, name.length() - 4);
            timestamp = new Date().getTime();
        } else {
            load(file_path);
        }
    }

    public ScanPage getPage(int index) {
        return pages.get(index);
    }

    /**
     * Recycles each page bitmap and empties the list from the end, clears marks, then requests
     * garbage collection and finalization; the list object itself stays usable.
     */
    public void releasePages() {
        if (pages != null) {
            for (int i = pages.size() - 1; i >= 0; i--) {
                ScanPage page = pages.get(i);
                page.recycleBitmap();
                pages.set(i, null);
                pages.remove(i);
            }
            markedIndices = null;
            System.gc();
            System.runFinalization();
            System.gc();
        }
    }

    public void insertPage(int i, ScanPage p) {
        pages.add(i, p);
    }

    /**
     * Marks store list positions, not page objects; a page not in the list or already marked is
     * ignored.
     */
    void markSelected(ScanPage p) {
        if (markedIndices == null) {
            markedIndices = new ArrayList<Integer>();
        }
        int indx = pages.indexOf(p);
        if (indx == -1) return;
        int existed_index = markedIndices.indexOf(indx);
        if (existed_index != -1) return;
        markedIndices.add(indx);
    }

    public void setTitle(String t) {
        title = t;
        save();
    }

    /**
     * Appends the page, makes it current and saves immediately.
     */
    public void addPage(String page_path, Boolean isLocal) {
        ScanPage ap = new ScanPage(page_path, isLocal);
        pages.add(ap);
        currentIndex = pages.size() - 1;
        save();
    }

    /**
     * Appends marked pages to dest in marking order, skipping positions past the current end of
     * the list.
     */
    public void collectMarked(ArrayList<ScanPage> dest) {
        if (markedIndices == null) return;
        int n = markedIndices.size();
        for (int i = 0; i < n; i++) {
            int indx = markedIndices.get(i);
            if (indx < pages.size()) {
                dest.add(pages.get(indx));
            }
        }
    }

    /**
     * Replaces the shared clipboard with this project's pages at the given positions, holding the
     * same page objects.
     */
    public void selectPages(int[] indx) {
        if (selectedPages == null) {
            selectedPages = new ArrayList<ScanPage>();
        } else {
            selectedPages.clear();
        }
        for (int i : indx) {
            selectedPages.add(pages.get(i));
        }
    }

    /**
     * deletions runs parallel to pages and must be at least as long; going from the end keeps
     * unvisited positions stable while removing. Each removed page's files are deleted, then the
     * project saves.
     */
    public void removePages(Boolean[] deletions) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (deletions[i]) {
                ScanPage p = pages.get(i);
                p.deleteFiles();
                pages.remove(i);
            }
        }
        save();
    }
    public ScanPage takePage(int position) {
        ScanPage tmp = removePageAt(position);
        return tmp;
    }

    /**
     * Paper size comes from Prefs, and orientation follows the first page only: if its cache image
     * is wider than tall, e.g. 3000x2000, psize[1] becomes the width. Only bounds are decoded, and
     * every page goes into the PDF at that one size.
     */
    public void exportPdf(Context context, String fileName) {
        if (pages.size() == 0) return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0).getCachePath(), options);

        float[] psize = new float[2];
        Prefs.fillPaperSize(context, psize);

        float width = 0;
        float height = 0;
        if (options.outWidth > options.outHeight) {
            width = psize[1];
            height = psize[0];
        } else {
            width = psize[0];
            height = psize[1];
        }

        PdfExporter pdfe = new PdfExporter(width, height, fileName);
        int n = pages.size();
        for (int i = 0; i < n; i++) {
            ScanPage pg = pages.get(i);
            pdfe.addPage(pg.getCachePath());
        }
        pdfe.finish();
    }

    /**
     * Removes p's position from the marks if both exist.
     */
    void unmarkPage(ScanPage p) {
        if (markedIndices == null) return;
        int i = pages.indexOf(p);
        if (i == -1) return;
        int ii = markedIndices.indexOf(i);
        if (ii != -1) {
            // ii is an int, so remove treats it as a position in markedIndices, which is where the
            // matching value sits.
            markedIndices.remove(ii);
        }
    }

    /**
     * Truncates and rewrites the whole file. The header takes 2 bytes per title char plus 24 for
     * version, date, title length, page count and mark count, e.g. 34 bytes for a 5-char title.
     * Then comes the marks block if any, then each page via writeTo. Returns false on any failure
     * after closing the stream.
     */
    public boolean save() {
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            fos = new FileOutputStream(file);
            FileChannel channel = fos.getChannel();

            ByteBuffer bb = ByteBuffer.allocateDirect(title.length() * 2 + 12 + 4 + 4 + 4);

            // writing version
            bb.putInt(version);

            // writing date
            bb.putLong(timestamp);

            // writing title
            int l = title.length();
            bb.putInt(l);
            char[] dst = new char[l];
            title.getChars(0, l, dst, 0);
            for (int i = 0; i < l; i++) {
                bb.putChar(dst[i]);
            }

            // writing page list
            bb.putInt(pages.size());

            // writing flags
            int flag_length = markedIndices == null ? 0 : markedIndices.size();
            bb.putInt(flag_length);

            // writing
            bb.position(0);
            // The puts left the position at the end, hence the rewind; the buffer is exactly full,
            // so the whole header is written.
            channel.write(bb);

            // Written only when marks exist, matching readHeader, which reads a zero count as no
            // block; flagged and marker are therefore kept only while at least one mark exists.
            if (flag_length > 0) {
                bb = ByteBuffer.allocateDirect(flag_length * 4 + 8);

                // write flag 1
                if (flagged) {
                    bb.putInt(1);
                } else {
                    bb.putInt(0);
                }
                // write flag 2
                bb.putInt(marker);

                for (int i = 0; i < flag_length; i++) {
                    int flag = markedIndices.get(i);
                    bb.putInt(flag);
                }

                // writing
                bb.position(0);
                channel.write(bb);
            }

            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).writeTo(channel);
            }
            // Pushes file content to storage before closing; false means file metadata is not
            // forced.
            channel.force(false);
            channel.close();
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            closeQuietly(fos);
            return false;
        }
    }
    public String getTitle() {
        return title;
    }

    /**
     * Null when there are no pages or the index is out of range, e.g. -1 after the last page is
     * removed.
     */
    public ScanPage getCurrentPage() {
        if (currentIndex >= 0 && currentIndex < pages.size())
            return pages.get(currentIndex);
        else
            return null;
    }
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Inserts copies of modified clipboard pages right after index; walking the clipboard
     * backwards keeps its order, e.g. [A, B] after 2 puts A at 3 and B at 4. Unmodified pages are
     * removed from the shared clipboard.
     */
    public void pasteSelectedAfter(int index) {
        if (selectedPages == null) return;
        for (int i = selectedPages.size() - 1; i >= 0; i--) {
            ScanPage sp = selectedPages.get(i);
            if (!sp.isModified()) {
                selectedPages.remove(i);
            } else {
                ScanPage new_sp = ScanPage.copy(sp);
                pages.add(index + 1, new_sp);
            }
        }
        save();
    }

    public CharSequence getTitleChars() {
        return title;
    }

    public void exportCurrentPage(Context context, String fileName) {
        if (pages.size() == 0) return;
        if (!(currentIndex >= 0 && currentIndex < pages.size())) return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(currentIndex).getCachePath(), options);

        float[] psize = new float[2];
        Prefs.fillPaperSize(context, psize);

        float width = 0;
        float height = 0;
        if (options.outWidth > options.outHeight) {
            width = psize[1];
            height = psize[0];
        } else {
            width = psize[0];
            height = psize[1];
        }
        PdfExporter pdfe = new PdfExporter(width, height, fileName);

        ScanPage pg = pages.get(currentIndex);
        pdfe.addPage(pg.getCachePath());

        pdfe.finish();
    }

    /**
     * Appends the other project's page objects without copying files or marks and without saving.
     */
    public void mergeFrom(String path) {
        ProjectFile project = new ProjectFile(path);
        int n = project.pages.size();
        for (int i = 0; i < n; i++) {
            pages.add(project.pages.get(i));
        }
    }
    public String getFilePath() {
        return filePath;
    }

    /**
     * Appends a copy of sp without saving.
     */
    public void appendCopy(ScanPage sp) {
        ScanPage tmp = ScanPage.copy(sp);
        pages.add(tmp);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Wraps to the last page; with no pages the index ends at -1.
     */
    public void previousPage() {
        currentIndex--;
        if (currentIndex < 0) currentIndex = pages.size() - 1;
    }
    /**
     * Wraps to 0 past the end.
     */
    public void nextPage() {
        currentIndex++;
        if (currentIndex >= pages.size()) currentIndex = 0;
    }

    /**
     * currentIndex must be valid. An emptied list sets -1, and removing the last page wraps to 0,
     * e.g. 3 pages with current 2 leaves 2 pages and current 0.
     */
    public void removeCurrentPage() {
        ScanPage p = pages.get(currentIndex);
        unmarkPage(p);
        pages.remove(currentIndex);
        if (pages.size() == 0) currentIndex = -1;
        if (currentIndex >= pages.size()) currentIndex = 0;
        save();
    }

    /**
     * Formats the stored timestamp with the default locale's date style.
     */
    public String getDateString() {
        java.text.DateFormat df = java.text.DateFormat.getDateInstance();
        return df.format(timestamp);
    }

    /**
     * The index changes only if the removed page was current, or the list empties: empty gives -1,
     * past the end wraps to 0. Saves before returning the removed page.
     */
    public ScanPage removePageAt(int index) {
        ScanPage p = pages.get(index);
        unmarkPage(p);
        ScanPage dp = pages.remove(index);
        if (pages.size() == 0) currentIndex = -1;
        if (currentIndex == index) {
            if (currentIndex >= pages.size()) currentIndex = 0;
        }
        save();
        return dp;
    }

    /**
     * Drops all marks in memory only; save persists it.
     */
    public void clearMarks() {
        markedIndices = null;
    }

    /**
     * Appends copies of modified clipboard pages in clipboard order, then saves; unmodified pages
     * are skipped and left in the clipboard.
     */
    public void pasteSelected() {
        if (selectedPages == null) return;
        int n = selectedPages.size();
        for (int i = 0; i < n; i++) {
            ScanPage sp = selectedPages.get(i);
            if (sp.isModified()) {
                ScanPage new_sp = ScanPage.copy(sp);
                pages.add(new_sp);
            }
        }
        save();
    }

    /**
     * Closes c, ignoring null and any failure from close.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }
}
