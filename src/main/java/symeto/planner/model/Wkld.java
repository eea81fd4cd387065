/*
 * Spreads each task's workload over weekly buckets covering the project span, keeping a total and
 * an essential-only sum per week. fillWorkloads lays out one bucket per week from the calendar's
 * first day of the week holding the project begin. It adds one extra bucket whose date closes the
 * last week, then shares each task pro rata to its worked days in every week it touches. Finally
 * it drops the extra bucket.
 */
package symeto.planner.model;

import java.util.ArrayList;

import symeto.planner.root.Global;

public class Wkld {
    public int date;
    public float ess;
    public float tot;

    private Wkld(final int date, final float ess, final float tot) {
        this.date = date;
        this.ess = ess;
        this.tot = tot;
    }

    public static ArrayList<Wkld> fillWorkloads(final ArrayList<Item> tasks) {
        final ArrayList<Wkld> workloadsList = new ArrayList<>();
        int elt = 0;
        final int projetBegin = Projet.getProjetBegin();
        final int endDate = Projet.getEndDate(false);
        final Calendrier calendrier = Global.getCalendar();
        final int firstOfWeekFirst = calendrier.getFirstOfWeekFor(projetBegin);
        // With firstOfWeekFirst 100 and endDate 120, nbElts becomes 20 / 7 + 1 = 3 and the loop
        // adds four buckets dated 100, 107, 114 and 121; the last is removed at the end, leaving
        // three weeks.
        int nbElts = (endDate - firstOfWeekFirst) / 7;
        nbElts++;
        if (nbElts > 0) {
            for (elt = 0; elt <= nbElts; elt++) {
                workloadsList.add(new Wkld(elt * 7 + firstOfWeekFirst, 0, 0));
            }
            // Keeps the returned first week from starting before day 0; the first bucket's date is
            // never read as a split boundary below, since slice 0 always takes the task's own
            // begin date.
            if (workloadsList.get(0).date < 0) {
                workloadsList.get(0).date = 0;
            }

            for (Item item : tasks) {
                if (item.isTache()) {
                    final Tache tache = (Tache) item;
                    final int beginDate = calendrier.workedDate(item.getBeginDate1970());
                    final int endDateItem = calendrier.workedEndDate(item.getEndDate1970());
                    final int fixedDuration = tache.getFixedDuration();
                    final int workload = item.getIntPar(1);
                    final int firstElt = inRange((beginDate - firstOfWeekFirst) / 7, 0, workloadsList.size() - 1);
                    // lastElt is capped one below the extra bucket so that get(j + 1) below always
                    // exists.
                    final int lastElt = inRange((endDateItem - firstOfWeekFirst) / 7, 0, workloadsList.size() - 2);
                    for (int j = firstElt; j <= lastElt; j++) {
                        int partialBeginDate = j == firstElt ? beginDate : workloadsList.get(j).date;
                        int partialEndDate = j == lastElt ? endDateItem : workloadsList.get(j + 1).date - 1;
                        // Share of the task's workload in this slice, e.g. a workload of 2, 5 worked
                        // days here and a fixed duration of 10 add 1.0.
                        float partialWorkload = (float) workload * Global.getCalendar().getWorkedDays(partialBeginDate,
                                partialEndDate) / fixedDuration;
                        workloadsList.get(j).tot += partialWorkload;
                        if (item.isEssential()) {
                            workloadsList.get(j).ess += partialWorkload;
                        }
                    }
                }
            }
            workloadsList.remove(workloadsList.size() - 1);
        }
        return workloadsList;
    }

    /**
     * Clamps value into begin..end, and an empty range (end below begin) yields begin; for example
     * inRange(9, 0, 3) gives 3 and inRange(-1, 0, 3) gives 0.
     */
    private static int inRange(final int value, final int begin, final int end) {
        if (value < begin || end < begin)
            return begin;
        else if (value > end)
            return end;
        else
            return value;
    }

}
