/*
 * Holds one calendar rule as a single int key plus an optional label, and converts it to and from
 * a compact text key and an XML element. The packing constructor puts the type in the
 * hundred-millions, field1 in five digits times 1000, field2 in two digits times 10 and field3 in
 * the last digit. Static factories check each type's value ranges and return null on failure, and
 * both parsers, fromExtKey and fromElement, build items only through them. Equality uses key and
 * label, while ordering uses a per-type rank from calOrder, then the packed fields, then the
 * label.
 */
package symeto.planner.common;

import java.io.Serializable;

import symeto.planner.model.CalendarItem;

import org.w3c.dom.Element;

public class BaseCalItem implements Serializable, Comparable<BaseCalItem> {
    /**
     * Indexed by item type to give the XML Type attribute; index 7 is only read, and fromElement
     * turns it into a type 3 item.
     */
    private static final String[] calendKeys = { "NotWeekDay", "AnnualNotDay", "PlusDate", "EasterRel",
            "NotDate", "MonthDay", "NotRange", "EasternRel" };

    /**
     * Indexed by the field3 day value 0..7, where 0 means Saturday and Sunday together.
     */
    static private final String[] daysKeys = { "SatAndSun", "Sunday", "Monday", "Tuesday", "Wenesday",
            "ThursDay", "friday", "Saturday" };

    private final int key;
    public final String label;

    /**
     * Sort rank per item type for getCompareKeyForKey, so types sort in the order 0, 1, 6, 3, 4,
     * 2, 5.
     */
    public static final int[] calOrder = { 0, 1, 5, 3, 4, 6, 2 };

    /* the created item is null if the data is impossible */

    public static CalendarItem createWeekDayItem(int day) {
        if ((day >= 0) && (day <= 7))
            return new CalendarItem(0, 0, 0, day, "");
        return null;
    }

    static public CalendarItem createAnnualDayItem(int month, int day, int report, String label) {
        // February 29 is rejected because the month length is taken for a common year; report 0..2
        // is written by fillElement as no report, Sunday or SatAndSun.
        if ((month >= 1) && (month <= 12) && (day >= 1)
                && (day <= LocalCalendar.getMonthDaysNumber(month, false)) && (report >= 0) && (report <= 2))
            return new CalendarItem(1, month, day, report, label);
        return null;
    }

    public static CalendarItem createDateItem(int date, String label, boolean isNotDate) {
        // Accepts day numbers 0..47481 stored in field1; unlike createRangeItem, day 0 passes.
        if ((date >= 0) && (date <= 47481)) {
            int itemType = isNotDate ? 4 : 2;
            return new CalendarItem(itemType, date, 0, 0, label);
        }
        return null;
    }

    static public CalendarItem createEasternRelItem(int range, String label) {
        if ((range >= 0) && (range <= 99))
            return new CalendarItem(3, 0, range, 0, label);
        return null;
    }

    static public CalendarItem createRangeItem(int date, int range, String label) {
        if ((date >= 1) && (date <= 47481) && (range >= 1) && (range <= 99))
            return new CalendarItem(6, date, range, 0, label);
        return null;
    }

    static public CalendarItem createRankedDay(int month, int rank, int day, String label) {
        if ((month >= 1) && (month <= 12) && (rank >= 1) && (rank <= 5) && (day >= 1) && (day <= 7))
            return new CalendarItem(5, month, rank, day, label);
        return null;
    }

    static public CalendarItem fromExtKey(boolean isNewKey, String extKey, String label) {
        // The first character is the type digit and the rest is one packed number, e.g. "13151"
        // gives type 1 and value 3151, so a key needs at least two characters.
        if (extKey.length() < 2)
            return null;
        int itemType = Shared.positiveNumber(extKey.substring(0, 1));
        int value2 = Shared.positiveNumber(extKey.substring(1));
        if (itemType < 0 || itemType > 7 || value2 < 0)
            return null;
        switch (itemType) {
        case 0:
            return BaseCalItem.createWeekDayItem(value2);
        case 1:
            // Splits the digits as the inverse of toExtKey: 3151 gives month 3, day 15, report 1.
            return BaseCalItem.createAnnualDayItem(value2 / 1000, value2 / 10 % 100, value2 % 10, label);
        case 2:
            return BaseCalItem.createDateItem(value2, label, false);
        case 3:
            // A key in the old format counts the Easter offset 7 less.
            if (!isNewKey)
                value2 += 7;
            return BaseCalItem.createEasternRelItem(value2, label);
        case 4:
            return BaseCalItem.createDateItem(value2, label, true);
        case 5:
            // Value 325 gives month 3, rank 2, day 5.
            return BaseCalItem.createRankedDay(value2 / 100, value2 / 10 % 10, value2 % 10, label);
        case 6:
            // Range keys hold date*100+range, so 2000014 gives date 20000 and range 14.
            return createRangeItem(value2 / 100, value2 % 100, label);
        }
        return null;
    }

    protected BaseCalItem(int itemType, int field1, int field2, int field3, String label) {
        // E.g. type 1, month 3, day 15, report 1 packs to 100003151. field1 must stay below
        // 100000, field2 below 100 and field3 below 10, or digits spill into the next field; the
        // factory ranges keep them there.
        key = (itemType) * 100000000
                + (field1 * 1000)
                + (field2 * 10)
                + field3;
        this.label = label;
    }

    /**
     * Takes an already packed key as is, with no range check.
     */
    protected BaseCalItem(int key, String label) {
        this.key = key;
        this.label = label;
    }

    protected int getCalKey() {
        return key;
    }

    protected int getField1() {
        return (key / 1000) % (10 * 10 * 10 * 10 * 10);
    }

    protected int getField2() {
        return (key / 10) % (10 * 10);
    }

    protected int getField3() {
        return key % 10;
    }

    @Override
    public int hashCode() {
        // Equal keys give equal hashes, which keeps hashCode consistent with equals.
        return key + 100000000; // 100M
    }

    public String toExtKey() {
        int value;
        // Rebuilds the digits that fromExtKey reads back for each type; an unknown type yields
        // value 0.
        switch (getItemType()) {
        case 0:
            value = getField3();
            break;
        case 1:
            value = getMonth() * 1000 + getRange() * 10 + getReportType();
            break;
        case 2:
        case 4:
            value = getDate();
            break;
        case 3:
            value = getRange();
            break;
        case 5:
            // For ranked days field1, field2 and field3 are month, rank and weekday, giving e.g.
            // 325.
            value = getField1() * 100 + getField2() * 10 + getField3();
            break;
        case 6:
            value = getDate() * 100 + getRange();
            break;
        default:
            value = 0;
        }
        // Type digit followed by the value, e.g. type 6, date 20000, range 14 gives "62000014".
        return Integer.toString(getItemType()) + Integer.toString(value);
    }

    public int getItemType() {
        return key / 100000000;
    }

    /**
     * getDate and getMonth read the same field1 digits; which meaning applies depends on the item
     * type.
     */
    public int getDate() {
        return (key / 1000) % (10 * 10 * 10 * 10 * 10);
    }

    public int getMonth() {
        return (key / 1000) % (10 * 10 * 10 * 10 * 10);
    }

    public int getRange() {
        return (key / 10) % (10 * 10);
    }

    public int getDay() {
        return key % 10;
    }

    public int getReportType() {
        return key % 10;
    }

    /**
     * Reads only the last digit of field2, which is enough for ranks 1..5.
     */
    public int getRank() {
        return key / 10 % 10;
    }

    // ///////////////// Element /////////////////////

    public void fillElement(Element e) {
        // Item types 0..6 index calendKeys directly, so type 3 is always written as EasterRel.
        e.setAttribute("Type", calendKeys[getItemType()]);
        if ((label != null) && (label.length() != 0))
            e.setAttribute("Label", label);
        switch (getItemType()) {
        case 3:
            e.setAttribute("Range", Integer.toString(getRange()));
            break;
        case 1:
            e.setAttribute("Month", Integer.toString(getMonth()));
            // Reports 1 and 2 add a Report attribute; every annual day gets Range, which holds its
            // day of the month.
            if (getReportType() == 1) {
                e.setAttribute("Report", "Sunday");
                e.setAttribute("Range", Integer.toString(getRange()));
                break;
            } else if (getReportType() == 2)
                e.setAttribute("Report", "SatAndSun");
            e.setAttribute("Range", Integer.toString(getRange()));
            break;
        case 2:
        case 4:
            e.setAttribute("Date", Integer.toString(getDate()));
            break;
        case 5:
            e.setAttribute("Month", Integer.toString(getMonth()));
            e.setAttribute("Rank", Integer.toString(getRank()));
            // no break here !
        case 0:
            // Ranked days fall through to here so their weekday is written too.
            e.setAttribute("Day", daysKeys[getField3()]);
            break;
        case 6:
            e.setAttribute("Range", Integer.toString(getRange()));
            e.setAttribute("Date", Integer.toString(getDate()));
            break;
        }
    }

    public static CalendarItem fromElement(Element e) {
        int i;
        String text = e.getAttribute("Type");
        // Finds the Type index; an unknown type returns null below.
        for (i = 0; i < calendKeys.length; i++)
            if (calendKeys[i].equals(text))
                break;
        if (i >= calendKeys.length)
            return null;

        String label = e.getAttribute("Label");
        if (!Util.checkLabel(label))
            return null;
        int date = Shared.positiveNumber(e.getAttribute("Date"));
        int range = Shared.positiveNumber(e.getAttribute("Range"));
        text = e.getAttribute("Day");
        int day = -1;
        // An absent or unknown Day name leaves -1, which createWeekDayItem and createRankedDay
        // reject.
        if (text.length() != 0) {
            for (int j = 0; j < BaseCalItem.daysKeys.length; j++)
                if (text.equals(BaseCalItem.daysKeys[j]))
                    day = j;
        }
        int month = Shared.positiveNumber(e.getAttribute("Month"));
        switch (i) {
        case 0:
            return createWeekDayItem(day);
        case 1:
            text = e.getAttribute("Report");
            // Any Report text other than Sunday or SatAndSun gives report 0.
            int report = "Sunday".equals(text) ? 1 : 0;
            report = "SatAndSun".equals(text) ? 2 : report;
            // For annual days the Range attribute carries the day of the month.
            return createAnnualDayItem(month, range, report, label);
        // PlusDate & NotDate
        case 2:
        case 4:
            return createDateItem(date, label, i == 4);
        case 3:
            return createEasternRelItem(range, label);
        case 5:
            return createRankedDay(month, Shared.positiveNumber(e.getAttribute("Rank")), day, label);
        case 6:
            return createRangeItem(date, range, label);
        case 7: // EasternRel is stored as an EasterRel shifted by 7
            return createEasternRelItem(range + 7, label);
        default:
            return null;
        }
    }

    // //////////////// interfaces /////////////////////
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseCalItem))
            return false;
        BaseCalItem other = (BaseCalItem) obj;
        // The label is part of identity, so the same rule with different labels counts as two
        // items.
        return (this.key == other.key) && Shared.equals(this.label, other.label);
    }

    @Override
    public int compareTo(BaseCalItem other) {
        // Compare keys lie between 1 and about 7×10^8, so this subtraction cannot overflow an int.
        int diff = this.getCompareKey() - other.getCompareKey();
        if (diff == 0)
            diff = Shared.compare(this.label, other.label);
        return diff;
    }

    public static int getCompareKeyForKey(int itemType, boolean asc) {
        // Types outside calOrder keep their own value as rank.
        if (itemType >= 0 && itemType < calOrder.length)
            itemType = calOrder[itemType];
        // asc gives the low bound of a type's block and otherwise the high bound, e.g. type 2
        // gives 500000000 or 599999999.
        return itemType * 100000000 + (asc ? 0 : 99999999);
    }

    public int getCompareKey() {
        // The +1 lifts every item strictly above its type's ascending bound; e.g. date item 20000
        // gives 500000000 + 20000000 + 1 = 520000001.
        return getCompareKeyForKey(getItemType(), true) + key % 100000000 + 1;
    }
}
