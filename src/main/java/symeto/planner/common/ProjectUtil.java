/*
 * Static helpers around the current project: edition titles built from the project item's integer
 * parameters, end-date and duration checks from Projet, and naming and creating new projects from
 * preferences. It also opens a project from a content Uri, where getInputStreamFromUri yields null
 * on a missing file. checkUriFile reads only the outline to validate the file and compare
 * editions, while openUriProject restores the whole project through SaveRestore; both report the
 * outcome as a ReturnObject.
 */
package symeto.planner.common;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.files.FilesUtil;
import symeto.planner.files.MainActivity;
import symeto.planner.model.BaseItem;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.root.Global;

public class ProjectUtil
{
 public static String getProjectEditionTitle(boolean isModified, boolean withLabel, boolean hasDate)
 {
   BaseItem projetItem = Global.getProjetItem();
   // Parameters 1 and 2 of the project item supply the edition number and edition time; without a
   // project item the title is "?????".
   return projetItem != null
           ? getEditionTitle(projetItem.getIntPar(1), projetItem.getIntPar(2), isModified, withLabel, hasDate)
           : "?????";
 }

 public static String getEditionTitle(int edit, int editTime, boolean isModified, boolean withLabel, boolean hasDate)
 {
  String beginningLabel = "";
  if (withLabel)
    beginningLabel = N.tr(R.string.edition) + " ";
  // Edition 0 gives only the optional label plus the bracketed initing text, ignoring isModified
  // and hasDate.
  if (edit == 0)
    beginningLabel += "(" + N.tr(R.string.initing_edition) + ")";
  else
  {
   String title;
   if (hasDate)
   {
    String saveDate = minuteDate(editTime);
    title = beginningLabel +
           Global.getResources().getString(R.string.short_edition_text, edit, saveDate);
    }
   else
       title = beginningLabel + edit;
   // Example: withLabel, edition 3 and no date give the edition label followed by 3, with the
   // bracketed modified text added when isModified.
   beginningLabel = isModified ? title + " (" + N.tr(R.string.modified) + ")" : title;
   }
  return beginningLabel;
 }

 //-------------string for date and time converted from allDayTime-----
 public static String minuteDate(int allDayTime)
 {
   // The input counts minutes, e.g. 1505 gives day 1, hours (1505/60)%24 = 1 and minutes 1505%60 =
   // 5, shown as " 01:05".
   String strDate = MyDateFormat.shortStringDate(allDayTime/1440);
   int hours = (allDayTime/60) % 24;
   int minutes = allDayTime % 60;
   return strDate + String.format(" %02d:%02d", hours, minutes);
 }

  public static String getEndString(boolean strongHypothesis)
  {
   return MyDateFormat.fullShortStringDate(Projet.getEndDate(strongHypothesis));
  }


 public static boolean hasOneEndDate()
  {
   // True when the two end-date hypotheses fall on the same day.
   return Projet.getEndDate(true) == Projet.getEndDate(false);
  }

 //-------------returns days between projet begin and end included---------
 private static int getTotalDays()
 {
   // Both ends count, e.g. begin 10 and end 12 give 3 days.
   return Projet.getEndDate(false) - Projet.getProjetBegin() + 1;
 }

//true if the total days exceed the estimated duration in weeks
 public static boolean checkExceedEstimate()
{
  // The estimate is in weeks from parameter 0; with no project item it is 0, so any positive total
  // exceeds it.
  return getTotalDays() > getEstDur() * 7;
}

 private static int getEstDur()
 {
  if (Global.checkProjetItem())
    return Global.getProjetItem().getIntPar(0);
  return 0;
 }

  public static String getNewName(Context ctx, TreeSet<String> treeSet )
  {
   String aName = Preferences.getPrefs(ctx).getNameStart(2);
   // The counter starts at 1 and rises while name plus counter is found in the set, e.g. with
   // start1 and start2 taken it returns start3; a null set gives start1.
   int i = 1;
   if (treeSet != null)
   {
    while (FilesUtil.lowerContains(aName + i, treeSet)) i++;
   }
   aName = aName + i;
   Debug.trace("ProjectUtil getNewName name " + aName);
   return aName; 
  }

  public static void createProject(Context ctx, String newName, int newDate)
  {
   ProjetItem preferences = Preferences.getPrefs(ctx);
   // A new TreeSet is built so adding or removing days in the project leaves the preferences' set
   // unchanged.
   TreeSet<CalendarItem> newCal = new TreeSet<CalendarItem>(preferences.getCalSet());
   int projetType = Util.getProjectPermittedFileType(ctx);
   ProjetItem newItem = new ProjetItem(newName, newDate, 12, newCal, projetType);
   Projet.create(newItem);
   Debug.trace("ProjectUtil Creation projet " + newName + " date d\u00e9but", newDate);
  }

  public static ReturnObject checkUriFile(MainActivity mainActivity, Uri uri, boolean isFilesActivity)
  {
   InputStream inStream = getInputStreamFromUri(mainActivity,  uri);
   if (inStream == null )
    return new ReturnObject(true, R.string.file_open_failure,
               mainActivity.getString(R.string.external_call_failure));
   else
   {
    Outline ol = SaveRestore.getOutline(inStream);
    if (ol.isErroneous())
      return new ReturnObject(true, R.string.restore_failure,
              mainActivity.getString(R.string.erroneous_file));
    else
    {
      String extendName = ol.getExtendedName();
      // The first argument is 1 or 2 depending on the calling activity; a same or higher existing
      // edition yields a non-fatal warning.
      boolean sameOrUpper = mainActivity.hasSameOrUpperEdition((isFilesActivity ? 1 : 2),
                               ol.name, ol.edition, null);
      if (sameOrUpper)
        return new ReturnObject(false, R.string.import_lower_edition, extendName);
      else
        return new ReturnObject(false, 0, extendName);
    }
   }
  }

  public static ReturnObject openUriProject(Context ctx, Uri uri, boolean isFilesActivity)
  {
   InputStream inStream = getInputStreamFromUri(ctx,  uri);
   if (inStream == null ) return new ReturnObject(true, R.string.restore_failure, null);
   int returnStatus = openProjectStream(inStream);
   // A negative status means failure, 0 a clean restore and a positive value a restore with
   // errors.
   if (returnStatus < 0 )  return new ReturnObject(true, R.string.restore_failure, null);
   Projet.resetModified(!isFilesActivity ? 2 : 1, null);
   String fullName = Projet.getExtendedName();
   if (returnStatus == 0) //successful restore
    return new ReturnObject(false, 0, fullName);
   else //restore with errors
   {
    return new ReturnObject(false, R.string.restore_errors, fullName);
   }
  }

   private static InputStream getInputStreamFromUri(Context ctx, Uri uri)
   {
    InputStream inStream = null;
    ContentResolver cr = ctx.getContentResolver();
    try
    {
     inStream = cr.openInputStream(uri);
    }
    catch (FileNotFoundException e)
    {
     // The stream stays null here, which both callers turn into a fatal ReturnObject.
     Debug.error("UriFilerObject getInputStreamFromUri fileNotFound " + e.getLocalizedMessage());
    }
    return inStream;
   }

   private static int openProjectStream(InputStream inStream)
   {
    SaveRestore saveRestore = new SaveRestore();
    return saveRestore.restore(inStream);
   }

}
