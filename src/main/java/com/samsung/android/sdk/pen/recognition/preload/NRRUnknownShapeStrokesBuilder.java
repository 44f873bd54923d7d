/*
 * Turns the points recognized for an unclassified shape into one smoothed pen stroke inside a
 * container. The engine's smoother splits the recognized polyline into shape pieces, and each
 * piece is sampled into runs of points. A first pass counts every point to size the arrays. A
 * second pass copies the points in the same order into one stroke, with pressure set to full and
 * timestamps taken from the current uptime. Pen styling comes from the base class through
 * setStrokeStyle.
 */
package com.samsung.android.sdk.pen.recognition.preload;

import android.graphics.PointF;
import android.os.SystemClock;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.recognitionengine.PointFVector;
import com.samsung.recognitionengine.PolylineSmoother;
import com.samsung.recognitionengine.ShapeInfo;
import com.samsung.recognitionengine.ShapeInfoVector;
import com.samsung.recognitionengine.VectorPointFVectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NRRUnknownShapeStrokesBuilder extends NRRShapeStrokesBuilderBase {
    public NRRUnknownShapeStrokesBuilder(NRRPenSettings penSettings, ShapeInfo info) {
        super(penSettings, info);
    }

    @Override
    public SpenObjectBase buildLayoutObject() {
        PointFVector userPoints = mShapeInfo.getRecognizedPoints();

        // An empty smoother result yields null, so no object is built.
        ShapeInfoVector shapeInfoVector = new PolylineSmoother().smoothPolyline(userPoints);
        int number = (int) shapeInfoVector.size();

        if (number == 0) {
            return null;
        }

        SpenObjectContainer container = new SpenObjectContainer();
        SpenObjectStroke spenStroke = new SpenObjectStroke();

        int pointsCount = 0;
        List<VectorPointFVectors> subvectors = new ArrayList<VectorPointFVectors>(number);

        for (int i = 0; i < number; ++i) {
            // Sample count passed to generatePoints for each piece; the engine decides how many
            // points each run actually holds, which is why they are counted instead of computed.
            int POINTS_FOR_SMOOTH = 25;
            VectorPointFVectors pointFVectors = shapeInfoVector.get(i).generatePoints(POINTS_FOR_SMOOTH);
            subvectors.add(pointFVectors);
            int pointFVectorsNumber = (int) pointFVectors.size();
            for (int j = 0; j < pointFVectorsNumber; ++j) {
                int size = (int) pointFVectors.get(j).size();
                pointsCount += size;
            }
        }

        // Both passes walk the same subvectors in the same order, so index i ends exactly at
        // pointsCount with no slot left empty.
        PointF[] points = new PointF[pointsCount];
        float[] pressures = new float[pointsCount];
        int[] timeStamps = new int[pointsCount];

        Arrays.fill(pressures, 1.0f);
        int i = 0;
        for (VectorPointFVectors pointFVectors : subvectors) {
            int pointFVectorsNumber = (int) pointFVectors.size();
            for (int j = 0; j < pointFVectorsNumber; ++j) {
                PointFVector pointFVector = pointFVectors.get(j);
                int pointFVectorSize = (int) pointFVector.size();
                for (int k = 0; k < pointFVectorSize; ++k) {
                    com.samsung.recognitionengine.PointF p = pointFVector.get(k);
                    points[i] = new PointF(p.getX(), p.getY());
                    // Each point is stamped with the uptime at copy time, giving nondecreasing,
                    // nearly equal timestamps.
                    timeStamps[i] = (int) SystemClock.uptimeMillis();
                    i++;
                }
            }
        }

        // All runs from all pieces go into one stroke, so the pieces are drawn as one continuous
        // line.
        spenStroke.setPoints(points, pressures, timeStamps);
        setStrokeStyle(spenStroke);
        spenStroke.setToolType(0);
        spenStroke.setCurveEnabled(true);
        container.appendObject(spenStroke);
        return container;
    }
}
