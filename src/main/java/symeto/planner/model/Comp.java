/*
 * Models one node of the scheduling graph. Each task or event gets one node, and each group gets
 * two: a begin node and an end node. Nodes are keyed by an oid, which is twice the item uid plus
 * one for a group's end node. Compute fills each node's predecessor delays and direct successors
 * from getPredsList. It then propagates endItem forward using count, and accumulates each node's
 * transitive successors with relative slack in allSuccsMap. Finally, setNotFixedBegin, setMargins
 * and reportAllSuccs write the results back into the underlying item.
 */
package symeto.planner.model;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import symeto.planner.common.Debug;
import symeto.planner.common.N;

public class Comp {
    private final Item item; //tâche, groupe ou événement
    private final String vid; //identifiant court pour les traces
    /**
     * Number of direct predecessors not yet resolved; computeDates decrements it and sets it to -1
     * once the node's end has been propagated, and fixed-begin nodes start at 0 so they act as
     * roots.
     */
    int count; //nombre de préds directs
    /**
     * Relative day of the node's last day, so a node ending on day 7 with duration 3 occupies days
     * 5 to 7.
     */
    int endItem; //date de fin de la tâche (ou groupe) en jours relatifs
    private ArrayList<Comp> directSuccs; //successeurs directs, rempli dans fillPredsAndSuccs
    /**
     * Kept in ascending oid order, so a group's begin node (even oid) is visited before its end
     * node (odd oid) in reportAllSuccs.
     */
    private TreeMap<Integer, Integer> allSuccsMap; //successeurs (oid) et marges relatives, rempli dans fillDates et fillSuccessorsAndMargins
    private HashMap<Comp, Integer> predsHashMap; //liens délais pred-succ
    private boolean hasNotAllSuccsComplete = true; //false quand calcul des successeurs pour cette compo terminé
    private final boolean isForEndGroup; //true if end item of a group

    private Comp(Item item, boolean isForEndGroup) {
        this.item = item;
        this.isForEndGroup = isForEndGroup;
        String nom = item.getNom();
        // Long names are shortened for traces: a name such as "Fondations" becomes "Fo.ns", and
        // the end node of a group gets a "#" prefix.
        if (nom.length() >= 6) nom = nom.substring(0, 2) + "." + nom.substring(nom.length() - 2);//nom réduit
        this.vid = isForEndGroup ? "#" + nom : nom;
        Debug.trace("Comp item "+vid+" uid "+item.getUid()+" nom "+item.getNom()+" count "+count+" endItem "+ItemUtil.getDateString(endItem));
    }

    static Comp getItemComp(Item item) {return new Comp(item, false);}
    static Comp getEndGroupComp(Item item) {return new Comp(item, true);}
    /**
     * Only a group can yield an odd end oid; for a task or event the begin oid is returned even
     * when an end is asked for.
     */
    static int getOid(Item item, boolean isForEndGroup) {return getOid(item.getUid(), isForEndGroup && item.isGroupe());}
    /**
     * Both oids of one item map back to its uid, for example 6 and 7 both give 3.
     */
    static int getUid(int oid) {return oid/2;}

    private Groupe getGroupe() {return (Groupe)item;}
    int getOid() {return getOid(item.getUid(), this.isForEndGroup);}
    String getVid() {return vid;}
    boolean isEssential() {return item.isEssential();}
    int getDuration() {return item.getIntPar(0);}
    void addPredComp(Comp predComp, int predDelay) {
        if (predsHashMap==null) predsHashMap = new HashMap<>();
        predsHashMap.put(predComp,predDelay);
    }

    /**
     * Must run after all predecessors are added. A fixed-begin item's own node ignores them and
     * takes its end from its stored dates, or the day before its begin for a group; other nodes
     * start at duration-1, as if they began on relative day 0.
     */
    void setCountAndEnd() {
        if (item.isFixedBeginDate() && !isForEndGroup) {
            count = 0;
            endItem = item.isGroupe() ? item.getRelativeBegin()-1 : item.getRelativeEnd();
        } else {
            count = (predsHashMap!=null) ? predsHashMap.size() : 0;
            endItem = getDuration()-1;
        }
    }

    boolean hasPredecessors() {return (predsHashMap!=null);}
    Set<Map.Entry<Comp,Integer>> getPredsEntrySet() {return predsHashMap.entrySet();}
    /**
     * Returns 0 when the node has no predecessors or the given node is not among them.
     */
    int getPredDelay(Comp predComp) {
        return (predsHashMap==null) ? 0 : (predsHashMap.get(predComp)!=null)? predsHashMap.get(predComp) : 0;
    }
    boolean hasAllSuccessors() {return (allSuccsMap!=null);}
    Set<Map.Entry<Integer,Integer>> getAllSuccsEntrySet() {return allSuccsMap.entrySet();}

    boolean hasNotAllSuccsComplete() { return this.hasNotAllSuccsComplete;}
    void setHasAllSuccsComplete() {this.hasNotAllSuccsComplete = false;}

    void addDirectSuccessor(Comp direct) {
        if (directSuccs==null) directSuccs = new ArrayList<>();
        directSuccs.add(direct);
    }
    /**
     * Stores or overwrites the slack to a successor; a node listed as its own successor is logged
     * as an error and not stored.
     */
    void updateSuccessor(int succOid, int relMarge) {
        if (succOid==this.getOid()) {
            Debug.error("Comp updateSuccessor pred==succ "+getVid());
        } else {
            if (allSuccsMap==null) allSuccsMap = new TreeMap<>();
            allSuccsMap.put(succOid,relMarge);
        }
    }
    boolean hasDirectSuccessors() { return (directSuccs!=null); }
    List<Comp> getDirectSuccessors() { return directSuccs;}
    Integer getRelMarge(int succOid) { return (allSuccsMap==null) ? null : allSuccsMap.get(succOid);}

    /**
     * An end-group node moves the group's end to the day before the computed begin, while
     * fixed-begin items keep their dates.
     */
    void setNotFixedBegin(int begin, boolean hasValidDates) {
        Debug.trace("Comp setNotFixedBegin item "+ vid+" debut "+ItemUtil.getDateString(begin)+" valid? "+hasValidDates);
        if (isForEndGroup) getGroupe().setRelativeEndDate(begin-1, hasValidDates);
        else if (!item.isFixedBeginDate()) item.setBegin(begin, hasValidDates);
    }

    /**
     * The point carries x as the latest end of any non-event item and y as the latest end of an
     * essential task.
     */
    void updateProjectEnds(Point projectEnds) {
        if (!item.isEvent()) {
            int endDate = item.getEndDate1970();
            int maxYpoint = projectEnds.y;
            if (item.isTache() && item.isEssential())
                maxYpoint = Math.max(projectEnds.y, endDate);
            projectEnds.set(Math.max(projectEnds.x, endDate), maxYpoint);
        }
    }

    void setMargins(Point margins) {
        this.item.setIntPar(4, margins.x);
        this.item.setIntPar(5, margins.y);
        Debug.trace("Comp setMargins item "+ getVid()+" libre "+margins.x+" totale "+margins.y);
    }

    /**
     * Called on the successor node. Free margin is bounded by the direct slack for fixed-begin
     * items and tasks. Total margin for a non-fixed task also adds that task's distance to the
     * project end; for example, slack 2 with the task ending 5 days before the project end gives
     * 7.
     */
    void updateMargins(Point margins, int relMargin, int projetEndItem, int endItem) {
        int margeLibre = margins.x;
        int margeTotale = margins.y;
        if (item.isFixedBeginDate() || item.isTache())
            margeLibre = Math.min(margeLibre, relMargin);
        if (item.isFixedBeginDate())
            margeTotale = Math.min(margeTotale, relMargin);
        else
            if (item.isTache())
                margeTotale = Math.min(margeTotale, relMargin+projetEndItem-endItem);
        margins.set(margeLibre,margeTotale);
    }

    //final get all successors
    void reportAllSuccs(boolean hasValidDates) {
        // Rebuilds the item's successor map from allSuccsMap, keyed by uid instead of oid; a
        // group's end node writes into the group's end-successor map instead.
        item.updateSuccsValidity(hasValidDates);
        TreeMap<Integer,Integer> endSuccessors;
        if (isForEndGroup) {
            endSuccessors = ((Groupe)item).getEndSuccessors();
        } else {
            endSuccessors = item.getAllSuccsMap();
        }
        endSuccessors.clear();
        if (this.allSuccsMap != null) {
            Groupe group = item.hasGroup() ? item.getGroup() : null;
            int groupOid = (group==null) ? 0 : Comp.getOid(group, true);
            int endGroupOid = getOid(this.item, true);
            for (Map.Entry<Integer, Integer> entry : this.allSuccsMap.entrySet()) {
                // Nothing is reported when this node's oid equals the end oid of the item's
                // enclosing group.
                if (this.getOid() == groupOid) break;
                int succOid = entry.getKey();
                int succUid = Comp.getUid(succOid);
                int succCanonOid = Comp.getOid(succUid,false);
                // An odd oid is a group end node; if the same group's begin node is also a
                // successor, the end entry is dropped because both would map to the same uid.
                boolean crossGroups =  (succOid!=succCanonOid);
                boolean noCrossOk = crossGroups && allSuccsMap.containsKey(succCanonOid);
                if (succOid!=endGroupOid && succOid!=groupOid && (!crossGroups || !noCrossOk)) {
                    // A retained group-end successor is stored with Integer.MIN_VALUE instead of a
                    // slack value.
                    int relMargin = crossGroups ? Integer.MIN_VALUE : entry.getValue();
                    endSuccessors.put(succUid, relMargin);
                }
            }
        }
    }

    /**
     * Returns at most one entry per predecessor oid, as a point of x = oid and y = the largest
     * begin-to-end delay found for it.
     */
    Collection<Point> getPredsList() {
        //liste canonique des liens avec date au plus tard, donc une entrée uid.0 et/ou uid.1
        TreeMap<Integer,Point> predsMap = new TreeMap<>(); //pred oid , coordonnées x=oid, y=délai
        Groupe group = this.item.getGroup();
        for (LinkDesc linkDesc : this.item.getLinksSet()) {
            Item pred = linkDesc.pred;
            int linkType = linkDesc.linkType;
            int linkDelay = linkDesc.linkDelay;
            boolean succBeginLogic = N.isSuccBeginLink(linkType);
            // A group's begin node only takes links whose type the common N helper classifies as
            // constraining the successor's begin; its end node takes the other links.
            if (!this.item.isGroupe() || (succBeginLogic && !this.isForEndGroup) || (!succBeginLogic && this.isForEndGroup))
                addPredToMap(predsMap, pred, linkType, linkDelay);
        }
        // Every member depends on its enclosing group, and a group's end node depends on the group
        // itself and on each of its members.
        if (group!=null) addPredToMap(predsMap, group, 1, 0);
        if (this.isForEndGroup) {
            addPredToMap(predsMap, this.item, 1, 0);
            for(Item member : ((Groupe) this.item).getGroupMembers()) addPredToMap(predsMap, member, 2, 0);
        }
        return predsMap.values();
    }

    private void addPredToMap(TreeMap<Integer,Point> predsMap, Item predItem, int linkType, int linkDelay) {
        int deltaDates = item.getBToEDelay(predItem, linkType, linkDelay);
        int predOid = Comp.getOid(predItem, N.isPredEndLink(linkType));
        if (predsMap==null) predsMap = new TreeMap<>();
        Point lastEntry = predsMap.get(predOid);
        // When the same predecessor oid appears twice, the larger delay wins because it is the
        // tighter constraint.
        if (lastEntry==null || deltaDates>lastEntry.y)
            predsMap.put(predOid, new Point(predOid,deltaDates));
    }

    /**
     * For uid 3, the begin oid is 6 and the end oid is 7.
     */
    static int getOid(int uid, boolean isEnd) {
        return isEnd ? 2*uid+1 : 2*uid;
    }

}
