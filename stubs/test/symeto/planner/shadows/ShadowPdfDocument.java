/*
 * Shadows PdfDocument for tests. Each started page draws onto a white bitmap of the page's size.
 * Finishing a page stores its info, canvas and bitmap. writeTo emits a PDF 1.4 file with one
 * image-backed page per finished page, then records this document for getLatestWritten.
 */
package symeto.planner.shadows;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the platform's PDF writer, not a port of it: a Robolectric shadow of
 * android.graphics.pdf.PdfDocument, whose native side is empty under Robolectric (startPage
 * throws, writeTo writes nothing). Registered in src/test/resources/robolectric.properties.
 * Each page gets a white Bitmap-backed Canvas of the page's size (1 px per point); writeTo writes
 * a small PDF 1.4 file with one page per finished page, each showing its Bitmap as one
 * Flate-compressed RGB image. The image shows what the app drew where Robolectric's native
 * graphics run; under the legacy graphics (Arm, default) it stays blank, and the drawing calls
 * are recorded by Robolectric's canvas shadow instead: getLatestWritten().getPageCanvas(i).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static ShadowPdfDocument latestWritten;

    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<Canvas> canvases = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Unlike the platform class, neither this method nor finishPage, getPages or writeTo
        // checks whether the document has been closed.
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        currentBitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                from(Canvas.class, new Canvas(currentBitmap)), from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        infos.add(page.getInfo());
        canvases.add(page.getCanvas());
        bitmaps.add(currentBitmap);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (current != null) throw new IllegalStateException("Current page not finished!");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = bitmaps.size();
        text(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = bitmaps.get(i);
            int w = bitmap.getWidth(), h = bitmap.getHeight(), page = 3 + 3 * i;
            // The platform class writes the drawing as vector content; here each page becomes a
            // single raster image at 1 px per point.
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h
                    + "] /Resources << /XObject << /Im0 " + (page + 2) + " 0 R >> >> /Contents "
                    + (page + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            byte[] image = deflatedRgb(bitmap, w, h);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length "
                    + image.length + " >>", image);
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        text(pdf, table.toString());
        pdf.writeTo(out);
        out.flush();
        latestWritten = this;
    }

    /** The last document written, to inspect what the app drew on its pages. */
    public static ShadowPdfDocument getLatestWritten() {
        return latestWritten;
    }

    public Canvas getPageCanvas(int index) {
        return canvases.get(index);
    }

    @Resetter
    public static void reset() {
        latestWritten = null;
    }

    private static byte[] deflatedRgb(Bitmap bitmap, int w, int h) throws IOException {
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bytes)) {
            byte[] rgb = new byte[3 * w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = pixels[y * w + x], a = p >>> 24;  // over a white page
                    for (int c = 0; c < 3; c++) {
                        int v = (p >> (16 - 8 * c)) & 0xFF;
                        rgb[3 * x + c] = (byte) ((v * a + 255 * (255 - a)) / 255);
                    }
                }
                z.write(rgb);
            }
        }
        return bytes.toByteArray();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream)
            throws IOException {
        offsets.add(pdf.size());
        text(pdf, offsets.size() + " 0 obj\n" + dict + "\n");
        if (stream != null) {
            text(pdf, "stream\n");
            pdf.write(stream);
            text(pdf, "\nendstream\n");
        }
        text(pdf, "endobj\n");
    }

    private static void text(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
