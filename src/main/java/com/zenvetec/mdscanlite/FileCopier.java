/*
 * Copies a file byte for byte in the constructor and records the outcome in success;
 * try-with-resources closes both streams. Any IOException, including a missing source, sets
 * success to false, and the destination may then hold a partial copy.
 */
package com.zenvetec.mdscanlite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {	
	public Boolean success;
	
	public FileCopier(String src,String dst) {		
		try {
			File f1 = new File(src);
			File f2 = new File(dst);
			
			try (InputStream in = new FileInputStream(f1);
					OutputStream out = new FileOutputStream(f2)) {

				byte[] buf = new byte[1024];

				int len;

				while ((len = in.read(buf)) > 0) {

					out.write(buf, 0, len);

				}
			}

			success = true;
		} catch (FileNotFoundException ex) {
			success = false;
		} catch (IOException e) {
			success = false;
		}
	}
}
