/*
 * Base activity for the file list screens. It scans the private directory and, when public access
 * is granted, the public and old public directories, wraps each file in an object built by the
 * subclass's getFileObject, and keeps all of them in one sorted set. Subclasses build the tree
 * from that set through populate, one titled sublist per pair of file types. Row menus, clicks and
 * fragment results are forwarded to the row's BaseFileObject, which calls finishAction or
 * finishActionExpanding back to refresh, reorder or reload the set. Export copies a file into a
 * user-created document through an activity result launcher, keeping the source path across
 * recreation.
 */
package symeto.planner.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.adapters.SimpleTextAdapter;
import symeto.planner.adapters.TreeAdapterInterface;
import symeto.planner.adapters.TreeBase;
import symeto.planner.adapters.TreeBaseTitle;
import symeto.planner.adapters.TreeMngr;
import symeto.planner.adapters.TreeSimpleText;
import symeto.planner.common.Debug;
import symeto.planner.common.TextFile;
import symeto.planner.common.Util;

// Base abstraite des activités de liste de fichiers (internes, externes privés et publics)
// Les fichiers ont BaseFileObject comme instances et sont affichés en sous-listes par fileType
abstract public class FilesListActivity extends SelectablesListActivity
{
    /**
     * Public and old public directories stay null unless checkPublicAccess found read/write
     * access; the private one is null when external files cannot be reached.
     */
    private File privateDirectory, publicDirectory, oldPublicDirectory;
    private boolean canAccessPublic;

    /**
     * Request codes routed to the row object's onCommandOk; each must be distinct so the object's
     * switch picks the right branch.
     */
    static final int RENAME_FILE_REQ = 208;
    static final int MAIL_ADRESS_REQ=4;
    static final int DELETE_CONFIRMATION_REQ=203;
    static final int OUTLINE_COMMAND_REQ = 206;
    static final int PICK_OK_OUTLINE_COMMAND_REQ = 212;
    /**
     * Results passed to finishAction: 4 removes the object from the set, 8 rebuilds the set
     * because a file's name and type changed.
     */
    static final int DELETE_FILE_MOD = 4;   // Un fichier supprimé
    static final int MODIFY_FILE_MOD = 8;   // Un fichier modifié de nom avec ou sans move

    private ActivityResultLauncher<Intent> exportLauncher; // Création du document d'export
    /**
     * Kept in the saved state so the launcher callback still knows the source file if the activity
     * was recreated while the document picker was open.
     */
    private String fileToExportPath;   // Chemin du fichier en cours d'export

    /**
     * Sorted with subSet ranges by file type in getObjectsSet, so each pair of types forms one
     * contiguous run.
     */
    private TreeSet<BaseFileObject> allFileObjects; // Tous fichiers existants

    // Noms de fichiers en minuscules par zone, calculés à la demande
    private TreeSet<String> privateDataFileNames,publicDataFileNames,internalDataFileNames;

    /**
     * Reset to 100000 by fillFilesMaps; nextFileObjectUid pre-increments, so the first file object
     * after a reload gets 100001.
     */
    private int nextFileUid;

    // ----------------------
    // Initialisations et fin
    // ----------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created during onCreate, before prepareExporting can launch it from the action menu.
        exportLauncher = createExportLauncher(); // Utilisé pour menu action export

        // Répertoires, via Util.canReadWritePublic
        // -----------------------------------------
        checkPublicAccess();
        privateDirectory = TextFile.getExtPrivateDirectory(this);

        if(savedInstanceState != null)
        {
            fileToExportPath = savedInstanceState.getString("Export path");
        }
        // Selection is cleared only on a fresh start; after recreation the restored selection is
        // kept.
        fillFilesMaps(savedInstanceState == null);

    }   // onCreate

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(fileToExportPath != null)
            outState.putString("Export path", fileToExportPath);
    }   // onSaveInstanceState

    private void clearDataFileNames()
    {
        privateDataFileNames = null;
        publicDataFileNames = null;
        internalDataFileNames = null;
    }

    @Override
    protected void startActivity(Bundle savedInstanceState)
    {
        Debug.trace("FilesListActivity startActivity");
        // The list is filled here rather than in onCreate so that the set built there exists
        // before the tree is populated.
        fillNewList(); // Après onCreate
        super.startActivity(savedInstanceState);
    }

    // Expand des objects externes
    @Override
    protected int[] getInitialExpanded()
    {
        // Uids 3 and 5, matching the title rows populate gives to file types 2 and 4, so those two
        // sublists open first.
        return new int[] { getFileTypeUid(2), getFileTypeUid(4)};
    }

    // Répertoires publics seulement si l'accès public est autorisé
    void checkPublicAccess()
    {
        canAccessPublic = Util.canReadWritePublic(this);
        publicDirectory = canAccessPublic ? TextFile.getExtPublicDirectory(this) : null;
        oldPublicDirectory = canAccessPublic ? TextFile.getOldExtPublicDirectory(this) : null;
    }   // checkPublicAccess

    // Si false, pas d'accès aux fichiers publics
    boolean hasPublicAccess() { return canAccessPublic; }

    // ---------------
    // Implémentations
    // ---------------
    @Override
    protected TreeAdapterInterface getAdapter(TreeMngr mngr)
    {
        return new SimpleTextAdapter(getList(), mngr);
    }   // getAdapter

    // Lignes de niveau 1 sur valeur ou texte (non selectable)
    private void addLevel1Text(int titleId , String text, int uid)
    {
        TreeBaseTitle rootTitle = new TreeBaseTitle(uid,0,titleId,text);
        addObject(rootTitle);
    }

    File getExtDirectory(int fileType)
    {
        // Internal data files have no directory here; otherwise the private or public directory is
        // chosen by type.
        if(FileDesc.isInternalDataFile(fileType))
            return null;
        return FileDesc.isPrivateFile(fileType) ? privateDirectory : publicDirectory;
    }   // getExtDirectory

    // Accès aux fichiers externes si le répertoire privé existe
    boolean canAccessExtFiles()
    {
        return privateDirectory != null;
    }

    void addToMap(BaseFileObject fileObject)
    {
        allFileObjects.add(fileObject);
    }   // addToMap

    // ---------------------
    // Gestion des fichiers: fileType et comptage
    // ---------------------

    // Remplissage de la liste globale depuis le répertoire privé puis, si autorisé, les répertoires publics
    protected void fillFilesMaps(boolean resetSelection)
    {
        allFileObjects = new TreeSet<>();
        clearDataFileNames();
        // Uid counter restarts with each full reload, so file objects get fresh uids each time the
        // set is rebuilt.
        nextFileUid = 100000;
        if(resetSelection)
            clearSelection(false);
        if(canAccessExtFiles())
        {
            // Private files are scanned first, public ones only when both the private directory
            // and public access exist; each directory gets its own area code for getFileObject.
            addFiles(privateDirectory.listFiles(), 1);

            if(hasPublicAccess())
            {
                if(publicDirectory != null)
                    addFiles(FilesUtil.listFiles(publicDirectory), 2);
                if(oldPublicDirectory != null)
                    addFiles(FilesUtil.listFiles(oldPublicDirectory), 5);
            }
        }
        else
            showToast(R.string.no_files_access);
    }   // fillFilesMaps

    /**
     * The type argument is not used in the computation; uids are unique only within one fill of
     * the set.
     */
    int nextFileObjectUid(int fileType) { return ++nextFileUid; }

    // Ajout dans la liste globale d'un objet par fichier, créé par getFileObject
    void addFiles(File[] files, int areaType)
    {
        // A null array, as listFiles gives for an unreadable directory, adds nothing; null entries
        // and files for which getFileObject returns null are also skipped.
        if(files != null)
        {
            Debug.trace("FileListActivity addFiles nb " + files.length + " areaType " + areaType);
            for (File file : files)
            {
                if(file != null)
                {
                    FileTreeObject fileObj = getFileObject(file,areaType);
                    if(fileObj != null)
                        addToMap(fileObj);
                }
            }
        }
        else
            Debug.trace("FileListActivity addFiles files null  areaType " + areaType);
    }   // addFiles

    // Reclassement de la liste globale après modification des clés
    private void resortFilesMap()
    {
        clearSelection(false);
        clearDataFileNames();
        Collection<BaseFileObject> oldSet = allFileObjects;

        // A TreeSet does not move an element whose sort keys changed after insertion, so every
        // object is re-added into a new set to take its new position.
        allFileObjects = new TreeSet<>();
        if(oldSet != null)
        {
            for (BaseFileObject obj : oldSet) allFileObjects.add(obj);
        }
    }   // resortFilesMap

    // Liste effective
    @Override
    protected void populateTree()
    {
        int size = populateForFiles();

        // With no file in any sublist a single placeholder line is shown instead of an empty tree.
        if (size == 0)
            addObject(new TreeSimpleText(true, 0, 0, "*** " + getString(R.string.no_files) + " ***"));
    }   // populateTree

    protected abstract int populateForFiles();

    // Cas par défaut: population fichiers de donnée externes
    int addExtDataFiles()
    {
        // Data files as two pairs, types 2/3 and 4/5; addResultFiles does the same for 6/7 and
        // 8/9.
        return populate(R.string.private_project_files, 2) + populate(R.string.public_project_files, 4);
    }   // addExtDataFiles

    // Résultats externes
    int addResultFiles()
    {
        return populate(R.string.private_result_files,6) + populate(R.string.public_result_files,8);
    }

    // Sous-liste des fileType de la paire commençant au fileType pair
    SortedSet<BaseFileObject> getObjectsSet(int fileType)
    {
        // Rounds down to the even type: 3 gives 2, so the range runs from the key of type 2
        // inclusive to the key of type 4 exclusive and covers types 2 and 3.
        int lowerType = fileType - (fileType % 2);
        BaseFileObject key1 = BaseFileObject.getKeyObject(lowerType);
        BaseFileObject key2 = BaseFileObject.getKeyObject(lowerType + 2);

        return allFileObjects.subSet(key1,key2);
    }   // getObjectsSet

    TreeSet<BaseFileObject> getAllFileObjects()
    {
        return allFileObjects;
    }   // getAllFileObjects

    SortedSet<BaseFileObject> getSetToList(int fileType) { return getObjectsSet(fileType); }

    // Population d'une ligne en entête
    int populate(int titleId, int fileType)
    {
        // Subclasses may override getSetToList to filter; the title count is taken from the
        // returned set.
        Set<BaseFileObject> fileSet = getSetToList(fileType);
        int size = fileSet.size();
        if(size > 0)
        {
            // The title uid equals getFileTypeUid(fileType), so expanding by type uid opens this
            // sublist.
            addLevel1Text(titleId, Integer.toString(size), getFileTypeUid(fileType));
            for(BaseFileObject fileObj : fileSet)
            {
                addObject(fileObj);
            }
        }
        return size;
    }   // populate

    // Noms de l'aire
    // --------------

    // Tests d'unicité: 0 interne, 1 privé, 2 public, null sinon
    TreeSet<String> getAreaLoweredFileNames(int memArea)
    {
        // Each cached set lives until clearDataFileNames, which reload, resort and delete call, so
        // the next request rescans the area.
        switch(memArea)
        {
            case 0:
                if(internalDataFileNames == null)
                {
                    internalDataFileNames = new TreeSet<>();
                    String[] names = fileList();
                    if(names != null)
                    {
                        for (String name : names)
                        {
                            // Internal files come from the context's private storage list;
                            // lowercasing lets name checks ignore case.
                            internalDataFileNames.add(name.toLowerCase());
                        }
                    }
                }
                return internalDataFileNames;

            case 1:
                if(privateDataFileNames == null)
                    privateDataFileNames = getLoweredFileNames(privateDirectory.listFiles());
                return privateDataFileNames;
                    
            case 2:
                if(publicDataFileNames == null)
                    publicDataFileNames = getLoweredFileNames(publicDirectory.listFiles());
                return publicDataFileNames;
        }
        return null;
    }   // getAreaLoweredFileNames

    // listFiles commun aux ext privé et publics
    private TreeSet<String> getLoweredFileNames(File[] files)
    {
        TreeSet<String> names = new TreeSet<>();
        if(files != null)
        {
            for (File file : files)
            {
                // Directories are skipped so only plain file names count as taken.
                if(file.isFile())
                    names.add(file.getName().toLowerCase());
            }
        }
        return names;
    }   // getLoweredFileNames


    // Lecture fichier
    // ---------------

    InputStream getInputStream(File file)
    {
        // Returns null when the file cannot be opened; the caller must check and owns the stream's
        // closing.
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
        }
        catch (Exception e)
        {
            Debug.warning("FileListActivity getInputStream Exception " + e.getLocalizedMessage());
        }
        return inputStream;
    }   // getInputStream

    // Surcharges dans les classes dérivées
    // ---------------------
    protected abstract FileTreeObject getFileObject(File file, int areaType);


    // ---------
    // Tool menu
    // ---------

    @Override
    protected int getMenuId()
    {
        return R.menu.help_menu;
    }

    @Override
    protected boolean isForProject()
    {
        return false;
    }

    // Actions d'une ligne
    // -------------------

    public void finishAction(int result, BaseFileObject fileObject)
    {
        switch(result)
        {
            // Full reload from disk, then a new tree; used when files may have been added or
            // removed outside the set.
            case 7:
                fillFilesMaps(true);
                replaceList();
                break;

            case MODIFY_FILE_MOD:
                resortFilesMap();
                replaceList();
                break;

            // No break: after the object is removed and caches cleared, execution continues into
            // case 3 to replace the list.
            case DELETE_FILE_MOD:
                allFileObjects.remove(fileObject);
                clearDataFileNames();
                clearSelection(false);

            case 3:
                replaceList();
                break;

            case 2:
                refreshLines();
                break;
        }
    }   // finishAction

    // Idem finishAction, en dépliant la sous-liste donnée
    void finishActionExpanding(int result, int uidToExpand)
    {
        switch(result)
        {
            case MODIFY_FILE_MOD:
                resortFilesMap();
                replaceListExpanding(uidToExpand);
                break;

            // No break: after a full reload the list is replaced with the requested sublist
            // expanded, as in case 3.
            case 7:
                fillFilesMaps(true);
            case 3:
                replaceListExpanding(uidToExpand);
                break;
        }
    }   // finishActionExpanding

    private BaseFileObject getFileObject(TreeBase object)
    {
        try
        {
            // A row that is not a file object, such as a title line, fails the cast and yields
            // null, which each caller below reports instead of dispatching.
            return (BaseFileObject)object;
        }
        catch (ClassCastException e)
        {
            Debug.error("FileListActivity getFileObject ClassCastException " + e.getLocalizedMessage());
            return null;
        }
    }   // getFileObject

    @Override
    protected void onObjectPrepareActionMenu(TreeBase object, Menu menu)
    {
        BaseFileObject file = getFileObject(object);
        if(file != null)
            file.onPrepareActionMenu(this,menu);
        else
            Debug.error("FilesListActivity onObjectPrepareActionMenu fileObject null");
    }   // onObjectPrepareActionMenu

    @Override
    protected void executeObjectAction(TreeBase obj, MenuItem menuItem)
    {
        Debug.trace("FileListActivity executeObjectAction action " + menuItem.getTitle() + " numeric "
                + menuItem.getNumericShortcut());
        BaseFileObject file = getFileObject(obj);
        if(file == null)
            showRequestFailure("FilesListActivity executeActionOject fileObject null");
        else
            file.executeAction(this,menuItem);
    }   // executeObjectAction

    @Override
    protected void executeObjectMainCommand(TreeBase obj)
    {
        BaseFileObject file = getFileObject(obj);
        if(file != null)
            file.executeMainCommand(this);
        else
            showRequestFailure("FileListActivity executeObjectMainCommand fileObject null");
    }   // executeObjectMainCommand

    @Override
    protected void onObjectCommandOk(TreeBase obj, int reqArg, Object data)
    {
        BaseFileObject file = getFileObject(obj);
        if(file == null)
            showRequestFailure("FilesListActivity onObjectCommandOk fileObject null");
        else
            file.onCommandOk(this,reqArg,data);
    }   // onObjectCommandOk


    // Sous ensembles pour édition mutuelle
    // ------------------------------------

    boolean hasSameOrUpperEdition(int fileType, String projName, int projEdition, BaseFileObject skipObject)
    {
        SortedSet<BaseFileObject> set
             = getObjectsSet(fileType);

        for(BaseFileObject obj : set)
        {
            if(obj != skipObject)	// Celui en cours de test
            {
                // Every object in the pair set must implement DataFilesInterface, otherwise this
                // cast throws.
                DataFilesInterface dataFile = (DataFilesInterface)obj;
                // True for the same project name at an equal or higher edition: testing edition 3
                // matches an existing edition 3 or 4, not 2.
                if(projName.equals(dataFile.getProjName()) && (projEdition <= dataFile.getProjEdition()))
                    return true;
            }
        }
        return false;
    }   // hasSameOrUpperEdition

    // Export
    // ------

    void prepareExporting(File file, String fileTitle)
    {
        // Stored before launching because the result arrives in the launcher callback, which only
        // has the created URI.
        fileToExportPath = file.getPath();
        String mimeType = FilesUtil.getMimeType(file.getName());
        Debug.trace("FileListActivity prepareExporting mime " + mimeType + " path " + fileToExportPath + " title " + fileTitle);

        Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
        exportIntent.setType(mimeType);
        exportIntent.putExtra(Intent.EXTRA_TITLE, fileTitle);
        exportLauncher.launch(exportIntent);
    }   // prepareExporting

    private ActivityResultLauncher<Intent> createExportLauncher()
    {
        return createIntentLauncher(result ->
        {
            boolean success = false;
            // The result is a failure unless the code is RESULT_OK and both the intent and its URI
            // exist, so cancelling the picker also reports a failure.
            Intent resultIntent = result.getData();	// Null si annulation
            if ((result.getResultCode() == Activity.RESULT_OK) && (resultIntent != null))
            {
                Uri createdUri = resultIntent.getData();
                if (createdUri != null)
                    success = exportFile(createdUri, fileToExportPath);
            }
            if (!success)
                showRequestFailure("FileListActivity echec exportFile pour path " + fileToExportPath);
        });
    }   // createExportLauncher

    // Copie du fichier à exporter vers le document créé
    private boolean exportFile(Uri createdUri, String fileToExportPath)
    {
        try
        {
            // Writes into the document the user just created; any exception or failed copy returns
            // false and the callback reports it.
            OutputStream outputStream = getContentResolver().openOutputStream(createdUri);
            if (TextFile.copyToStream(fileToExportPath, outputStream))
                return true;
        }
        catch (Exception e)
        {
            Debug.error("FileListActivity exportFile Exception pour created uri " + e.getLocalizedMessage());
        }
        return false;
    }   // exportFile

    // Obtention d'un Uid de sous-file List
    public static int getFileTypeUid(int fileType)
    {
        // Uid of the sublist title for a type: type 2 gives 3, the value used both by populate and
        // when expanding after a move.
        return fileType + 1;
    }
}   // FilesListActivity
