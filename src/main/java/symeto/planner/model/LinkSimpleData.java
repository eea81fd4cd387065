package symeto.planner.model;

import java.io.Serializable;

/**
 * Wraper de triplet d'entiers utilisé par la classe LinksTable.
 *
 * Purpose: to store the links between a successor item and the predecessors.
 * Stores the {@code key, value1, value2} triplet with serializable property.
 * {@code key} contains the uid of the predecessor
 * {@code value1} contains the link type
 * {@code value2} contains the linkDelay
 */
class LinkSimpleData implements Comparable<LinkSimpleData>, Serializable, Cloneable {
    /**
     * The fields are final, so an entry is never edited in place.
     */
    final int key;
    final int value1;
    final int value2;

    LinkSimpleData(int key, int value1, int value2) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }


    /**
     * All three fields must match for two entries to be equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LinkSimpleData)) return false;
        LinkSimpleData lst = (LinkSimpleData)o;

        return ((key == lst.key)
            && (value1 == lst.value1)
            && (value2 == lst.value2));
    }

    @Override
    public int compareTo(LinkSimpleData lst) {
        // Ordered by predecessor uid, then link type, then delay.
        int result = key - lst.key;
        if (result == 0) {
            result = value1 - lst.value1;
            if (result == 0) {
                result = value2 - lst.value2;
            }
        }
        return result;
    }
}
