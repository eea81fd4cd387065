/*
 * Static store of the open project's shared state: the current ProjetItem, a lazily built
 * Calendrier, a UID-keyed map of items, the app Resources and a lazily parsed list of Easter week
 * strings. setNewProjetItem swaps the project, drops the cached calendar and rebuilds the item map
 * from Projet.getSortedItems. newCalendar and invalidateCalendar make the next getCalendar call
 * build a new Calendrier. putItem, removeItem and getItem let classes in the package keep the map
 * in step with edits. cleanProject clears the project state, and cleanAll also drops the resources
 * and the Easter cache.
 */
package symeto.planner.root;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Calendrier;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;

/** Elements globaux au projet ouvert
 *
 */

public class Global {

    /**
     * Null when no project is open; getProjetBundle and checkProjetItem test for that.
     */
    private static ProjetItem projetItem;
    /**
     * Cached calendar. Null means stale, and getCalendar rebuilds it from the project begin date.
     */
    private static Calendrier calend;
    private static Resources resources;
    /**
     * A TreeMap keyed by item UID, so getItems returns items in ascending UID order.
     */
    private static TreeMap<Integer,Item> mapItems;
    private static ArrayList<String> easterWeeksArray;

    public static Resources getResources() {
        return resources;
    }

    /**
     * renvoie le projetItem courant, éventuellement null
     * @return
     */
    public static ProjetItem getProjetItem() {
        return projetItem;
    }

    /**
     * Bundle pour sérialisation et restauration d'un objet ProjetItem
     * le projetItem est mémorisé si pas null
     * @return
     */
    public static Bundle getProjetBundle() {
        // With no project, the bundle comes back empty rather than null.
        Bundle bundle = new Bundle();
        if (projetItem != null)
            bundle.putSerializable("projetItem", projetItem);
        return bundle;
    }

    public static Calendrier getCalendar() {
        if (calend == null)
            calend = new Calendrier(Projet.getProjetBegin());
        return calend;
    }

    public static ArrayList<String> getEasterWeeksArray() {
        // The string resource is split by Shared.extractStrings once, then reused until cleanAll
        // clears it.
        if (easterWeeksArray == null) {
            String strEaster = N.tr(R.string.easter_weeks);
            easterWeeksArray = Shared.extractStrings(strEaster);
        }
        return easterWeeksArray;
    }


    public static void setResources(Resources resources) {
        Global.resources = resources;
    }

    /**
     * Ajout TreeSet des calendriers recomposé à ProjetItem
     * et invalidation du Calendrier
     * @param treeSet
     */
    public static void newCalendar(TreeSet<CalendarItem> treeSet) {
        if (projetItem != null) {
            // The calendar set is replaced first, then the cache is dropped, so the next
            // getCalendar builds a new Calendrier.
            projetItem.setCalSet(treeSet);
            invalidateCalendar();
        }
        else
            Debug.error("Global newCalendar avrec projetItem null");

    }

    /**
     * Invalidation du Calendrier après modification du projetItem (calSet)
     */
    public static void invalidateCalendar() {
        calend = null;
    }

    public static void setNewProjetItem(ProjetItem newprojetItem) {
        projetItem = newprojetItem;
        // The calendar is invalidated for a null project too. With no project the map becomes
        // null, and getItems then returns an empty list.
        invalidateCalendar();
        if (projetItem != null) {
            initializeMapItems() ;
        }
        else
            mapItems = null;
    }

    private static void initializeMapItems() {
        // A new map discards the previous project's items. If two items share a UID, the later one
        // in sorted order is kept.
        mapItems = new TreeMap<>();
        for (Item item : Projet.getSortedItems()) {
            Global.putItem(item);
        }
    }

    /** retourne true si projetItem pas null
     */
    public static boolean checkProjetItem() {
        return (projetItem != null);
    }

    protected static void putItem(Item item) {
        // Created on demand, so an item can be stored before any project map exists.
        if (mapItems == null)
            mapItems = new TreeMap<>();
        mapItems.put(item.getUid(), item);
    }

    protected static void removeItem(Item item) {
        if ((mapItems != null) && (item != null))
            mapItems.remove(item.getUid());
    }

    protected static Item getItem(int uid) {
        Item item = null;
        if (mapItems != null)
            item =  mapItems.get(uid);
        return item;
    }

    public static ArrayList<Item> getItems() {
        if (mapItems != null) {
            // Returns a copy, so changes to the list never reach the map.
            return new ArrayList<>(mapItems.values());
        }
        return new ArrayList<Item>(); // on retourne une liste vide
    }

    public static int getItemsCount() {
        // 0 when no map exists, the same as an empty project.
        return (mapItems != null) ? mapItems.size() : 0;
    }

    /**
     * Nettoyage des données du projet
     */
    public static void cleanProject() {
        projetItem = null;
        mapItems = null;
        calend = null;
    }

    /**
     * Nettoyage complet
     *
     */
    public static void cleanAll() {
        cleanProject();
        resources = null;
        // Dropping the Easter cache makes the next getEasterWeeksArray call read the string
        // resource again.
        easterWeeksArray = null;
        Debug.trace("Global cleanAll");
    }

}
