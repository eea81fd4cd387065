/*
 * Draws a three-column table over as many PDF pages as needed, with a title row on each page and
 * rows 28 units high. startTable reads the titles, sets the column borders and opens the first
 * page; addLine and addTotalLine add rows, ending the page and opening a new one when a row would
 * not fit; finishTable rules and finishes the last page. The grid is drawn only when a page ends,
 * from the final curY, so rows are written first and ruled afterwards.
 */
package symeto.planner.pdflib;

import android.graphics.Paint;
import android.graphics.Typeface;

import symeto.planner.common.Shared;

public class PdfTablesBase extends PdfBase {
    private final Paint gridPainter;
    /**
     * Top of the last row drawn, or dataRect.top when only the title row is on the page.
     */
    private float curY;
    private float[] vLines;

    private String pageHeader, col1Title, col2Title, col3Title;
    private boolean col2Centered, col3Centered;

    private int pageNumber;

    /**
     * One row per page goes to the titles. E.g. dataH 700 gives 25 - 1 = 24 rows; 50 lines plus a
     * total row make 51, so 3 pages.
     */
    protected static int computeNbPages(float dataH, int nbLines, boolean hasTotalLine) {
        int nbPerPage = (int)(dataH/28)-1;
        int nbLinesDraw = hasTotalLine ? nbLines+1 : nbLines;
        return Math.max((nbLinesDraw +nbPerPage-1)/ nbPerPage, 1);
    }
    
    public PdfTablesBase(UserDocument doc) {
        super(doc);
        gridPainter = PdfUtil.getBlackStrokePainter(1);
    }

    protected void startTable(int headTextId, int[] title123, boolean col2Centered, boolean col3Centered,
                              float col2Width, float col3Width) {
        // title123 must hold three string ids, one per column.
        pageHeader = res.getString(headTextId);
        col1Title = res.getString(title123[0]);
        col2Title = res.getString(title123[1]);
        col3Title = res.getString(title123[2]);
        this.col2Centered = col2Centered;
        this.col3Centered = col3Centered;

        initGrid(col2Width, col3Width);

        newPage(true);
    }

    private void newPage(boolean first) {
        if(first) pageNumber = 1;
        else pageNumber++;
        addDocPage(pageHeader, pageNumber);
        curY = dataRect.top;

        // Titles sit 19.6 below the page top, inside the first 28-high row, with 7 of padding
        // inside each column border.
        float titleY = curY + 19.6f;
        Paint titlesPainter = PdfUtil.getBlackTextPainter(14, Typeface.NORMAL);

        curPage.drawText(col1Title, 1, vLines[0] + 7, vLines[1] - 7, titleY, titlesPainter);
        curPage.drawText(col2Title, 1, vLines[1] + 7, vLines[2] - 7, titleY, titlesPainter);
        curPage.drawText(col3Title, 1, vLines[2] + 7, vLines[3] - 7, titleY, titlesPainter);
    }

    /**
     * Horizontal lines go at the table bottom, under the titles and at the top. With a total line,
     * one more line at curY sets that final row apart.
     */
    private void endPage(boolean withTotalLine) {
        if(!withTotalLine) {
            float[] hLines = new float[3];
            hLines[0] = curY + 28f;
            hLines[1] = dataRect.top+28f;
            hLines[2] = dataRect.top;
            drawGrid(hLines, vLines);
        }
        else {
            float[] hLines = new float[4];
            hLines[0] = curY+28f;
            hLines[1] = curY;
            hLines[2] = dataRect.top+28f;
            hLines[3] = dataRect.top;
            drawGrid(hLines, vLines);
        }
        finishCurPage();
    }

    private void drawGrid(float[] hLines, float[] vLines) {
        float left = vLines[0];
        // Vertical lines run between the first and last entries of hLines, so endPage lists the
        // table bottom first and dataRect.top last.
        float right = vLines[vLines.length-1];
        float top = hLines[0];
        float bottom = hLines[hLines.length-1];

        for(float y : hLines)
            curPage.drawLine(left, y, right, y, gridPainter);
        for(float x : vLines)
            curPage.drawLine(x, top, x, bottom, gridPainter);
    }

    private void initGrid(float col2Max, float col3Max) {
        // Column 1 takes whatever width columns 2 and 3 leave.
        float col1Max = dataRect.width()-col2Max-col3Max;
        vLines = new float[4];
        vLines[0] = dataRect.left;
        vLines[1] = vLines[0]+ col1Max;
        vLines[2] = vLines[1]+col2Max;
        vLines[3] = dataRect.right;   // equals vLines[2] + col3Max, but avoids rounding drift
    }

    private void addTableLine(String col1Txt, int col1Type, int col1Style, int col23Style, String col2Txt, boolean col2Pin,
                              String col3Txt, boolean col3Pin) {
        // Breaks the page when the new row's bottom, curY + 56, would pass dataRect.bottom: with
        // 700 of height, 24 rows fit, as computeNbPages counts.
        if(curY + 28f > dataRect.bottom- 28f) {
            endPage(false);
            newPage(false);
        }
        curY += 28f;
        // Style 0, Typeface.NORMAL, reuses the shared normal painter; other styles get a new
        // 14-size painter.
        Paint titlePainter = col1Style==0 ? normalPainter : PdfUtil.getBlackTextPainter(14, col1Style);
        Paint colsPainter = col23Style==0 ? normalPainter : PdfUtil.getBlackTextPainter(14, col23Style);
        drawTypedLine(curY, vLines[0], vLines[1], true, col1Type, col1Txt, titlePainter);
        drawPinnableLine(curY, vLines[1], vLines[2], col2Txt, col2Centered, col2Pin, colsPainter);
        drawPinnableLine(curY, vLines[2], vLines[3], col3Txt, col3Centered, col3Pin, colsPainter);
    }

    protected void addLine(String col1Txt, int col1Type, int col1Style, String col2Txt, boolean col2Pin,
                           String col3Txt, boolean col3Pin) {
        addTableLine(col1Txt, col1Type, col1Style, 0, col2Txt, col2Pin, col3Txt, col3Pin);
    }

    protected void addTotalLine(int col1TitleId, boolean col2, String col2Txt, boolean col3, String col3Txt) {
        // A column whose flag is false gets an empty string; the total row passes the same page
        // break check, so it can land alone on a new page.
        addTableLine(res.getString(col1TitleId), -1, Typeface.BOLD, Typeface.BOLD,
                col2 ? col2Txt : "", false, col3 ? col3Txt : "", false);
    }

    /**
     * Must run once after the last row, or the last page is neither ruled nor finished; true draws
     * a separator above the last row.
     */
    protected void finishTable(boolean withTotalLine) {
        endPage(withTotalLine);
    }

    protected float getColWidth(String txt, boolean centered, boolean withMargins) {
        float addOnFactor = 1.2f;
        // Text length times 1.2 plus 7 on 4 or 2 sides: a text 100 long gives 120 + 28 = 148 with
        // margins, 134 without.
        float totWidth = addOnFactor * (centered ? Shared.getTextLength(txt, normalPainter):
                                        Shared.getTextLength(txt, PdfUtil.getBlackTextPainter(14, Typeface.BOLD)));
        float appMargin = 7f;
        if(withMargins) totWidth += appMargin * 4;
        else totWidth += appMargin *2;
        return totWidth;
    }
}
