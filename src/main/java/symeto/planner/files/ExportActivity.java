/*
 * Lists result files and, when started with an export code, creates a new PDF or CSV result file
 * for the current project. On a first start with code 1021 or 1016 it posts okClicked once the
 * frame is ready. PDF goes through a selection dialog (command 12), then onDialogOk, startPdf, and
 * a PdfMngr task that reports to onTaskDone. CSV is written synchronously by saveCsv. Both end in
 * finishNewFile, which remembers the new path so that getFileObject wraps that file as the current
 * result container; this container is kept out of its type's set and added on its own. The
 * container path and PDF selection are kept in the saved state.
 */
package symeto.planner.files;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.TextFile;
import symeto.planner.common.Util;
import symeto.planner.model.Projet;
import symeto.planner.pdfv3.PdfMngr;
import symeto.planner.pdfv3.PdfMngrInterface;
import symeto.planner.root.Global;

public class ExportActivity extends FilesListActivity implements PdfMngrInterface {

    private boolean isPdfResult;
    private boolean isCsvResult;
    private boolean isForCreating;
    private ResultFileObject currentResultContainer;

    /**
     * Set from the saved state or by finishNewFile, and cleared when the container is deleted.
     */
    private String currentResultPath; // Null si pas mémorisé ou n'est pas un container
    private String extendedName;
    private int pdfSavedSelection;

    private File newResultFile;

    @Override
    protected boolean isForProject() {
        // True whenever the intent carries "Export extra", whatever its value.
        return getIntent().hasExtra("Export extra");
    }

    @Override
    protected String getActionBarTitle() {
        return isPdfResult ? getString(R.string.export_pdf)
                : isCsvResult ? getString(R.string.export_csv)
                : getString(R.string.export);
    }

    @Override
    protected String getActionBarSubTitle() {
        return extendedName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The path and selection are restored before super.onCreate runs, so anything it triggers
        // sees the previous container path and PDF selection.
        currentResultContainer = null;
        currentResultPath = null;
        if (savedInstanceState != null) {
            currentResultPath = savedInstanceState.getString("Res path");
            savedInstanceState.getInt("Res type"); // Non utilisé
            pdfSavedSelection = savedInstanceState.getInt("Pdf sel");
        }
        super.onCreate(savedInstanceState);

        // Type d'export demandé
        int exportOperation = getIntent().getIntExtra("Export extra", 1017);

        isPdfResult = exportOperation == 1021;
        isCsvResult = exportOperation == 1016;
        isForCreating = isPdfResult || isCsvResult;
        boolean check = true;
        if (isForCreating) {

            if (Global.getProjetItem() != null) {
                extendedName = Projet.getExtendedName();
                // Only a first start launches the export automatically, with selection 15. After
                // recreation the restored selection is kept and nothing restarts.
                if (savedInstanceState == null) {
                    // Sélection PDF par défaut
                    pdfSavedSelection = 15;
                    // L'export commence une fois la vue prête
                    activityFrame.post(new Runnable() {
                        @Override
                        public void run() {
                            okClicked();
                        }
                    });
                }
            } else {
                // A creating export without a current project item cancels and closes the
                // activity.
                check = false;
            }
        }

        if (check) {
            startActivity(savedInstanceState);
        } else {
            Debug.error("ExportActivity onCreate pour projet et projetItem null");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentResultContainer != null) {
            outState.putString("Res path", currentResultContainer.getPath());
            outState.putInt("Res type", currentResultContainer.getFileType());
        }
        outState.putInt("Pdf sel", pdfSavedSelection);
        super.onSaveInstanceState(outState);
     }

    @Override
    protected boolean canViewOkButton() {
        return(isForCreating);
    }

    @Override
    protected boolean canClickOk() {
        // OK is clickable only when external files are accessible and this activity creates files.
        return(canAccessExtFiles() && isForCreating);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_export;
    }

    @Override
    protected int[] getInitialExpanded() {
        return new int[] {FilesListActivity.getFileTypeUid(6), FilesListActivity.getFileTypeUid(8)};
    }

    @Override
    protected FileTreeObject getFileObject(File file, int memArea) {
        // Files not retained as results are skipped. A file whose path equals currentResultPath
        // becomes the new container, replacing the previous one; any other file becomes a plain
        // ResultFileObject.
        FileDesc resDesc = FilesUtil.checkForRetain(file, FileDesc.RESULT);
        if (resDesc == null) {
            return null;
        }
        int type = resDesc.getFileType(memArea);
        if (currentResultPath != null && currentResultPath.equals(file.getPath())) {
            currentResultContainer = ResultFileObject.createResultContainer(nextFileObjectUid(type), file, type);
            return currentResultContainer;
        } else {
            return new ResultFileObject(nextFileObjectUid(type), file, type);
        }
    }

    @Override
    SortedSet<BaseFileObject> getSetToList(int fileType) {
        final SortedSet<BaseFileObject> set = getObjectsSet(fileType);
        // When the container is in the set, a copy without it is returned and the stored set stays
        // unchanged.
        if (currentResultContainer != null && set.contains(currentResultContainer)) {
            final SortedSet<BaseFileObject> ret = new TreeSet<>(set);
            ret.remove(currentResultContainer);
            return ret;
        } else {
            return set;
        }
    }

    @Override
    protected int populateForFiles() {
        int n = 0;
        // The container is counted together with the result files it was kept apart from.
        if (currentResultContainer != null) {
            addObject(currentResultContainer);
            n++;
        }
        n += addResultFiles();
        return n;
    }

    @Override
    public void finishAction(int operation, BaseFileObject obj) {
        // Deleting the container clears both fields, so a later refill does not recreate it.
        if (operation == DELETE_FILE_MOD && currentResultContainer != null && obj == currentResultContainer) {
            currentResultContainer = null;
            currentResultPath = null;
        }
        super.finishAction(operation, obj);
    }

    @Override
    protected void okClicked() {
        // CSV also needs the project item; without it only an error is traced.
        if (Global.checkProjetItem()) {
            String title = getString(R.string.pdf_selecting_for) + " " + extendedName;
            if (isPdfResult) {
                showPdfSelector(12, title, pdfSavedSelection);
            } else { // Csv
                saveCsv();
            }
        } else {
            // Sous-entendu pour l'export Csv également
            Debug.error("ExportActivity okClicked projetItem null");
        }
    }

    private void startPdf() {
        newResultFile = getResultFile(".pdf");
        if (newResultFile != null) {
            AsyncTask<Void, Void, Boolean> mngr = new PdfMngr(this, this, 13, pdfSavedSelection, newResultFile);
            // The busy indicator stays on until onTaskDone hides it.
            showSablier(true);
            mngr.execute();
        } else {
            showRequestFailure("ExportActivity startPdf");
        }
    }

    private File getResultFile(String fileSuffix) {
        // Returns null when external directory 6 is unavailable, which both callers report as a
        // request failure.
        File fileDir = getExtDirectory(6);
        return fileDir != null ? new File(fileDir, getResultFileName(fileSuffix)) : null;
    }

    private String getResultFileName(String fileSuffix) {
        // The new name is made distinct from the lowercase file names of area 1 by FilesUtil's
        // suffixing.
        TreeSet<String> nameSet = getAreaLoweredFileNames(1);
        String fileName = FilesUtil.getSuffixedFileName(extendedName + fileSuffix, false, nameSet);
        Debug.trace("ExportActivity getResultFileName fileName " + fileName + " nb names " + nameSet.size());
        return fileName;
    }

    // Interface PdfMngrInterface
    @Override
    public void onTaskDone(boolean isOk, boolean isComplete, int commandCode, int selection) {
        Debug.trace("ExportActivity onTaskDone commandCode " + commandCode + " selection " + selection + " isOk", isOk);
        showSablier(false);
        // A failed task deletes the partial file. An incomplete file is kept, with a warning.
        if (!isOk) {
            if (newResultFile != null) {
                newResultFile.delete();
            }
            showToast(R.string.pdf_create_failure);
        } else {
            if (!isComplete) {
                showToast(R.string.pdf_incomplete);
            }
            finishNewFile();
        }
    }

    private void finishNewFile() {
        // Remembering the path before refilling makes getFileObject wrap the new file as the
        // container, which is then selected in the list.
        currentResultPath = newResultFile.getPath();
        fillFilesMaps(true);
        replaceListSelecting(currentResultContainer);
    }

    // Notification selon la commande
    @Override
    public void onDialogOk(int commandCode, Object data) {
        // Une sélection a été faite
        switch (commandCode) {
            case 12 :
                if (Global.checkProjetItem()) {
                    // The dialog returns an Integer selection. It is stored so that it survives
                    // recreation and is offered again next time; an empty selection only shows a
                    // toast.
                    pdfSavedSelection = (Integer) data;
                    if (!PdfMngr.isSelectionEmpty(pdfSavedSelection)) {
                        startPdf();
                     } else {
                        // Message bref dans l'activité courante
                        showToast(R.string.pdf_empty_selection);
                    }
                } else {
                    Debug.error("ExportActivity onDialogOk projtItem null");
                }
                break;
        }
    }

    private void saveCsv() {
        newResultFile = getResultFile(".csv");
        if (newResultFile != null) {
            TextFile textFile = new TextFile(newResultFile);
            // On a write failure the partial file is deleted and an open-failure toast is shown.
            if (textFile.fillFromList(new Util(this).getCsvLines())) {
                finishNewFile();
            } else {
                // Erreur d'écriture
                textFile.deleteFile();
                showToast(R.string.file_open_failure);
            }
        } else {
            showRequestFailure("ExportActivity saveCsv");
        }
    }

}
