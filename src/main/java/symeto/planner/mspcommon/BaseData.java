/*
 * Holds the fields shared by imported project and task records: uid, name, start and finish
 * values, notes and child tasks. A negative start or finish counts as unset, which both
 * getElapseMn and completeFromTask0 rely on. Adding a child through addChild turns the record into
 * a summary.
 */
package symeto.planner.mspcommon;

import java.util.ArrayList;

public class BaseData {

    /**
     * uid is fixed at construction; the other fields change only through setters, addChild or
     * completeFromTask0.
     */
    private final int uid;
    private boolean isSummary;
    private String name;
    private int startDateMn;
    private int finishDateMn;
    private String notes;
    private boolean hasSummaryChild = false;
    private ArrayList<TaskData> childs;

    public BaseData(final int uid, final String name, final int startDateMn, final int finishDateMn) {
        this.uid = uid;
        this.isSummary = false;
        this.name = name;
        this.startDateMn = startDateMn;
        this.finishDateMn = finishDateMn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStartDate(int startDate) {
        this.startDateMn = startDate;
    }

    public void setFinishDate(int finishDate) {
        this.finishDateMn = finishDate;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getUid() {
        return uid;
    }

    public boolean isSummary() {
        return isSummary;
    }

    public String getName() {
        return this.name;
    }

    public int getStartDateMn() {
        return this.startDateMn;
    }

    /**
     * Gives -1 when either bound is unset or finish precedes start; start 600 and finish 1080 give
     * 480.
     */
    public int getElapseMn() {
        return finishDateMn >= 0 && startDateMn >= 0 && finishDateMn >= startDateMn
                ? finishDateMn - startDateMn : -1;
    }

    public String getNotes() {
        return this.notes;
    }

    public boolean hasSummaryChild() {
        return hasSummaryChild;
    }

    void setHasSummaryChild(boolean hasSummaryChild) {
        this.hasSummaryChild = hasSummaryChild;
    }

    void addChild(final TaskData child) {
        if (childs == null) {
            childs = new ArrayList<>();
        }
        childs.add(child);
        this.isSummary = true;
    }

    /**
     * Null until addChild has run at least once.
     */
    public ArrayList<TaskData> getChilds() {
        return this.childs;
    }
    /**
     * Fills only unset fields (null name or notes, negative dates) from completionTask, so values
     * already set on this record win.
     */
    protected void completeFromTask0(final BaseData completionTask) {
        if (this.name == null) {
            this.name = completionTask.name;
        }
        if (this.startDateMn < 0) {
            this.startDateMn = completionTask.startDateMn;
        }
        if (this.finishDateMn < 0) {
            this.finishDateMn = completionTask.finishDateMn;
        }
        if (this.notes == null) {
            this.notes = completionTask.notes;
        }
    }

}
