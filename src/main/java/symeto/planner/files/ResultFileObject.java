package symeto.planner.files;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import java.io.File;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;

/**
 * Result file entry. A container built by createResultContainer uses the extended line and a
 * private or public header, and it has no main action in the export list.
 */
public class ResultFileObject extends FileTreeObject {
    private boolean haSpecialLayout = false;

    // constructeur spécial pour le dossier contenant le résultat
    // supprime la gestion de sélection
    static ResultFileObject createResultContainer(int id, File f, int pos) {
        ResultFileObject o = new ResultFileObject(id, f, pos);
        // This is the only place the flag is set; the plain constructor leaves it false.
        o.haSpecialLayout = true;
        return o;
    }

    ResultFileObject(int idFiltre, File f, int pos) {
        super(false, idFiltre, f, pos, 8);
    }

    private boolean isForExportFile(FilesListActivity activity) {
        return activity instanceof ExportActivity;
    }

    @Override
    void executeMainCommand(FilesListActivity activity) {
        if( isForExportFile(activity)) {
            // In the export list the container ignores its main command. Everywhere else it acts
            // as a normal entry.
            if( !haSpecialLayout) {
                super.executeMainCommand(activity);
            }
            else {
                Debug.trace("ResultFileObject executeMainCommand pas d'action");
            }
        }
        else {
            super.executeMainCommand(activity);
        }
    }

    @Override
    protected int getLayoutLine( Context context, int specialFileId, boolean selected) {
        if (haSpecialLayout) {
            return R.layout.selectable_extended_line;
        }
        else {
            return super.getLayoutLine(context, specialFileId, selected);
        }
    }

    @Override
    protected int getHeaderId() {
        if( !haSpecialLayout) {
            return super.getHeaderId();
        }
        return isPrivateFile() ? R.string.private_project_result : R.string.public_project_result;
    }

    /**
     * The selected flag is replaced by haSpecialLayout, so the container always draws as selected
     * and ordinary results never do.
     */
    @Override
    protected void fillView(View line, boolean selected, boolean oddLine) {
        //noinspection ConstantConditions
        super.fillView(line, haSpecialLayout, oddLine);
    }

    @Override
    public void onPrepareActionMenu(FilesListActivity activity, Menu menu) {
        if( !isForExportFile(activity)) {
            updateMenuItem(menu, R.id.item_display, true, activity.getString(R.string.display));
        }
        super.onPrepareActionMenu( activity, menu);
    }

    private Outline getResultOutline(Context context) {
        Outline o = new Outline(8);

        // Modification time in whole minutes since 1970, and a missing file gives 0. Example: 1
        // 700 000 000 000 ms gives 28 333 333.
        int date = (int) (file.lastModified() / 60000);
        // Any file that is not PDF is labelled CSV.
        String s = (FilesUtil.isPdfFile(file) ? "PDF" : "CSV" ) + " - " + context.getString(R.string.size) + " " + FilesUtil.lengthText((int) file.length());
        o.setResultInfos( getFileName(), s, date);
        return o;
    }

    @Override
    void getAndShowOutline( FilesListActivity activity, int x, int y) {
        FilesHelpers.showOutline( activity, getResultOutline( activity),
                x,activity.getString(R.string.outline_file) + " " + file.getName(), y);
    }
}
