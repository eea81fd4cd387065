/*
 * Adds a stored end date and a map of end successors to Evenement, and queries Projet.getMembers
 * on every membership call instead of caching. It reports isGroupe true and isEvent false, which
 * makes GanttLinks2 add a day to its displayed end and lets the group rule in
 * GanttLink.getAdaptedStart apply. Its end date is never reported as fixed.
 */
package symeto.planner.model;

import java.util.ArrayList;
import java.util.TreeMap;

import symeto.planner.root.Global;

import org.w3c.dom.Element;

public class Groupe extends Evenement {

    /**
     * Holds the result of ItemUtil.getDate1970 or INCONNU, and stays 0 until setRelativeEndDate
     * runs.
     */
    private int endDate1970 = 0;
    private final TreeMap<Integer, Integer> endSuccessors = new TreeMap<>();

    public Groupe(int uid, String titre, boolean essential) {
        super(uid, titre, essential);
    }

    public Groupe(String titre, boolean essential){
        super(titre, essential);
    }

    /**
     * A group with members reports the parent type plus 2; an empty group keeps the parent type.
     */
    @Override
    public int getExtType() {
        if( !hasMembers() )
            return super.getExtType();
        return super.getExtType() + 2;
    }

    public void setRelativeEndDate(int offset, boolean hasValidDate) {

        // Without hasValidDate the end is set to -99999, the same no-date value the Gantt
        // code tests for.
        this.endDate1970 = hasValidDate ? ItemUtil.getDate1970(offset) : ItemUtil.INCONNU;
    }

    /**
     * Converts the stored end through the calendar; with no calendar it falls back to the relative
     * begin.
     */
    @Override
    public int getRelativeEnd() {
        Calendrier C = Global.getCalendar();
        return C != null ? C.relativeEndDate(endDate1970) : getRelativeBegin();
    }

    @Override
    public int getEndDate1970() {
        return endDate1970;
    }

    public Groupe cloneItem(){
        return (Groupe) super.cloneItem();
    }

    /**
     * Any non-Groupe is not a clone; otherwise the stored ends must match before the parent check
     * runs.
     */
    public boolean isClone( Item item  ){

        if( !(item instanceof  Groupe) ) return false;
        final Groupe other= (Groupe) item;

        if( other.endDate1970 != this.endDate1970 ) return false;

        return super.isClone(item);
    }

    /**
     * Returns the field itself, so a caller's changes go straight into this group.
     */
    public TreeMap<Integer, Integer> getEndSuccessors() {
        return endSuccessors;
    }

    public boolean hasEndSuccessor( int uid ){
        return endSuccessors.containsKey( uid );
    }

    @Override
    public boolean isGroupe() {
        return true;
    }

    @Override
    public boolean isEvent() { return false; }

    /**
     * Starts from a Groupe with a null title and essential false, passes it to fillItemFromElement
     * and casts the result back.
     */
    public static Groupe groupFromElement(Element node) {
        final Groupe ga = new Groupe(null,false);
        return (Groupe) fillItemFromElement( node, ga);
    }

    public ArrayList<Item> getGroupMembers(){
        return Projet.getMembers(this);
    }

    public boolean hasMembers(){
        return ! getGroupMembers().isEmpty();
    }

    public int getMembersCount(){
        return getGroupMembers().size();
    }

    /**
     * Null for a group with no members; otherwise the last item in the list order Projet returns.
     */
    public Item getLastMember(){
        final ArrayList<Item> members = getGroupMembers();
        if(members.isEmpty())
            return null;
        return members.get(members.size()-1);
    }

    public boolean hasFixedMember() {
          ArrayList<Item> members = getGroupMembers();
        for( Item member: members){
            if(member.isFixedBeginDate())
                return true;
        }
        return  false;
    }

    /**
     * Smallest begin among members with a fixed begin date; if there are none, the starting value
     * 47481 comes back unchanged.
     */
    public int getMinMembersFixedDate(){
        ArrayList<Item> members = getGroupMembers();
        int minDate = 47481;
        for( Item member: members){
            if(member.isFixedBeginDate())
                minDate = Math.min(minDate,member.getBeginDate1970()) ;
        }
        return minDate;
    }

    @Override
    public boolean isFixedEndDate() {
        return false;
    }
}
