/*
 * Represents a result file in the file tree, either an ordinary result or, when built by
 * createResultContainer, the folder holding the result. Setting hasSpecialLayout on the container
 * changes four things: the line layout, a header string chosen by private or public status, a view
 * that is always drawn expanded, and a main command that does nothing inside ExportActivity.
 * Ordinary results defer to FileTreeObject, except that outside export the action menu gains a
 * display entry. The outline dialog is built each time from the file on disk: its type, size and
 * modification time.
 */
package symeto.planner.files;

import android.content.Context;
import android.view.Menu;
import android.view.View;

import java.io.File;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;

public class ResultFileObject extends FileTreeObject {
    private boolean hasSpecialLayout = false;

    // constructeur spécial pour le dossier contenant le résultat
    // supprime la gestion de sélection
    static ResultFileObject createResultContainer(int uid, File file, int fileType) {
        // The constructor leaves hasSpecialLayout false, so only this factory produces the
        // container variant.
        ResultFileObject o = new ResultFileObject(uid, file, fileType);
        o.hasSpecialLayout = true;
        return o;
    }

    ResultFileObject(int uid, File file, int fileType) {
        super(false, uid, file, fileType, FileDesc.RESULT);
    }

    private boolean isForExportFile(FilesListActivity activity) {
        return activity instanceof ExportActivity;
    }

    @Override
    void executeMainCommand(FilesListActivity activity) {
        // The container's main command is muted only in ExportActivity; ordinary results, and the
        // container in any other activity, keep the base behaviour.
        if( isForExportFile(activity)) {
            if( !hasSpecialLayout) {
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
    protected int getLayoutLine( Context context, int listWidth, boolean isExpanded) {
        if (hasSpecialLayout) {
            return R.layout.selectable_extended_line;
        }
        else {
            return super.getLayoutLine(context, listWidth, isExpanded);
        }
    }

    @Override
    protected int getHeaderId() {
        if( !hasSpecialLayout) {
            return super.getHeaderId();
        }
        // Reached only by the container, whose header depends on whether the file is private.
        return isPrivateFile() ? R.string.private_project_result : R.string.public_project_result;
    }

    /**
     * The expanded flag is replaced by hasSpecialLayout, so the container always draws expanded
     * and ordinary results never do.
     */
    @Override
    protected void fillView(View line, boolean isExpanded, boolean isSelected) {
        //noinspection ConstantConditions
        super.fillView(line, hasSpecialLayout, isSelected);
    }

    @Override
    public void onPrepareActionMenu(FilesListActivity activity, Menu menu) {
        // The display item is set before the base class prepares the rest of the menu, and only
        // outside the export screen.
        if( !isForExportFile(activity)) {
            updateMenuItem(menu, R.id.item_display, true, activity.getString(R.string.display));
        }
        super.onPrepareActionMenu( activity, menu);
    }

    private Outline getResultOutline(Context context) {
        Outline o = new Outline(FileDesc.RESULT);

        // lastModified is in milliseconds, so dividing by 60000 gives minutes since the epoch,
        // e.g. 120000 ms gives 2.
        int date = (int) (file.lastModified() / 60000);
        // Any file not recognised as PDF is labelled CSV, followed by the localized size label and
        // the formatted length.
        String s = (FilesUtil.isPdfFile(file) ? "PDF" : "CSV" ) + " - " + context.getString(R.string.size) + " " + FilesUtil.lengthText((int) file.length());
        o.setResultInfos( getFileName(), s, date);
        return o;
    }

    @Override
    void getAndShowOutline( FilesListActivity activity, int requestId, int okStringId) {
        FilesHelpers.showOutline( activity, getResultOutline( activity),
                requestId,activity.getString(R.string.outline_file) + " " + file.getName(), okStringId);
    }
}
