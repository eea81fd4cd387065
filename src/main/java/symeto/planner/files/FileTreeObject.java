package symeto.planner.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.commands.FileNameCommand;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.Preferences;
import symeto.planner.common.TextFile;

// Etend BaseFileObject pour les fichiers tree - base don un File et son uid
public abstract class FileTreeObject extends BaseFileObject
{
    /**
     * Replaced by the renamed file after a successful move or rename, so every later action uses
     * the new path.
     */
    File file;

    int fileCategory;

    /**
     * file must not be null here, since its name becomes the displayed name passed to the base
     * class.
     */
    FileTreeObject(boolean isLevel1, int uid, File file, int fileType, int fileCategory)
    {
        super(isLevel1,uid,file.getName(),fileType);

        this.file = file;
        this.fileCategory = fileCategory;
    }

    // ---------------------------
    // Implementations specifiques
    // ---------------------------

    // Chemin du fichier, null si absent
    String getPath()
    {
        return file == null ? null : file.getPath();
    }   // getPath

    // true si l'activité est en cours de pick d'un fichier
    private boolean isForPick(FilesListActivity activity)
    {
        return activity instanceof PickFileActivity;
    }

    // Message prépare avant affichage du menu d'action
    @Override
    public void onPrepareActionMenu(FilesListActivity activity, Menu menu)
    {
        boolean public_ok = activity.hasPublicAccess();

        // Items présents selon conditions
        updateItemVisibility(menu, R.id.item_private, !isPrivateFile()); // vers fichier privé
        updateItemVisibility(menu, R.id.item_public, public_ok && isPrivateFile()); // vers fichier public

        updateItemVisibility(menu, R.id.item_rename, true);
        updateItemVisibility(menu, R.id.item_export, true);
        updateItemVisibility(menu, R.id.item_mail_to, true);
        updateItemVisibility(menu, R.id.item_pick_ok, isForPick(activity));

        super.onPrepareActionMenu(activity, menu);  // Items par défaut
    }   // onPrepareActionMenu

    // Actions individuelles selon le raccourci numérique de l'item
    @Override void executeAction(FilesListActivity activity, MenuItem item)
    {
        Debug.trace("FileTreeObject executeAction title " + item.getTitle() + " num " + item.getNumericShortcut());
        // The menu items must carry these shortcut letters. Letters not listed here go to the base
        // class.
        switch(item.getNumericShortcut())
        {
            case 'V':    // Voir le fichier
                onDisplay(activity);
                break;

            case 'P':   // Vers privé
            case 'Q':   // Vers public
                // 'P' moves to the private area and 'Q' to the public one. The name is kept, and
                // only the target type changes, derived from fileCategory.
                processMoveOrRename(activity,
                        FileDesc.getMoveNewFileType(item.getNumericShortcut() == 'P', fileCategory), getFileName());
                break;

            case 'R':    // Rename dans même zone
                setupRename(activity);
                break;

            case 'F':    // Ficher d'export
                activity.prepareExporting(file,getFileTitle());
                break;

            case 'M':   // Transmettre par e-mail
                pickMailAdress(activity);
                break;

            // Pick confirmation first shows the outline with a transmit button. The result is
            // returned only from onCommandOk with PICK_OK_OUTLINE_COMMAND_REQ.
            case 'T':
                onPickOk(activity);
                break;

            // A null address and title give the generic send chooser instead of a mail.
            case 'E':
                exportFile(activity,null,null,file);
                break;

            default:
                super.executeAction(activity, item);
                break;
        }
    }   // executeAction

    String getFileTitle() { return getFileName(); }
    abstract void getAndShowOutline(FilesListActivity activity, int requestId, int okStringId);

    // Exécuté en cas de clic ou sélection via clavier
    @Override void executeMainCommand(FilesListActivity activity)
    {
        // In pick mode a click leads to the confirmation outline, not to display.
        if(isForPick(activity))
            onPickOk(activity);
        else
            onDisplay(activity);
    }   // executeMainCommand

    // Voir fichier
    @Override void onDisplay(FilesListActivity activity)
    {
        if(isResultFile())
        {   // Hérité de BaseFileObject
            // Result files that are not PDF are opened as CSV.
            if(FilesUtil.isPdfFile(file))
                FilesHelpers.displayPdf(activity, file);
            else
                FilesHelpers.displayCsv(activity, file);
        }
        else
            getAndShowOutline(activity,FilesListActivity.OUTLINE_COMMAND_REQ, 0);
    }   // onDisplay

    // Pick: transmettre identité
    private void onPickOk(FilesListActivity activity)
    {
        getAndShowOutline(activity, FilesListActivity.PICK_OK_OUTLINE_COMMAND_REQ, R.string.transmit);
    }   // onPickOK

    // ------
    // Rename
    // ------

    // Déplacement ou renommage du fichier
    private void processMoveOrRename
    (FilesListActivity activity,
     int newFileType,   // Défini par getMoveNewFileType ou getRenameNewFileType
     String newFileName)
    {
        // The object's fields are changed only on success. On failure the old file, name and type
        // stay valid.
        File newFile = FilesHelpers.processRename(activity, file, newFileName, newFileType);
        if(newFile != null)
        {   // Succès
            file = newFile;
            // Name and type must be updated before finishActionExpanding, because resortFilesMap
            // re-sorts the objects by their current keys.
            updateFileName(file.getName());
            setFileType(newFileType);
            activity.finishActionExpanding(
                    FilesListActivity.MODIFY_FILE_MOD,FilesListActivity.getFileTypeUid(newFileType));
        }
        else
            activity.showRequestFailure("FileTreeObject processMoveOrRename echec fileType "
                + getFileType() + " fileName " + getFileName() + " newName " + newFileName);
    }   // processMoveOrRename

    // Saisi d'un nouveau nom de fichier pour rename
    private void setupRename(FilesListActivity activity)
    {
        // Names are lowercased per target area, and the edit box receives them for its name
        // checks. The ArrayList is a copy, so the cached set is not handed over.
        int memArea = FileDesc.getRenameMemArea(getFileType());
        ArrayList<String> nameList = new ArrayList<>(activity.getAreaLoweredFileNames(memArea));
        Debug.trace("FileTreeObject setupRename fileName " + getFileName() + " nb existing " + nameList.size());
        FileNameCommand.showEditBox(activity, FilesListActivity.RENAME_FILE_REQ, getFileName(), renameMsg(activity), nameList);
    }   // setupRename

    protected String renameMsg(Context context)
    {
        return context.getString(R.string.rename_file, getFileName());
    }

    // ---------
    // Exporting
    // ---------

    // Saisie de l'adresse mail, proposée par défaut depuis les préférences
    private void pickMailAdress(FilesListActivity activity)
    {
        SimpleEditCommand.showEditBox(
                activity,
                FilesListActivity.MAIL_ADRESS_REQ,
                FilesListActivity.MAIL_ADRESS_REQ,
                Preferences.getPrefs(activity).getMailAdress(activity),
                R.string.e_mail_adress,
                null,
                true);
    }   // pickMailAdress

    // Fin des fragments de commande
    @Override
    public void onCommandOk(FilesListActivity activity, int reqArg, Object data)
    {
        // Request codes not listed here are ignored.
        switch(reqArg)
        {
            case FilesListActivity.PICK_OK_OUTLINE_COMMAND_REQ:
                onPickConfirmed(activity);
                break;

            case FilesListActivity.DELETE_CONFIRMATION_REQ:
                boolean ok = TextFile.deleteFile(file);
                Debug.trace("FileTreeObject onCommandOk delete");
                finish(activity, ok, FilesListActivity.DELETE_FILE_MOD);
                break;

            case FilesListActivity.MAIL_ADRESS_REQ:	// Adresse d'envoi mail
                // For mail address and rename requests, data is the text typed in the edit box.
                String mailAdress = ((String)data);
                processMailTo(activity,mailAdress);
                break;

            case FilesListActivity.RENAME_FILE_REQ:
                processMoveOrRename(activity,FileDesc.getRenameNewFileType(getFileType()),(String)data);
                break;
        }
    }   // onCommandOk

    // Retourne l'uri du fichier choisi à l'appelant et termine
    private void onPickConfirmed(FilesListActivity activity)
    {
        Uri uri =  FilesHelpers.getUriForFile(activity, file);
        Intent intent = new Intent();
        intent.setData(uri);
        // Gives the calling app read access to the returned URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }   // onPickConfirmed

    // Transmission par mail
    private void processMailTo(FilesListActivity activity, String mailAdress)
    {
        String title = activity.getString(
                isDataFile() ? R.string.mail_data_file : R.string.mail_result_file, file.getName());
        Debug.trace("FilesTreeObject processMailTo adress " + mailAdress + " subject " + title);
        exportFile(activity,mailAdress,title,file);
        // Stored so that the next pickMailAdress proposes this address by default.
        Preferences.getPrefs(activity).saveMailAdress(activity,mailAdress); // Dernière adresse mémorisée
    }   // processMailTo

    // Toute transmission d'un fichier
    private void exportFile
        (FilesListActivity activity, String email, String title, File file)
    {
        if(!FilesHelpers.sendOrMailTo(activity, email, title, file))
            activity.showRequestFailure("exportFile");
    }   // exportFile

    @Override int getFileLength() { return (int)file.length(); }
}
