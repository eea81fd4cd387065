/*
 * Static helpers for PDF drawing: factories for text, fill and stroke Paints, a resource bitmap
 * loader, and a routine that writes an italic "header : " label followed by its value on one line.
 * Each factory builds a new Paint, so a caller can change one without touching another.
 */
package symeto.planner.pdflib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import symeto.planner.common.Shared;

public class PdfUtil {

    public static Paint getBlackTextPainter(float size, int typeFlag) {
        return getTextPainter(Color.BLACK, size, typeFlag);
    }

    public static Paint getTextPainter(int color, float size, int typeFlag) {
        Paint p = new Paint();
        p.setTextSize(size);
        // typeFlag is a Typeface style such as Typeface.NORMAL or Typeface.BOLD.
        p.setTypeface(Typeface.defaultFromStyle(typeFlag));
        p.setColor(color);
        return p;
    }

    public static Paint getFillPainter(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        return p;
    }

    public static Paint getBlackStrokePainter(float wStroke) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(wStroke);
        return p;
    }

    public static Paint getStrokePainter(int color, float wStroke) {
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(wStroke);
        return p;
    }

    public static Bitmap getBitmap(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    public static float drawTextWithHeader(UserPage usrPage, float left, float right, float y, float size, String header,
                                           String text, float refLen) {
        header += " : ";
        // The header is drawn 7% larger than the value text.
        Paint headerPaint = getHeaderTextPainter(size * 1.07f);
        usrPage.drawText(header, 0, left, right, y, headerPaint);
        float headerEnd = Shared.getTextLength(header, headerPaint) + left;
        // The value starts refLen after the header and is skipped unless that start lies left of
        // right; the header's end x is returned either way.
        if(headerEnd + refLen < right) usrPage.drawText(text, 0, headerEnd + refLen,
                right, y, getBlackTextPainter(size, Typeface.NORMAL));
        return headerEnd;
    }

    private static Paint getHeaderTextPainter(float size) {
        Paint headerTextPainter = new Paint();
        headerTextPainter.setTextSize(size);
        headerTextPainter.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        headerTextPainter.setColor(-5226496);
        return headerTextPainter;
    }

    public static float getTextWithHeaderLength(String header, String text, float size) {
        header += " : ";
        // Sum of both widths at the same size, with no refLen gap.
        return Shared.getTextLength(header, getHeaderTextPainter(size)) +
                Shared.getTextLength(text, getBlackTextPainter(size, Typeface.NORMAL));
    }
}
