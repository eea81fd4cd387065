/*
 * Describes one predecessor link for display: the link type, its delay in worked days, and the
 * predecessor with its name. Instances sort by link type, then by predecessor name.
 */
package symeto.planner.model;

import symeto.planner.R;
import symeto.planner.common.N;
import symeto.planner.common.Shared;

public class LinkDesc implements Comparable<LinkDesc> {

    public final int linkType;

    final int linkDelay;
    public final Item pred;
    private final String predName;

    LinkDesc(int linkType, int linkDelay, Item pred) {

        this.linkType = linkType;
        this.linkDelay = linkDelay;
        this.pred = pred;
        // The name is read once here, so sorting and labels use the name the predecessor had when
        // this object was built.
        predName = pred.getNom();
    }


    /**
     * Carries only a link type, with zero delay and no predecessor or name.
     */
    public LinkDesc(int linkType) {
        this.linkType = linkType;
        this.linkDelay = 0;
        this.pred = null;
        this.predName = null;
    }


    @Override
    public int compareTo(LinkDesc linkDesc) {
        int result = linkType - linkDesc.linkType;
        if (result != 0) return result;
        return Shared.compare(predName, linkDesc.predName);
    }


    public String getTrailedName() {

        // A zero delay adds nothing, so only links with a delay show "< n worked days>".
        String trail = (linkDelay == 0)
                       ? ""
                       : String.format(" < %d " + N.trMin(R.string.worked_days)+ ">", linkDelay);

        return predName + Shared.setInsecable(trail);
    }


    public int getExtPredType() {
        return pred.getExtType();
    }


    public static String getTrailedName(String name, int linkDelay, int rightLimit) {

        String trail = (linkDelay == 0)
                ? ""
                : String.format(" < %d " + N.trMin(R.string.worked_days)+ ">", linkDelay);

        // The trail is taken out of the limit first: with `rightLimit` 20 and an 8-character
        // trail, the name is ellipsized to 12.
        return Shared.ellipsize(name, rightLimit - trail.length()) + Shared.setInsecable(trail);
    }

}
