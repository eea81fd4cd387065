/*
 * Creates the app's project from imported project data. createProject checks the name and
 * revision, builds a calendar set of non-worked weekdays and exceptions, and passes both to
 * Projet.create; BuildTasks then converts the tasks. Each input createProject has to correct adds
 * one to an error count, which buildProject sums with the count from BuildTasks. The calendar set
 * is an instance field rebuilt by buildCalSet. Its exceptions go through processExceptions, which
 * merges adjacent non-worked dates into ranges.
 */
package symeto.planner.mspcommon;

import android.content.Context;

import java.util.Comparator;
import java.util.HashSet;
import java.util.TreeSet;

import symeto.planner.common.BaseCalItem;
import symeto.planner.common.Util;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.IntStringPair;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;

public class BuildProject {

    private final Logger LOG = new Logger(this);
    private TreeSet<CalendarItem> calSet;

    public int buildProject(Context context, ProjectData project, String projectName) {
        int errorCount = 0;
        errorCount += createProject(project, projectName);
        final BuildTasks buildTasks = new BuildTasks();
        errorCount += buildTasks.transformTasks(context, project);
        LOG.log("buildProject project created errorCount " + errorCount);
        return errorCount;
    }

    private int createProject(final ProjectData data, final String projectName) {
        int errorCount = 0;
        String theName = data.getProjectName();
        if (!Util.checkProjectName(theName)) {
            theName = Util.correctProjectName(theName, projectName);
            errorCount++;
        }
        final String name = BuildUtil.suppressExtension(theName);
        final int begin = CalendarData.getDaysDate(data.getStartDateMn());
        int revision = data.getRevision();
        if (revision < 1) {
            LOG.info("createProject edirion<1 " + revision);
            errorCount++;
            revision = 1;
        }
        int projectDateModif = data.getProjectTimeModif();

        // Must run before Projet.create, which receives the calSet this call rebuilds.
        buildCalSet(data.getCalData());
        // Duration in whole weeks, rounded up, with a floor of 5: an elapse of 60000 gives (60000
        // + 1439) / 10080 = 6, while 20000 or an unset -1 gives 5.
        final int duration = Math.max(5, (data.getElapseMn() + 1439) / 10080);
        //Arrondi par excés
        final ProjetItem projet = new ProjetItem(name, begin, duration, null, 0);
        projet.setIntPar(1, revision);
        projet.setIntPar(2, projectDateModif);
        Projet.create(projet, calSet);
        LOG.info("createProject name "+ name + " begin "+ begin + " semaines " + duration
                + " edition " +revision + " dateModifMn " + projectDateModif + " errorCount " + errorCount
        );

        //Ajout des notes en C1 et E5
        projet.setTextPar(1, data.getContent());
        projet.setTextPar(5, data.getNotes());
        return errorCount;
    }

    public void buildCalSet(final CalendarData calData) {
        calSet = new TreeSet();
        // Calendrier
        int daysOff = 0;
        // A 0 entry marks a non-worked weekday, and index i maps to weekday i + 1, so index 0 is
        // weekday 1.
        int[] weekdaysDef = calData.getWeekDaysMap();
        for (int i = 0; i < weekdaysDef.length; i++) {
            if (weekdaysDef[i] == 0) {
                daysOff++;
                // Caps non-worked weekdays at six, so a map of all zeros still leaves its last
                // weekday worked.
                if (daysOff < 7) { //Sécurité
                    final int weekday = i + 1;
                    final CalendarItem item = BaseCalItem.createWeekDayItem(weekday);
                    calSet.add(item);
                    LOG.info("buildCalSet ajout jour non travaillé N° " + weekday);
                }
            }
        }

        // Autres jours non travaillés
        processExceptions(calData);
    }

    /**
     * Type 0 counts every day from fromDate to toDate. Type 1 divides that span by the frequency,
     * rounding up: days 10 to 23 every 7 days give 2, days 10 to 17 give 2, and a span shorter
     * than the frequency gives 1. Other types give 1.
     */
    private int adjustOccurences(final CalendarException exception) {
        // An exception entered by occurrence count keeps that count, raised to at least 1;
        // otherwise the cases above apply, and a toDate before fromDate also gives 1.
        int occurs = exception.occurences;
        if (exception.enteredByOccurences) {
            occurs = Math.max(occurs, 1);
        } else {
            occurs = exception.toDate - exception.fromDate + 1;
            if (occurs<=0) {
                occurs = 1;
            } else {
                final int frequency = Math.max(1, exception.frequency);
                switch (exception.exceptionType) {
                    case 0 : {
                            break;
                    }
                    case 1: {
                            occurs = (occurs + frequency - 1) / frequency;
                            break;
                    }
                    default : occurs = 1;
                }
            }
        }
        return occurs;
    }
    private void processExceptions(final CalendarData calData) {

        // Report type handed to each annual-day item.
        final int code = BuildUtil.getReportType();
        final HashSet<CalendarException> excepSet = calData.getCalExcepts();
        if (excepSet != null) {
            int someDate;
            // Collects non-worked single dates ordered by date number; an entry whose date is
            // already present is dropped, keeping the label added first.
            TreeSet<IntStringPair> treeSet = new TreeSet(new Comparator<IntStringPair>() {
                @Override
                public int compare(IntStringPair o1, IntStringPair o2) {
                    return o1.one - o2.one; //Tri par n° de date
                }
            });
            for (final CalendarException f : excepSet) {
                final String label = BuildUtil.correctLabel(f.name);
                final boolean nonWorked = !f.isWorked;
                final int occurs = adjustOccurences(f);
                int frequency = f.frequency;
                switch (f.exceptionType) {
                    // A daily exception forces a step of 1 and falls through into the case 1
                    // handling.
                    case 0: {
                        frequency = 1;
                    }
                    case 1: {
                        if (nonWorked) {
                            // A one-day step over several non-worked occurrences becomes one range
                            // directly; any other non-worked pattern is stored date by date for
                            // merging below.
                            if (frequency == 1 && occurs > 1) {
                                addRange(f.fromDate, occurs, label);
                            } else {
                                for (int i=0; i<occurs; i++) {
                                    treeSet.add(new IntStringPair(f.fromDate + frequency * i, label));
                                }

                            }
                        } else {
                            // Worked exceptions are added one date per occurrence with isOnly
                            // false and are never merged.
                            for (int i=0; i<occurs; i++) {
                                someDate = f.fromDate + frequency * i;
                                addDate(false, someDate, label);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (nonWorked) {
                            // The month number is passed one higher, while the day is passed as
                            // stored.
                            final CalendarItem annualDay = BaseCalItem.createAnnualDayItem(f.monthNumberOrBitmap + 1,
                                    f.dayOrPosition, code, label);
                            addToCalset(annualDay, "annual "+ f.monthNumberOrBitmap + "/" + f.dayOrPosition);
                        }
                        break;
                    }
                    case 3: {
                        if (nonWorked) {
                            // Only monthItem values of 3 or more produce a ranked day, with rank
                            // monthItem - 2 and day position dayOrPosition + 1 capped at 5.
                            if (f.monthItem >= 3) {
                                final int day = Math.min(f.dayOrPosition + 1, 5);
                                final CalendarItem rankedDay = BaseCalItem.createRankedDay(f.monthNumberOrBitmap + 1,
                                        day, f.monthItem - 2, label);
                                addToCalset(rankedDay, "ranked " + f.monthNumberOrBitmap + "/" + day
                                        + "/" + (f.monthItem - 2));
                            }
                        }
                    }
                }
            }
            // Merges consecutive dates: prevItem holds the start of the current run and firstItem
            // its latest date. For dates 5, 6, 7 and 10 the loop skips 6 and 7, flushes 5 to 7 as
            // a range of 3 when 10 arrives, and the final flush below adds 10 as a single date.
            // Each run keeps the label of its first date.
            int firstItem = Integer.MIN_VALUE;
            IntStringPair prevItem = null;
            for (IntStringPair item : treeSet) {
                if (prevItem == null) {
                    firstItem = item.one;
                } else { //prevItem existant
                    if (item.one != firstItem + 1) { // on ajoute le lot précédent
                        addRangeOrDate(prevItem.one, firstItem, prevItem.two);
                        firstItem = item.one;
                    } else {
                        firstItem = item.one;
                        continue;
                    }
                }
                prevItem = item;
            }
            if (prevItem != null) {
                addRangeOrDate(prevItem.one, firstItem, prevItem.two);
            }
        }
    }

    /**
     * Ajout d'une date isolée ou d'une plage de dates
     */
    private void addRangeOrDate(final int fromDate, final int toDate, final String label) {
        // Single dates coming from the merge are marked isOnly, unlike the worked dates added
        // directly.
        if (fromDate == toDate) {
            addDate(true, fromDate, label);
        } else if (toDate > fromDate) {
            addRange(fromDate, toDate - fromDate + 1, label);
        } //si un n° de date < fromdate : pas export
    }


    /**
     * A null item is not added; it is only logged when a trace is given.
     */
    private void addToCalset(final CalendarItem item, final String trace) {
        if (item != null) {
            calSet.add(item);
            LOG.info("addToCalset " + trace + " type " + item.getItemType()
                    + " calValue " + item.getCalValue() + " label " + item.label);
        } else
        if (trace != null) {
            LOG.info("addToCalset " + trace + " item null");
        }
    }

    /**
     * occurs is a day count here, not an end date.
     */
    private void addRange(final int fromDate, final int occurs, final String label) {
        final CalendarItem item = BaseCalItem.createRangeItem(fromDate, occurs, label);
        addToCalset(item, "range " + occurs + "/" + fromDate);
    }

    private void addDate(final boolean isOnly, final int day, final String label) {
        final CalendarItem item = BaseCalItem.createDateItem(day, label, isOnly);
        addToCalset(item, "date "+ day);
    }
}
