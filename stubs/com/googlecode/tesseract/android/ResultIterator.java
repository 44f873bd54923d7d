/*
 * Stand-in for tess-two's ResultIterator (with what its PageIterator gives): walks the words that
 * TessBaseAPI read from Tesseract's TSV table. A block, paragraph or line is the run of words that
 * share its numbers; its box is the union of their boxes, its text their texts joined by spaces.
 */
package com.googlecode.tesseract.android;

import java.util.List;

public class ResultIterator {

    static final class Word {
        final int[] path; // block, paragraph, line
        final int[] box; // left, top, right, bottom
        final float confidence;
        final String text;

        Word(int[] path, int[] box, float confidence, String text) {
            this.path = path;
            this.box = box;
            this.confidence = confidence;
            this.text = text;
        }
    }

    private final List<Word> words;
    private int index;

    ResultIterator(List<Word> words) {
        this.words = words;
    }

    public void begin() {
        index = 0;
    }

    /** Whether words i and j lie in the same element of the level. */
    private boolean same(int i, int j, int level) {
        if (level >= TessBaseAPI.PageIteratorLevel.RIL_WORD) return i == j;
        for (int k = 0; k <= level; k++)
            if (words.get(i).path[k] != words.get(j).path[k]) return false;
        return true;
    }

    private int first(int level) {
        int i = index;
        while (i > 0 && same(i - 1, index, level)) i--;
        return i;
    }

    private int end(int level) {
        int i = index + 1;
        while (i < words.size() && same(i, index, level)) i++;
        return i;
    }

    /** Moves to the first word of the next element of the level; false at the end. */
    public boolean next(int level) {
        int e = end(level);
        if (e >= words.size()) return false;
        index = e;
        return true;
    }

    public boolean isAtBeginningOf(int level) {
        return first(level) == index;
    }

    public String getUTF8Text(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = first(level), e = end(level); i < e; i++)
            sb.append(sb.length() == 0 ? "" : " ").append(words.get(i).text);
        return sb.toString();
    }

    public int[] getBoundingBox(int level) {
        int[] box = words.get(first(level)).box.clone();
        for (int i = first(level), e = end(level); i < e; i++) {
            int[] b = words.get(i).box;
            box[0] = Math.min(box[0], b[0]);
            box[1] = Math.min(box[1], b[1]);
            box[2] = Math.max(box[2], b[2]);
            box[3] = Math.max(box[3], b[3]);
        }
        return box;
    }

    public float confidence(int level) {
        float sum = 0;
        int s = first(level), e = end(level);
        for (int i = s; i < e; i++) sum += words.get(i).confidence;
        return sum / (e - s);
    }

    public void delete() {
    }
}
