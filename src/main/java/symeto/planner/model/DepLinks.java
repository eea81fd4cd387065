/*
 * Computes drawing data for the dependency arrows between rows of an already sorted item list.
 * Each link runs from a successor's row to its predecessor's row and carries a code saying whether
 * the successor starts later than, earlier than, or exactly when the link requires. Links are
 * sorted once by start row and once by end row. Within each row, backward and forward links are
 * given evenly spaced attachment ratios separately, so arrows sharing a row do not overlap.
 */
package symeto.planner.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.TreeSet;

public class DepLinks {
    public static class LinkData {
        public float startRatio = 0.5f;
        public float endRatio = 0.5f;
        public int startIndex;
        public int endIndex;
        /**
         * Holds the date code from addLink rather than the dependency type: 1 when the successor
         * starts later than required, 2 when earlier, 0 when exact.
         */
        public int linkType;
        /**
         * Number of members of the predecessor group when the arrow goes back up to a group that
         * is not the successor's own group; otherwise 0.
         */
        public int stepsCount;

        //constructeur
        LinkData(int startIndex, int endIndex, int linkType, int stepsCount) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.linkType = linkType;
            this.stepsCount = stepsCount;
        }
    }

    private ArrayList<Item> items;
    private ArrayList<LinkData> linksList = new ArrayList<>(); //ratios remplis
    /**
     * Maps each item uid to its row in the sorted list; links to predecessors not in the list are
     * skipped.
     */
    private TreeMap<Integer, Integer> indexes = new TreeMap<>();

    public ArrayList<LinkData> getLinkDatas(ArrayList<Item> itemsSorted) {
        this.items = itemsSorted;
        this.linksList = new ArrayList<>();
        processLinks();
        return linksList;
    }

    private void processLinks() {
        int itemsCount = items.size();
        indexes = new TreeMap<>(); //uid vers position (= index) dans items
        //Insertion des liens suivants et précédents de chaque tâche, dans l'ordre
        for (int pos=0; pos<itemsCount; pos++) {
            Item item = items.get(pos);
            indexes.put(item.getUid(), pos); //étape 1 nouvelle map uid - pos
        }
        for (int pos=0; pos<itemsCount; pos++) {
            Item item = items.get(pos);
            for (LinkDesc linkDesc : item.getLinksSet())
                addLink(pos, item, linkDesc.pred, linkDesc.linkType, linkDesc.linkDelay);
        }
        sortLinksList(true); //étape 2 tri de la liste sur le premier paramètre
        int prevStartIndex = -1;
        int prevEndIndex = -1;
        ArrayList<LinkData> backData = new ArrayList<>(); //liste provisoire de liens vers l'arrière
        ArrayList<LinkData> forwardData = new ArrayList<>(); //liste provisoire de liens vers l'avant
        for (LinkData data : linksList) { //étape 3
            int startIndex = data.startIndex;
            if (startIndex != prevStartIndex) {
                processRatios(backData, forwardData, true); //ratios
                prevStartIndex = startIndex; //nouvelle tâche départ
            }
            // Backward links point to a row above the start row; they are spaced separately from
            // forward links.
            if (data.endIndex < startIndex) backData.add(data); //ajoute un lien vers l'arrière
            else forwardData.add(data); //ou vers l'avant
        }
        processRatios(backData, forwardData, true);//ratios

        // The lists were emptied by the last processRatios call, so the second phase starts clean.
        sortLinksList(false); //étape 4
        for (LinkData dep : linksList) { //étape 5
            int endIndex = dep.endIndex;
            if (endIndex != prevEndIndex) {
                processRatios(backData, forwardData, false);//ratios
                prevEndIndex = endIndex;
            }
            if (endIndex < dep.startIndex) backData.add(dep);
            else forwardData.add(dep);
        }
        processRatios(backData, forwardData, false);//ratios
    }

    private void addLink(int pos, Item item, Item pred, int linkType, int nbJours) {
        if (pred!=null) {
            Integer predPos = indexes.get(pred.getUid()); //position (= index) dans items
            if (predPos != null) {
                int deltaJours = item.getBToEDelay(pred, linkType, nbJours); //date dans jours
                // Days between the predecessor's end and the successor's begin beyond what the
                // link requires; for example, a predecessor ending on day 10, a successor
                // beginning on day 14 and a delay of 0 give 3, so the code is 1.
                int rests = item.getRelativeBegin() - pred.getRelativeEnd() - 1 - deltaJours;
                int linkDamage = (rests > 0) ? 1 : (rests < 0) ? 2 : 0;
                int betweenGroup = 0;
                if (pos > predPos && pred.isGroupe() && item.getGroup() != pred) betweenGroup = ((Groupe)pred).getMembersCount();
                linksList.add(new LinkData(pos, predPos, linkDamage, betweenGroup)); //de pos vers pred, domages et tasks inside groups
            }
        }
    }

    private void sortLinksList(boolean onStart) {
        class DepComparator implements Comparator<LinkData> {
            @Override
            public int compare(LinkData dep0, LinkData dep1) {
                int comp;
                if (onStart) {
                    comp = dep0.startIndex - dep1.startIndex;
                    if (comp==0) comp = dep0.endIndex - dep1.endIndex;
                } else {
                    comp = dep0.endIndex - dep1.endIndex;
                    if (comp==0) comp = dep0.startIndex - dep1.startIndex;
                }
                if (comp==0) comp = dep0.linkType - dep1.linkType;
                return comp;
            }
        }
        // Links equal in both rows and in date code compare as equal, so the set keeps only one of
        // them.
        TreeSet<LinkData> set = new TreeSet<>(new DepComparator());
        set.addAll(linksList);
        linksList = new ArrayList<>(set);
    }

    //répartit les ratios des liens arrière puis avant, et vide les listes
    private void processRatios(ArrayList<LinkData> backData, ArrayList<LinkData> forwardData, boolean isStart) {
        // With n links on one side of a row, link i gets (i+0.5)/n; for example, two links get
        // 0.25 and 0.75 and a single link stays centred at 0.5.
        for (int i=0; i<backData.size(); i++) {
            float ratio = (i+0.5f)/backData.size();
            LinkData dep = backData.get(i);
            if (isStart) dep.startRatio = ratio;
            else dep.endRatio = ratio;
        }
        backData.clear();
        for (int i=0; i<forwardData.size(); i++) {
            float ratio = (i+0.5f)/forwardData.size();
            LinkData dep = forwardData.get(i);
            if (isStart) dep.startRatio = ratio;
            else dep.endRatio = ratio;
        }
        forwardData.clear();

    }

}
