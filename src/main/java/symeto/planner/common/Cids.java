package symeto.planner.common;

public class Cids extends N {

    /**
     * predUid must stay below 1000 to remain inside the link type's block.
     */
    static public int getLinkCid(int linkType, int predUid) {
        return getLinksCid(linkType) + predUid;
    }

    static public int getFirstLinkCid(int linkType) {
        return getLinkCid(linkType, 0);
    }

    /**
     * Each link type owns 1000 link ids; e.g. type 2 covers 8000..8999.
     */
    static public int getLastLinkCid(int linkType) {
        return getFirstLinkCid(linkType) + 1000 - 1;
    }

    static public int getCalTypeCid(int index) {
        return index + 200;
    }

    static public int getCidName(int index) {
        return index + 71;
    }

    static public int getLinksCid(int linkType) {
        return linkType * 1000 + 6000;
    }

    static public int getSelectableCidForUid(int uid) {
        return uid + 3000;
    }

}
