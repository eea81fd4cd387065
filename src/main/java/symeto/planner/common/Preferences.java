/*
 * Keeps the single application-wide settings object, a ProjetItem whose integer and text
 * parameters hold the line height, edition, last-modification minutes, report type, content and
 * default name prefixes, together with a sorted set of calendar items. getPrefs creates it on
 * first use. createPrefs rebuilds it from the plannerPrefs SharedPreferences file. When nothing is
 * stored, or a stored value has the wrong type, createDefaultPrefs builds one from the device
 * country and saves it at once. savePrefs writes the calendar and identity fields, saveSettings
 * writes the display settings, and setModified raises the edition once per unsaved round of
 * changes.
 */
package symeto.planner.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.ProjetItem;

public class Preferences extends ProjetItem {

    /**
     * The shared instance returned by getPrefs; replaced by createPrefs, createDefaultPrefs and
     * newPrefs.
     */
    private static Preferences prefs;

    /**
     * intPars slots used here: 0 is the line height, 1 the edition and 2 the last modification in
     * minutes; slot 5 holds the report type.
     */
    private Preferences(String nom, int edition, int derModif, int lineHeight, TreeSet<CalendarItem> calSet) {
        super(nom, calSet);
        super.intPars[1] = edition;
        super.intPars[2] = derModif;
        setLineHeight(lineHeight);
        setFixedBegin(LocalCalendar.getDateNow());
        // Cleared after all the setters so a freshly built object starts unmodified, whatever
        // those setters did.
        modified = false;
    }

    /**
     * The edition rises only on the first change since the object was built or last saved, while
     * the timestamp is refreshed on every call. From edition 4, two calls leave edition 5; after
     * savePrefs clears modified, the next call gives 6.
     */
    public void setModified() {
        if (!modified) {
            modified = true;
            setIntPar(1, getIntPar(1) + 1);
        }
        setIntPar(2, LocalCalendar.getMinutesNow());
    }

    /**
     * Replaces the calendar set of the shared instance with the country defaults and sets text
     * parameter 0 to the given name.
     */
    public void resetFromDefault(Context ctx, String countryCode, String nameDefault) {
        prefs.calSet = getDefaultCalSet(ctx.getResources(), countryCode);
        setTextPar(0, nameDefault);
        // Setting the edition to 1 and modified to true beforehand makes setModified skip its
        // increment, so the edition ends at 1 and only the timestamp is updated.
        intPars[1] = 1; // permet forçage
        modified = true;  // permet forçage
        setModified();
    }

    /**
     * Ratio of the px100 dimension, in pixels, to 100; line heights are scaled by it.
     */
    private static float getSizeFactor(Context ctx) {
        return ctx.getResources().getDimension(R.dimen.px100) / 100f;
    }

    private static int getDefaultLineHeight(Context ctx) {
        // Scales 48 units and rounds to the nearest integer: a factor of 1.5 gives (int)(72 + 0.5)
        // = 72, and 2.625 gives 126.
        return (int) ((48f * getSizeFactor(ctx)) + 0.5f);
    }

    public int getLineHeight() {
        return intPars[0];
    }

    public void setLineHeight(int ligne) {
        intPars[0] = ligne;
    }

    /**
     * Returns an empty string when no address is stored, or when the key holds a non-string value,
     * which makes getString throw ClassCastException.
     */
    public String getMailAdress(Context ctx) {
        try {
            return getSharedPreferences(ctx).getString("keyMail", "");
        } catch (ClassCastException e) {
            Debug.error("Preferences getMailAdress Exception " + e.getLocalizedMessage());
        }
        return "";
    }

    public void saveMailAdress(Context ctx, String mail) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString("keyMail", mail);
        editor.apply();
        Debug.trace("Prefs save mail adress ");
    }

    /**
     * Compares exactly the values saveSettings stores. Name prefixes go through Shared.equals, so
     * a null prefix and an empty one count as equal.
     */
    public boolean equalsSettings(Preferences prefs) {
        boolean ok = getLineHeight() == prefs.getLineHeight() &&
                Shared.equals(getTextPar(2), prefs.getTextPar(2)) &&
                Shared.equals(getTextPar(3), prefs.getTextPar(3)) &&
                Shared.equals(getTextPar(4), prefs.getTextPar(4)) &&
                Shared.equals(getTextPar(5), prefs.getTextPar(5)) &&
                getNewCalsReportType() == prefs.getNewCalsReportType();
        return ok;
    }

    /**
     * apply() writes asynchronously; createPrefs reads these keys back, each with its own default.
     */
    public void saveSettings(Context ctx) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();

        editor.putInt("keyLineHeight", getLineHeight());

        editor.putString("keyPrjStrt", getNameStart(2));
        editor.putString("keyTskStrt", getNameStart(3));
        editor.putString("keyEvtStrt", getNameStart(4));
        editor.putString("keyGrpStrt", getNameStart(5));

        editor.putInt("keyRepType", getNewCalsReportType());

        editor.apply();
        Debug.trace("Prefs save settings ");
    }

    /**
     * Calendar items are written as two parallel strings, in TreeSet order, with every entry ended
     * by ';'. The i-th label therefore belongs to the i-th code when getCalSet reads them back.
     */
    public void savePrefs(Context ctx, boolean apply) {
        String keyCodes = "";
        String keyLabels = "";
        CalendarItem item;

        // Clearing modified lets the next setModified raise the edition again.
        modified = false;
        Iterator<CalendarItem> it = calSet.iterator();
        while (it.hasNext()) {
            item = it.next();
            // A label that fails Util.checkLabel is stored empty rather than skipped, so both
            // lists keep the same length.
            keyLabels += (Util.checkLabel(item.label) ? item.label : "") + ";";
            keyCodes += item.toExtKey() + ";";
        }

        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();

        editor.putString("Name", getNom());
        editor.putInt("Edition", intPars[1]);
        editor.putInt("LastModif", intPars[2]);
        editor.putString("keyNewCodes", keyCodes);
        editor.putString("keyLabel", keyLabels);
        editor.putString("keyContent", getTextPar(1));
        editor.apply();
        Debug.trace("Prefs save modifs ");
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("plannerPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Installs the given object as the shared instance and returns it.
     */
    public static Preferences newPrefs(Preferences pr) {
        prefs = pr;
        return prefs;
    }

    /**
     * Pairs codes and labels by position. An item with no matching label gets an empty one, and a
     * code that BaseCalItem.fromExtKey cannot turn into an item is dropped with a trace. isNewKey
     * tells fromExtKey which key format the codes use.
     */
    private static TreeSet<CalendarItem> getCalSet(boolean isNewKey, String keyCodes, String keyLabels) {
        ArrayList<String> listCodes = Shared.extractStrings(keyCodes);
        ArrayList<String> listText = Shared.extractStrings(keyLabels);

        CalendarItem item;
        String text;
        TreeSet<CalendarItem> calSet = new TreeSet<>();
        for (int i = 0; i < listCodes.size(); i++) {
            text = i < listText.size() ? listText.get(i) : "";
            text = Util.checkLabel(text) ? text : "";
            item = BaseCalItem.fromExtKey(isNewKey, listCodes.get(i), text);
            if (item != null) {
                calSet.add(item);
            } else Debug.trace("Preferences getCalendarSet calItem null");
        }
        return calSet;
    }

    /**
     * FR, GB and US each get their own built-in code list and label resource, and every other
     * country code uses the generic list. All these codes are in the new key format.
     */
    public static TreeSet<CalendarItem> getDefaultCalSet(Resources resources, String countryCode) {
        TreeSet<CalendarItem> calSet;

        if (countryCode.equals("FR")) {
            calSet = getCalSet(true, "11010;15010;15080;17140;18150;111010;111110;112250;347;385;396;00;",
                    resources.getString(R.string.cal_labels_fr));
        } else if (countryCode.equals("GB")) {
            calSet = getCalSet(true, "11012;112252;112262;344;347;5512;5552;5852;00;",
                    resources.getString(R.string.cal_labels_uk));
        } else if (countryCode.equals("US")) {
            calSet = getCalSet(true, "11011;17041;111111;112251;5132;5232;5552;5912;51022;51145;00;",
                    resources.getString(R.string.cal_labels_us));
        } else {
            calSet = getCalSet(true, "11010;15010;111010;111110;112250;344;347;00;",
                    resources.getString(R.string.cal_labels_other));
        }
        return calSet;
    }

    /**
     * Returns true when stored calendar codes were found and loaded, and false when defaults had
     * to be created instead.
     */
    public static boolean createPrefs(Context ctx) {
        Debug.trace("Preferences createPrefs - défaut local country :" + Locale.getDefault().getCountry());

        SharedPreferences sharedPref = ctx.getSharedPreferences("plannerPrefs", Context.MODE_PRIVATE);
        try {
            String keyCodes = sharedPref.getString("keyNewCodes", null);
            // The current key is tried first. If it is absent, the older keyCodes entry is read
            // and isNewKey stays false, so the codes are parsed in the old format.
            boolean isNewKey = keyCodes != null;
            if (!isNewKey) {
                // ancienne version 'keyCodes'
                keyCodes = sharedPref.getString("keyCodes", null);
            }
            if (keyCodes != null) {
                String keyLabels = sharedPref.getString("keyLabel", null);
                String nom = sharedPref.getString("Name", ctx.getResources().getString(R.string.no_name));
                int edition = sharedPref.getInt("Edition", 1);
                int derModif = sharedPref.getInt("LastModif", LocalCalendar.getMinutesNow());
                // Each missing value falls back separately: the no_name string, edition 1, the
                // current time, and the scaled default line height.
                int lineHeight = sharedPref.getInt("keyLineHeight", getDefaultLineHeight(ctx));
                prefs = new Preferences(nom, edition, derModif, lineHeight, getCalSet(isNewKey, keyCodes, keyLabels));

                String texte = sharedPref.getString("keyContent", null);
                prefs.setTextPar(1, texte);

                texte = sharedPref.getString("keyPrjStrt", getDefaultNameStart(ctx, 2));
                prefs.setTextPar(2, texte);

                texte = sharedPref.getString("keyTskStrt", getDefaultNameStart(ctx, 3));
                prefs.setTextPar(3, texte);

                texte = sharedPref.getString("keyEvtStrt", getDefaultNameStart(ctx, 4));
                prefs.setTextPar(4, texte);

                texte = sharedPref.getString("keyGrpStrt", getDefaultNameStart(ctx, 5));
                prefs.setTextPar(5, texte);

                // When no report type is stored, the locale default is used.
                int type = sharedPref.getInt("keyRepType", getDefaultCalReportType());
                prefs.setNewCalsReportType(type);

                return true;
            }
        } catch (ClassCastException e) {
            Debug.error("Preferences createPrefs Exception " + e.getLocalizedMessage());
        }
        createDefaultPrefs(ctx);
        return false;
    }

    /**
     * The name is the def_for string followed by the country code; the edition and last
     * modification start at 0.
     */
    private static void createDefaultPrefs(Context ctx) {
        Resources r = ctx.getResources();
        String country = Locale.getDefault().getCountry();
        Debug.trace("Preferences initialisation à partir des défauts Locale country :" + country );
        String nom = r.getString(R.string.def_for) + " " + country;
        prefs = new Preferences(nom, 0, 0,
                getDefaultLineHeight(ctx),
                getDefaultCalSet(r, country));

        prefs.setTextPar(2, getDefaultNameStart(ctx, 2));
        prefs.setTextPar(3, getDefaultNameStart(ctx, 3));
        prefs.setTextPar(4, getDefaultNameStart(ctx, 4));
        prefs.setTextPar(5, getDefaultNameStart(ctx, 5));

        prefs.setIntPar(5, getDefaultCalReportType());

        // setModified raises the edition from 0 to 1 and stamps the time. savePrefs then stores
        // the codes, so the next createPrefs finds keyNewCodes and uses defaults for the other
        // values.
        prefs.setModified();
        prefs.savePrefs(ctx, true);
    }

    public static Preferences getPrefs(Context ctx) {
        if (prefs == null) createPrefs(ctx);
        return prefs;
    }

    /**
     * Lower bound for the line height: 24 units scaled by the size factor and truncated;
     * getMaxLineHeight does the same with 125.
     */
    public int getMinLineHeight(Context ctx) {
        return (int) (24 * getSizeFactor(ctx));
    }

    public int getMaxLineHeight(Context ctx) {
        return (int) (125 * getSizeFactor(ctx));
    }

    // name types 2..5 : project, task, event, group
    public String getNameStart(int nameType) {
        // Outside 2 to 5 it logs and returns null, so callers must handle null.
        if (nameType >= 2 && nameType <= 5)
            return getTextPar(nameType);
        Debug.error("Preferences getNameStart pb nameType", nameType);
        return null;
    }

    public void setNameStart(int nameType, String name) {
        if (nameType >= 2 && nameType <= 5)
            this.setTextPar(nameType, name);
        else Debug.error("Preferences setNameStart pb nameType", nameType);
    }

    /**
     * Returns null for any name type outside 2 to 5.
     */
    private static String getDefaultNameStart(Context ctx, int nameType) {
        switch (nameType) {
            case 2:
                return ctx.getString(R.string.project);
            case 3:
                return ctx.getString(R.string.task);
            case 4:
                return ctx.getString(R.string.event);
            case 5:
                return ctx.getString(R.string.group);
        }
        return null;
    }

    public int getNewCalsReportType() {
        return getIntPar(5);
    }

    public void setNewCalsReportType(int type) {
        setIntPar(5, type);
    }

    /**
     * Reads the device locale on each call: GB gives 2, US gives 1, and any other country gives 0.
     */
    public static int getDefaultCalReportType() {
        String country = Locale.getDefault().getCountry();
        if (country.equals("GB")) return 2;
        if (country.equals("US")) return 1;
        return 0;
    }

}
