/*
 * Stand-in for ML Kit's recognition result: the recognized text, its blocks and their lines with
 * bounding boxes, as the stand-in recognizer read them from tesseract. See README, "Stand-ins".
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    public Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public String getText() {
        List<String> parts = new ArrayList<>();
        for (TextBlock block : blocks) parts.add(block.getText());
        return String.join("\n", parts);
    }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) { this.lines = lines; }

        public String getText() {
            List<String> parts = new ArrayList<>();
            for (Line line : lines) parts.add(line.getText());
            return String.join("\n", parts);
        }

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        private final String text;
        private final Rect boundingBox;

        public Line(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return boundingBox; }
    }
}
