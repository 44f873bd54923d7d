/*
 * Packs a list of image files into one zip archive at the output path, storing the i-th image
 * (counting from one) under the localized pagenum string followed by its index and ".jpg".
 * writeZip returns true once every file is copied and the archive is closed, and false if any step
 * throws.
 */
package com.zenvetec.mdscan;

import android.content.Context;

import com.zenvetec.mdscanlite.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PageZipper {	
	private String[] imagePaths;
	
	private String outputPath;
	
	public PageZipper(String[] imagePaths, String outputPath) {		
		this.imagePaths = imagePaths;
		this.outputPath = outputPath;
	}
	
	public boolean writeZip(Context activity) {
		try {
			FileOutputStream dest = new FileOutputStream(outputPath);
			
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			try {
			
			final int BUFFER = 2048;

			byte data[] = new byte[BUFFER];

			String pagenum = activity.getString(R.string.pagenum);
			// Entry names follow input order: with three paths, the third file is stored as
			// pagenum + "3.jpg".
			for (int i = 0; i < imagePaths.length; i++) {
				FileInputStream fi = new FileInputStream(imagePaths[i]);
				
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
				try {

	            ZipEntry entry = new ZipEntry(pagenum + Integer.toString(i+1) + ".jpg");
	            out.putNextEntry(entry);
	            int count;

	            // Copies in 2048-byte chunks until read reports end of stream with -1.
	            while ((count = origin.read(data, 0, BUFFER)) != -1) {
	               out.write(data, 0, count);
	            }
	            origin.close();
				} finally {
					origin.close();
				}
	        }

	        out.close();

			return true;
			} finally {
				out.close();
			}
		}
		catch (Exception ex) {
			return false;
		}
	}
}
