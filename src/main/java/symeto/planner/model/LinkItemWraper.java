package symeto.planner.model;

import java.util.Set;

import symeto.planner.common.Debug;
import symeto.planner.common.N;

/**
 * Treats a group as two nodes, its start and its end. isGroupStart picks the start node and is
 * only ever true for a group, so any other item is a single node.
 */
public class LinkItemWraper {
    private final Item item;
    private final boolean isGroupStart;

    /**
     * Vérifie si c'est possible de relier l'item prédécesseur
     * au nouveau successeur selon le type de lien
     *
     * @param itemCount le nombre d'items dans le projet
     * @param predNewItem le nouveau prédécesseur à ajouter
     * @param succNewItem le nouveau successeur, acceptant ou non cet ajout
     * @param linkType le type de lien compris entre 0 et 3
     * @return {@code true} si aucune boucle logique n'apparait
     */
    public static boolean canLink(int itemCount,
                                  Item predNewItem,
                                  final Item succNewItem,
                                  int linkType) {

        // The successor side uses N.isSuccBeginLink and the predecessor side uses the negation of
        // N.isPredEndLink.
        LinkItemWraper cibleLiw = getSuccWraper(succNewItem, linkType);
        LinkItemWraper predLiw = new LinkItemWraper(predNewItem, linkType);

        // A link from a node to the same node is refused.
        if (predLiw.equals(cibleLiw)) {
            return false;
        }

        // Walks back through the predecessors of the new predecessor. Reaching the successor's
        // node means the new link would close a loop.
        return canLink2(itemCount, predLiw, cibleLiw);
    }


    private static LinkItemWraper getSuccWraper(Item succItem, int linkType) {
        return new LinkItemWraper(succItem, N.isSuccBeginLink(linkType));
    }


    private LinkItemWraper(Item inItem, boolean isGroupStart) {
        item = inItem;
        this.isGroupStart = inItem.isGroupe() && isGroupStart;
    }


    private LinkItemWraper(Item inItem, int linkType) {
        this(inItem, !N.isPredEndLink(linkType));
    }


    private static boolean canLink2(int itemCount,
                                    LinkItemWraper testedLiw,
                                    LinkItemWraper cibleLiw) {

        // Each recursion level lowers the count. Going below zero means a path longer than the
        // project has items, which only an existing loop allows, so the link is refused.
        if (itemCount-- < 0) {
            Debug.error("LinkItemWraper canLink boucle infinie predNewUid " + testedLiw.item.getUid() + " cibleNewUid " + cibleLiw.item.getUid());
            return false;
        }

        for (LinkDesc linkDesc : testedLiw.getLinksSet()) {

            LinkItemWraper predLiw = new LinkItemWraper(linkDesc.pred, linkDesc.linkType);
            Debug.trace("LinkItemWraper canLink cible uid " + cibleLiw.item.getUid() + " isGroupStart " + cibleLiw.isGroupStart
                    + " pred " + predLiw.item.getUid() + " isGroupStart " + predLiw.isGroupStart);

            // The walk stops as soon as any branch reaches the target node.
            if (predLiw.equals(cibleLiw)
                    || !canLink2(itemCount, predLiw, cibleLiw)) return false;
        }
        return true;
    }

    private Set<LinkDesc> getLinksSet() {
        // A group start node asks for the partial listing (false), and any other node for the full
        // one.
        return item.getLinksSet(!isGroupStart);
    }


    /**
     * @param o une autre instance avec laquelle comparer
     * @return {@code true} si l'item et le drapeau de début de groupe sont identiques, {@code false} sinon
     */
    @Override
    public boolean equals(Object o) {
        // Items are compared by identity, together with the start flag.
        if (!(o instanceof LinkItemWraper)) return false;
        LinkItemWraper other = (LinkItemWraper)o;

        return (item == other.item) && (this.isGroupStart == other.isGroupStart);
    }
}
