package symeto.planner.common;

public class Cids extends N {

    /**
     * orderIndex must stay below 1000 to remain inside the file's block.
     */
    static public int getLinkCid(int fileIndex, int orderIndex) {
        return getLinksCid(fileIndex) + orderIndex;
    }

    static public int getFirstLinkCid(int fileIndex) {
        return getLinkCid(fileIndex, 0);
    }

    /**
     * Each file owns 1000 link ids; e.g. file 2 covers 8000..8999.
     */
    static public int getLastLinkCid(int fileIndex) {
        return getFirstLinkCid(fileIndex) + 1000 - 1;
    }

    static public int getCalTypeCid(int index) {
        return index + 200;
    }

    static public int getCidName(int index) {
        return index + 71;
    }

    static public int getLinksCid(int fileIndex) {
        return fileIndex * 1000 + 6000;
    }

    static public int getSelectableCidForUid(int uid) {
        return uid + 3000;
    }

}
