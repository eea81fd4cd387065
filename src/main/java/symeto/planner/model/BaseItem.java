/*
 * Holds the data shared by planning items: six text fields whose slot 0 is the name, six int
 * parameters, a relative begin date and an optional fixed begin date. Text and int slots are
 * reached by an index from 0 to 5; an index outside that range is logged through Debug and gives
 * null, 0 or no change. The begin is either relative, with ItemUtil.INCONNU marking it invalid, or
 * fixed, and getRelativeBegin and getBeginDate1970 convert between the two scales through the
 * global Calendrier and ItemUtil. fillElement writes the non-empty text fields and the fixed begin
 * as XML attributes, and fillBaseItemFromElement and putIntAttribute read them back.
 */
package symeto.planner.model;

import java.io.Serializable;

import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.root.Global;

import org.w3c.dom.Element;

public class BaseItem extends N implements Cloneable, Serializable {
    /**
     * The key order matches the textPars slots, so "Name" at index 0 is the slot getNom returns.
     */
    private static final String[] TX_KEYS = new String[]{"Name", "Content", "Responsible", "Inputs", "Outputs", "Comments"};

    private String[] textPars = new String[]{null, null, null, null, null, null};
    // l'indice 0 de textPars est le nom
    protected int[] intPars = new int[]{0, 0, 0, 0, 0, 0};
    protected int beginDate = 0;
    int fixedBeginDate = 0;
    boolean isFixedBegin = false;

    // le constructeur est spécial pour fournir le nom
    BaseItem(String name) {
        textPars[0] = name;
    }

    void cloneObjects( BaseItem i) {
        // Only the two arrays are replaced, with Shared.copyOf results; the begin fields are left
        // as they are.
        intPars = Shared.copyOf (i.intPars, i.intPars.length);
        textPars = Shared.copyOf (i.textPars, i.textPars.length);
    }

    /**
     * Compares the six text fields and the fixed-begin state only; intPars and beginDate are
     * ignored, and fixedBeginDate counts only when both items are fixed.
     */
    boolean isBaseClone( BaseItem i) {
        if (i == null) {
            return false;
        }

        for (int j = 0; j < TX_KEYS.length; j++) {
            if( !Shared.equals( i.textPars[j], textPars[j])) {
                return false;
            }
        }
        if( i.isFixedBegin != isFixedBegin) {
            return false;
        }
        if (isFixedBegin) {
            if (i.fixedBeginDate != fixedBeginDate) {
                return false;
            }
        }
        return true;
    }

    public String getTextPar(int idx) {
        if (idx < 0 || idx >= 6) {
            Debug.error("BaseItem getTextPar mauvais index", idx);
            return null;
        }
        return textPars[idx];
    }

    public void setTextPar(int idx, String value) {
        // The value is normalised by Shared.nullifyEmptyText before the index check, and the
        // result is what gets stored.
        String s = Shared.nullifyEmptyText(value);

        if (idx < 0 || idx >= 6) {
            Debug.error("BaseItem setTextPar mauvais index", idx);
            return;
        }
        textPars[idx] = s;

    }

    public int getIntPar(int idx) {
        if (idx < 0 || idx >= 6) {
            Debug.error("BaseItem getIxPar mauvais index", idx);
            return 0;
        }
        return intPars[idx];
    }

    public void setIntPar(int idx, int value) {
        if (idx < 0 || idx >= 6) {
            Debug.error("BaseItem setIntPar mauvais index", idx);
            return;
        }
        intPars[idx] = value;

    }

    public String getNom() {
        return textPars[0];
    }

    /**
     * A fixed date becomes the count of worked days from the calendar's first worked day, negative
     * before its first day; with no global calendar the result is 0.
     */
    int getRelativeBegin() {
        if( !isFixedBegin) {
            return beginDate;
        }

        Calendrier cal = Global.getCalendar();
        if( cal != null) {
            return cal.relativeBeginDate(fixedBeginDate);
        }
        return 0;
    }

    public int getBeginDate1970() {
        if( isFixedBegin) {
            return fixedBeginDate;
        }
        // A relative begin is converted to the same date scale that fixedBeginDate already uses.
        return ItemUtil.getDate1970(beginDate);
    }

    public boolean isEvent() {
        return false;
    }
    
    public boolean isTache() {
        return false;
    }

    public boolean isFixedBeginDate() {
        return  isFixedBegin;
    }

    public void setBegin(int date, boolean isValid) {
        // An invalid begin is stored as INCONNU, which isBeginValid checks for.
        beginDate = isValid ? date : ItemUtil.INCONNU;
    }

    public boolean isBeginValid() {
        // A fixed begin makes the item valid even when beginDate is INCONNU.
        return isFixedBegin || beginDate != ItemUtil.INCONNU;
    }

    public boolean setFixedBegin(int date) {
        // A negative date is rejected and the previous fixed state is kept.
        if( date < 0) {
            return false;
        }
        fixedBeginDate = date;
        isFixedBegin = true;
        return true;
    }

    public boolean clearFixedBegin() {
        // Only the flag is cleared; fixedBeginDate keeps its value but is no longer read or
        // written.
        isFixedBegin = false;
        return true;
    }

    public void fillElement(Element el) {
        for (int j = 0; j < TX_KEYS.length; j++) {
            // Null or empty texts produce no attribute, so reading back leaves those slots as they
            // were.
            if (textPars[j] == null || textPars[j].length() == 0) {
                continue;
            }

            el.setAttribute(TX_KEYS[j], textPars[j]);
        }
        if (isFixedBegin) {
            el.setAttribute("FixedBegin", Integer.toString(fixedBeginDate));
        }
    }

    boolean fillBaseItemFromElement(Element el) {
        for (int j = 0; j < TX_KEYS.length; j++) {
            if (el.hasAttribute(TX_KEYS[j])) {
                String s = el.getAttribute(TX_KEYS[j]);
                // Only attributes that are present overwrite a slot; a missing "Name" keeps the
                // name given to the constructor.
                textPars[j] = s;
            }
        }
        if( el.hasAttribute( "FixedBegin")) {
            int date = Shared.positiveNumber(el.getAttribute("FixedBegin"));
            // A negative result from positiveNumber is treated as a parse error; the text fields
            // read above stay applied.
            if( date < 0) {
                Debug.error("Restore fillBaseItem erreur de début fixe " + el.getAttribute("FixedBegin"));
                return false;
            }
            setFixedBegin(date);
        }
        return true;
    }

    /**
     * A missing attribute returns true and leaves the parameter unchanged. A max of zero or less
     * means no upper bound; with max 100, the value "150" returns false.
     */
    boolean putIntAttribute( Element el, String attribute, int par, int max) {
        if( el.hasAttribute( attribute)) {
            int value = Shared.positiveNumber(el.getAttribute( attribute));
            if( value < 0 || (max > 0 && value > max)) {
                return false;
            }
            setIntPar( par, value);
        }
        return true;
    }
}
