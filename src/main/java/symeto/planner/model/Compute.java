/*
 * Computes the project schedule off the UI thread. It builds one Comp node per item (two per
 * group), links them, and propagates end dates forward in predecessor-count order. It then derives
 * each node's begin date and its direct slack to each successor. Next it walks the graph backward
 * from nodes whose successors are all complete, accumulating transitive successors and free and
 * total margins. Results are written into the items and the project item, and the caller is
 * notified through ComputeInterface with afterCode and parameter passed back unchanged.
 */
package symeto.planner.model;

import android.graphics.Point;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import symeto.planner.common.Debug;
import symeto.planner.root.Global;

public class Compute extends AsyncTask<Void, Void, Boolean> {
    /**
     * Nodes keyed by oid, shared by all steps of one compute2 run and rebuilt at its start.
     */
    TreeMap<Integer,Comp> compMap;

    private final ComputeInterface caller;
    private final int afterCode;
    private final int parameter;

    public Compute(ComputeInterface caller, int afterCode, int parameter) {
        this.caller = caller;
        this.afterCode = afterCode;
        this.parameter = parameter;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The result reaches the caller through onPostExecute on the UI thread.
        return compute2();
    }

    @Override
    protected void onPostExecute(Boolean isOk) {
        Debug.trace("Compute onPostExecute isOk",isOk);
        caller.onComputeDone(isOk, afterCode, parameter);
    }

    @Override
    protected void onCancelled() {
        Debug.error("Compute onCancelled");
        // A cancelled run is reported to the caller as a failure.
        caller.onComputeDone(false, afterCode, parameter);
    }

    /**
     * The steps must run in this order: dates need predecessor counts, slack needs dates, and
     * margins need slack. Returns true only when both propagation loops finished within their pass
     * limits.
     */
    public boolean compute2() {
        boolean isAlgoOk = false;
        if (!Global.checkProjetItem()) {
            Debug.error("Compute compute2 projetItem null");
        } else {
            compMap = new TreeMap<>();
            for (Item item : Global.getItems()) {
                Comp comp = Comp.getItemComp(item);
                // A group's begin and end nodes have consecutive oids, so the TreeMap visits them
                // one after the other.
                compMap.put(comp.getOid(), comp);
                if (item.isGroupe()) {
                    comp = Comp.getEndGroupComp(item);
                    compMap.put(comp.getOid(), comp);
                }
            }

            //(Compo E2 pred) compte le nb de préd de chaque compo
            fillPredsAndSuccs();

            //(Compo E3 pred) parcours liste des compos en ignorant celles déjà passées et calcule fin/dates réelles des compos dont le comptage des préd = zéro
            //par rapport liste des compos non passées dans les succ
            boolean hasValidDates = computeDates();

            //Relative delays calculation
            fillDates(hasValidDates);

            //Successors and margins calculation
            //calcule pour chaque compo les successeurs et les marges totales et libres
            boolean hasAllLoopsComplete = fillSuccessorsAndMargins(hasValidDates);

            //Report each comp successors and relative margins
            for (Comp comp : compMap.values())
                comp.reportAllSuccs(hasAllLoopsComplete);

            if (hasValidDates&&hasAllLoopsComplete) isAlgoOk = true;
        }

        return isAlgoOk;
    }

    private void fillPredsAndSuccs() {
        //Compo E2 pred : compte le nb de préd de chaque compo
        for (Comp comp : compMap.values()) {
            Collection<Point> predsList = comp.getPredsList();
            for (Point point : predsList) {
                Comp predComp = compMap.get(point.x);
                if (predComp==null) {
                    Debug.error("compute E2 predComp null predOid "+point.x+" succ "+comp.getVid());
                } else {
                    predComp.addDirectSuccessor(comp);
                    comp.addPredComp(predComp, point.y);
                }
            }
            // Called only after all of this node's predecessor entries have been added, so count
            // equals the number of distinct predecessor nodes.
            comp.setCountAndEnd();
        }
    }

    /**
     * Repeated passes over the map process every node whose count has reached 0, even one released
     * earlier in the same pass. Returns false when a pass limit of the node count plus one is
     * exceeded, that is, when some counts never reach zero.
     */
    private boolean computeDates() {
        boolean hasValidDates = false;
        int restant;
        int whileCount = 0;
        do {
            restant = 0;
            for (Comp predComp : compMap.values()) {
                if (predComp.count==0)  {
                    if(predComp.hasDirectSuccessors()) {
                        for (Comp succComp : predComp.getDirectSuccessors()) {
                            // Only unresolved nodes are updated, so a fixed-begin node (count 0)
                            // keeps its own end even when a predecessor is processed.
                            if (succComp.count>0) {
                                succComp.count--;
                                int predDelay = succComp.getPredDelay(predComp);
                                // A successor ends no earlier than the predecessor's end plus the
                                // delay plus its own duration; for example, a predecessor ending
                                // on day 4 with delay 0 and duration 3 gives day 7.
                                int succEndItem = predComp.endItem+predDelay+succComp.getDuration();
                                succComp.endItem = Math.max(succComp.endItem,succEndItem);
                            }
                        }
                    }
                    // Setting -1 keeps the node from being counted or processed in later passes.
                    predComp.count=-1; //compo traitée
                    Debug.trace("Compute E3 pred "+ predComp.getVid()+" fin calculée "+ItemUtil.getDateString(predComp.endItem));
                } else if (predComp.count>0) restant++;
            }
            Debug.trace("Compute fin boucle non finis %d loopCount %d",restant,whileCount);
            whileCount++;
            if (whileCount>compMap.size()+1) {
                Debug.error("Compute compute boucle infinie calcul des dates");
                break;
            }
            if (restant==0) {
                hasValidDates = true;
                break;
            }
        } while (restant>0);
        return hasValidDates;
    }

    /**
     * Derives each node's begin from its end and duration, applies it to the item, and records
     * each predecessor's direct slack to this node; the project item's parameters 4 and 5 receive
     * the essential end and the overall end.
     */
    private void fillDates(boolean hasValidDates) {
        int startDate = (hasValidDates) ? Projet.getProjetBegin() : ItemUtil.INCONNU;
        Point projectEnds = new Point(startDate,startDate); //x totale y essentielle
        for (Map.Entry<Integer,Comp> entry : compMap.entrySet()) {
            int itemOid = entry.getKey();// == comp.getOid()
            Comp comp = entry.getValue();
            int baseCal1Begin = comp.endItem - comp.getDuration()+1;
            // A node whose count is still positive was never reached, so its date is marked as not
            // valid.
            comp.setNotFixedBegin(baseCal1Begin, comp.count<=0);
            if (hasValidDates) comp.updateProjectEnds(projectEnds);
            if (comp.hasPredecessors()) {
                for (Map.Entry<Comp,Integer> pred : comp.getPredsEntrySet()) {
                    int predDelay = pred.getValue();
                    Comp predComp = pred.getKey();
                    // Slack is the number of free days between the predecessor's end and this
                    // begin after the delay; for example, a predecessor ending on day 4, delay 0
                    // and begin on day 7 gives 2. It is 0 when dates are invalid.
                    int relMarge = (hasValidDates) ? baseCal1Begin-predComp.endItem-predDelay-1 : 0;
                    predComp.updateSuccessor(itemOid, relMarge); //tri par succ oid
                }
            }
        }
        Debug.trace("Compute Fins de projet essentiel %1$d totale %2$d",projectEnds.y,projectEnds.x);
        Global.getProjetItem().setIntPar(4,projectEnds.y);
        Global.getProjetItem().setIntPar(5,projectEnds.x);
    }

    /**
     * Processes a node only once all its direct successors are complete, so information flows
     * backward from the nodes without successors. Returns false if the pass limit is exceeded.
     */
    private boolean fillSuccessorsAndMargins(boolean hasValidDates) {
        int endDate = Projet.getEndDate(true);
        int endItem = hasValidDates ? Global.getCalendar().relativeEndDate(endDate) : 0;
        int restant;
        int whileCount = 0;
        do {
            restant = 0;
            for (Comp comp : compMap.values()) {
                if (comp.hasNotAllSuccsComplete()) {
                    boolean restantDirectSuccs = false;
                    if (comp.hasDirectSuccessors())
                        for (Comp directSucc : comp.getDirectSuccessors())
                            if (directSucc.hasNotAllSuccsComplete()) {restantDirectSuccs = true; break;}
                    if (restantDirectSuccs) {
                        restant++;
                    } else {
                        if (comp.hasDirectSuccessors()) {
                            for (Comp succ1Comp : comp.getDirectSuccessors()) {
                                Integer relMargin1 = comp.getRelMarge(succ1Comp.getOid());
                                if (relMargin1==null) {
                                    Debug.error("Compute fillSuccessorsAndMargins relMargin1 null predComp "+comp.getVid()+" succ1Comp "+succ1Comp.getVid());
                                    relMargin1 = 0;
                                }
                                if (succ1Comp.hasAllSuccessors()) {
                                    for (Map.Entry<Integer,Integer> succ2Entry : succ1Comp.getAllSuccsEntrySet()) {
                                        int succ2Oid = succ2Entry.getKey();
                                        int relMarge2 = succ2Entry.getValue();
                                        // The slack to an indirect successor is the sum along the
                                        // path; for example, slack 2 to B plus B's slack 3 to C
                                        // gives 5 for C.
                                        int relMarge = relMargin1+relMarge2;
                                        Integer itmRelMargin = comp.getRelMarge(succ2Oid);
                                        // When several paths reach the same successor, the
                                        // smallest accumulated slack is kept.
                                        if (itmRelMargin==null || itmRelMargin >relMarge) comp.updateSuccessor(succ2Oid, relMarge);
                                    }
                                }
                            }
                        }//if hasDirectSuccessors
                        comp.setHasAllSuccsComplete();

                        if (hasValidDates && comp.isEssential()) {
                            // Both margins start at the number of days between this node's end and
                            // the project end; for example, project end 30 and node end 22 gives
                            // 8. Essential successors then lower them through updateMargins.
                            int projetEndItem = endItem-comp.endItem;
                            Point margins = new Point(projetEndItem,projetEndItem); // x libre, y totale
                            if (comp.hasAllSuccessors()) {
                                for (Map.Entry<Integer,Integer> succ1Entry : comp.getAllSuccsEntrySet()) {
                                    int succOid = succ1Entry.getKey();
                                    Comp succComp = compMap.get(succOid);
                                    if (succComp!=null && succComp.isEssential()) {
                                        int relMargin = succ1Entry.getValue();
                                        succComp.updateMargins(margins, relMargin, endItem, succComp.endItem);
                                    }
                                }
                            }
                            comp.setMargins(margins);
                        }
                    }
                }
            }
            whileCount++;
            if (whileCount>compMap.size()+1) {
                Debug.error("Compute fillSuccessorsAndMargins boucle infinie calcul des successeurs");
                return false;
            }
            Debug.trace("Compute fillSuccessorsAndMargins loopCount "+whileCount+" notFinished "+restant);
        } while (restant>0);

        return true;
    }

    public interface ComputeInterface {void onComputeDone(boolean isOk, int afterCode, int parameter);}

}  /* class */
