/*
 * Supplies the project header and footer drawn on every report page, along with the icons for item
 * types. The constructor reads the project name, begin date and end dates once and formats them.
 * Pages therefore show the project as it was when this object was made. preparePage draws a grey
 * header box, fills it with these texts in two rows, writes the footer and adds a title when one
 * is given.
 */
package symeto.planner.pdfv3;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import symeto.planner.R;
import symeto.planner.common.MyDateFormat;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.Projet;
import symeto.planner.pdflib.DataPage;
import symeto.planner.pdflib.PdfUtil;
import symeto.planner.pdflib.UserPage;

/** Données pour l'en-tête et le pied des pages du projet*/
public class ProjectDataPage extends DataPage {
    private final String projectName;
    private final boolean hasTwoEndDates;
    private final String projectBegin;
    private final String begin ;
    private final String projectEssEnd;
    private final String essEnd;
    /**
     * Left null when the project has a single end date, and read only when hasTwoEndDates is true.
     */
    private String projectTotEnd;
    private String totEnd;
    private final Resources res;
    /**
     * Lazily filled cache indexed like typeIds, with one slot per item-type icon.
     */
    private final Bitmap[] typeIcons = new Bitmap[]{null, null, null, null, null, null, null, null, null};
    private final int[] typeIds = new int[]{R.mipmap.task_crit, R.mipmap.task_ess, R.mipmap.task_anc, R.mipmap.event_ess, R.mipmap.event_anc,
            R.mipmap.group_ess, R.mipmap.group_anc, R.mipmap.group_ess_full, R.mipmap.group_anc_full};

    ProjectDataPage(Resources res) {
        super(res, 90, 32, R.mipmap.ic_launcher);
        this.res = res;
        projectName = Projet.getExtendedName();
        projectBegin = MyDateFormat.shortStringDate(Projet.getProjetBegin());
        begin = res.getString(R.string.begin) ;
        projectEssEnd =  MyDateFormat.shortStringDate(Projet.getEndDate(true));
        hasTwoEndDates = !ProjectUtil.hasOneEndDate();
        if(hasTwoEndDates) {
            projectTotEnd =  MyDateFormat.shortStringDate(Projet.getEndDate(false));
            essEnd = res.getString(R.string.ess_end);
            totEnd = res.getString(R.string.total_end);
        }
        else {
            // With a single end date, the plain end label with leading spaces replaces the
            // essential-end label.
            essEnd = "    " + res.getString(R.string.end) ;
        }
    }

    @Override
    public void preparePage(UserPage page, String titre) {
        float headerHeight = 50;
        RectF cartouche = drawCartouche(page, headerHeight, 20, Color.LTGRAY);
        fillCartoucheInfos(page, cartouche);
        Paint paint = PdfUtil.getBlackTextPainter(11, Typeface.ITALIC);
        writeFooter(page, 22.4f, paint);
        if (titre != null) {
            paint = PdfUtil.getBlackTextPainter(20, Typeface.BOLD);
            drawTitle(page, titre,12, paint);
        }
    }

    private void fillCartoucheInfos(UserPage page, RectF cartouche) {
        float fontSize = 13; // la hauteur par défaut de la police
        float textStartX = cartouche.left + 39;
        float textEndX = cartouche.right - 37;
        // The 14-unit gap separates the left and right blocks. For example, with textStartX 59 and
        // textEndX 538 this gives (59+538-14)*0.6 = 349.8.
        float midTextX = (textStartX + textEndX - 14) * 0.6F;
        float leftEndDate;
        Paint textPaint = PdfUtil.getBlackTextPainter(fontSize, Typeface.BOLD);
        // With one end date the name takes the whole first row; with two, it stops at midTextX and
        // the total end fills the right side.
        if (!hasTwoEndDates) {
            leftEndDate = textEndX;
        } else {
            leftEndDate = midTextX;
        }
        page.drawText(projectName, 0, textStartX, leftEndDate, 16.4F, textPaint);
        if (hasTwoEndDates) {
            PdfUtil.drawTextWithHeader(page, leftEndDate + 14, textEndX, 16.4F, fontSize, totEnd, projectTotEnd, 0);
        }
        PdfUtil.drawTextWithHeader(page, textStartX, midTextX, 41.4F, fontSize, begin, projectBegin, 0);
        PdfUtil.drawTextWithHeader(page, midTextX + 14, textEndX, 41.4F, fontSize, essEnd, projectEssEnd, 0);
    }

    @Override
    public Bitmap getTypeIcon(int type) {
        if (type < 0 || type >= typeIds.length) {
            return null;
        }
        Bitmap bm = typeIcons[type];
        if (bm == null) {
            // If loading returns null, the slot stays empty and the next call tries again.
            bm = PdfUtil.getBitmap(res, typeIds[type]);
        }
        typeIcons[type] = bm;
        return bm;
    }
}
