/*
 * Static helpers around the current project held by Global: edition titles, date-and-time text,
 * end-date checks, choosing an unused default project name and creating a project from the
 * preferences.
 */
package symeto.planner.files;

import android.content.Context;

import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.model.BaseItem;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.root.Global;

public class ProjectUtil {

    public static String getProjectEditionTitle(boolean modified,boolean withLabel,boolean withDate) {
        BaseItem item = Global.getProjetItem();
        // Parameters 1 and 2 serve as edition number and minute date; "?????" is returned when no
        // project is loaded.
        if (item != null) {
            return getEditionTitle(item.getIntPar(1),item.getIntPar(2),
                                    modified,withLabel,withDate);
        } else return "?????";
    }

    public static String getEditionTitle(int num,int date,boolean modified,
                                         boolean withLabel,boolean withDate) {
        String result = "";
        if (withLabel) result += N.tr(R.string.edition) + " ";
        // Edition 0 shows the initing label and ignores the modified and date flags.
        if (num == 0) result += "(" + N.tr(R.string.initing_edition) + ")";
        else {
            if (withDate) result += Global.getResources().getString
                        (R.string.short_edition_text, num,minuteDate(date));
            else result += num;
            if (modified) result += " (" + N.tr(R.string.modified) + ")";
        }
        return result;
    }

    public static String minuteDate(int minutes) {
        // Splits a minute count, e.g. 1500 minutes gives day 1, hour 1500/60%24 = 1 and minute 0,
        // so "<day 1 date> 01:00".
        String dateString = MyDateFormat.shortStringDate(minutes / (24 * 60));
        int rem = minutes / 60 % 24;
        int remMin = minutes % 60;
        return dateString + String.format(" %02d:%02d",rem,remMin);
    }

    public static String getEndString(boolean estimate) {
        return MyDateFormat.fullShortStringDate(Projet.getEndDate(estimate));
    }

    public static boolean hasOneEndDate() {
        // True when the estimated and computed end dates are equal.
        return Projet.getEndDate(true) ==  Projet.getEndDate(false) ;
    }

    private static int getTotalDays() {
        return Projet.getEndDate(false) - Projet.getProjetBegin() + 1; }

    /**
     * Compares the inclusive day count with parameter 0 times 7, e.g. 2 gives a limit of 14 days;
     * without a project the limit is 0, so any positive count exceeds it.
     */
    public static boolean checkExceedEstimate() { return getTotalDays() > getEstDur() * 7; }

    private static int getEstDur() {
        if (Global.checkProjetItem()) return Global.getProjetItem().getIntPar(0);
        else return 0;
    }

    public static String getNewName(Context context,TreeSet<String> names) {
        String name = Preferences.getPrefs(context).getNameStart(2);
        int postfix = 1;
        if (names != null) {
            while (FilesUtil.lowerContains(name + postfix, names)) postfix++;
        }
        name += postfix;
        Debug.trace("ProjectUtil getNewName name " + name);
        return name;
    }

    public static void createProject(Context context,String name,int beginDate) {
        ProjetItem prefs = Preferences.getPrefs(context);
        // Copies the calendar set so the new project does not share the preferences' set.
        TreeSet calSet = new TreeSet<>(prefs.getCalSet());
        ProjetItem item = new ProjetItem(name,beginDate, 12,
                                        calSet,2);
        Projet.create(item);
        Debug.trace("ProjectUtil Creation projet "+name+" date début",beginDate);
    }
}
