package symeto.planner.central;

import java.util.ArrayList;
import java.util.TreeSet;

import symeto.planner.commands.CmdPars;
import symeto.planner.commands.NewItemCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.model.Evenement;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;

/**
 * Item creation helpers for the central list.
 */
class CentralUtil
{

    /**
     * Proposes the prefix plus the lowest unused number from 1. With prefix1 and prefix3 taken,
     * prefix2 is proposed. The dialog gets a list copy of all names in the set's sorted order.
     */
    static void callNewItemCommand(final ControlsActivity controlsActivity, int code, int itemType)
    {
        String nom = Preferences.getPrefs(controlsActivity).getNameStart(N.getPrefsNameType(itemType));
        TreeSet<String> projNames = Projet.getItemNames();
        int i = 1;

        // Premier nom libre de la forme préfixe + numéro
        while (projNames.contains(nom + i))
            i++;
        nom += i;
        Debug.trace("NewItemObject createItempickName nom initial : " + nom);

        ArrayList<String> existingNames = new ArrayList<String>(projNames);

        NewItemCommand.showNewItemBox(controlsActivity, code, itemType, nom, existingNames);
    }

    static Item createItem(CmdPars pars, int precedingUid)
    {
        return createItem(pars.index, pars.text, pars.number, precedingUid);
    }

    /**
     * Types are 0 task, 1 event and 2 group; any other value creates a task. A precedingUid of 0
     * or less, or one not found, leaves the followed item null.
     */
    private static Item createItem(int itemType, String name, int length, int precedingUid)
    {
        boolean fin = true; // Placé en fin
        Item newItem, followedItem = null;

        switch (itemType)
        {
            case 0 :  newItem = new Tache(name, fin, length); break;
            case 1: newItem = new Evenement(name, fin); break;
            case 2: newItem = new Groupe(name, fin); break;
            default: newItem = new Tache(name, fin, length); break; // En principe pas atteint
        }

        if (precedingUid > 0) // 0 = ajout en fin
            followedItem = Projet.getItemByUid(precedingUid);

        Projet.addItemAfter(newItem, followedItem);
        // A non-group item inserted right after a group or one of its members joins that group and
        // takes its essential flag. A new group is never attached.
        boolean setHasGroup = (itemType != 2) &&
                (followedItem != null) &&
                (followedItem.hasGroup() || followedItem.isGroupe());

        if (itemType != 2)
        {
            if (setHasGroup) // Rattacher à un groupe
            {
                Item group = newItem.getFollowedGroup();

                if (group != null)
                {
                    newItem.setEssentiel(group.isEssential()); // Récupère le statut du groupe
                    newItem.setHasGroup(true);
                }
                else Debug.error("NewItemObject createNewItem suit un groupe et group null");
            }
        }
        else // Créé un groupe.
        {
            // A new group may already have members once inserted. It then takes its essential flag
            // from the first member. If any member is fixed, its begin is fixed to the smallest
            // member fixed date.
            Groupe groupe = (Groupe) newItem;
            ArrayList<Item> members = groupe.getGroupMembers();

            if (members.size() > 0) // Le groupe a des membres : positionner le flag essentiel
            {
                groupe.setEssentiel(members.get(0).isEssential()); // Récupère le statut de la tâche

                if (groupe.hasFixedMember())
                    groupe.setFixedBegin(groupe.getMinMembersFixedDate());
            }
        }
        return newItem;
    }

    /**
     * The root uid is the group's uid when the new item is attached and the group is found, else
     * 0.
     */
    static void finishAddingNewItem(ControlsActivity controlsActivity, Item item)
    {
        // Si le nouvel item est rattaché, l'uid du groupe est à diffuser ; sinon 0

        int rootUid = 0;

        if (item.hasGroupFlag())
        {
            Item group = item.getGroup();

            if (group != null)
                rootUid = group.getUid();
        }
        controlsActivity.finishActionAddingNew(new CentralUserObject(item), true, rootUid);
    }

}
