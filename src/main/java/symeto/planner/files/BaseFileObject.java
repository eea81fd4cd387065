/*
 * Represents a file entry in a selectable tree, holding a name and an integer type whose meaning
 * (private, result, data, old area) is looked up in FileDesc. Subclasses supply the length and the
 * display action. The base class chooses the icon, marks odd types with an asterisk in the display
 * text, and runs the View and Delete actions. Delete asks for confirmation through
 * FilesListActivity, and the outcome is reported back through finish. Ordering and equality go by
 * type pair, then by lowercase display name. getKeyObject builds an instance that carries only a
 * type.
 */
package symeto.planner.files;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import symeto.planner.R;
import symeto.planner.adapters.TreeSelectable;
import symeto.planner.commands.ConfirmCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.Shared;

public abstract class BaseFileObject extends TreeSelectable implements Comparable<BaseFileObject> {

    private String fileName;
    // Type de fichier, voir 'getFileType' dans la classe FileDesc
    private int fileType;

    BaseFileObject(boolean isLevel1, int uid, String name, int type) {
        super(isLevel1, uid);
        fileName = name;
        fileType = type;
    }

    @Override
    public int getLineIconId(boolean expanded) {
        // Result types get a PDF or CSV icon depending on the file name, and every other type gets
        // the XML icon.
        return isResultFile() ? FilesUtil.isPdfFile(fileName)
                ? R.mipmap.pdf : R.mipmap.csv : R.mipmap.xml;
    }

    int getFileType() {
        return fileType;
    }

    void setFileType(int type) {
        fileType = type;
    }

    boolean isPrivateFile() {
        return FileDesc.isPrivateFile(fileType);
    }

    boolean isResultFile() {
        return FileDesc.isResultFile(fileType);
    }

    boolean isDataFile() {
        return FileDesc.isDataFile(fileType);
    }

    @Override
    public CharSequence getText(Context ctx, boolean expanded) {
        return getDisplayText(getFileLength());
    }

    String getFileName() {
        return fileName;
    }

    void updateFileName(String name) {
        fileName = name;
    }

    boolean isOldAreaFile() {
        // Un type impair correspond à la zone "ancienne".
        // Voir getFileType dans la classe FileDesc
        return fileType % 2 == 1;
    }

    String getDisplayName() {
        boolean isOldFile = isOldAreaFile();
        // Example: "plan.xml" of type 5, which is odd and so in the old area, displays as
        // "plan.xml*".
        return getFileName() + (isOldFile ? '*' : "");
    }

    CharSequence getDisplayText(int fileLength) {
        return FilesUtil.fileText(getDisplayName(), fileLength);
    }

    public int getMenuId() {
        return R.menu.files_menu;
    }

    void executeMainCommand(FilesListActivity fileList) {
        // Ne rien faire
    }

    public void  onPrepareActionMenu(FilesListActivity fileList, Menu menu)  {
        updateItemVisibility(menu, R.id.item_display, true);
        updateItemVisibility(menu, R.id.item_delete, true);
    }

    void executeAction(FilesListActivity fileList, MenuItem item) {
        Debug.trace("FileTreeObject executeAction title " + item.getTitle()
                + " numeric " + item.getNumericShortcut());
        // The numeric shortcut picks the action: 'V' displays the file and 'D' asks to confirm
        // deletion. Any other shortcut does nothing.
        switch (item.getNumericShortcut()) {
            case 'V' :
                onDisplay(fileList);
                break;
            case 'D' :
                showConfirmDelete(fileList);
        }
    }

    abstract int getFileLength();

    abstract void onDisplay(FilesListActivity fileList);

    void showConfirmDelete(FilesListActivity fileList) {
        showConfirm(fileList, R.string.conf_del_file, getFileName(), FilesListActivity.DELETE_CONFIRMATION_REQ);
    }

    protected static void showConfirm(FilesListActivity fileList, int msgId, String param, int cmdCode) {
        // The keys "Msg" and "Key title" pass the file name and the message id to ConfirmCommand.
        // cmdCode, DELETE_CONFIRMATION_REQ for a deletion, identifies the request.
        Bundle bundle = new Bundle();
        bundle.putString("Msg", param);
        bundle.putInt("Key title", msgId);
        fileList.showCommandFragment(new ConfirmCommand(), cmdCode, bundle);
    }

    public void onCommandOk(FilesListActivity fileList, int cmdCode, Object obj) {
    }

    void finish(FilesListActivity fileList, boolean success, int operation) {
        // On success the list activity is told which operation finished on this object. On failure
        // only a generic request failure is shown.
        if (success) {
            fileList.finishAction(operation, this);
        }
        else {
            fileList.showRequestFailure("FileTreeObject finish");
        }
    }

    String getCompareText() {
        String value = getDisplayName();
        return value == null ? null : value.toLowerCase();
    }

    public int compareTo(BaseFileObject obj) {
        // Example: types 6 and 8 fall in different pairs (6/2 = 3, 8/2 = 4), so the result is 6 -
        // 8 = -2 whatever the names. Types 8 and 9 share pair 4, so their lowercase display names
        // decide.
        int rc = fileType - obj.fileType;
        if (fileType / 2 != obj.fileType / 2) {
            // Les types 2k et 2k + 1 forment un couple; les couples différents sont classés par type
            return rc;
        }
        // Dans un couple de 2 types, classement par ordre alphabétique des noms des fichiers
        rc = Shared.compare(getCompareText(), obj.getCompareText());
        if (rc != 0) {
            return rc;
        }
        // Equal names within a pair: the even type sorts before the odd one, for example 8 before
        // 9.
        return fileType - obj.fileType;
    }

    public boolean equals(Object obj) {
        // Equality follows compareTo, so two distinct objects with the same type and the same
        // display name, ignoring case, are equal.
        return (obj instanceof BaseFileObject) && compareTo((BaseFileObject) obj) == 0;
    }

    @Override
    public int getActionTitle() {
        return 0;
    }

    /**
     * Its overrides return null for the name, display name and text, return zero for the length,
     * and do nothing on display.
     */
    static BaseFileObject getKeyObject(int fileType) {
    // Un objet avec le fileType passé en paramètre
        return new BaseFileObject(false, 0, null, fileType) {

            @Override
            String getFileName() {
                return null;
            }

            @Override
            String getDisplayName() {
                return null;
            }

            @Override
            int getFileLength() {
                return 0;
            }

           @Override
           protected void onDisplay(FilesListActivity fileList) {
                // Ne rien faire
            }

            @Override
            public CharSequence getText(Context ctx, boolean expanded) {
                return null;
            }
        };
    }

}
