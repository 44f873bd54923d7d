/*
 * Represents one scanned page as an original image file, a processed cache image, four corner
 * points and a rotation angle. A page is built from a source file, duplicated with copyOf, or read
 * back from a FileChannel in the exact layout that writeTo produces. loadBitmap decodes the
 * original within a memory budget and applies EXIF and page rotation. syncBitmap either runs that
 * result through perspective correction and writes it as the cache JPEG, or decodes the cache for
 * display. getIcon keeps a raw-pixel thumbnail beside the cache image.
 */
package com.zenvetec.mdscanlite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ScanPage {
     
	private String imagePath = null;									// path to the bitmap file on disk
	private String cachePath = null;									// path to the processed page image on disk
	/**
	 * Corners given to PerspectiveCorrector. The FileChannel constructor leaves these slots null
	 * until the corner block is read. Setters and copies create new Points rather than sharing
	 * them.
	 */
	private Point[] corners = new Point[4];								// points for polygon used by perspective distortion tool
    /**
     * Extra rotation in degrees that loadBitmap applies after EXIF rotation; it is saved as an
     * int.
     */
    private float rotation = 0.0F;							            // rotation angle - in degrees
    /**
     * Thumbnails are scaled to fit this 92 by 92 box, keeping the aspect ratio.
     */
    private final int thumbWidth = 92;
    private final int thumbHeight = 92;
    private boolean modified = false;
    
    /**
     * The page always copies path to a fresh cache path. With inPlace true, path itself becomes
     * the original; otherwise the original is a copy at a fresh shot path. The default corners
     * span the whole 0..10000 square.
     */
    public ScanPage(String path, Boolean inPlace) {
    	
    	imagePath = MDScanActivity.nextShotPath();
    	cachePath = MDScanActivity.nextPagePath();
    	corners[0] = new Point(   0,    0);
    	corners[1] = new Point(10000,   0);
    	corners[2] = new Point(10000,10000);
    	corners[3] = new Point(   0,10000);
	
    	rotation = 0;
    	
    	if ( inPlace.booleanValue() ) {
    		imagePath = path;
    		
    	} else {
        	new FileCopier(path, imagePath);
    	}
    	new FileCopier(path, cachePath);
    	
    }
    
	/**
	 * Reads one record: an int length and that many two-byte chars for imagePath, the same for
	 * cachePath, eight corner ints, then the rotation int, all big-endian. If the channel ends
	 * early, the method returns with the later fields unset. Any exception, such as a negative
	 * length reaching allocate, is swallowed the same way.
	 */
	public ScanPage(FileChannel fc) {

		try {
			fc.position();

	        ByteBuffer buf = ByteBuffer.allocate(4);

	        // stop reading as soon as the channel ends
	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        // Rewinds the buffer, because read left its position at the end.
	        buf.position(0);

    	    int n = buf.getInt();


    	    // CHAR STRING
    	    buf = ByteBuffer.allocate(n*2);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        buf.position(0);

	        char s[] = new char[n];
	        for (int i=0; i<n; i++) s[i] = buf.getChar();
	        imagePath = new String(s);

	        
	        // INT
	        buf = ByteBuffer.allocate(4);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        buf.position(0);

    	    n = buf.getInt();


    	    // CHAR STRING
    	    buf = ByteBuffer.allocate(n*2);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        buf.position(0);

	        char s1[] = new char[n];
	        for (int i=0; i<n; i++) s1[i] = buf.getChar();
	        cachePath = new String(s1);

	        
	        // Corners
	    	buf = ByteBuffer.allocate(32);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        buf.position(0);
	        
	        // Each Point is created here because the array starts with null slots.
	        for (int i=0;i<4; i++) {
	            corners[i] = new Point();
	            corners[i].x = buf.getInt();
	            corners[i].y = buf.getInt();
	        }
	        
	        // INT
	        buf = ByteBuffer.allocate(4);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return; }
	        buf.position(0);
	
	    	rotation = buf.getInt();

			fc.position();

	        
		} catch(Exception e)  {
		}

	}

	/**
	 * Returns null when either duplicate path from FileDuplicator is empty. The copy adopts the
	 * duplicated original in place and replaces the cache path made by its constructor with the
	 * duplicated cache. It then gets the corner values and rotation, so moving one page's corners
	 * never moves the other's.
	 */
	public static ScanPage copyOf(ScanPage source) {

		ScanPage copy = null;

		String imageCopy = FileDuplicator.duplicate(source.imagePath);
		String cacheCopy = FileDuplicator.duplicate(source.cachePath);

		if( imageCopy.length() != 0 && cacheCopy.length() != 0 ) {

			copy = new ScanPage(imageCopy, true);
			copy.cachePath = cacheCopy;

			for(int i=0; i<4; i++) {
				copy.corners[i].x = source.corners[i].x;
				copy.corners[i].y = source.corners[i].y;
			}

			copy.rotation = source.rotation;
			return copy;
		}

		return copy;
	}
	
	/**
	 * Swaps the last three characters of the cache path for ico, so p1.jpg maps to p1.ico;
	 * cachePath needs at least three characters.
	 */
	private String getIconPath() {

    	return (cachePath.substring(0,cachePath.length()-3) + "ico");
	}
	
	/**
	 * Reads the file that createIcon writes: width and height ints, then width*height ARGB ints.
	 * Returns null on a short file, an exception or lack of memory. The bitmap is RGB_565, so
	 * alpha is dropped.
	 */
	private Bitmap loadIcon() {
		FileInputStream fis = null;
		
		Bitmap bitmap = null;
		
		try {

			File file = new File(getIconPath());
			
			fis = new FileInputStream (file);
			
	        FileChannel fc = fis.getChannel();
	
    	    int w, h, n;

	    	ByteBuffer buf = ByteBuffer.allocate(8);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return null; }
	        buf.position(0);

    	    w = buf.getInt();
    	    h = buf.getInt();

            // Four bytes per pixel; a 92x68 icon needs 25,024 bytes after the 8-byte header.
            n = w*4*h;	    	
	        buf = ByteBuffer.allocate(n);

	        while (buf.remaining() > 0) { if (fc.read(buf) == -1) return null; }
	        buf.position(0);

	        n = w*h;
    	    int pixels[] = new int[n];
    	    for (int i=0; i<n; i++) pixels[i] = buf.getInt();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
       	    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    	    
	        fc.close();
	        fis.close();
	        
		} catch( Exception ex )  {
    		bitmap = null;
		} catch( OutOfMemoryError ex )  {
    		bitmap = null;
		} finally {
			try { if( fis != null ) fis.close(); } catch( Exception ex ) { }
		}
		
		return bitmap;
		
	}

	/**
	 * Builds the thumbnail from the cache image and saves it in the layout loadIcon expects. Any
	 * failure, including a failed save after the bitmap exists, returns null.
	 */
	private Bitmap createIcon() {
		
		Bitmap bitmap = null;
		
		try {

	    	// find size of original bitmap stored in file
			
	    	BitmapFactory.Options options = new BitmapFactory.Options();  
	    	options.inJustDecodeBounds = true;  
	    	BitmapFactory.decodeFile(cachePath,options);

	    	Bitmap myBitmap = null;

    	    int w,h;
	    	w = options.outWidth;
	    	h = options.outHeight;

	    	options.inJustDecodeBounds = false;  

    	    float FACTOR;
	    	// Because the box is square, an image wider than it is tall is fitted by width, and
	    	// any other by height.
	    	if( w*thumbWidth > h*thumbHeight ) {
	    		FACTOR = (float)thumbWidth/(float)w;
	    	} else {
	    		FACTOR = (float)thumbHeight/(float)h;
	    	}
		
		    int i;
		    // Stops at the first power of two i where 1/(2i) falls below FACTOR, capped at 16. For
		    // 2000x1500, FACTOR is 0.046 and no step passes, so i is 16. The decode is then about
		    // 125x93, which is scaled by 0.736 to about 92x68.
		    for(i=1; i<16; i*=2){
		    	float IF=(float)1.0/(float)(i*2);

		    	if( IF < FACTOR ) break;
		    }

		    options.inSampleSize=i;
		    myBitmap = BitmapFactory.decodeFile(cachePath,options);
		
		
		// scale it to thumbWidth x thumbHeight
		
	    	w = myBitmap.getWidth();
	    	h = myBitmap.getHeight();

		    
	    	if( w*thumbWidth > h*thumbHeight ) {
	    		FACTOR = (float)thumbWidth/(float)w;
	    	} else {
	    		FACTOR = (float)thumbHeight/(float)h;
	    	}

            Matrix m = new Matrix();
    	    m.postScale(FACTOR, FACTOR);

    	    // Applies the cache file's EXIF orientation to the thumbnail; if reading it fails, the
    	    // thumbnail stays unrotated.
    	    float degreesRotation = 0;
    	    try {
    	        ExifInterface exif = new ExifInterface(cachePath);
    	        int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

    	        switch (exifRotation){
    	            case ExifInterface.ORIENTATION_ROTATE_90:
    	                degreesRotation = 90;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_180:
    	                degreesRotation = 180;
    	                break;
    	            case ExifInterface.ORIENTATION_ROTATE_270:
    	                degreesRotation = 270;
    	                break;
    	        }
    	    } catch( Exception ex )  {
    	    } catch( OutOfMemoryError ex )  {
    	    }

    	    if( degreesRotation != 0 ) {
    	        m.postRotate(degreesRotation, 0, 0);
    	    }

    	    // createBitmap may return the source itself, so the source is recycled only when a new
    	    // bitmap comes back.
    	    bitmap = Bitmap.createBitmap(myBitmap,0,0,w,h,m,true);
    	    if( myBitmap != bitmap ) myBitmap.recycle();


	    	// save icon
	    	
		    int wi=bitmap.getWidth(), hi=bitmap.getHeight();
	    	
            int pixels[] = new int[wi*hi];
       		bitmap.getPixels(pixels, 0, wi, 0, 0, wi, hi);

          	File file = new File(getIconPath());
            FileOutputStream fos = new FileOutputStream (file);
	        FileChannel fc = fos.getChannel();
    	    
	        ByteBuffer buf = ByteBuffer.allocateDirect(8+pixels.length*4);

    	    buf.putInt(wi);
    	    buf.putInt(hi);

    	    for (i=0; i<pixels.length; i++) buf.putInt(pixels[i]);

            buf.position(0);
    	    fc.write(buf);
    	    // Pushes the written bytes to storage before the channel is closed.
    	    fc.force(false);
    	    
	        fc.close();
	        fos.flush();
	        fos.close();
    	    
	        
		} catch( Exception ex )  {
    		bitmap = null;
		} catch( OutOfMemoryError ex )  {
    		bitmap = null;
		}
		
		return bitmap;
	
	}
	
    /**
     * Optional decoded page set outside this class. With pre_rotate, syncBitmap uses it instead of
     * reloading; syncBitmap and recycleBitmap normally recycle it and reset it to null.
     */
    Bitmap cachedBitmap = null;
    
	/**
	 * With pre_rotate true, it rebuilds the cache image. It takes cachedBitmap or a fresh
	 * loadBitmap, copies out the pixels, frees that bitmap and runs PerspectiveCorrector with the
	 * corners. The result is passed to WatermarkDrawer, written over cachePath as JPEG quality 85,
	 * and returned. With pre_rotate false, it decodes the existing cache image and applies its
	 * EXIF orientation, returning RGB_565 where the conversion succeeds. Null means a failure or a
	 * missing cache file.
	 */
	Bitmap syncBitmap(Context context, Boolean pre_rotate) {
		
		Bitmap bm = null;

		if( pre_rotate ) {
			try {
				Bitmap bmr = null;
				if( cachedBitmap != null ) {
					bmr = cachedBitmap;
					
				} else {
			    	
		    		// loadBitmap already applies the page rotation.
		    		bmr = loadBitmap();

		    	}	

	    		int w=bmr.getWidth(), h=bmr.getHeight();
	    		// Copying the pixels out lets the source bitmap be recycled, and the garbage
	    		// collector run, before the corrector builds its output.
	    		int[] pixels = new int[w*h];
				bmr.getPixels(pixels, 0, w, 0, 0, w, h); 

				if( cachedBitmap != null ) {
					cachedBitmap.recycle();
				} else {
					bmr.recycle();
				}
				cachedBitmap = null;

				System.gc();
				System.runFinalization();
				System.gc();

		    	PerspectiveCorrector pc = new PerspectiveCorrector(pixels, w, h, corners);
			

	        	bm = pc.getBitmap();

		        if( bm != null ) {

		        	File file = new File(cachePath);
		            FileOutputStream fos = new FileOutputStream (file);

		        	new WatermarkDrawer(context, bm);

		            bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);

		            fos.flush();
		            fos.close();

		        }

			} catch( Exception ex ) {
	    		bm = null;
			} catch( OutOfMemoryError ex )  {
	    		bm = null;
			}

		} else {

			if( cachedBitmap != null ) cachedBitmap.recycle();
			cachedBitmap = null;
			bm = null;

			Bitmap rotated;

			try {
		    	File file = new File(cachePath);		            
		    	if( file.exists() == false ) return bm;

				Bitmap decoded = decodeScaled(cachePath);

				// rotating bitmap according to Exif metadata
				
		    	try {
		    		float degreesRotation = 0;
		    	    ExifInterface exif = new ExifInterface(cachePath);
		    	    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		    	    switch (rotation) {
		    	        case ExifInterface.ORIENTATION_ROTATE_90:
		    	            degreesRotation = 90;
		    	            break;
		    	        case ExifInterface.ORIENTATION_ROTATE_180:
		    	            degreesRotation = 180;
		    	            break;
		    	        case ExifInterface.ORIENTATION_ROTATE_270:
		    	            degreesRotation = 270;
		    	            break;
		    	    }

		    	    if( degreesRotation != 0 ) {
		    		    Matrix matrix = new Matrix();
		    		    matrix.postRotate(degreesRotation,0,0);

		    		    rotated = Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);

		    		    decoded.recycle();

		    	    } else {
		    	    	rotated = decoded;
		    	    }
		    	} catch( Exception ex )  {
		    		rotated = decoded;
		    	} catch( OutOfMemoryError ex )  {
		    		rotated = decoded;
		    	}

		        if( rotated.getConfig() == Bitmap.Config.RGB_565 ) return rotated;

			} catch( Exception ex )  {
	    		return bm;
			} catch( OutOfMemoryError ex )  {
	    		return bm;
			}


	    	// ensure that bitmap is in mutable and RGB565 format 

			try {
	        	// If the conversion fails, the unconverted bitmap is returned instead.
	        	bm = rotated.copy(Bitmap.Config.RGB_565, true);
	        	rotated.recycle();
			} catch( Exception ex )  {
				bm = rotated;
			} catch( OutOfMemoryError ex )  {
				bm = rotated;
			}

		}

		return bm;
		
	}

	public void setRotation(float degrees) {
		rotation = degrees;
	}

	public void setCachePath(String s) {
		cachePath = s;
	}

	/**
	 * Writes, at the channel's position, the record that the FileChannel constructor reads. The
	 * size is 8 bytes of length prefixes, two bytes per path char, 32 for corners and 4 for
	 * rotation, so two 20-char paths give 124 bytes. Both paths must be non-null, and write errors
	 * are ignored.
	 */
	public void writeTo(FileChannel fc) {
		
		try {
			fc.position();
		} catch(Exception e)  {
		}

        // Create a direct ByteBuffer

    	int i, n;

    	//STRING
        n = 4 + 4 + imagePath.length()*2+cachePath.length()*2 + 32+4;
        ByteBuffer buf = ByteBuffer.allocateDirect(n);

    	n = imagePath.length();
    	buf.putInt(n);
	    char s[] = new char[n];
	    imagePath.getChars(0, n, s, 0);
	    for(i=0; i<n; i++) buf.putChar(s[i]); 

    	n = cachePath.length();
    	buf.putInt(n);
	    char s1[] = new char[n];
	    cachePath.getChars(0, n, s1, 0);
	    for(i=0; i<n; i++) buf.putChar(s1[i]); 

		//INT COORDIANTE CORNERS
    	
	    for(i=0; i<4; i++){
	        buf.putInt(corners[i].x);
	        buf.putInt(corners[i].y);
	    }
	    // The cast truncates toward zero, so -2.9 degrees is stored as -2.
	    buf.putInt((int)rotation);

	    buf.position(0);
	    try {
			fc.write(buf);
		} catch( Exception e )  {
		}

		try {
			fc.position();
		} catch(Exception e)  {
		}
		
	}

	public void setModified(boolean v) {
		modified=v;
		
	}

	/**
	 * Fills the caller's array, which needs at least four slots, with new Points, so edits there
	 * do not reach this page.
	 */
	public void getCorners(Point[] corners_p) {
		for(int i=0; i<4; i++) {
			corners_p[i] = new Point(corners[i].x, corners[i].y);
		}
		
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Decodes the original through decodeScaled and rotates it by its EXIF orientation. It then
	 * applies rotation only when that exceeds 0.1 degree either way, so 0.05 is skipped. A failed
	 * rotation step keeps the previous bitmap. A missing file or failed decode gives null. The
	 * result is converted to RGB_565 unless it already is.
	 */
	Bitmap loadBitmap(){
		
		Bitmap bm = null;
		
		try {
	    	File file = new File(imagePath);		            
 	    	if( file.exists() == false ) return bm;

			bm=decodeScaled(imagePath);
			
			// rotate bitmap according to Exif metadata
			
	    	try {
	    		float degreesRotation = 0;
	    	    ExifInterface exif = new ExifInterface(imagePath);
	    	    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

	    	    switch (rotation){
	    	        case ExifInterface.ORIENTATION_ROTATE_90:
	    	            degreesRotation = 90;
	    	            break;
	    	        case ExifInterface.ORIENTATION_ROTATE_180:
	    	            degreesRotation = 180;
	    	            break;
	    	        case ExifInterface.ORIENTATION_ROTATE_270:
	    	            degreesRotation = 270;
	    	            break;
	    	    }

	    	    if( degreesRotation != 0 ) {
	    		    Matrix matrix = new Matrix();
	    		    matrix.postRotate(degreesRotation,0,0);

	    		    Bitmap xboBitmap = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);

	    		    bm.recycle();
	    		
	    		    bm = xboBitmap;
	    	    }
	    	} catch( Exception ex )  {
	    	} catch( OutOfMemoryError ex )  {
	    	}


			// correct for some small angle
			
		    if ( this.rotation > 0.1f || this.rotation < -0.1f ) {

		    	try {
		    		Matrix matrix = new Matrix();
		    		matrix.postRotate(this.rotation,0,0);

		    		Bitmap xboBitmap = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);

		    		bm.recycle();
		    		
		    		bm = xboBitmap;

		    	} catch( Exception ex )  {
		    	} catch( OutOfMemoryError ex )  {
		    	}

		    }

	        if( bm.getConfig() == Bitmap.Config.RGB_565 ) return bm;

		} catch( Exception ex )  {
    		return null;
		} catch( OutOfMemoryError ex )  {
    		return null;
		}


    	// ensure that bitmap is in mutable and RGB565 format 

		try {
			Bitmap converted = bm.copy(Bitmap.Config.RGB_565, true);
			bm.recycle();
			bm = converted;
		} catch( Exception ex )  {
		} catch( OutOfMemoryError ex )  {
		}
		
		return bm;
		
	}

	public void setImagePath(String s) {
		imagePath = s;
	}

	/**
	 * Copies the values from the first four entries of corners2 into new Points.
	 */
	public void setCorners(Point[] corners2) {

		for(int i=0; i<4; i++) {
			corners[i] = new Point(corners2[i].x, corners2[i].y);
		}
		
	}

	/**
	 * Keeps the decoded pixel count within a budget derived from memoryClass. An image at or under
	 * the budget decodes at full size and is made mutable RGB_565 if needed. A larger one is
	 * subsampled by a power of two, then scaled by the square root of budget over pixels.
	 */
	Bitmap decodeScaled(String Path){

        final int DESIRED_MAX_SIZE = MDScanActivity.memoryClass + MDScanActivity.largeMemoryClass/2;
        
       	// Pixel budget: with a memory class of 32, 32*2560*1920/64 = 2,457,600 pixels. The product
       	// is computed in long arithmetic, so large memory classes do not overflow.
       	final int desiredSize = (int)((long)MDScanActivity.memoryClass * 2560 * 1920 / 64);
       
    	
        Bitmap myBitmap = null;

    	BitmapFactory.Options options = new BitmapFactory.Options();

    	options.inJustDecodeBounds = true;  
    	BitmapFactory.decodeFile(Path,options);
    	


    	int w = options.outWidth;
    	int h = options.outHeight;

    	options.inJustDecodeBounds = false;  
    	
    	
    	// need to load a scaled down version
    	
    	if( w*h > desiredSize ) {
	    	
	    	// first load a subsampled version
	    	
	    	
        	double FACTOR = Math.sqrt((double)desiredSize/(w*h));

        	// Example: 4000x3000 is 12,000,000 pixels, so FACTOR is about 0.4525. At 2 the test
        	// 0.25 < 0.4525 passes, giving a 2000x1500 decode. FACTOR then becomes about 0.905,
        	// for roughly 1810x1357.
        	int sample_size;
		    for (sample_size = 1; sample_size < 16; sample_size *= 2){
		    	float IF = (float)1.0 / (float)(sample_size*2);

		    	if( IF < FACTOR ) break;
		    }

		    
		    
	    	
    	    Bitmap bitmap = null;
    	    try {
	    	    if( sample_size == 1 ) { 
    	    		bitmap = BitmapFactory.decodeFile(Path);
    	    	} else {
			    	options.inSampleSize=sample_size;
	    	    	bitmap = BitmapFactory.decodeFile(Path,options);
    	    	}
    	    } catch( OutOfMemoryError ex )  {
	        	// Out of memory during the subsampled decode returns null.
	        	return myBitmap;
	    	}


	    	// now we have the bitmap, re-scale to final size
			
	    	w = bitmap.getWidth();
	    	h = bitmap.getHeight();
	    	FACTOR = Math.sqrt((double)desiredSize/((double)w*h));

			
            Matrix m = new Matrix();

            // Allows up to six attempts. Each out-of-memory failure runs garbage collection and
            // shrinks FACTOR to 80%, so the last try uses about 0.33 of the first scale.
            boolean retry = true;
            int counter = 0;
		    while((retry) && (counter<6)) {

                counter++;
		    	
		        m.reset();
                m.postScale((float)FACTOR, (float)FACTOR);

                try {
				    myBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
                    retry = false;
                } catch( OutOfMemoryError ex )  {
    	            
    	            // free memory and retry with a smaller scale
                	myBitmap = null;

    			    System.gc();
    			    System.runFinalization();
    			    System.gc();

        	       	FACTOR = FACTOR * 0.8;
                }

		    }
            
		    // When every attempt failed, myBitmap is null and the subsampled bitmap is still
		    // recycled, so the result is null.
		    if( myBitmap != bitmap ) { bitmap.recycle(); }
		    
		    // This branch keeps the bitmap's own config when making it mutable, while the
		    // full-size branch converts to RGB_565.
		    if( myBitmap != null && myBitmap.isMutable() == false ) {
		    	Bitmap b1 = myBitmap.copy(myBitmap.getConfig(), true);
		        myBitmap.recycle();
		        myBitmap = b1; 
		    }
		    
		    
		    // free all bitmaps		    	
		    
		    System.gc();
		    System.runFinalization();
		    System.gc();

	        return myBitmap;

    	} else {

    	    try {
	    		myBitmap = BitmapFactory.decodeFile(Path);	    	        	
	    		
			    if( myBitmap != null && myBitmap.isMutable() == false ) {
		    		Bitmap b1 = myBitmap.copy(Bitmap.Config.RGB_565, true);
		    		myBitmap.recycle();
		    		myBitmap = b1; 
			    }

    	    } catch( OutOfMemoryError ex ) {
	        	myBitmap = null;
    	    } catch( Exception ex ) {
	        	myBitmap = null;
    	    }

		    return myBitmap;
    		
    	}

    	
	}

	public void recycleBitmap(){
        if (cachedBitmap != null) cachedBitmap.recycle();
        cachedBitmap = null;
	}

	public String getCachePath() {
		return cachePath;
	}

	/**
	 * Deletes whichever original, cache and icon files exist. For a page built in place, this
	 * removes the file the page was created from.
	 */
	public void deleteFiles() {

		if( imagePath != null ) {
			File file = new File(imagePath);
	    	if( file.exists() ) {
	    		file.delete();
	    	}
		}
			
		if( cachePath != null ) {
			File file = new File(cachePath);
	    	if( file.exists() ) {
	    		file.delete();
	    	}

			File file2 = new File(getIconPath());
	    	if( file2.exists() ) {
	    		file2.delete();
		    }
		}

	}

	/**
	 * Loads the stored thumbnail unless it is missing or older than the cache image, in which case
	 * it is rebuilt. A missing cache file reports lastModified 0, so an existing icon is still
	 * loaded.
	 */
	public Bitmap getIcon() {

		Bitmap bm = null;

		String iPath = getIconPath();
		
		File file = new File(iPath);
    	if ( file.exists() == true ) {
    		
    		File file1 = new File(cachePath);

    		if (file.lastModified() < file1.lastModified()) {

    			bm = createIcon();
    			
    		}else{
    			
    			bm = loadIcon();
    		}
    	}else{
    		
    		bm = createIcon();
    	}

        return bm;
        
	}
	
	public String getImagePath() {
		return imagePath;
	}

    public long getFileSize() {
    	File file = new File(this.getCachePath());
    	return file.length();
    }
	
    /**
     * Uses megabytes from 1 MB up and kilobytes below, adding 0.009 before rounding to two places;
     * 1,572,864 bytes gives 1.51MB. The default locale sets the decimal separator.
     */
    String formatSize() {

		long size = getFileSize();

        float MB = (size/1024.0f)/1024.0f;
        
        if (MB >= 1 ) {
        	return String.format("%.2fMB", MB + 0.009);
        }else{
        	
        	return String.format("%.2fKB", (size/1024.0f) + 0.009);
        	
        }

    }

	public boolean filesExist() {
    	File file1 = new File(this.imagePath);
    	File file2 = new File(this.cachePath);
    	
    	return(file1.exists() && file2.exists());
	}
	
	
}
