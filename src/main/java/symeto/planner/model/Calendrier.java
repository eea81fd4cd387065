package symeto.planner.model;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.common.LocalCalendar;
import symeto.planner.common.Shared;
import symeto.planner.root.Global;

/**
 * Calendrier des jours travaillés du projet, construit à partir d'un premier jour.
 * Les méthodes : addItemsInRange, isWorkedDayForDate, easter et weekAndDay sont privées.
 */
public class Calendrier extends LocalCalendar {
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, with Sunday at 0 and Saturday at 6.
     */
    private final boolean[] workedDays = new boolean[]{true, true, true, true, true, true, true};
    /**
     * x is the first and y the last not-worked day, both included.
     */
    private final HashSet<Point> notWorkedRanges = new HashSet<>();
    /**
     * Sorted sets keep the arrays built from them ordered and free of duplicates, as binarySearch
     * in isWorked needs. They keep growing across extensions.
     */
    private final TreeSet<Integer> notSet = new TreeSet<>();
    private final TreeSet<Integer> exSet = new TreeSet<>();
    private int[] notWorked;
    private int[] workedExceptions;
    private final int firstDay;
    private final int firstWorkedDay;
    private int last;

    public Calendrier( int firstDay) {
        this.firstDay = firstDay;
        // Première estimation de la durée du projet, peut être modifiée
        addItemsInRange( firstDay, firstDay + 100);
        // Rechercher le premier jour travaillé du projet
        firstWorkedDay = workedDate( firstDay);
    }

    private int getDate1970( int year, int month, int day) {
        // month is zero-based, so 2 is March.
        setDate(year, month + 1, day);
        return getDate();
    }

    private boolean isWorkedDayForDate( int date) {
        setDate( date);
        // Moves this calendar to date as a side effect.
        return workedDays[get(Calendar.DAY_OF_WEEK) - 1];
    }

    public boolean isWorked( int date) {
        // mettre à jour le calendrier si besoin, pour la durée demandé, en rajoutant 50 jours
         if( date > last) {
            addItemsInRange( last, date + 50);
        }
        // regarde si c'est une exception et retourne true
        int i = Arrays.binarySearch( workedExceptions, date);
        if( i >= 0) {
            return true;
        }
        // jour de la semaine non travaillé
        if( !isWorkedDayForDate( date)) {
            return false;
        }
        // Pour le cas ou la date n'est pas dans le calendrier les tests vont être moins efficaces
        if( date < firstDay) {
            return true;
        }
        // on regarde d'abord si c'est un jour non travaillé
        i = Arrays.binarySearch( notWorked, date);
        if( i >= 0) {
            return false;
        }
        // enfin si la date est dans une plage non travaillée
        for( Point r : notWorkedRanges) {
             if( date >= r.x && date <= r.y) {
                 return false;
             }
        }
        return true;
    }

    // Retourne le premier jour travaillé à partir de la date
    int workedDate( int date) {
        // Never returns if every weekday is marked not worked, and the same holds for the loops
        // below.
        while( !isWorked( date)) {
            date += 1;
        }
        return date;
    }

    // Retourne le dernier jour travaillé jusqu'à la date
    int workedEndDate( int date) {
        while( !isWorked( date)) {
            date -= 1;
        }
        return date;
    }

    // si le nb est positif incrémente jusqu'à trouver nb jours travaillés à partir de la date
    // si le nb est négatif décrémente jusqu'à trouver nb jours travaillés à partir de la date
    int addWorkedDays( int date, int nb) {
        // The start snaps to a worked day first, and nb = 0 returns it. Example with weekends off:
        // Friday plus 1 gives Monday, and Saturday plus 0 gives Monday.
        date = workedDate( date);

        if( nb > 0) {
            for( int i = 0 ; i < nb ; i++) {
                do {
                    date++;
                } while( !isWorked( date));
            }
        }
        else if( nb < 0) {
            for( ; nb < 0 ; nb++) {
                do {
                    date--;
                } while( !isWorked( date));
            }
        }
        return date;
    }

    /**
     * La date est le nb jours travaillés après la firstWorkedDay du projet
     * si le nb est positif incrémente jusqu'à trouver nb jours travaillés
     * si le nb est négatif décrémente jusqu'à trouver nb jours travaillés
     */
    int date1970(int nb) {
        // nb = 0 returns firstWorkedDay itself.
        int date = firstWorkedDay;

        if( nb > 0) {
            for( int i = 0 ; i < nb ; i++) {
                do {
                    date++;
                } while( !isWorked( date));
            }
        }
        else {
            for( ; nb < 0 ; nb++) {
                do {
                    date--;
                } while( !isWorked( date));
            }
        }
        return date;
    }

    // Retourne le nb de jours travaillés entre la firstDay du calendrier et la date de départ entrée en paramètre
    // le premier jour du calendrier est 0
    int relativeBeginDate(int date) {
        // Counts worked days in [firstWorkedDay, date), or before firstDay minus those in [date,
        // firstDay). Example: first worked day Monday and date Wednesday gives 2.
        int nb = 0;

        if( date >= firstDay) {
            for( int i = firstWorkedDay; i < date; i++) {
                if( isWorked( i)) {
                    nb += 1;
                }
            }
        }
        else {
            for( ; date < firstDay; date++) {
                if(isWorked( date)) {
                    nb += -1;
                }
            }
        }
        return nb;
    }

    int relativeEndDate(int date) {
        return relativeBeginDate( workedEndDate(date));
    }

    // Si to < from, la fonction compte le nb de jours travaillés entre to et from - 1, exclu, et le nb est négatif
    public int getWorkedDays( int from, int to) {
        int nb = 0;
        if( to >= from) {
            for( ; from <= to ; from++) {
                if( isWorked( from)) {
                    nb += 1;
                }
            }
        }
        else {
            // Example: from 10 and to 7 counts days 7 and 8, giving -2 if both are worked.
            for( ; to < from -1 ; to++) {
                if( isWorked( to)) {
                    nb += -1;
                }
            }
        }
        return nb;
    }

    // Retourne le 1° jour de la semaine du jour current entré en paramètre
    int getFirstOfWeekFor(int current) {
        setDate( current);
        int dayOfWeek = get( Calendar.DAY_OF_WEEK);
        int first = getFirstDayOfWeek();
        // Example with Monday first: a Sunday (1 < 2) gives current - 6, and a Wednesday gives
        // current - 2.
        if( dayOfWeek < first) {
            return current - 7 + first - dayOfWeek;
        }
        return current + first - dayOfWeek;
    }

    // Retourne le 1° jour de la semaine précédent le jour current entré en paramètre
    // si c'est le même, celui de la semaine précédente
    public int getFirstOfWeekBefore(int current) {
        int first = getFirstOfWeekFor( current);
        if( first == current) {
            return first - 7;
        }
        return first;
    }

    private void addItemsInRange( int first, int maxDate)
    {
        if( !Global.checkProjetItem()) {
            Debug.warning("Calendrier addItemsInrange projetItem null first " + first + " maxDate " + maxDate);
        }
        else {
            setDate( first);
            int minYear = get( Calendar.YEAR);
            // Set before the loop because addNotSetIfOk reads it as the window end.
            last = maxDate;
            setDate( last);
            // Covers every calendar year from first to maxDate.
            int nbYears = get( Calendar.YEAR) - minYear + 1;

            int [] easterDates = new int [nbYears];
            for( int i = 0 ; i < nbYears ; i++) {
                easterDates[i] = easter( minYear + i);
            }

            for( CalendarItem ci : Global.getProjetItem().getCalSet()) {
                int date = ci.getDate();
                int span = ci.getRange();
                int day = ci.getDay();
                int di;

                switch (ci.getItemType()) {
                    case 2:
                        if( date >= first && date <= last) {
                            exSet.add( date);
                        }
                        break;
                    case 0:
                        // A day of 0 or less marks both Sunday and Saturday.
                        if( day > 0) {
                            workedDays[day-1] = false;
                        }
                        else {
                            workedDays[0] = false;
                            workedDays[6] = false;
                        }
                        break;
                    case 1:
                        for( int year = minYear; year <= minYear + nbYears - 1; year++) {
                            di = getDate1970( year, ci.getMonth()-1, span);
                            if( ci.getReportType() > 0) {
                                // The calendar sits on di after getDate1970. A Sunday moves to
                                // Monday, and a Saturday moves to Monday only with report type 2.
                                int wd = get( Calendar.DAY_OF_WEEK);
                                if( wd == Calendar.SUNDAY){
                                    di += 1;
                                }
                                if( wd == Calendar.SATURDAY && ci.getReportType() == 2) {
                                    di += 2;
                                }
                            }
                            addNotSetIfOk( first, di);
                        }
                        break;
                    case 5:
                        for( int year = minYear; year <= minYear + nbYears - 1; year++) {
                            int fd = weekAndDay( day, ci.getRank(), ci.getMonth() - 1, year);
                            addNotSetIfOk( first, fd);
                        }
                        break;
                    case 3:
                        for( int i = 0 ; i < nbYears ; i++) {
                            // span 46 gives Easter itself and 47 the day after.
                            addNotSetIfOk( first, easterDates[i] + span - 46);
                        }
                        break;
                    case 6:
                        // The end is inclusive, so span 1 is a one-day range. Any overlap with the
                        // window keeps the whole range.
                        int end = date + span - 1;
                        if( date <= last && end >= first) { // recouvre la période d'une façon ou d'une autre
                            notWorkedRanges.add(new Point( date, end));
                        }
                        break;
                    case 4:
                        addNotSetIfOk( first, date);
                        break;
                }
            }
        }
        // Rebuilt from the full sets on every call, even when no project item exists.
        notWorked = Shared.toIntArray( new ArrayList<>( notSet));
        workedExceptions = Shared.toIntArray( new ArrayList<>( exSet));
    }

    private void addNotSetIfOk( int first, int candidate) {
        // Only days in [first, last] that the weekday rule treats as worked are stored. Other days
        // already count as not worked.
        if( candidate >= first && candidate <= last && isWorkedDayForDate( candidate)) {
            notSet.add( candidate);
        }
    }

    private int easter(int year) {
        // Calcul de la date de Pâques
        int y = year - 1900;
        int a = y % 19;
        int b = ((11 * a) - (7 * a + 1) / 19 + 4) % 29;
        // j is the day counted from 31 March: up to 0 it falls in March (d = j + 31, m = 2), above
        // 0 in April (m = 3). For 2024: a = 10, b = 24, j = 0, giving 31 March.
        int j = 25 - b - (y - b + (y / 4) + 31) % 7;
        int m = ((j + 29) / 30) + 2;
        int d = j; // si le jour est positif on ne touche pas
        if( d <= 0) {
            d = j + 31; // sinon le jour est en mars
        }
        int edi = getDate1970( year, m, d);
        Debug.trace("Date paques année %d jour %d mois %d: ", year, d, m);
        return edi;
    }

    // la fonction trouve le jour dayOfWeek de la semaine step du mois et le renvoie en date 1970
    private int weekAndDay( int dayOfWeek, int step, int month, int year) {
        int first = getDate1970( year, month, 1); // positionne aussi le calendrier sur le premier du mois
        // Days from the 1st to the first dayOfWeek in Calendar numbering, from 0 to 6. Example:
        // for a month starting on Wednesday, Monday step 1 gives the 6th.
        int result = (dayOfWeek + 7 - get( Calendar.DAY_OF_WEEK)) % 7; // pour positionner le début de la semaine
        int wd = result - 6 + step * 7;
        setDate( first + wd - 1);
        // A fifth occurrence that spills into the next month falls back one week, giving the last
        // one.
        if( step == 5 &&  get(Calendar.MONTH) != month) {
            wd -= 7;
        }
        return first + wd - 1;
    }
}
