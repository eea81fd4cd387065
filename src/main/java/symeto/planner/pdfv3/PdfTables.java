/*
 * Adds the report's table sections to a shared document and predicts how many pages each table
 * will take. Each static page-count method passes getTablePagesCount the row count that its
 * matching add method will produce, so PdfMngr can total the pages before drawing. Each add method
 * sizes its two value columns from a sample string and opens the table with startTable. It then
 * writes one addLine per row, optionally adds a totals row, and closes the table with finishTable,
 * passing true only after a totals row.
 */
package symeto.planner.pdfv3;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.N;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.Wkld;
import symeto.planner.pdflib.DataPage;
import symeto.planner.pdflib.PdfTablesBase;
import symeto.planner.pdflib.UserDocument;

class PdfTables extends PdfTablesBase {

    /**
     * The whole data area height, header row included, is split into rows as addTableLine fills
     * it. hasTotalLine is true only for the tables that end with addTotalLine.
     */
    private static int getTablePagesCount(DataPage dataPage, int nbItems, boolean hasTotalLine) {
        float heightWithHeader = dataPage.getDataRect().height();
        return computeNbPages(heightWithHeader, nbItems, hasTotalLine);
    }

    static  int getCentralPagesCount(DataPage dataPage, int nbItems) {
        return getTablePagesCount(dataPage, nbItems, false);
    }

    /**
     * Only essential items are counted, which matches the rows that addMargins writes.
     */
    static int getMarginsPagesCount(DataPage dataPage, ArrayList<Item> items) {
        int nbMargins = 0;
        for (Item item : items) {
            if (item.isEssential()) {
                nbMargins++;
            }
        }
        return getTablePagesCount(dataPage, nbMargins, false);
    }

    static int getResponsiblesPagesCount(DataPage dataPage, int nbItems) {
        return getTablePagesCount(dataPage, nbItems, true);
    }

    /**
     * The workloads are built here only to be counted, using the same fillWorkloads call as
     * addWorkLoads so the row counts agree.
     */
    static int getWorkLoadsPagesCount(DataPage dataPage, ArrayList<Item> items) {
        int nbWkLds = Wkld.fillWorkloads(items).size();
        return getTablePagesCount(dataPage, nbWkLds, true);
    }

    PdfTables(UserDocument doc) {
        super(doc);
    }

    /// Table des différents items
    void addCentralTable(ArrayList<Item> items) {
        // The begin and end columns share one width, measured on the formatted text of a fixed
        // sample date.
        float beginColWidth = getColWidth(MyDateFormat.shortStringDate(17086), true, true);
        startTable(R.string.items_dates, new int[]{R.string.item, R.string.begin, R.string.end}, true, true, beginColWidth, beginColWidth);
        for (Item item : items) {
            String beginDateTxt = MyDateFormat.shortStringDate(item.getBeginDate1970());
            boolean isBeginFixed = item.isFixedBeginDate();
            String endDateTxt = "";
            int endDate1970 = ItemUtil.getEndForDisplay(item);
            boolean isEndFixed = false;
            // Events get an empty end cell that is never marked as fixed.
            if(!item.isEvent()) {
                endDateTxt = MyDateFormat.shortStringDate(endDate1970);
                isEndFixed = item.isFixedEndDate();
            }
            int itemType = item.getType();
            addLine(ItemUtil.getToppedName(item), itemType, getFontIndex(itemType), beginDateTxt, isBeginFixed, endDateTxt, isEndFixed);
        }
        finishTable(false);
    }
    /// Table des marges libres et totales
    void addMargins(ArrayList<Item> items) {
        // Both margin columns share the width of this sample text.
        float libreColWidth = getColWidth("-9999 h 59", true, false);
        startTable(R.string.margins, new int[]{R.string.item, R.string.free, R.string.totale}, false, false, libreColWidth, libreColWidth);
        for(Item item : items) {
            if (item.isEssential()) {
                String freeTxt = String.valueOf(item.getIntPar(4));
                String totalTxt = String.valueOf(item.getIntPar(5));
                int itemType = item.getType();
                int fontIndex = getFontIndex(itemType);
                addLine(ItemUtil.getToppedName(item), itemType, fontIndex, freeTxt, false, totalTxt, false);
            }
        }
        finishTable(false);
    }

    /*Table des responsables et différents réssources */
    void addResponsibles(ArrayList<Item> items) {
        float respColWidth = getColWidth("A123456789B123456789", true, false);
        float charColWidth = getColWidth("99999999", true, true);
        startTable(R.string.respon_header, new int[]{R.string.item, R.string.respon, R.string.workload_for_column}, true, false, respColWidth, charColWidth);
        int totalCharges = 0;
        for(Item item : items) {
            String responName = item.getTextPar(2);
            // Items without a responsible get an empty cell rather than null text.
            if (responName == null) {
                responName = "";
            }
            // Only tasks carry a workload here; any other item shows 0 and adds nothing to the
            // total.
            int charge = item.isTache() ? item.getIntPar(1) : 0;
            totalCharges += charge;
            // The row type comes from N.getExtType rather than getType as in the other tables, and
            // it also selects the font.
            int itemType = N.getExtType(item);
            addLine(ItemUtil.getToppedName(item), itemType, getFontIndex(itemType), responName, false, String.valueOf(charge), false);
        }
        addTotalLine(R.string.totals, false, null, true, String.valueOf(totalCharges));
        finishTable(true);
    }

    /// Table des charges de travail par semaine
    void addWorkLoads(ArrayList<Item> items) {
        ArrayList<Wkld> workloads = Wkld.fillWorkloads(items);
        float colWidth = getColWidth("99999999", true, false);
        startTable(R.string.workloads, new int[]{R.string.week_begining, R.string.essential_short, R.string.totale} , false, false, colWidth, colWidth);
        float totalEssential = 0, totalTotal = 0;
        for (Wkld workload : workloads) {
            totalEssential += workload.ess;
            totalTotal += workload.tot;
            // Week rows have no item type, so -1 and font index 0 are passed directly.
            addLine(MyDateFormat.shortStringDate(workload.date), -1, 0, String.valueOf(Math.round(workload.ess)), false, String.valueOf(Math.round(workload.tot)), false);
        }
        // Totals are summed from unrounded values and rounded once, so they can differ from the
        // sum of the shown cells: two weeks of 1.4 display 1 and 1 but total 3.
        addTotalLine(R.string.totals, true, String.valueOf(Math.round(totalEssential)), true, String.valueOf(Math.round(totalTotal)));
        finishTable(true);
    }

    /**
     * Maps item types to font slots: types 0 and 1 give 1, type 2 gives 0, types 3, 5 and 7 give
     * 3, and any other type gives 2.
     */
    private int getFontIndex(int itemType) {
        if (itemType == 0 || itemType == 1) {
            return 1;
        } else if (itemType == 2) {
            return 0;
        } else if (itemType == 3 || itemType == 5 || itemType == 7) {
            return 3;
        }
        return 2;
    }
}
