/*
 * Builds the PDF project report on a background thread and reports the outcome to a
 * PdfMngrInterface callback. The selection is a bit mask in which each power-of-two flag picks one
 * section, from 1 for the dates table to 128 for project details. createDocument goes twice over
 * the same sorted item list. It first sums the page counts of every selected section and stores
 * the total in the data page, then adds the sections in the same order. saveResults writes the
 * document to the given file, and onPostExecute or onCancelled passes the result back with the
 * command code and selection unchanged.
 */
package symeto.planner.pdfv3;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import symeto.planner.common.Debug;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.pdflib.UserDocument;

/**
 * Tâche asynchrone  pour produire le compte rendu pdf.
 */
public class PdfMngr extends AsyncTask<Void, Void, Boolean> {
    private File file;
    private UserDocument doc;
    private Resources res;
    private PdfMngrInterface caller;
    private int commandCode;
    private int selection;
    private boolean isDocComplete;


    /**
     * For a power-of-two flag this tests the matching bit: selection 5 with flag 4 gives 5/4=1 and
     * 1%2=1, so true, while flag 2 gives 5/2=2 and 2%2=0, so false.
     */
    public static boolean isFlagSetted(int selection, int flag) {
        return selection/flag%2 == 1;
    }


    /** Ajoute le flag demandé à la sélection s'il n'y est pas déjà */
    public static int setFlag(int selection, int flag) {
        // Adding only when the flag is absent keeps a repeated flag from carrying into the next
        // bit: selection 3 with flag 2 stays 3, and selection 1 with flag 2 becomes 3.
        return isFlagSetted(selection, flag) ? selection : selection + flag;

    }

    public PdfMngr(PdfMngrInterface caller, Context ctx, int commandCode, int selection, File fp) {
        this.file = fp;
        this.res = ctx.getResources();
        this.caller = caller;
        this.commandCode = commandCode;
        this.selection = selection;
    }

    @Override
    protected Boolean doInBackground(Void... toBeIgnored) {
        // Set before building, so a run cancelled after this point reports the document as
        // complete; it stays false when doInBackground never started.
        isDocComplete = true;
        return saveResults(file);
    }

    @Override
    protected void onPostExecute(Boolean isOk) {
        Debug.trace("PdfMngr onPostExecute isOk", isOk);
        // AsyncTask calls this on the main thread, so the callback may touch the UI.
        caller.onTaskDone(isOk, isDocComplete, commandCode, selection);
    }

    @Override
    protected void onCancelled() {
        Debug.error("PdfMngr onCancelled selection", selection);
        // A cancelled run is always reported as failed, whatever doInBackground returned.
        caller.onTaskDone(false, isDocComplete, commandCode, selection);

    }

    private boolean hasFlag(int flag) {
        return isFlagSetted(selection, flag);
    }

    private void createDocument() {
        ProjectDataPage dataPage = new ProjectDataPage(res);
        doc = new UserDocument(dataPage);
        ArrayList<Item> items = Projet.getSortedItems();
        int nbItems = items.size();
        int nbPages = 0;
        if(hasFlag(1)) {
            nbPages += PdfTables.getCentralPagesCount(dataPage, nbItems);
        }
        if(hasFlag(2)) {
            nbPages += PdfTables.getMarginsPagesCount(dataPage, items);
        }
        if(hasFlag(4)) {
            nbPages += PdfGantt.getPagesCount(dataPage, nbItems);
        }
        if(hasFlag(8)) {
            nbPages += PdfDependances.getDepsPagesCount(dataPage, nbItems);
        }
        if(hasFlag(16)) {
            nbPages += PdfTables.getResponsiblesPagesCount(dataPage, nbItems);
        }
        if(hasFlag(32)) {
            nbPages += PdfTables.getWorkLoadsPagesCount(dataPage, items);
        }
        if(hasFlag(64)) {
            nbPages += PdfDetails.getItemsDetailsPageCount(dataPage, items);
        }
        if(hasFlag(128)) {
            nbPages += PdfDetails.getProjectPagesCount(dataPage);
        }
        // The total is stored before any section is added, so it is already known while the pages
        // are produced.
        doc.getDataPage().setNbPages(nbPages); // lie nombre total de pages

        PdfTables pdfTables = new PdfTables(doc);
        if(hasFlag(1)) {
            pdfTables.addCentralTable(items);
        }
        if(hasFlag(2)) {
            pdfTables.addMargins(items);
        }
        if(hasFlag(4)) {
            new PdfGantt(doc).createGantt(items);
        }
        if(hasFlag(8)) {
            new PdfDependances(doc).addGraph(items);
        }
        if(hasFlag(16)) {
            pdfTables.addResponsibles(items);
        }
        if(hasFlag(32)) {
            pdfTables.addWorkLoads(items);
        }
        // One PdfDetails serves both detail sections and is created only when at least one of them
        // is selected.
        if(hasFlag(64) || hasFlag(128)) {
            PdfDetails pdfDetails = new PdfDetails(doc);
            if(hasFlag(64)) {
                pdfDetails.addItemsDetails(items);
            }
            if(hasFlag(128)) {
                pdfDetails.addProjectDetails();
            }
        }
    }

    private boolean saveResults(File fp) {
        createDocument();
        boolean isok = doc.terminateDocument(fp);
        if(isok) {
            Debug.trace("PdfMngr saveResults Ok fileName "+fp.getName());
        } else {
            Debug.error("PdfMngr saveResult echec path " + fp.getPath());
        }
        return isok;
    }

    public static boolean isSelectionEmpty(int flagsValue) {
        return flagsValue == 0;
    }
}
