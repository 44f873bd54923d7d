// Stand-in for ML Kit's Text: the recognised blocks, their lines and the lines' elements (words),
// each with its box; the corner points are the box's corners (upright text). Tesseract tells no
// language, so a block's language is "und", as ML Kit gives for an undetermined one.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    abstract static class Boxed {
        private final Rect box;

        Boxed(Rect box) {
            this.box = box;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public Point[] getCornerPoints() {
            return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                    new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }
    }

    public static class TextBlock extends Boxed {
        final List<Line> lines = new ArrayList<>();

        TextBlock(Rect box) {
            super(box);
        }

        public List<Line> getLines() {
            return lines;
        }

        public String getRecognizedLanguage() {
            return "und";
        }
    }

    public static class Line extends Boxed {
        final List<Element> elements = new ArrayList<>();

        Line(Rect box) {
            super(box);
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends Boxed {
        private final String text;

        Element(String text, Rect box) {
            super(box);
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
