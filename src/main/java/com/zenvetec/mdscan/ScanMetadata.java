package com.zenvetec.mdscan;

import android.graphics.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The crop that is already recorded for a page image: the corners in the page.dat beside it
 * (the layout Page.saveInfo writes: 8 big-endian ints, then the angle). A page is valid, and needs
 * no area selection, when those corners are not the whole image.
 */
public class ScanMetadata {

    /** The four corners on the 0..10000 scale, or null when there is no readable page.dat. */
    final Point[] corners;

    public ScanMetadata(String pagePath) {
        corners = readCorners(new File(new File(pagePath).getParentFile(), "page.dat"));
    }

    public boolean isValid() {
        if (corners == null)
            return false;
        boolean wholeImage = corners[0].equals(0, 0) && corners[1].equals(10000, 0)
                && corners[2].equals(10000, 10000) && corners[3].equals(0, 10000);
        return !wholeImage;
    }

    static Point[] readCorners(File pageDat) {
        if (!pageDat.isFile())
            return null;
        try (FileInputStream in = new FileInputStream(pageDat); FileChannel channel = in.getChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate(32);
            while (buffer.remaining() > 0)
                if (channel.read(buffer) == -1)
                    return null;
            buffer.position(0);
            Point[] corners = new Point[4];
            for (int i = 0; i < 4; i++)
                corners[i] = new Point(buffer.getInt(), buffer.getInt());
            return corners;
        } catch (IOException e) {
            return null;
        }
    }
}
