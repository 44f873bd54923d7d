/*
 * Builds a rectified bitmap from a source image and four corners given in units of 1/10000 of
 * width and height, where full frame is 0=(0,0), 1=(10000,0), 2=(10000,10000), 3=(0,10000). A
 * full-frame request just copies the pixels. Otherwise computeOutputSize rejects bad corner sets
 * and derives an output size from estimateScale's aspect ratio, and MDScanActivity.prefLayoutMode
 * caps that size. The source is then warped, through ImageSDK for a Bitmap input or by an inline
 * projective map with bilinear sampling for a pixel array.
 */
package com.zenvetec.mdscanlite;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.galdatec.ImageSDK.ImageSDK;

public class PerspectiveCorrector {
	private Bitmap bitmap = null;

	/**
	 * True only when computeOutputSize rejects the corners; allocation failures leave it false
	 * with a null bitmap.
	 */
	private boolean failed = false;
		
	private double square(double d) {
		return d*d;	
	}

	/**
	 * Centres the corner pixels on the image centre and solves s0 and s2 for corners 1 and 3
	 * against corners 0 and 2. From these it derives f2 and takes k as the square root of |k2|, a
	 * width-to-height ratio; the caller uses the returned 1/k as height over width.
	 */
	private float estimateScale(int width, int height, Point[] points) {
		// Integer division truncates before widening to double: x = 5000 with width 1001 gives
		// 500, not 500.5.
		double x0 = points[0].x * width / 10000;
		double y0 = points[0].y * height / 10000;
		
		double x1 = points[1].x * width / 10000;
		double y1 = points[1].y * height / 10000;
		
		double x3 = points[3].x * width / 10000;
		double y3 = points[3].y * height / 10000;
		
		double x2 = points[2].x * width / 10000;
		double y2 = points[2].y * height / 10000;

		
		double width2 = width/2.0;
		double height2 = height/2.0;
		
		x0 -= width2;
		y0 -= height2;
		
		x1 -= width2;
		y1 -= height2;
		
		x3 -= width2;
		y3 -= height2;
		
		x2 -= width2;
		y2 -= height2;
		
		double s0 = (((y0-y2)*x3 - (x0-x2)*y3 + (x0*y2 - y0*x2) )/
					((y1-y2)*x3 - (x1-x2)*y3 + (x1*y2 - y1*x2) ));
		
		double s2 = (((y0-y2)*x1 - (x0-x2)*y1 + (x0*y2 - y0*x2) )/
					((y3-y2)*x1 - (x3-x2)*y1 + (x3*y2 - y3*x2) ));
		
		double f2 = (-(s2*y3 - y0)*(s0*y1 - y0) - (s2*x3 - x0)*(s0*x1 - x0))/
				((s0-1)*(s2-1) );
		
		double k2 = (square(s0-1) + square(s0*y1 - y0)/f2 + square(s0*x1 - x0)/f2)/
				(square(s2-1) + square(s2*y3 - y0)/f2 + square(s2*x3 - x0)/f2 );
		
		double k = Math.sqrt(Math.abs(k2));
		
		
		// When s0 or s2 is within 0.01 of 1, the (s0-1)*(s2-1) divisor of f2 nears zero. k then
		// falls back to the top plus bottom edge lengths over the left plus right ones, times
		// sqrt(s2/s0). Example: an axis-aligned 400 by 200 quad gives s0 = s2 = 1 and k = 800/400
		// = 2, so 0.5 is returned.
		if (Math.abs(s0-1) < 0.01 || Math.abs(s2-1) < 0.01) {
			k = ( Math.sqrt(s2/s0)*(Math.sqrt(square(y1-y0)+square(x1-x0)) + Math.sqrt(square(y2-y3)+square(x2-x3))) )/
					( Math.sqrt(square(y3-y0)+square(x3-x0)) + Math.sqrt(square(y2-y1)+square(x2-x1)) );
		}
		
		return (float) (1.0/k);
	}

	/**
	 * Fills dimensions with width and height and returns true, or returns false when corners are
	 * crossed or two coincide.
	 */
	private boolean computeOutputSize (int width, int height, Point[] points,int[]dimensions) {	
		int x0 = points[0].x * width / 10000;
		int y0 = points[0].y * height / 10000;
		
		int x1 = points[1].x * width / 10000;
		int y1 = points[1].y * height / 10000;
		
		int x3 = points[3].x * width / 10000;
		int y3 = points[3].y * height / 10000;
		
		int x2 = points[2].x * width / 10000;
		int y2 = points[2].y * height / 10000;
		
		// Crossed corners: for example, top-left lies right of top-right, or top-right lies below
		// bottom-right.
		if (x0 > x1 || x3 > x2 || y0 > y3 || y1 > y2) {
			return false;
		}
		else if ( (x0 == x1 && y0 == y1) || 
				  (x0 == x3 && y0 == y3) || 
				  (x0 == x2 && y0 == y2) ||
				  (x1 == x3 && y1 == y3) || 
				  (x1 == x2 && y1 == y2) || 
				  (x3 == x2 && y3 == y2)) {
			return false;
		}
		else {
			// Tolerance is 0.5% of each side, at least 2 pixels; a 4000-pixel width gives 20.
			int deltax = Math.max(2,width/200);
			int deltay = Math.max(2,height/200);

			if (x0 < deltax && y0 < deltay 
					&& x1 >= width - deltax && y1 < deltay 
					&& x3 < deltax && y3 >= height - deltay
					&& x2 >= width - deltax && y2 >= height - deltay) {
				// near equal corners
				dimensions[0] = width;
				dimensions[1] = height;
				return true;
			}
			else {

				float ratio = estimateScale(width, height, points); // height / width
				// Multiplies the average vertical extent by the average horizontal extent to get
				// an area, then solves swidth * (swidth * ratio) = area. Example: extents 300 and
				// 600 with ratio 0.5 give swidth 600 and a height of 300.
				double swidth = Math.sqrt((double)((y2+y3)/2.0f - (y0+y1)/2.0f )*
											((x1+x2)/2.0f - (x0+x3)/2.0f )/ratio);

				dimensions[0] = Math.min(width,(int) (swidth + 0.5));
				dimensions[1] = Math.min(height,(int) (swidth * ratio + 0.5));			

	            return true;			
			}
		}
	}

	public PerspectiveCorrector(Bitmap bmp, Point[] points) {
		if ((points[0].x == 0) && (points[0].y == 0) && 
			(points[1].x == 10000) && (points[1].y == 0) && 
			(points[2].x == 10000) && (points[2].y == 10000) && 
			(points[3].x == 0) && (points[3].y == 10000)) {
			failed = false;
			try {
				// The full-frame path keeps the source size and config and yields a mutable copy.
				bitmap = bmp.copy(bmp.getConfig(),true);
			} catch (Exception e) {
				bitmap = null;				
			}
		}		
		else {

			int [] dimensions = new int[2];
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			
			if (!computeOutputSize(width, height, points, dimensions) ) {
				failed = true;
				bitmap = null;				
			}
			else {
				int swidth = dimensions[0];
				int sheight = dimensions[1];
				
				// prefLayoutMode 0 means no cap. Otherwise the longer side is scaled to it with
				// integer math, e.g. 3000x2000 capped at 1600 gives 1600x1066.
				if (MDScanActivity.prefLayoutMode == 0 || 
					(swidth <= MDScanActivity.prefLayoutMode && sheight <= MDScanActivity.prefLayoutMode)) {				
					// keep same size
				}
				else {
					if (swidth > sheight) {
						sheight = sheight * MDScanActivity.prefLayoutMode /swidth;
						swidth = MDScanActivity.prefLayoutMode;
					}
					else {
						swidth = swidth * MDScanActivity.prefLayoutMode /sheight;
						sheight = MDScanActivity.prefLayoutMode;					
					}
				}
	
				try {
					bitmap = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.RGB_565);
				}
				catch (Exception | OutOfMemoryError e) {
					bitmap = null;
					return;
				}
	
				// Corner pixels in the order 0, 1, 3, 2 as x,y pairs, each clamped into the source
				// bounds.
				int[] params2 = new int[2*4];
				 
				params2[0] = Math.min(Math.max(0,points[0].x * width / 10000), width - 1);
				params2[1] = Math.min(Math.max(0,points[0].y * height / 10000), height - 1);
				
				params2[2] = Math.min(Math.max(0,points[1].x * width / 10000), width - 1);
				params2[3] = Math.min(Math.max(0,points[1].y * height / 10000), height - 1);
				
				params2[4] = Math.min(Math.max(0,points[3].x * width / 10000), width - 1);
				params2[5] = Math.min(Math.max(0,points[3].y * height / 10000), height - 1); 
				
				params2[6] = Math.min(Math.max(0,points[2].x * width / 10000), width - 1);
				params2[7] = Math.min(Math.max(0,points[2].y * height / 10000), height - 1);
				
				ImageSDK im = new ImageSDK(width,height);
				im.a(bmp,bitmap,params2);
			}
		}
	}
	
	/**
	 * pixels0 is read as a row-major width*height array of packed ints.
	 */
	public PerspectiveCorrector(int[] pixels0, int width, int height, Point[] points) {
		if ((points[0].x == 0) && (points[0].y == 0) && 
			(points[1].x == 10000) && (points[1].y == 0) && 
			(points[2].x == 10000) && (points[2].y == 10000) && 
			(points[3].x == 0) && (points[3].y == 10000)) {
			
			 failed = false;
			 try {
				 bitmap = Bitmap.createBitmap(pixels0, width, height, Bitmap.Config.ARGB_8888 );
			 }
			 catch (Exception | OutOfMemoryError e) {
				 bitmap = null;
			 }
		}
		else {

			int [] dimensions = new int[2];

			if (!computeOutputSize(width, height, points, dimensions) ) {
				failed = true;
				bitmap = null;				
			}
			else {
				
				float x0 = points[0].x * width / 10000;
				float y0 = points[0].y * height / 10000;
				
				float x1 = points[1].x * width / 10000;
				float y1 = points[1].y * height / 10000;
				
				float x3 = points[3].x * width / 10000;
				float y3 = points[3].y * height / 10000;
				
				float x2 = points[2].x * width / 10000;
				float y2 = points[2].y * height / 10000;

				
				int swidth = dimensions[0];
				int sheight = dimensions[1];
				
				if ( MDScanActivity.prefLayoutMode == 0 || 
					(swidth <= MDScanActivity.prefLayoutMode && sheight <= MDScanActivity.prefLayoutMode)) {				
					// keep same size
				}
				else {
					if (swidth > sheight) {
						sheight = sheight * MDScanActivity.prefLayoutMode /swidth;
						swidth = MDScanActivity.prefLayoutMode;
					}
					else {
						swidth = swidth * MDScanActivity.prefLayoutMode /sheight;
						sheight = MDScanActivity.prefLayoutMode;					
					}
				}		
				
				int [] dst_pixels;

				int col, row, red,green;
				
				try {
					dst_pixels = new int[swidth];
					bitmap = Bitmap.createBitmap(swidth, sheight, Bitmap.Config.ARGB_8888 );
				}
				catch (Exception | OutOfMemoryError e) {
					bitmap = null;
					return;
				}

				float s0,s1,u,v,k1,k2;
			
				int terma;
				int termb;
				int termc;
				int termd;

				float k1c;
				float k2a;
				float k2b;
				float k2c;
				
				if (x2-x1 == 0.0) {
					x2=x2+1.0f;
				}
				
				if (y1-y0+y3-y2 == 0.0) {
					y1=y1+1.0f;
				}

				// s0, k1 and k2 set the projective divisor s1 = k1*col + k2*row + 1 that maps
				// output (col,row) to source (u,v). At (0,0) s1 is 1 and the map gives corner 0.
				// At (swidth,0) the k1*swidth+1 factor cancels and gives (x1,y1), and at
				// (0,sheight) it gives (x3,y3).
				s0 = ( ( (y1-y0+y3-y2)*(x2-x1) - (y2-y1)*(x1-x0+x3-x2))/
						((y2-y3)*(x2-x1)-(x2-x3)*(y2-y1)) );
				
				k1 = (y1-y0+y3-y2-(y2-y3)*s0)/(y2-y1)/swidth;
				k2 = s0/sheight;
				
				k2a = (k1*x1*swidth-x0+x1)/swidth;
				k2b = (k2*x3*sheight-x0+x3)/sheight;
				k2c = (k1*y1*swidth-y0+y1)/swidth;
				k1c = (k2*y3*sheight-y0+y3)/sheight;
				
				for (row = 0; row < sheight; row++) {
					for (col = 0; col < swidth; col++) {

						s1 = k1*col + k2*row + 1.0f;
						// A zero divisor is nudged by 0.01 so the division stays finite.
						if (s1 == 0) {
							s1+= .01F;
						}
						float inv = 1.0f/s1;
			
						u = (k2a*col + k2b*row + x0)*inv;
						v = inv*(k2c*col + k1c*row + y0);

						// bilinear interpolation
						
						// calculate distances from point to the four samples
						int iu=(int)u, iv=(int)v;
						// Fractional parts become weights out of 256: u = 10.25 gives iu 10, u1 64
						// and u2 192.
						int u1 = (int)((u-iu)*256);
						int v1 = (int)((v-iv)*256);
						int u2 = 256 - u1;
						int v2 = 256 - v1;
						
						// keep the 2x2 sample block inside the source image
						iu = Math.max(0, Math.min(width-2, iu));
						iv = Math.max(0, Math.min(height-2, iv));
						
						// Clamping follows the weight calculation, so positions past the edge
						// sample the last 2x2 block.
						int iv1 = iv*width;		
						int col1 = iv1+iu+1;
							
						terma= pixels0[iv1+iu];
						termb= pixels0[col1];
						termc= pixels0[iv1+width+iu];
						termd= pixels0[col1+width];

				        /* compute bilerp in 8.8 fixed point */
				        red = (v2 * (u2 * (terma       & 0xFF) + u1 * (termb       & 0xFF))
				        		+ v1 * (u2 * (termc       & 0xFF) + u1 * (termd       & 0xFF))
				                ) >> 16;
				        // The weights multiply to 256*256, so >>16 leaves 0..255 for the low byte;
				        // alpha is forced to 255.
				        red |= ((0xff)<<24) ;
				        
				        // The second and third bytes are blended the same way and shifted back to
				        // bits 8 and 16.
				        green = (v2 * (u2 * ((terma >> 8)  & 0xFF) + u1 * ((termb >> 8)  & 0xFF))
				        		+ v1 * (u2 * ((termc >> 8)  & 0xFF) + u1 * ((termd >> 8)  & 0xFF))) >> 16;
				        red |= (green << 8);
				        
				        red |=  ((v2 * (u2 * ((terma >> 16)  & 0xFF) + u1 * ((termb >> 16)  & 0xFF))
				        		+ v1 * (u2 * ((termc >> 16) & 0xFF) + u1 * ((termd >> 16)  & 0xFF))) >> 16) << 16;

					    dst_pixels[col] = red;
					}					
					// Rows are written one at a time from a swidth-wide buffer, so only one output
					// row is held as ints.
					bitmap.setPixels(dst_pixels, 0,swidth,0,row,swidth,1);
				}
			}	
		}
	}
	
	
	public boolean isFailed() {
		return failed;
	}
	
	/**
	 * Null after rejected corners or a failed allocation.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
