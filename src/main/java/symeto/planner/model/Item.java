package symeto.planner.model;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;
import symeto.planner.root.Global;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base commune de classe abstraite
 * pour les tâches, les groupes et les événements
 */
public abstract class Item extends BaseItem {

    /**
     * The index of each text is the stored link type code (0 to 3). decodeLinkType maps the saved
     * text back to that index, and getBToEDelay switches on the same codes, so the order must not
     * change.
     */
    private static final String LINK_TYPES[] =
            {"BtoE", // succ begin after pred end
            "BtoB", // succ begin after pred begin
            "EtoE", // succ end after pred end
            "EtoB"}; // succ end after pred begin

    /**
     * Set only through updateSuccsValidity. While it is false, canEnterGroup refuses and
     * getSuccsStrings lists nothing.
     */
    private boolean areSuccsValid;
    /**
     * The value is read as a delay by ItemUtil.getSuccsStrings, where Integer.MIN_VALUE means only
     * the end margin is shown.
     */
    private final TreeMap<Integer, Integer> allSuccsMap = new TreeMap<>(); // les clés sont les uid
    /**
     * Maps a predecessor uid to its link type and delay. After cloneObjects, clone and original
     * no longer share it.
     */
    private LinksTable preds = new LinksTable(0);
    private final int uid;
    private boolean isEssentiel;
    private boolean hasTaskGroup;


    /**
     * Constructeur avec un uid connu
     * @param uid           uid de l'item
     * @param nom           nom de l'item
     * @param isEssentiel   essentiel ou non
     */
    protected Item(int uid, String nom, boolean isEssentiel) {
        super(nom);
        this.uid = uid;
        this.isEssentiel = isEssentiel;
        hasTaskGroup = false;

    }

    /**
     * Constructeur avec un nouvel uid
     * @param nom           nom de l'item
     * @param isEssentiel   essentiel ou non
     */
    protected Item(String nom, boolean isEssentiel) {
        super(nom);
        // A fresh uid is drawn here, whereas the other constructor keeps the uid it is given, as
        // restored items need.
        uid = Projet.getNextUid();
        this.isEssentiel = isEssentiel;
        hasTaskGroup = false;
        Debug.trace("Item création uid " + uid + " nom " + nom);
    }


    /**
     * Called on the clone. The original is given a fresh copy of preds and the clone keeps the
     * table the two shared, so editing the links of one leaves the other's table as it was.
     */
    void cloneObjects(Item original) {
        super.cloneObjects(original);
        // copie de la table preds
        original.preds = (LinksTable) preds.clone();
    }

    /**
     * @param otherObject une autre instance avec laquelle comparer
     * @return {@code true} si les données sont identiques, {@code false} sinon
     */
    @Override
    public boolean equals(Object otherObject) {
        // Equality is by data through isClone, not by identity.
        if (!(otherObject instanceof Item)) return false;
        return isClone((Item)otherObject);
    }

    /**
     * Compare les champs de l'objet avec celui fourni en paramètre
     *
     * @param item      un autre item pour comparaison
     * @return          {@code true} si les données sont toutes identiques
     */
    public boolean isClone(Item item){
        if (item == null) return false;
        // Compares the uid, both flags and the links, then the base fields. allSuccsMap and
        // areSuccsValid are not compared.
        if ((item.uid != uid)
                || (item.isEssentiel != isEssentiel)
                || (item.hasTaskGroup != hasTaskGroup)
                || (!preds.isClone(item.preds))) return false;

        return super.isBaseClone(item);
    }

    /**
     * Lecteur du uid de l'item
     */
    public int getUid(){ return uid;}

    /**
     * Slot 3 of intPars holds the display index.
     */
    int getDisplayIndex() { return intPars[3]; }

    void setDisplayIndex(int displayIndex) {
        intPars[3] = displayIndex;
    }

     /**
     * Retourne un code encapsulant les combinaisons
     * du type d'item
     * essentiel/accessoire,
     * critique/libre
     * et de sous-type tache/groupe/événement
     * @return 0: tache essentielle critique, 1: tache essentielle non critique, 2: tache accessoire,
     *         3: événement essentiel, 4: événement accessoire,
     *         5: groupe essentiel, 6: groupe accessoire
     */
    public int getType() {
        if (isTache()) {
            if (isEssentiel) {
                // An essential task counts as critical only when intPars[5] is zero.
                // fillItemFromElement also raises intPars[5] on restore errors, so a restored task
                // with errors reports 1 here.
                if (intPars[5] == 0) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }

        } else if (isGroupe()) {
            if (isEssentiel) {
                return 5;
            } else {
                return 6;
            }

        } else
            if (isEssentiel) {
                return 3;
            } else {
                return 4;
            }
    }

    public int getExtType() { return getType(); }

    /**
     * @return 0: tache, 1: événement, 2: groupe
     */
    public int getItemType() {
        if (isTache()) return 0;
        else if (isGroupe()) return 2;
        else return 1;
    }

    /**
     * A non-task item ends the day before it begins. For example, a begin of 100 gives an end of
     * 99. Displays clamp this with ItemUtil.getEndForDisplay.
     */
    public int getRelativeEnd() {
        // seulement pour les affichages
        return getRelativeBegin() - 1;
    }


    public int getEndDate1970() {
        // seulement pour les affichages
        return getBeginDate1970() - 1;
    }


    /**
     * Mirrors the fixed begin so that end + 1 = begin still holds.
     */
    public boolean isFixedEndDate() {
        // conserve la relation end-1 = begin
        return isFixedBeginDate();
    }

    /**
     * Définit si l'item est essentiel ou accessoire
     * @return  true si c'est un item essentiel, false si c'est un item accessoire
     */
    public boolean isEssential() { return isEssentiel; }

    /**
     * Définit le type de l'item: essentiel ou accessoire
     * @param value     true pour un item essentiel, false pour un item accessoire
     */
    public void setEssentiel(boolean value) { isEssentiel = value;}

    /**
     * Définit si cet item est une tache essentielle critique
     * @return true si c'est une tache essentielle calculée critique,
     *      sinon false
     */
    public boolean isCritical() { return isTache() && isEssentiel && (intPars[5] == 0); }

    /**
     * Ajoute un prédécesseur à une tache ou un groupe.
     * @param predUid       uid du prédécesseur à ajouter
     * @param linkType      le type de lien
     * @param linkDelay     le délai non-chômé à partir du type de lien
     * @return succès de l'opération
     */
    public boolean addPredecessor(int predUid, int linkType, int linkDelay) {
        Debug.trace("Item uid %d addPredecessor predUid %d linkType %d linkdelay %d",
                uid, predUid, linkType, linkDelay);
        // An invalid type or delay returns false before the table is touched, so nothing changes
        // on failure.
        if (!N.isLinkTypeValid(linkType) || !N.isLinkDelayValid(linkDelay)) return false;
        return preds.add(predUid, linkType, linkDelay);
    }

    /**
     * Met à jour la table en enlevant le prédécesseur
     * @param predUid   uid du prédécesseur à enlever
     * @return succès de l'opération
     */
    public boolean deletePredecesseur(Integer predUid) {

        // A uid that is not in the table makes delete return false, which is logged as an error.
        boolean rc = preds.delete(predUid);
        if (rc) return true;

        Debug.error("Item deletePredecesseur uid à enlever pas trouvé", predUid);
        return false;
    }


    /**
     * Lecteur du délai enregistré avec addPredecessor
     * @param predUid   uid du prédécesseur souhaité
     * @return le délai non-chômé initial
     */
    public int getPredecessorDelay(int predUid) {
        return preds.getValue2(predUid);
    }

    /**
     * Lecteur du type de lien enregistré avec addPredecessor
     * @param predUid   uid du prédécesseur souhaité
     * @return le type de lien
     */
    public int getPredecessorLinkType(int predUid) {
        return preds.getValue1(predUid);
    }

    /**
     * Modifie le delai du prédécesseur
     * @param inUid       uid du prédécesseur à modifier
     * @param linkDelay   le nouveau délai (jours ouvrables)
     * @return succès de l'opération
     */
     public boolean modifyPredecessorDelay(int inUid, int linkDelay) {
        // The stored link type is kept and checked again; only the delay changes.
        int linkType = preds.getValue1(inUid);
        if (!N.isLinkDelayValid(linkDelay)
                || !N.isLinkTypeValid(linkType)) return false;
        return preds.replace(inUid, linkType, linkDelay);
    }

    /**
     * The flag goes straight to preds.getLinksSet. true gives the full listing; LinkItemWraper
     * passes false for a group start node.
     */
    public TreeSet<LinkDesc> getLinksSet(boolean allSuccs) {
        return preds.getLinksSet(allSuccs);
    }

     /**
     * Cette méthode fournit la table des liens prédécesseurs pour affichage
     * @return Set d'objets '{@code LinkDesc}'
     */
    public TreeSet<LinkDesc> getLinksSet() {
        return preds.getLinksSet(true); // true = listing complet
    }

    /**
     * Ramène le délai du lien à un délai fin prédécesseur - début successeur
     */
    int getBToEDelay(Item pred, int linkType, int delay) {

        // Example for type 1 (BtoB): a delay of 5 with a predecessor lasting 3 gives 2. For type
        // 3, a delay of 10, a successor lasting 4 and a predecessor lasting 3 give 3. Type 0 and
        // unknown codes keep the delay unchanged.
        switch (linkType) {
            case 1: return (delay - pred.getFixedDuration());
            case 3: return (delay - (this.getFixedDuration() + pred.getFixedDuration()));
            case 2: return (delay - this.getFixedDuration());
        }

        return delay;
    }

    /**
     * Cette méthode est utilisée par le code métier pour valider un lien explicite,
     * par opposition à un lien ancillaire qui s'appliquerait toujours à un début de groupe
     * @param pred  item prédécesseur du lien testé
     * @return  {@code true} si le lien existe de manière explicite ici
     */
    public boolean hasExplicitPredecessor(Item pred) {
        return hasExplicitPredecessor(pred.getUid());
    }

    /**
     * Cette méthode est utilisée par le code métier pour valider un lien explicite,
     * par opposition à un lien ancillaire qui s'appliquerait toujours à un début de groupe
     * @param predUid  item prédécesseur du lien testé
     * @return  {@code true} si le lien existe de manière explicite ici
     */
    private boolean hasExplicitPredecessor(Integer predUid) {
        return preds.containsKey(predUid);
    }

    /**
     * Teste si un item possède au moins un prédécesseur non essentiel
     * @return  {@code true} si un prédécesseur ancillaire existe
     */
    public boolean hasAncilaryPredecessor() {
        // A predecessor uid that no longer resolves to an item is skipped.
        for (LinkSimpleData link : preds) {
            Item predItem = Projet.getItemByUid(link.key);
            if ((predItem != null) && (predItem.isEssential() == false)) return true;
        }
        return false;
    }


    /**
     * Cette méthode est utilisée par le code métier pour valider les interactions
     * avec les successeurs et prédécesseurs
     * @return  {@code true} si les dates sont VRAIMENT ok
     */
    public boolean areSuccsValid() { return areSuccsValid; }

    void updateSuccsValidity(boolean b) { areSuccsValid = b; }

    TreeMap<Integer, Integer> getAllSuccsMap() { return allSuccsMap; }

    /**
     * Accès à la table des successeurs pour les interactions
     */
    boolean hasSuccessor(int uid) { return allSuccsMap.containsKey(uid); }

    /**
     * @return  true si l'item possède un successeur essentiel
     */
    public boolean hasEssentialSuccessor() {
        // A successor uid that no longer resolves to an item is skipped.
        for (Integer suid : allSuccsMap.keySet()) {
            Item item = Projet.getItemByUid(suid);
            if (item != null) {
                if (item.isEssential()) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void fillElement(Element elem) {

        elem.setAttribute("Uid", Integer.toString(uid));
        // These attributes are written only when true. The restore tests only whether they are
        // present, never their text.
        if (isEssentiel) {
            elem.setAttribute("Essential", "Yes");
        }
        if (hasTaskGroup) {
            elem.setAttribute("HasGroup", "Yes");
        }

        super.fillElement(elem);
    }


    /**
     * Sauvegarde les liens de cet item en passant par le document
     * @param doc       document de base
     * @param elemItem  élement du XML qui référence l'item considéré
     * @return          nombre de liens existant pour cet item et donc créé dans le document
     */
    public int fillPredecessors(Document doc, Element elemItem) {

        final String succUid = Integer.toString(uid);
        for (LinkSimpleData inputTriplet : preds) {

            final String predUid = Integer.toString(inputTriplet.key);
            final int linkType = inputTriplet.value1;
            final int linkDelay = inputTriplet.value2;

            // Ecriture de l'élément de sauvegarde
            Element elemLink = doc.createElement("Link");

            // Ecriture des attributs
            elemLink.setAttribute("SuccUid", succUid);
            elemLink.setAttribute("PredUid", predUid);

            // A zero delay is left out. restoreLink reads a missing Delay as 0.
            if (linkDelay != 0) {
                elemLink.setAttribute("Delay", Integer.toString(linkDelay));
            }

            // Type 0 is not written. On restore a missing Type decodes to 0, or to 1 when the
            // predecessor is a member of this item's group.
            if ((linkType > 0) && (linkType <= 3)) {
                // je préfère sauvegarder le lien sous forme textuelle
                elemLink.setAttribute("Type", LINK_TYPES[linkType]);
            }
            // Raccrochage à l'élément de sauvegarde
            elemItem.appendChild(elemLink);

        }
        // Every link in preds produces one element, so the table size equals the number written.
        return preds.size();
    }


    /**
     * Remplit l'item avec les données de la sauvegarde
     * @param elem sauvegarde de l'item
     * @param item nouvel item à remplir
     * @return l'item rempli, null si erreur
     */
    static Item fillItemFromElement(Element elem, Item item) {

        // Recupération des données générales de l'item
        String nom = elem.getAttribute("Name");

        // An invalid name or one already used in the project rejects the item with null before any
        // of its fields are set.
        if (!Util.checkItemName(nom))  return null;

        if (Projet.hasItemWithName(nom)) return null;

        // Remplissage du nom
        item.setTextPar(0, nom);

        // Recupération des données générales de l'item
        item.isEssentiel = elem.hasAttribute("Essential");

        // A failed base restore does not reject the item. It is counted as one more error in
        // intPars[5].
        if (!item.fillBaseItemFromElement(elem)) item.intPars[5]++;

        // recuperation du has group
        item.setHasGroup(elem.hasAttribute("HasGroup"));

        // tests de cohérence sur fixedbegin
        if (item.isFixedBegin
                && !item.isEvent()
                && (item.getBeginDate1970() < Projet.getProjetBegin())) {
            Debug.error("Restore Item " + nom + " task or group erroneous fixed begin " + item.fixedBeginDate + " projet begin " + Projet.getProjetBegin());
            item.intPars[5]++; // Erreur item invalide
            item.clearFixedBegin();
        }

        Debug.trace("Restauration item " + item.getNom() + " nb erreurs " + item.intPars[5]);
        return item;
    }

    /**
     * Méthode propre au restore: récupère tous les liens prédécesseurs
     * @param elem Element fourni par le document original
     * @param predUid      item prédécesseur créé préalablement
     * @return 0: strictement OK
     *         1: uid prédécesseur manquant
     *         2: délai invalide
     *         3: prédécesseur accessoire d'un essentiel invalide
     *         4: ajout prédecesseur échoué
     *        5: canLink() false: lien invalide entre succ (this) et pred
     */
    public int restoreLink(Element elem, int predUid) {
        // Each failing check overwrites rc, so the last failure wins. For example, a missing
        // predecessor followed by an invalid delay returns 2.
        int rc = 0;

        Item predItem = Projet.getItemByUid(predUid);
        if (predItem == null) {
            rc = 1; // predecesseur manquant
        }

        int linkType = 0;

        Integer delay = Shared.number(elem.getAttribute("Delay"));

        // An absent Delay, or one Shared.number yields null for, is taken as 0.
        if (delay == null) {
            delay = 0;
        }
        if (!N.isLinkDelayValid(delay)) {
            rc = 2;
        }

        // An essential item may not follow an ancillary predecessor.
        if ((predItem != null)
                && isEssential()
                && !predItem.isEssential()) {
            rc = 3; // contrainte d'un predecesseur essentiel sur un item non essentiel
        }

        /*
        Recupération du type de lien stocké sous forme
        d'attribut texte dans la sauvegarde
         */
        if ((predItem != null) && (rc == 0)) {

            linkType = decodeLinkType(elem.getAttribute("Type"), predItem.isMemberOfGroup(uid));
            // Vérification si je peux bien ajouter ce prédécesseur
            final boolean isValid = LinkItemWraper.canLink(Global.getItemsCount(), predItem, this, linkType);

            if (!isValid) {
                rc = 5; //lien induit une boucle logique dans le graphe
            } else
                if (!addPredecessor(predUid, linkType, delay.intValue())) {
                    rc = 4;
                }
        }

        if (rc != 0) Debug.error("Item restoreLink fail rc "+rc+ " uid " + uid + " predUId " + predUid + " linkType " + linkType);
        return rc;
    }


    private int decodeLinkType(String linkType, boolean predIsMember) {

        // A null or unknown text matches no entry and falls to the default.
        for (int i = 0; i < 4; ++i) {

            if (LINK_TYPES[i].equals(linkType)) {
                return i;
            }
        }

        // retour à des valeurs par défaut si décodage en erreur
        return predIsMember ? 1 : 0;
    }


    /**
     * Positionne le drapeau d'appartenance à un groupe
     * @param flag
     */

    public void setHasGroup(boolean flag) {
        hasTaskGroup = flag;
    }

    /**
     * @return true si l'item appartient à un groupe
     */
    public boolean hasGroup() { return (hasTaskGroup && getGroup() != null);}

    /**
     * @return le drapeau d'appartenance à un groupe
     */
    public boolean hasGroupFlag() { return hasTaskGroup; }

    /**
     * Retourne le groupe auquel appartient l'item éventuellement
     * Etre d'accord avec hasGroup() ...
     */
    public Groupe getGroup() {
        return Projet.groupOf(this);
    }


    public boolean isMemberOfGroup(int uid) {

        // The flag is tested first, so items without it skip the group lookup.
        if (!hasTaskGroup) return false;
        Item itemG = getGroup();
        if (itemG == null) return false;
        return (itemG.getUid() == uid);
    }

    /**
     * @return le groupe suivi: l'item précédent s'il est un groupe, sinon son groupe
     */
    public Groupe getFollowedGroup() {
        // With no preceding item this returns null. A preceding group is followed itself; for any
        // other item, its own group is followed.
        Item pi = Projet.precedingItem(this);
        if ((pi == null) || (pi.isGroupe())) {
            return (Groupe) pi;
        } else {
            // 3 cas possible évènement, tache accessoire, tache essentiel
            return Projet.groupOf(pi);
        }
    }


    /**
     * Les contraintes:
     * Les dates ne sont pas encore invalides
     * ne pas copier dans un groupe dont il faut sortir ou réentrer
     * meme type de l'item (accessoire ou essentiel) que le groupe
     * succ du prédécesseur - 1 != date coller et ne casse pas la contrainte
     * @param groupAuDessus
     * @return true si possible
     */

    private boolean canEnterGroup(Groupe groupAuDessus) {
        // Groups never enter a group this way, and the item must be of the same kind (essential or
        // ancillary) as the group. An item whose successors are invalid, or that already has the
        // group as a successor, is refused.
        if (isGroupe()) return false;
        if (isEssentiel != groupAuDessus.isEssential()) return false;
        if (!areSuccsValid
                || hasSuccessor(groupAuDessus.getUid())
        ) return false;
        // Cas ou l'item ou le groupe est fixedBegin
        if (isFixedBegin) {
            // A fixed-begin item may only enter a fixed-begin group that begins no later than the
            // item.
            if (!groupAuDessus.isFixedBegin) {
                // impossible de faire suivre un groupe non fixedBegin
                return false;
            } else if (getBeginDate1970() < groupAuDessus.getBeginDate1970()) {
                // impossible de faire suivre de cette façon
                return false;
            }
        }

        return true;
    }


    public boolean canEnterPreviousGroup() {

        Groupe groupAuDessus = getFollowedGroup();
        if (groupAuDessus == null) return false;

        return canEnterGroup(groupAuDessus);
    }



    public boolean isLastMember() {

        // Both the flag and a resolved group are needed, the same rule as hasGroup().
        if (!hasGroupFlag()) return false;
        Groupe g = getGroup();
        if (g == null) return false;
        return (g.getLastMember() == this);
    }

    public boolean hasNotMemberSuccessor() {

        // For an item that is not a group, any successor counts.
        if (!this.isGroupe()) return (!this.getAllSuccsMap().isEmpty());

        // Cas n°2: l'item à tester est un groupe
        TreeSet<Integer> myMembers = new TreeSet<>();

        // For a group, successors that are its own members do not count.
        ArrayList<Item> members = Projet.getMembers((Groupe)this);

        for (Item member : members) {
            myMembers.add(member.getUid());
        }

        // Parcours de la liste des successeurs du groupe
        for (Integer item : allSuccsMap.keySet()) {
            if (!myMembers.contains(item)) {
                return true;
            }
        }

        return false; // tous les successeurs sont des membres

    }


    abstract public int getFixedDuration();


    public boolean isGroupe() {
        return false;
    }


    public abstract Item cloneItem();


}
