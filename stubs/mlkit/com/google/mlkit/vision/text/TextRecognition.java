/*
 * Stand-in for ML Kit's on-device text recognition, which needs Android native code and Play
 * services. It hands the bitmap on to Debian's tesseract (TSV output: words with their block,
 * line and box) and returns the lines as Text. See README, "Stand-ins".
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                TaskCompletionSource<Text> source = new TaskCompletionSource<>();
                // The InputImage's rotation is never used, so tesseract reads the bitmap as
                // stored, whereas ML Kit turns the image by that rotation before recognizing it.
                BufferedImage picture = toImage(image.getBitmapInternal());
                Thread worker = new Thread(() -> {
                    try {
                        source.setResult(recognize(picture, options.getLanguage()));
                    } catch (Exception error) {
                        source.setException(error);
                    }
                }, "text-recognition");
                worker.setDaemon(true);
                worker.start();
                return source.getTask();
            }

            @Override
            public void close() {}
        };
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, width, height, pixels, 0, width);
        return picture;
    }

    static Text recognize(BufferedImage picture, String language) throws Exception {
        File input = File.createTempFile("receipt", ".png");
        try {
            ImageIO.write(picture, "png", input);
            Process process = new ProcessBuilder("tesseract", input.getPath(), "stdout", "-l", language, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract gagal membaca gambar.");
            return parse(tsv);
        } finally {
            Files.deleteIfExists(input.toPath());
        }
    }

    /** Words (level 5) are joined into their line; the line's box spans its words. */
    static Text parse(String tsv) {
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        Map<String, StringBuilder> words = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0]) || cells[11].trim().isEmpty()) continue;
            String line = cells[2] + "/" + cells[3] + "/" + cells[4];
            int left = Integer.parseInt(cells[6]), top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            blocks.computeIfAbsent(cells[2], key -> new ArrayList<>());
            StringBuilder text = words.computeIfAbsent(line, key -> new StringBuilder());
            if (text.length() > 0) text.append(' ');
            text.append(cells[11].trim());
            Rect span = boxes.get(line);
            if (span == null) boxes.put(line, box);
            else span.union(box);
        }
        for (Map.Entry<String, StringBuilder> line : words.entrySet())
            blocks.get(line.getKey().split("/")[0]).add(new Text.Line(line.getValue().toString(), boxes.get(line.getKey())));
        List<Text.TextBlock> result = new ArrayList<>();
        for (List<Text.Line> lines : blocks.values()) result.add(new Text.TextBlock(lines));
        return new Text(result);
    }
}
