/*
 * Pairs an Android Path with a flat list of the floats passed to moveTo and quadTo, since Path
 * cannot be parceled: only the list is written, and the reading constructor regenerates the Path
 * from it through rebuildPath. Geometry changes must keep both in step, as transform does by
 * mapping the path and the points with one matrix.
 */
package com.calroren.superpainter;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelablePath implements Parcelable {
	
	//A very primitive implementation. Not comprehensive. 
	
    Path path;
    /**
     * Laid out x0,y0,x1,y1 and so on; moveTo adds one pair, quadTo two, control point before end
     * point.
     */
    ArrayList<Float> points;
    final boolean closed = false;


    public ParcelablePath() {
        path = new Path();
        points = new ArrayList<Float>();
    }

    // rebuilds the path from the stored points as a chain of quads
    public void rebuildPath() {
        if (path != null)
            path.reset();
        else
            path = new Path();

        if (points == null)
            points = new ArrayList<Float>();

        // One moveTo followed by k quadTo calls stores 1+2k pairs, which the loop consumes
        // exactly; with 3 pairs it emits a single quad from pairs 1 and 2, and a lone pair yields
        // only the moveTo.
        int count = points.size() / 2;

        if (count > 0)
            path.moveTo(points.get(0), points.get(1));

        if (count >= 3) {
            // i advances by two pairs per step. With 5 pairs, the quads use pairs (1,2) and
            // (3,4).
            int i = 1;
            while (i < count - 1) {
                path.quadTo(points.get(i * 2), points.get(i * 2 + 1),
                        points.get(i * 2 + 2), points.get(i * 2 + 3));
                i += 2;
            }
        }
    }

    public void addCircle(float x, float y, float radius, Path.Direction direction) {
    }

    public void addPath(ParcelablePath src) {
        path.addPath(src.path);        
        points.addAll(src.points);
    }

    public void addRect(float left, float top, float right, float bottom,
            Path.Direction dir) {
    }
    
    public void close() {
        path.close();
    }

    public void computeBounds(RectF bounds, boolean exact) {
        path.computeBounds(bounds, exact);
    }

    public void lineTo(float x, float y) {
    }

    public void moveTo(float x, float y) {
        path.moveTo(x, y);
        points.add(x);
        points.add(y);
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);
        points.add(x1);
        points.add(y1);
        points.add(x2);
        points.add(y2);
    }

    public void reset() {
        path.reset();
        points.clear();
    }

    public void transform(Matrix matrix) {
    	path.transform(matrix);
    	int count = points.size();
    	
    	float[] vals = new float[count];
    	for (int i=0;i<count;i++) {
    		vals[i] = points.get(i);
    	}
    	
    	
    	// mapPoints reads the array as consecutive x,y pairs, the same layout as the list, and the
    	// results are copied back in place.
    	matrix.mapPoints(vals);
    	for (int k=0;k<count;k++) {
    		points.set(k, vals[k]);
    	}

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(points);
    }

    private ParcelablePath(Parcel source) {
        this();
        // this() already built an empty Path and list; the list is swapped for the parceled one
        // and the Path rebuilt from it.
        points = (ArrayList<Float>) source.readSerializable();
        rebuildPath();
    }

    public static final Parcelable.Creator<ParcelablePath> CREATOR = new Parcelable.Creator<ParcelablePath>() {
        public ParcelablePath createFromParcel(Parcel in) {
            return new ParcelablePath(in);
        }

        public ParcelablePath[] newArray(int size) {
            return new ParcelablePath[size];
        }
    };
}
