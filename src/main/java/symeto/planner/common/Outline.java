/*
 * Holds a summary of a planner file for display: project name, content, edition, last
 * modification, begin date and comments, an error or a list of warnings, and three parallel arrays
 * giving each item's name, icon and group flag. Callers size the arrays with setItemsSize before
 * adding items with addTask, addEvent or addGroup, which fill the next slot in order. The object
 * is Parcelable so it can be passed between Android components. writeToParcel and the Parcel
 * constructor must write and read the fields in the same order.
 */
package symeto.planner.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import symeto.planner.R;

public class Outline implements Parcelable {
    public int fileCategory;
    public String name = null;
    public String content = null;
    public int edition = 0;
    public int derModif = 0;
    /**
     * Stays -1 until addProjectInfos supplies a begin date.
     */
    public int beginDate = -1;
    public String errorMsg = null;
    /**
     * Set by setError or restored from a parcel; no method clears it once set.
     */
    private boolean isErroneous = false;
    public String comments = null;

    public String[] itemsNames;
    public int[] itemsIcons;
    /**
     * Parallel to itemsNames and itemsIcons; all three stay null until setItemsSize is called.
     */
    public boolean itemsHasGroups[];

    /**
     * Stays null until the first setWarning call creates it.
     */
    public ArrayList<String> warnings;

    public Outline( int fileCat ) {
        fileCategory = fileCat;
    }

    public Outline( int fileCat, String errMsg ) {
        fileCategory = fileCat;
        setError( errMsg );
    }

    /**
     * The file category is forced to 0 here, unlike in the other constructors.
     */
    public Outline( String fileName, String errMsg ){
        fileCategory = 0;
        name = fileName;
        setError( errMsg );
    }

    public void addProjectInfos(String nom, String cont, int ed, int derMod, int debut, String comm) {
        name = nom;
        edition = ed;
        content = cont;
        derModif = derMod;
        beginDate = debut;
        comments = comm;
    }

    public String getProjectName() {
        return name;
    }

    public void setProjectName( String nom ) {
        name = nom;
    }

    /**
     * Next free slot in the item arrays; reset by setItemsSize and not written to the parcel.
     */
    private int itemIndex;

    public void setError( String errorMsg) {
        this.errorMsg = errorMsg;
        isErroneous = true;
    }

    public void setWarning( String warn ){
        if (warnings == null)
            warnings = new ArrayList<>();
        warnings.add(warn);
    }

    public void setResultInfos(String nom, String cont, int derMod) {
        name = nom;
        content = cont;
        derModif = derMod;
    }

    /**
     * Replaces any earlier arrays, so items added before this call are lost. Exactly n items may
     * then be added; an (n+1)th add throws ArrayIndexOutOfBoundsException.
     */
    public void setItemsSize(int n) {
        itemsNames = new String[n];
        itemsIcons = new int[n];
        itemsHasGroups = new boolean[n];
        itemIndex = 0;
    }

    /**
     * itemIndex is incremented only on the last array write, so all three arrays fill the same
     * slot.
     */
    private void addItem(String name, int icon, boolean hasGroup) {
        itemsNames[itemIndex] = name;
        itemsHasGroups[itemIndex] = hasGroup;
        itemsIcons[itemIndex++] = icon;
    }

    public void addTask(String name, boolean essential, boolean hasGroup) {
        addItem(name, (essential ? R.mipmap.task_ess : R.mipmap.task_anc), hasGroup);
    }

    public void addEvent(String name, boolean essential, boolean hasGroup) {
        addItem(name, (essential ? R.mipmap.event_ess : R.mipmap.event_anc), hasGroup);
    }

    /**
     * Groups are always recorded with no group flag. Icons here use only the essential and
     * ancillary variants, not the critical or filled-group ones that N.getTypeIcon can give.
     */
    public void addGroup(String name, boolean essential) {
        addItem(name, (essential ? R.mipmap.group_ess : R.mipmap.group_anc), false);
    }

    public boolean isErroneous() {
        return isErroneous;
    }

    /* --------------- Parcelisation ------------------ */

    protected Outline(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. The erroneous flag travels
        // as an int 1 or 0, and itemIndex is not restored.
        name = in.readString();
        content = in.readString();
        edition = in.readInt();
        derModif = in.readInt();
        beginDate = in.readInt();
        isErroneous = in.readInt()==1;
        fileCategory = in.readInt();
        comments = in.readString();
        errorMsg = in.readString();
        itemsNames = in.createStringArray();
        itemsIcons = in.createIntArray();
        itemsHasGroups = in.createBooleanArray();
        warnings = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(content);
        dest.writeInt(edition);
        dest.writeInt(derModif);
        dest.writeInt(beginDate);
        dest.writeInt( isErroneous ? 1 : 0 );
        dest.writeInt( fileCategory);
        dest.writeString( comments);
        dest.writeString( errorMsg );
        dest.writeStringArray( itemsNames );
        dest.writeIntArray( itemsIcons );
        dest.writeBooleanArray( itemsHasGroups );
        dest.writeStringList( warnings );
    }

    public static final Creator<Outline> CREATOR = new Creator<Outline>() {
        @Override
        public Outline createFromParcel(Parcel in) {
            return new Outline(in);
        }

        @Override
        public Outline[] newArray(int size) {
            return new Outline[size];
        }
    };
}
