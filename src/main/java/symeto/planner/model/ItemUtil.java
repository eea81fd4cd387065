/*
 * Turns the data of one item into display text and resource ids for the Android views. Static
 * helpers work on any item they are given. The instance side first needs a `Resources` object,
 * from the constructor, and then the item chosen by `setItem`. Every instance accessor reads that
 * item, so `setItem` must come before any of them. Day counts since 1970 become dates through the
 * global calendar, and successor links become labelled pairs of type and text.
 */
package symeto.planner.model;

import android.content.Context;
import android.content.res.Resources;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import symeto.planner.R;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;
import symeto.planner.root.Global;

public class ItemUtil {

    private final Resources res;
    /**
     * Current item for the instance accessors. It stays null until `setItem` is called.
     */
    private Item item;

    // constructeur à partir d'un contexte
    public ItemUtil(Context c) { this.res = c.getResources(); }
    // constructeur à partir des ressources
    public ItemUtil(Resources res) { this.res = res; }


    /**
     * @param item
     * initialise l'item géré par cette classe
     */
    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * defini une représentation numérique de l'inconnue en opposition avec une date prévue
     */
    static final int INCONNU = -99999;

    /**
     * Unknown dates pass through unchanged: anything at or below `INCONNU` returns `INCONNU`. With
     * no global calendar the result is 0, and otherwise the calendar converts the relative day.
     */
    public static int getDate1970(int relDate) {
        if (relDate <= INCONNU) {
            return INCONNU;
        }

        Calendrier cal = Global.getCalendar();
        if (cal == null) {
            return 0;
        } else {
            return cal.date1970(relDate);
        }
    }

    public static String getDateString(int relative) {
        // getDate1970 counts days: 1440 minutes times 60000 ms each, so 1 day gives 86,400,000 ms.
        // The long cast comes first because 20000 days would already overflow an int.
        long millis = (long)getDate1970(relative) * 1440L * 60_000L;
        Date date = new Date(millis);

        // The relative day is kept in front of the medium date of the default locale, so relative
        // day 12 gives "(R12) " followed by the date.
        return "(R" + relative + ") "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }


    public static int getEndForDisplay(Item it) {
        // La fin de la tache est parfois avant le début pour les accessoires
        return Math.max(it.getEndDate1970(), it.getBeginDate1970());
    }

    public static String getDeleteText(Context ctxt, Item item) {
        String nom = item.getNom();
        // A group that still has members gets its own message, with the name placed inside the
        // text. Every other item gets a message chosen by type, with the name added after one
        // space.
        if (isGroupWithMembers(item)) {
            return ctxt.getString(R.string.confirm_del_group, nom);
        } else {
            return ctxt.getString(getDeleteMsgId(item)) + " " + nom;
        }
    }


    private static boolean isGroupWithMembers(Item item) {
        return item.isGroupe() && ((Groupe)item).hasMembers();
    }


    private static int getDeleteMsgId(Item item) {
        // `getItemType` returns 1 for an event and 2 for a group, so an empty group lands on case
        // 2. Tasks (type 0) fall through to the task message.
        switch (item.getItemType()) {
            case 1: return R.string.confirm_del_event;       // événement
            case 2: return R.string.confirm_del_group_empty; // groupe
        }

        return R.string.confirm_del_task;
    }

    public static String getMarginsString(Context ctxt, Item item) {
        return ctxt.getString(R.string.text_marges, item.getIntPar(4), item.getIntPar(5));
    }


    public static int getItemTypeIconId(Item item) {
        final int extType = N.getExtType(item);
        return N.getTypeIcon(extType);
    }


    /**
     * retourne une chaine non nulle qui peut être utilisée à l'affichage de nom
     */
    private static String getCheckedName(String name) {
        // A null or empty name is shown as "? ? ?", so callers always get text they can display.
        return Shared.isNullOrEmpty(name) ? "? ? ?" : name;
    }


    public static String getCheckedName(BaseItem item) {
        return getCheckedName(item.getNom());
    }


    public static String getLimitedName(BaseItem item, int charsCount) {
        return Shared.ellipsize(getCheckedName(item), charsCount);
    }


    public static String getToppedName(Item item) {
        String baseName = getCheckedName(item);
        // The "»" prefix appears only when `hasGroup` holds, which needs both the group flag and a
        // group found by the project.
        return (item.hasGroup() ? " \u00bb " : "") + baseName;
    }



    // accesseurs permettant d'éviter de fournir et sauver toutes les valeurs x,y, couleur etc du paramètre item

    // contextuels
    public String getItemTitle() {
        return res.getString(N.getItemTitleId(item.getItemType()));
    }

    public String getTypeString() {
        // An essential item is labelled critical or essential depending on `isCritical`, and any
        // other item is labelled ancillary. The label follows the title after " - ".
        int id = item.isEssential()
                 ? (item.isCritical() ? R.string.critical : R.string.essential)
                 : R.string.ancillary;
        return getItemTitle() + " - " + res.getString(id);
    }

    public String getDurationString() {
        String s = Integer.toString(item.getIntPar(0));
        // Only tasks have a duration string; events and groups get null.
        return !item.isTache()
                ? null
                : s + " " + Util.trMin(R.string.worked_days);
    }

    public int getDateLabelId(boolean isBeginDateModifiable) {
        // An event has a single date. For other items the label depends on whether the begin date
        // is the one being edited.
        return item.isEvent()
               ? R.string.date
               : isBeginDateModifiable ? R.string.begin : R.string.end;
    }

    public String getBeginString() {
        return MyDateFormat.fullShortStringDate(item.getBeginDate1970());
    }

    public String getItemEndString() {
        return item.isEvent()
               ? ""
               : MyDateFormat.fullShortStringDate(ItemUtil.getEndForDisplay(item));
    }

    public String getMarginsString() {
        return res.getString(R.string.text_marges, item.getIntPar(4), item.getIntPar(5));
    }

    public String getWorkLoadString() {
        int workingHours = item.getIntPar(1);
        // A workload of 0 hours, like a ratio of 0 below, yields null instead of "0".
        return workingHours == 0 ? null : workingHours + " " + Util.trMin(R.string.hours);
    }

    public String getRatioString() {
        int ratio = item.getIntPar(2);
        return ratio == 0 ? null : ratio + " %";
    }


    /**
     * Construit les libellés des successeurs de l'item
     * @param charsCount longueur maximale des libellés, sans limite si 0
     * @return liste des types et libellés des successeurs
     */
    public ArrayList<IntStringPair> getSuccsStrings(int charsCount) {
        ArrayList<IntStringPair> arr = new ArrayList<>();
        final TreeMap<Integer, Integer> successors = item.getAllSuccsMap();

        // Nothing is listed until the successor dates have been marked valid, so a stale successor
        // table gives an empty list.
        if (item.areSuccsValid()
                && !successors.isEmpty()
        ) {

            final String rm = Util.tr(R.string.rm);
            final String me = Util.tr(R.string.me);
            final String wd = Util.tr(R.string.wd);

            int lastDate1970 = Projet.getEndDate(true); // dernier jour ouvrable du projet

            ArrayList<Item> members = item.isGroupe() ? ((Groupe) item).getGroupMembers() : null; // peut être null donc

            for (Map.Entry<Integer, Integer> entry : successors.entrySet() ) {

                Item succItem = Projet.getItemByUid(entry.getKey());
                // Unknown uids are skipped. For a group, its own members are skipped too, so only
                // outside successors are listed.
                if (succItem == null || members != null && members.contains(succItem)) {
                    continue;
                }

                String tail = "";
                if (item.isEssential()
                        && succItem.isEssential()) {

                    // Counting starts the day after the successor ends and runs to the last worked
                    // day of the project.
                    int endDate = succItem.getEndDate1970() + 1;

                    int cal_number = Global.getCalendar().getWorkedDays(endDate, lastDate1970);
                    int delay = entry.getValue();
                    // A stored delay of `Integer.MIN_VALUE` shows only the day count to the end of
                    // the project. Any other value is also shown, placed first.
                    tail = delay == Integer.MIN_VALUE
                           ? String.format(" <%s %d%s>", me, cal_number, wd)
                           : String.format(" <%s %d%s> <%s %d%s>", rm, delay, wd, me, cal_number, wd);
                    tail = Shared.setInsecable(tail);
                }

                String succName = succItem.getNom();

                if (charsCount > 0) { // demande de truncage
                    // The tail keeps its full length and the name gets what remains. With
                    // `charsCount` 30 and a 12-character tail, the name is limited to 18.
                    succName = Shared.ellipsize(succName, charsCount - tail.length());
                }

                arr.add(new IntStringPair(succItem.getExtType(), succName + tail));
            }
        }
        return arr;
    }

    public ArrayList<IntStringPair> getSuccsStrings() {
        return getSuccsStrings(0);
    }


    public static int getLinksTitleId(int opType) {
          // The codes match the link types in `Item`: 1 BtoB, 2 EtoE, 3 EtoB, and anything else,
          // including 0 (BtoE), gets the default title.
          return opType == 3
                  ? R.string.links_etob
                  : opType == 2
                  ? R.string.links_etoe
                  : opType == 1
                  ? R.string.links_btob
                  : R.string.links_default;
    }

}
