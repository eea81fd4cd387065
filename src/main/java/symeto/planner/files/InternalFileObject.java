/*
 * Lists project data files kept in the app's internal storage and carries out file-list actions on
 * one of them. fillForInternalFiles scans the internal files, keeps those XmlSwitcher recognizes
 * as data files, and registers one object each, labeled by project name and edition. Opening,
 * displaying, deleting and moving re-open the internal file by name through getLocalInputStream.
 * Opening and its follow-up commands work only when the list activity is a MainActivity. A move
 * copies the file into an external directory under a name made unique there, and deletes the
 * internal copy only after the copy succeeded.
 */
package symeto.planner.files;

import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.io.InputStream;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;
import symeto.planner.common.TextFile;
import symeto.planner.ppxml.XmlSwitcher;

class InternalFileObject extends BaseFileObject
                         implements DataFilesInterface
{
  private final String projName;
  private final int projEdition;
  private final boolean canOpen;

  /**
   * Files whose stream cannot be opened are logged and skipped, as are those XmlSwitcher does not
   * accept. Each kept file gets a fresh uid from the activity.
   */
  static void fillForInternalFiles(FilesListActivity context, boolean canOpen)
  {
    String [] filenames = context.fileList();

    if (filenames != null)
    {
      for (String fileName : filenames)
      {
        InputStream inps = getLocalInputStream (context, fileName);

        if (inps != null)
        {
          FileDesc fdesc = XmlSwitcher.checkForDataFile (inps, true);
          if (fdesc != null)
            context.addToMap (new InternalFileObject(context.nextFileObjectUid(0),
                                                       fileName, fdesc.name, fdesc.edition,
                                                       canOpen));
        }
        else
        {
          Debug.error("InternalFileObject fillforInternalFiles InputStream null pour " + fileName);
        }
      }
    }
  }

  /**
   * Any failure is logged and gives null, so callers must check the stream.
   */
  static private InputStream getLocalInputStream (FilesListActivity context, String fileName)
  {
    try
    {
      return context.openFileInput(fileName);
    }
    catch (Exception e)
    {
      Debug.error("InternalFileObject getLocalInputStream exception " + e.getLocalizedMessage());
    }

    return null;
  }

  private InternalFileObject(int uid,
                              String fileName,
                              String projName, int projEdition,
                              boolean canOpen)
  {
    super(false, uid, fileName, 0);
    this.canOpen = canOpen;
    this.projName = projName;
    this.projEdition = projEdition;
  }

  @Override
  public String getProjName() { return projName; }
  @Override
  public int getProjEdition() { return projEdition; }

  @Override
  CharSequence getDisplayText(int fileLength)
  {
    return FilesUtil.getMainFileText(projName, projEdition, getFileName());
  }

  @Override
  int getFileLength() { return -1; } // length non affiché

  @Override
  public int getLineIconId(boolean expanded) { return R.mipmap.program; }

  /**
   * Among these items only opening, when allowed, and moving to the private area are offered; the
   * base class gets the menu last.
   */
  @Override
  public void onPrepareActionMenu(FilesListActivity context, Menu menu)
  {
    context.hasPublicAccess();

    updateItemVisibility (menu, R.id.item_open, canOpen);
    updateItemVisibility (menu, R.id.item_private, true);

    updateItemVisibility (menu, R.id.item_public, false);
    updateItemVisibility (menu, R.id.item_rename, false);
    updateItemVisibility (menu, R.id.item_mail_to, false);
    updateItemVisibility (menu, R.id.item_export, false);

    super.onPrepareActionMenu(context, menu);
  }

  @Override
  public void executeAction (FilesListActivity context, MenuItem item)
  {
     // Items are told apart by their numeric shortcut character. 'P' moves the file to the private
     // external area, and any other item goes to the base class.
     switch (item.getNumericShortcut())
     {
       case 'V' : onDisplay (context); break;
       case 'O' : prepareOpen(context);  break;
       case 'P' : move (context, false);  break;

       default: super.executeAction(context, item);
     }
  }

  @Override
  void executeMainCommand(FilesListActivity context)
  {
     // The main command opens the project when allowed, else shows its outline.
     if (canOpen)
       prepareOpen(context);
     else
       onDisplay(context);
  }

  @Override
  void onDisplay(FilesListActivity context)
  {
    InputStream inps = getLocalInputStream (context, getFileName());

    // A null stream leaves nothing displayed, the failure having been logged already.
    if (inps != null)
    {
      Outline outl = FileSwitcher.getOutline (context, inps, getFileName());
      FilesHelpers.showOutline (context, outl, FilesListActivity.OUTLINE_COMMAND_REQ,
                                context.getString(R.string.outline_project) + " " + outl.getProjectName() , 0);
    }
  }

  private void move (FilesListActivity context, boolean isPublic)
  {
      int fileType = FileDesc.getDataExtFileType(!isPublic);
      boolean moved = false;
      TreeSet<String> excl = context.getAreaLoweredFileNames (isPublic ? 2 : 1);
      // With uniquePrefixMode false the name stays as is unless the target area already holds it,
      // in which case a count is added, e.g. "plan.xml" becoming "plan(2).xml".
      String newFileName = FilesUtil.getSuffixedFileName (getFileName(), false, excl);

      File outputFile = getFile (context, fileType, newFileName);

      TextFile texf = (outputFile == null) ? null
                                           : new TextFile (outputFile);

      InputStream inps = getLocalInputStream (context, getFileName());

      // The internal file is deleted only once the copy succeeded, so a failed copy leaves it in
      // place. moved reports the deletion, which is what finish receives.
      if ((texf != null) && (inps != null) && texf.fillFromStream(inps))
          moved = context.deleteFile (getFileName());
      else if (inps != null)
          try { inps.close(); } catch (Exception e) { Debug.error("InternalFileObject move close " + e.getLocalizedMessage()); }

      finish (context, moved, 7);
  }

  private File getFile (FilesListActivity context, int fileType, String fileName)
  {
      File dirExt = context.getExtDirectory (fileType);
      // A missing external directory gives null, so move copies nothing.
      return (dirExt == null) ? null : new File (dirExt, fileName);
  }

  /**
   * A failed cast is logged and yields null; callers check for it before using the MainActivity.
   */
  private MainActivity getMainCaller (SelectablesListActivity caller)
  {
     try
    {
      return (MainActivity) caller;
    }
    catch (ClassCastException e)
    {
      Debug.error("MainFileObject getMainCaller classCastException");
      return null;
    }
  }

  @Override
  public void onCommandOk (FilesListActivity context, int comm, Object arg)
  {
      // Command codes other than these three are ignored.
      switch (comm)
      {
        case FilesListActivity.DELETE_CONFIRMATION_REQ: boolean deleted = context.deleteFile (getFileName());
                  Debug.trace ("InternalFileObject onCommandOk delete");
                  finish (context, deleted, FilesListActivity.DELETE_FILE_MOD);
                  break;

        case 205: MainActivity main = getMainCaller(context);
                  if (main != null)
                    main.computeAndEditCentral();
                  else
                    context.showRequestFailure("InternalFileObject onCommandOk main null");
                  break;

        // The cast is redone for the call itself; a non-MainActivity caller gets a failure message
        // instead.
        case 204: if (getMainCaller (context) != null)
                    openProject (getMainCaller (context));
                  else
                    context.showRequestFailure("MainFileObject onCommandOk main null");
                  break;
       }
  }

  private  void prepareOpen(FilesListActivity context)
  {
    MainActivity main = getMainCaller (context);

    // Opening needs a MainActivity caller, and the stream is opened only then. Otherwise a
    // failure is shown.
    if (main != null)
      main.prepareOpen(getLocalInputStream (context, getFileName()), getFileName(), getFileType(), this);
    else
      context.showRequestFailure ("InternalFileObject prepareOpen mainCaller null");
  }

  /**
   * A fresh stream is opened for the project; it may be null if opening failed and is passed on
   * unchecked.
   */
  private void openProject (MainActivity main)
  {
    InputStream inps = getLocalInputStream (main, getFileName());
    main.openProject (inps, getFileName(), getFileType(), false);
  }

  @Override
  String getCompareText()          { return FilesUtil.getMainCompareText (projName, projEdition, getFileName()); }

}
