/*
 * Assembles a PDF in which each added JPEG file fills one page. All object text and byte offsets
 * are worked out in advance, and image bytes are copied straight from disk at write time. The
 * constructor converts the page size from inches to points and prepares the header. addImageFile
 * reads an image's size and color kind, and addImage appends a PdfImage to a linked list with its
 * image, page, contents, length and resources objects already formatted. save runs buildPdf, which
 * adds the catalog, page tree, cross-reference table and trailer from the offsets counted so far,
 * and then writeFile streams everything to the output.
 */
package com.zenvetec.mdscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class PdfWriter {

    // Parameters
    final int maxImages = 256;
    final int trailerBufferSize = 512;
    final int maxEntries = 256;
    final int noIndex = -1; // denotes an invalid index
    final int pointsPerInch = 72; // Defined by pdf spec

    // Constants
    final int xrefEntryWidth = 20;

    final int contentsObjectOffset = 3;
    final int resourcesObjectOffset = 5;
    final int imageObjectOffset = 10;
    /**
     * Object 0 is the free entry, 1 the page tree, each image takes five numbers from 2 on, and
     * the catalog comes next: at 256 images the catalog is 2 + 5·256 = 1282, so 1283 slots cover 0
     * through 1282.
     */
    final int maxObjects = 1283;

    private int pageWidth;
    private int pageHeight;
    private int imageIndex;
    /**
     * Next unused object number.
     */
    private int objectCount;
    /**
     * Count of bytes the finished file holds before the next object; xref offsets are read from
     * it, so every string that will be written must also be added here.
     */
    private int byteOffset;
    private int imageCount;
    //Default text header/trailer
    final int headerSize = 64;
    final int maxDataSize = 28476;
    private byte header[] = new byte[headerSize];
    private byte trailer[] = new byte[maxDataSize];
    private String xrefEntries[] = new String[maxObjects];
    private PdfImage firstImage;
    private PdfImage lastImage;

    /**
     * One page's output: the bytes written before the raw JPEG data, the bytes after it, and the
     * file copied in between.
     */
    class PdfImage {

        public PdfImage() {
            headerBytes = new byte [256];
            trailerBytes = new byte [trailerBufferSize];
        }

        int imageWidth;
        int imageHeight;
        int fileLength;
        /**
         * Listed by buildPdf in the page tree's Kids array.
         */
        int objectNumber; // number of the page object
        byte headerBytes[];
        byte trailerBytes[];
        PdfImage next;
        String path;
    }

     Locale originalLocale;

    private void init(float f1, float f2) {
        // Store original Locale
        originalLocale = Locale.getDefault();
        // Use English decimal separator
        Locale.setDefault(Locale.ENGLISH);
        // Width and height arrive in inches; 8.5 by 11 becomes 612 by 792 points.
        pageWidth = (int)(pointsPerInch *f1);
        pageHeight = (int)(pointsPerInch *f2);
        //Init Variables
        byteOffset = 0;
        // Object 0 heads the free list and is written with generation 65535.
        addXrefEntry(0, 0, 'f');
        Integer highCh = 15;
        header = String.format("%%PDF-1.3\r\n%%%cSCANX%c\r\n", highCh, highCh).getBytes();
        // Set 8th bit
        header[11] = (byte)0xFF;
        // Index 11 is the first format character on the second line and length - 3 (17 of the 20
        // bytes) is the second one, just before the CRLF.
        header[header.length - 3] = (byte)0xFF;
        byteOffset += header.length;
        imageIndex = 0;
        // Object 1 is kept for the page tree built in buildPdf, so image objects start at 2.
        objectCount = 2;
    }

    /**
     * An index of -1 means the next object number; every entry is exactly 20 bytes (10-digit
     * offset, space, 5-digit generation, space, type, CRLF), matching xrefEntryWidth.
     */
    private void addXrefEntry(int index, int offset, char c) {
        //Handle default parameter
        if (-1 == index) {
            index = objectCount;
        }
        String xrefString;

        if ('f' == c) {
            xrefString = String.format("%010d %05d %s\r\n", offset, 65535, "f");
        } else {
            xrefString = String.format("%010d %05d %c\r\n", offset, 0, c);
        }
        xrefEntries[index] = xrefString;
    }




    private Boolean addImage(int nImageWidth, int nImageHeight, String imageName,
                             Boolean isColor) {

        PdfImage pImage = new PdfImage();
        // At 256 images the object table is full, so further images are refused.
        if (imageCount >= maxImages)
            return false;

        pImage.imageWidth = nImageWidth;
        pImage.imageHeight = nImageHeight;
        pImage.fileLength = (int)(new File(imageName)).length();
        pImage.path = imageName;
        pImage.next = null;
        // The ratios are compared by cross-multiplying. A relatively wider image fills the width
        // and is shifted by half the spare height, and otherwise it fills the height. On a 612x792
        // page a 1000x500 image is drawn 500*612/1000 = 306 high, with compensationY = (792-306)/2
        // = 243 by integer division.
        float compensationX = 0.0f;
        float compensationY = 0.0f;
        //Center image on page
        if (pImage.imageWidth*pageHeight > pImage.imageHeight*pageWidth) {
            compensationY = (pageHeight-(pImage.imageHeight*pageWidth)/pImage.imageWidth)/2;
        } else {
            compensationX = (pageWidth-(pImage.imageWidth*pageHeight)/pImage.imageHeight)/2;
        }
        //Per object list of xref offset/XObject
        addXrefEntry(noIndex, byteOffset + 2, 'n');

        //Object number: image
        int imageObject = objectCount;
        // headerBytes starts with CRLF, which is why its xref offset is byteOffset + 2. The file's
        // bytes go in unchanged under DCTDecode, so the file must hold JPEG data, and Length is
        // its size on disk.
        pImage.headerBytes = String.format("\r\n%d 0 obj\r\n<</Type/XObject/Subtype/Image/Filter/DCTDecode" +
                        "/BitsPerComponent 8/ColorSpace/%s/Width %d/Height %d/Length %d>>\r\n" +
                        "stream\r\n",
                imageObject,
                isColor ? "DeviceRGB" : "DeviceGray",
                pImage.imageWidth,
                pImage.imageHeight,
                pImage.fileLength).getBytes();

        byteOffset += pImage.headerBytes.length + pImage.fileLength +
                "\r\nendstream\r\nendobj\r\n".length();
        objectCount ++;

        //Per object list of xref offset/Page
        addXrefEntry(noIndex, byteOffset, 'n');

        // The page refers to objectCount+1 for contents and objectCount+3 for resources, matching
        // the order in which the next objects are numbered; pImage.objectNumber is assigned inside
        // the argument list.
        String pageString = String.format(
                "%d 0 obj\r\n<</Type/Page/Parent 1 0 R/MediaBox[0 0 %d %d]" +
                        "/Contents %d 0 R/Resources %d 0 R>>\r\nendobj\r\n",
                pImage.objectNumber = objectCount,
                pageWidth, pageHeight, objectCount+1, objectCount+3);
        // The end of the image stream is already counted in the offset above
        String trailerString = "\r\nendstream\r\nendobj\r\n" + pageString;

        byteOffset += pageString.length();
        objectCount ++;

        //Per object list of xref offset/Contents
        addXrefEntry(noIndex, byteOffset, 'n');
        // Translates to the margin and scales the unit-square image to the drawn size; the
        // explicit English locale keeps a dot as the decimal separator.
        String contentsString = String.
                format(new Locale("en_US"),
                        "q\r\n" +
                                "1 0 0 1 %.2f %.2f cm\r\n" +
                                "%.2f 0 0 %.2f 0 0 cm\r\n" +
                                "/I%d Do\r\n" +
                                "Q\r\n",
                compensationX,
                compensationY,
                (float)pageWidth-2*compensationX,
                (float)pageHeight-2*compensationY,
                imageIndex
        );

        // The stream length is given indirectly through the next object, which holds
        // contentsString.length().
        String contentsObject = String.format("%d 0 obj\r\n<</Length %d 0 R>>stream\r\n%sendstream\r\nendobj\r\n",
                objectCount, objectCount+1,
                contentsString);
        trailerString = trailerString + contentsObject;

        byteOffset += contentsObject.length();
        objectCount ++;

        //Per object list of xref offset/stream length
        addXrefEntry(noIndex, byteOffset, 'n');
        //Add stream length object
        String lengthObject = String.format("%d 0 obj\r\n%d\r\nendobj\r\n",
                        objectCount,
                        contentsString.length()
                );
        trailerString = trailerString + lengthObject;

        byteOffset += lengthObject.length();
        objectCount ++;

        //Per object list of xref offset/Resources
        addXrefEntry(noIndex, byteOffset, 'n');

        // The image is named /I plus imageIndex and points at its XObject number; ProcSet lists
        // ImageC or ImageB according to the color flag.
        String resourcesObject = String.format(
                "%d 0 obj\r\n<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\nendobj\r\n",
                objectCount,
                isColor ? "ImageC" : "ImageB",
                imageIndex, imageObject
        );
        trailerString = trailerString + resourcesObject;
        byteOffset += resourcesObject.length();

        objectCount ++;
        imageIndex ++;

        pImage.trailerBytes = trailerString.getBytes();

        imageCount ++;
        // Images stay in insertion order: the first becomes the head and later ones are linked
        // after lastImage.
        if (1 == imageCount)
            firstImage = pImage;
        else
            lastImage.next = pImage;
        lastImage = pImage;
        return true;
    }

    private Boolean writeFile(OutputStream f) {
        try {
            // Each block goes out through the backing array of a buffer sized exactly to it.
            ByteBuffer writeBuffer = ByteBuffer.allocate(header.length);
            writeBuffer.put(header);
            writeBuffer.position(0);
            f.write(writeBuffer.array());

            for (PdfImage pImage = firstImage; null != pImage; pImage = pImage.next)
            {

                writeBuffer = ByteBuffer.allocate(pImage.headerBytes.length);
                writeBuffer.put(pImage.headerBytes);
                writeBuffer.position(0);
                f.write(writeBuffer.array());

                //Add image stream
                File fl = new File(pImage.path);
                FileInputStream fis = new FileInputStream(fl);
                FileChannel channel = fis.getChannel();

                // fileLength was measured when the image was added, and the loop reads until that
                // many bytes are in the buffer.
                ByteBuffer imageBytes = ByteBuffer.allocate(pImage.fileLength);
                imageBytes.position(0);
                while (0 < imageBytes.remaining()) {
                    channel.read(imageBytes);
                }
                channel.close();
                fis.close();
                imageBytes.position(0);
                f.write(imageBytes.array());


                writeBuffer = ByteBuffer.allocate(pImage.trailerBytes.length);
                writeBuffer.put(pImage.trailerBytes);
                writeBuffer.position(0);
                f.write(writeBuffer.array());
            }
            //Add trailer content
            writeBuffer = ByteBuffer.allocate(trailer.length);
            writeBuffer.put(trailer);
            writeBuffer.position(0);
            f.write(writeBuffer.array());
            f.flush();
            // Closes the output stream that was passed to the constructor.
            f.close();
        } catch (Exception ex) {
            return false;
        }
        // Reached only on success; when called through save, buildPdf has already restored the
        // locale.
        Locale.setDefault(originalLocale);
        return true;
    }

    //Number of bytes written, 0 on failure
    int buildPdf() {
        //Catalog object
        addXrefEntry(noIndex, byteOffset, 'n');

        // The catalog takes the next number, 2 + 5·imageCount, and its offset is recorded before
        // its text is counted.
        String catalogString = String.format("%d 0 obj\r\n<</Type/Catalog/Pages 1 0 R>>\r\nendobj\r\n",
                objectCount
        );

        // The page tree, object 1, follows the catalog, so its offset is byteOffset after the
        // catalog text.
        addXrefEntry(1, byteOffset += catalogString.length(), 'n');

        String kids = "";
        for (PdfImage pImage = firstImage; null != pImage; pImage = pImage.next)
        {
            kids = kids + String.format("%d 0 R ", pImage.objectNumber);
        }
        // Drops the trailing space; with no images Kids stays empty.
        if (kids.length() > 1 && ' ' == kids.charAt(kids.length() - 1)) {
            kids = kids.substring(0, kids.length() - 1);
        }
        //Add pages object
        String pagesString = String.format("1 0 obj\r\n<</Type /Pages /Kids [%s] /Count %d>>\r\nendobj\r\n",
                kids,
                imageCount
        );
        String trailerString = catalogString + pagesString;

        byteOffset += pagesString.length();

        //Build xref
        int startxref = byteOffset;

        // startxref is the offset of the "xref" keyword, taken before the table is counted. The
        // table lists objects 0 through objectCount, the catalog being last, hence objectCount+1
        // entries.
        String xrefString = String.format("xref\r\n0 %d\r\n",
                objectCount+1
        );
        trailerString = trailerString + xrefString;

        byteOffset += xrefString.length();

        //Now traverse and populate
        for (int x = 0; x <= objectCount; ++x) {
            String entry = String.format("%s", xrefEntries[x]);
            trailerString = trailerString + entry;
            byteOffset += entry.length();
        }

        //Add trailer content
        String trailerDictionary = String.format("trailer\r\n<</Root %d 0 R /Size %d>>\r\n",
                objectCount,
                objectCount+1
        );
        trailerString = trailerString + trailerDictionary;

        byteOffset += trailerDictionary.length();

        //Add startxref trailer
        String startxrefString = String.format("startxref\r\n%d\r\n%%%%EOF\r\n",
                startxref
        );
        trailerString = trailerString + startxrefString;

        byteOffset += startxrefString.length();

        trailer = trailerString.getBytes();

        // byteOffset exceeds header plus trailer only when at least one image was added; with no
        // images they are equal and the result is 0.
        int result = 0;

        //Check trailer length
        if (header.length > 0 && trailer.length > 0 && byteOffset > (header.length + trailer.length))
        {
            result = byteOffset;
        }
        else
        {
            result = 0;
        }

        Locale.setDefault(originalLocale);
        return result;
    }

    OutputStream output;

    public PdfWriter(float width, float height, OutputStream output) {
        this.output = output;
        init(width, height);
    }

    // Returns the component count from the JPEG frame header, or 0 if it cannot be read.
    private int jpegComponents(String path) {
        // Skips the 2-byte start-of-image marker, then walks segments: 0xFF, optional 0xFF fill
        // bytes, a marker byte, and a 2-byte length that counts itself.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            in.skipBytes(2);
            while (true) {
                if (in.readUnsignedByte() != 0xFF) return 0;
                int m = in.readUnsignedByte();
                while (m == 0xFF) m = in.readUnsignedByte();
                int length = in.readUnsignedShort();
                // Markers C0 to CF are start-of-frame except C4, C8 and CC; precision (1 byte),
                // height and width (2 each) come before the component count, so a single-channel
                // image returns 1.
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                    in.skipBytes(5);
                    return in.readUnsignedByte();
                }
                in.skipBytes(length - 2);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public Boolean addImageFile(String path) {

        Bitmap bmp = null;
        int img_width = 0;
        int img_height = 0;
        Boolean isColor = true;
        try {
            // The whole image is decoded only to learn its size and config, and it is recycled
            // right away.
            bmp = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return false;
        }
        if (null == bmp) {
            return false;
        }

        Bitmap.Config bitmapConfig = bmp.getConfig();
        img_width = bmp.getWidth();
        img_height = bmp.getHeight();
        bmp.recycle();

        // The image is treated as gray when the bitmap is ALPHA_8 or the JPEG has one component; a
        // 0 from an unreadable header counts as color.
        isColor = bitmapConfig != Bitmap.Config.ALPHA_8 && jpegComponents(path) != 1;
        return addImage(img_width, img_height, path, isColor);
    }

    public Boolean save() {
        // buildPdf's result is not checked; the returned value comes from writeFile.
        buildPdf();
        return writeFile(output);
    }
}
