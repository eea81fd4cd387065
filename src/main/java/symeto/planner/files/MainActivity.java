/*
 * Lists the planner's project files and drives creating, importing and opening projects, then
 * hands the loaded project to CentralActivity for editing. Opening takes two steps: an outline of
 * the file is shown under a request code, and when the user confirms, processCommandOk or
 * MainFileObject.onCommandOk imports the stream. A clean import runs processCompute, whose
 * afterCompute launches the central editor. For imports from the launching intent or the document
 * picker, uri, uriName and isXmlImport are kept in fields and saved with the instance state,
 * because the confirmation arrives later in a separate callback. Every launcher result reloads the
 * file list.
 */
package symeto.planner.files;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.central.CentralActivity;
import symeto.planner.central.PrefsActivity;
import symeto.planner.central.SettingsActivity;
import symeto.planner.commands.ConfirmCommand;
import symeto.planner.commands.DateCommand;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.Outline;
import symeto.planner.model.Projet;
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.root.Global;

public class MainActivity extends FilesListActivity {
    /**
     * Created in onCreate and kept for the activity's lifetime; each callback refreshes this
     * screen after the launched activity returns.
     */
    private ActivityResultLauncher<Intent>  editLauncher,exportLauncher, importLauncher;
    /**
     * Format requested by the last picker launch; the import callback reads it because the
     * returned Intent does not carry it.
     */
    private boolean isXmlImport;
    /**
     * Document being imported, from the launching intent or the picker; openUriProject reopens it
     * after the outline is confirmed, so it must survive recreation.
     */
    private Uri uri;
    /**
     * Display name of the imported document with the expected extension ensured; used as the file
     * name for importStream and in error messages.
     */
    private String uriName;

    @Override
    protected boolean isForProject() { return Global.getProjetItem() != null; }
    @Override // FilesListActivity
    protected int getLayoutId() { return R.layout.activity_main; }
    @Override // FilesListActivity
    protected int getMenuId() { return R.menu.planner_menu; }
    @Override
    protected String getActionBarTitle() { return getString(R.string.app_name); }

    @Override // AppCompatActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editLauncher = createEditLauncher();
        exportLauncher = createExportLauncher();
        importLauncher = createImportLauncher();
        // Only on first creation are permissions requested and the intent data read; on recreation
        // the pending import state is restored instead, so a rotation does not import the intent
        // URI again.
        if (savedInstanceState == null) {
            checkPermissions();
            uri = getIntent().getData();

        }else {
            uri = savedInstanceState.getParcelable("Uri key");
            uriName = savedInstanceState.getString("Uri name key");
            isXmlImport = savedInstanceState.getBoolean("Xml import");
        }
        // The result defaults to cancelled, which is what the caller gets when uriFinish closes
        // the activity.
        setResult(RESULT_CANCELED);
        setActionBarIcon(R.mipmap.ic_launcher);
        loadAdsWithConsent(savedInstanceState == null);
        startActivity(savedInstanceState);
        // A MIME type that FilesUtil does not recognise as MPP is treated as XML. The import is
        // posted to activityFrame so it runs after onCreate has finished, from the view's message
        // queue.
        if ((savedInstanceState == null) && uri != null) {
            String mime = getContentResolver().getType(uri);
            boolean isXml = !FilesUtil.isMppMime(mime);
            Debug.trace("MainActivity onCreate mime " + mime + " isXml " + isXml);
            activityFrame.post(() -> importUriProject(uri, isXml, true));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match the ones read back in onCreate.
        outState.putString("Uri name key", uriName);
        outState.putParcelable("Uri key",uri);
        outState.putBoolean("Xml import",isXmlImport);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void fillFilesMaps(boolean resetSelection) { // install files and internal files
        super.fillFilesMaps(resetSelection);
        InternalFileObject.fillForInternalFiles(this,true);
    }

    @Override
    protected FileTreeObject getFileObject(File file, int areaType) {
        // checkForRetain returns null for files that are not to be listed, and those are skipped.
        FileDesc fileDesc = FilesUtil.checkForRetain(file, 7);
        if (fileDesc == null) return null;
        int fileType = fileDesc.getFileType(areaType);
        return new MainFileObject(nextFileObjectUid(fileType),file, fileType,fileDesc);
    }

    @Override
    protected int populateForFiles() {
        return populate(R.string.internal_data_files, 0)
                + addExtDataFiles()
                + populate(R.string.private_msp_projects, 10)
                + populate(R.string.public_msp_projects, 12);
    }

    /**
     * Names are lowercased so that later duplicate checks ignore case, and the TreeSet drops
     * repeats. Each file object is cast to DataFilesInterface, so every listed object must
     * implement it.
     */
    TreeSet<String> getLoweredProjectNames() {
        TreeSet<String> names = new TreeSet<>();
        for (BaseFileObject object : getAllFileObjects()) {
            String name = ((DataFilesInterface) object).getProjName();
            names.add(name.toLowerCase());
        }
        return names;
    }
    @Override
    protected void okClicked() {
        Debug.trace("MainActivity okClicked");
        clearSelection(true);
        TreeSet<String> names = getLoweredProjectNames();
        SimpleEditCommand.showEditBoxNoModTitle(this,
                1009,0, ProjectUtil.getNewName(this,names),
                R.string.project_name,names,null,true);
    }

    @Override
    protected boolean canClickOk() { return true; }

    @Override
    protected void processCommandOk(int code,Object value,Bundle bundle) {
        switch (code) {
            // The name travels in args and comes back as the bundle for code 1010; the proposed
            // begin date is one more than today's date value.
            case 1009: // nom du projet saisi
                String name = (String) value;
                Bundle args = new Bundle();
                args.putString("Key extra",name);
                DateCommand.showDateBox(this, 1010,
                                        LocalCalendar.getDateNow()+1,0,47481,
                                        R.string.beginDate,args,true);
                break;
            case 1010: // date de début saisie
                // Creates the project, then computes it; afterCompute opens the central editor.
                int date = (int) value;
                String nom = bundle.getString("Key extra");
                ProjectUtil.createProject(this,nom,date);
                processCompute(0,0);
                Debug.trace("MainActivity processCommandOk nom "+nom);
                break;
            // Code 1011 follows an erroneous outline or a failed import from the launching intent;
            // the activity closes.
            case 1011:
                uriFinish(code);
                break;
            // Code 1013 answers the import-errors message from a URI import; the project is
            // computed and opened despite the errors.
            case 1013:
                processCompute(0,0);
                break;
            // 1012 (intent outline) and 1019 (picker outline) both import from the stored uri.
            case 1012:
            case 1019:
                openUriProject();
                break;
        }
    }

    @Override
    public void onCommandCanceled(int code) {
        // Cancelling an intent outline or failure message closes the activity with
        // RESULT_CANCELED, while cancelling the errors message 1013 still computes and opens the
        // project, as confirming does.
        switch (code) {
            case 1011:
            case 1012:
                uriFinish(code);
                break;
            case 1013:
                processCompute(0,0);
                break;
        }
        super.onCommandCanceled(code);
    }

    private void uriFinish(int code) {
        Debug.trace("MainActivity uriFinish code " + code);
        finish(); // voir canceled attribué à l'appelant
    }

    /**
     * Called by MainFileObject once the user confirms the errors message of code 205.
     */
    void computeAndEditCentral() { processCompute(0,0); }

    @Override
    protected void afterCompute(int computeCode, int param) { editCentral();  }

    private void editCentral() {
        // The lowercased names go as an ArrayList because Intent extras take lists, not sets.
        if (Global.getProjetItem() != null) {
            Bundle bundle = Global.getProjetBundle();
            Intent localIntent = new Intent(this, CentralActivity.class);
            ArrayList<String> arrayList = new ArrayList<>(getLoweredProjectNames());
            localIntent.putStringArrayListExtra("Project names", arrayList);
            localIntent.putExtra("Proj bundle", bundle);
            editLauncher.launch(localIntent);
        } else {showRequestFailure("MainActivity editCenral projetItem null");
        }
    }

    private ActivityResultLauncher<Intent>  createEditLauncher() {
        // Whatever the editor returns, the project is released and the list rebuilt, since files
        // may have been saved or renamed.
        return createIntentLauncher(result -> {
            Global.cleanProject(); // fin édition
            fillFilesMaps(true);
            replaceList();
        });
    }

    private void checkPermissions() {
        // Requests both storage permissions under request code 6 when public access is missing;
        // the answer arrives in onRequestPermissionsResult.
        if (!hasPublicAccess()) {
            Debug.trace("MainActivity checkPermissions request permissions");
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 6);
        } else Debug.trace("MainActivity checkPermissions permissions ok");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The list is reloaded only when both permissions are granted; a partial grant just logs a
        // warning.
        if ((grantResults.length == 2)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Debug.trace("MainActivity onRequestPermissionResult permissions accordées");
                checkPublicAccess();
                fillFilesMaps(true);
                replaceList();
        } else {
            Debug.warning("MainActivity onRequestPermissionResult permissions refusées nb results " + grantResults.length);
        }
        super.onRequestPermissionsResult(requestCode,permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Items are told apart by their numeric shortcut letters. N and Y open the picker
        // unfiltered for MPP and XML, M and X filtered; the method always returns true.
        super.onOptionsItemSelected(item);
        switch (item.getNumericShortcut()) {
            case 'A': startHelpActivity(false); break;
            case 'N': importFile(false,false);break;
            case 'M': importFile(false,true);break;
            case 'X': importFile(true,true);break;
            case 'Y': importFile(true,false);break;
            case 'S': startActivity(new Intent(this, SettingsActivity.class)); break;
            case 'P': startActivity(new Intent(this, PrefsActivity.class)); break;
            case 'R':
                Intent intent = new Intent(this,ExportActivity.class);
                exportLauncher.launch(intent);
                break;
        }
        return true;
    }

    private ActivityResultLauncher<Intent>  createExportLauncher() {
        return createIntentLauncher(result -> { // on ne vérifie rien
            fillFilesMaps(true);
            replaceList();
        });
    }

    private void importFile(boolean forXml,boolean filter) {
        // Stored before launching because the import callback reads it.
        isXmlImport = forXml;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT) ;
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Without filter the picker accepts any type; with it, only FilesUtil's data MIME types
        // for the chosen format.
        if (filter) {
            if (forXml) intent.putExtra(Intent.EXTRA_MIME_TYPES, FilesUtil.getDataMimes(true));
            else intent.putExtra(Intent.EXTRA_MIME_TYPES, FilesUtil.getDataMimes(false));
        }
        importLauncher.launch(intent);
    }

    private ActivityResultLauncher<Intent>  createImportLauncher() {
        return createIntentLauncher(result -> {
            Intent data = result.getData();
            int returnCode = result.getResultCode();
            // A cancelled pick or a result without data is only traced; nothing is shown.
            if ((returnCode == RESULT_OK) && (data != null)) {
                Uri uri = data.getData();
                importUriProject(uri, isXmlImport,false);
            } else {
                Debug.trace("MainActivity importLauncher "
                        +" echec return OK ? " + (returnCode == RESULT_OK)
                        +" data null ? " + (data == null));
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Releases the global project state before leaving.
        Global.cleanAll();
        super.onBackPressed();
    }

    void prepareOpen(File file,int fileType,BaseFileObject object) {
        prepareOpen(getInputStream(file),file.getName(), fileType,object);
    }

    void prepareOpen(InputStream in,String fileName,int fileType,BaseFileObject object) {
        Outline outline = FileSwitcher.getOpenOutline(this, in, fileName, fileType, object);
        // An erroneous outline gets OUTLINE_COMMAND_REQ; otherwise 204, which
        // MainFileObject.onCommandOk answers by opening the project.
        int code = (outline.isErroneous() ? OUTLINE_COMMAND_REQ : 204);
        showOutline(outline,code);
    }

    private void importUriProject(Uri uri,boolean forXml,boolean fromIntent) {
        // Stored even when null, so openUriProject and the saved state use the same URI.
        this.uri = uri;
        Outline outline;
        if (uri == null) {
            outline = new Outline(2, getString(ReadCodes.getErrorMsgId(-1)));
        } else {
            uriName = null;
            // Reads the display name through OpenableColumns; a null cursor or an empty result
            // leaves the name null, and the external_source string is used instead.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (cursor.moveToFirst())
                    uriName = cursor.getString(nameIndex);
                cursor.close(); // uriName peut rester nul !
            }
            if (uriName == null) uriName = getString(R.string.external_source);
            // Ensures the requested format's extension: "plan" becomes "plan.xml" for XML, and
            // "plan.xml" becomes "plan.xml.mpp" for MPP.
            if (forXml) {
                if (!uriName.endsWith(".xml")) uriName += ".xml";
            } else if (!uriName.endsWith(".mpp")) uriName += ".mpp";
            Debug.trace("MainActivity importUriProject name " + uriName + " saveFileType 2");
            InputStream in = getInputStreamFromUri(uri);
            // This stream serves only the outline; openUriProject opens a new stream from uri for
            // the real import.
            outline = FileSwitcher.getOpenOutline(this, in, uriName, 2, null);
        }
        int code;
        // Intent imports use 1011 for an erroneous outline and 1012 otherwise; picker imports use
        // 1001 and 1019.
        if (fromIntent)
            code = (outline.isErroneous() ? 1011 : 1012);
        else
            code = (outline.isErroneous() ? 1001 : 1019);
        showOutline(outline,code);
    }

    private void showOutline(Outline outline,int code) {
        String name;
            // The title names the project when the outline has a name; the button reads Close for
            // an erroneous outline and Open otherwise.
            if (outline.name != null) {
                name = getString(R.string.outline_project) + " " + outline.name;
            } else name = getString(R.string.erroneous_file);
            int buttonText = (outline.isErroneous() ? R.string.close : R.string.open);
            FilesHelpers.showOutline(this,outline,code,name,buttonText);
    }

    private InputStream getInputStreamFromUri(Uri uri) {
        // Any exception is logged and turned into a null stream, which callers pass on as is.
        try {
            return getContentResolver().openInputStream(uri);
        } catch (Exception ex) {
            Debug.error("MainActivity getInputStreamFromUri Exception " + ex.getLocalizedMessage());
            return null;
        }
    }

    private int importStream(InputStream in,String fileName) {
        // The default name is recomputed from the current list on each import.
        return FileSwitcher.importStream(this,in,fileName,getDefaultProjectName()); }

    private void openUriProject() {
        InputStream in = getInputStreamFromUri(uri);
        // A negative count means the import failed: the failure message under 1011 then closes the
        // activity whether confirmed or cancelled. A positive count shows the errors message under
        // 1013, and zero computes at once.
        int errorCount = importStream(in, uriName);
        Debug.trace("MainActivity openUriProject "+" errorCount",errorCount );
        if (errorCount < 0) finishFailedOpen(1011,uriName,errorCount);
        else finishOpen(errorCount > 0, 2,true,uriName,1013);
    }

    private void finishFailedOpen(int code,String name,int errorCount) {
        // The project is cleared right after showing the message, so no partly loaded project
        // stays in Global.
        String errorMsg = ReadCodes.getErrorMsg(errorCount, name);
        showConfirmCommand(R.string.restore_failure,errorMsg,code);
        Global.cleanProject();
    }

    private void finishOpen(boolean errors,int saveFileType,boolean savedProject,String name,int code) {
        // Marks the loaded project unmodified; the name is passed only when it is not a saved
        // project.
        Projet.resetModified(saveFileType,(savedProject ? null : name));
        if (!errors) processCompute(0,0);
        else showConfirmCommand(R.string.restore_errors,name,code);
    }

    /**
     * Single-button confirmation; the answer comes back as updateCode through the command
     * callbacks.
     */
    private void showConfirmCommand(int title,String message,int updateCode) {
        Bundle args = new Bundle();
        args.putString("Msg", message);
        args.putInt("Key title",title);
        args.putBoolean("Key single",true);
        showCommandFragment(new ConfirmCommand(), updateCode, args);
    }

    void openProject(File file,int fileCategory, int fileType) {
        // Files of an MSP category count as saved projects.
        boolean savedProject = FileDesc.isMspFile(fileCategory);
        InputStream inputStream = getInputStream(file);
        openProject(inputStream,file.getName(),fileType,savedProject);
    }

    void openProject(InputStream in,String fileName, int fileType,boolean savedProject) {
        int errorCount = importStream(in,fileName);
        Debug.trace("MainActivity openProject " + " fileName " +fileName+ " errorCount " + errorCount);
        // Failure uses 201; errors use 205, which MainFileObject answers by computing and opening
        // the central editor.
        if (errorCount < 0) finishFailedOpen(201,fileName,errorCount);
        else finishOpen(errorCount > 0, fileType, savedProject,fileName, 205);
    }

    private String getDefaultProjectName() {
        TreeSet<String> names = getLoweredProjectNames();
        return ProjectUtil.getNewName(this,names);
    }
}
