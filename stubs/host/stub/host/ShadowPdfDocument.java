/*
 * Stand-in for the host's android.graphics.pdf.PdfDocument, which under Robolectric throws "document is
 * closed!": a Robolectric shadow (named in robolectric.properties) that writes a minimal real PDF holding
 * the text each page's canvas drew, at its position, in Helvetica.
 */
package stub.host;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PageCanvas> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private PageCanvas current;
    private boolean closed;

    /** One drawn text: where, how large, bold or not, and its colour. */
    private record Text(String value, float x, float y, float size, boolean bold, int color) {}

    /** The page's canvas: records drawText with the translation in force (the chart draws translated). */
    static final class PageCanvas extends Canvas {
        final int width, height;
        final List<Text> texts = new ArrayList<>();
        private final Deque<float[]> saved = new ArrayDeque<>();
        private float dx, dy;

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // Only drawText calls are recorded, so lines, shapes and bitmaps drawn on the page
            // never reach the written PDF, unlike Android's PdfDocument, which renders everything
            // drawn on the page canvas.
            texts.add(new Text(text, x + dx, y + dy, paint.getTextSize(),
                    paint.getTypeface() != null && (paint.getTypeface().isBold() || paint.getTypeface() == Typeface.DEFAULT_BOLD),
                    paint.getColor()));
        }

        @Override
        public void translate(float x, float y) {
            // Only translation is tracked, so scale, rotation or a matrix set on the canvas leaves
            // recorded positions untransformed, whereas Android's PdfDocument applies the canvas's
            // full transform to what it writes.
            super.translate(x, y);
            dx += x;
            dy += y;
        }

        @Override
        public int save() {
            saved.push(new float[]{dx, dy});
            return super.save();
        }

        @Override
        public void restore() {
            super.restore();
            float[] offset = saved.pop();
            dx = offset[0];
            dy = offset[1];
        }
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        current = new PageCanvas(info.getPageWidth(), info.getPageHeight());
        infos.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, current), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (current == null || page.getCanvas() != current) throw new IllegalStateException("invalid page");
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos.subList(0, pages.size()));
    }

    @Implementation
    protected void close() {
        closed = true;
        current = null;
    }

    /** Writes PDF 1.4: catalog, page tree, two standard fonts, then per page its object and text stream. */
    @Implementation
    protected void writeTo(OutputStream output) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        Charset winAnsi = Charset.forName("windows-1252");
        for (int i = 0; i < pages.size(); i++) {
            PageCanvas page = pages.get(i);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.width + " " + page.height
                    + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>");
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (Text text : page.texts) {
                // PDF measures y upwards from the bottom; the canvas measures the baseline downwards.
                write(content, String.format(Locale.ROOT, "BT /%s %.2f Tf %.3f %.3f %.3f rg 1 0 0 1 %.2f %.2f Tm (",
                        text.bold ? "F2" : "F1", text.size, Color.red(text.color) / 255f, Color.green(text.color) / 255f,
                        Color.blue(text.color) / 255f, text.x, page.height - text.y));
                // Text is written in Helvetica with only the bold flag kept, and characters
                // outside windows-1252 turn into '?' here, where Android draws each glyph in the
                // Paint's own typeface.
                for (byte item : text.value.getBytes(winAnsi)) {
                    if (item == '(' || item == ')' || item == '\\') content.write('\\');
                    content.write(item);
                }
                write(content, ") Tj ET\n");
            }
            offsets.add(pdf.size());
            write(pdf, (6 + 2 * i) + " 0 obj\n<< /Length " + content.size() + " >>\nstream\n");
            content.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) write(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(output);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
