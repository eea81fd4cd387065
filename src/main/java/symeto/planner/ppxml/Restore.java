/*
 * Rebuilds a project from a parsed XML document, and previews such documents without loading them.
 * checkForDataFile and checkRoot screen a file by its root attributes. restore then reads the
 * project and its calendar, then the items, then the links. That order is needed because each item
 * gets a new uid when it is added, and links are resolved through the old-to-new uid map built
 * while the items are read. Problems are counted in numErr rather than stopping the restore, and
 * restore returns that count.
 */
package symeto.planner.ppxml;

import android.content.Context;

import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.BaseCalItem;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Outline;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;
import symeto.planner.files.FileDesc;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Evenement;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.model.Tache;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Restore extends XmlKeys {
	private int numErr;
	private String fileName;
    /**
     * Maps each item's Uid attribute in the file to the uid the restored item received;
     * restoreItems fills it and restoreLinks reads it.
     */
    private TreeMap<Integer, Integer> newUids;

    /**
     * Screens a file from its first 300 characters without parsing the XML. The Program attribute
     * must start at or after offset 40, Edition is searched for from offset 100 and Name from
     * offset 125. Returns null when no text is returned or Program does not match.
     */
    public static FileDesc checkForDataFile(XmlProvider dataFile) {
        String doc = dataFile.getFirstChars(300);
        if (doc == null) return null;
        if (doc.indexOf("Program=\"ProjectPlanner\"", 40)  < 0) return null;
        String edition = "";
        int tQuote = doc.indexOf("Edition=\"", 100);
        if (tQuote > 0) {
            // Skips the 9 characters of Edition=" so tQuote points at the value; for Edition="1"
            // the substring up to the next quote is "1".
            tQuote += 9;
            int firstQ = doc.indexOf('"', tQuote);
            if (firstQ > 0)
                edition = doc.substring(tQuote, firstQ);
        }
        String name = "???";
        tQuote = doc.indexOf("Name=\"", 125);
        if (tQuote > 0) {
            tQuote += 6;
            int firstQ = doc.indexOf('"', tQuote);
            if (firstQ > 0)
                name = doc.substring(tQuote, firstQ);
            else
                name = doc.substring(tQuote) + "...";
        }
        Integer n = Shared.number(edition);
        int edit = 0;
        if (n != null) {
        	edit = n.intValue();
        }
        return  new FileDesc(name, edit, 1);
    }

    // ////////////////////////////// analyse structure fichier /////////////////////////////////////
    static boolean checkRoot(Element root) {
        NodeList reps = root.getElementsByTagName("Project");
        int tProject = reps.getLength();
         boolean isAppOk =  checkApp(root);
         Debug.trace("Restore checkRoot TAG_PROJECT " + tProject + " isAppOk " + isAppOk);
         return  isAppOk && tProject > 0;
    }

	private static boolean checkApp(Element root) {
		 String progName = root.getAttribute("Program");
         String edNumber =  root.getAttribute("Edition");
         Debug.trace("Restore checkApp PROG_NAME " + progName + " - ED_NUMBER " + edNumber);
          return  ("ProjectPlanner".equals(progName) && "1".equals(edNumber)); 
	}
    
	// ////////////////////////////// fin analyse structure fichier ////////////////////////
    public int restore(Element root, String fileName, String projectName) {
        this.fileName = fileName;
        numErr = 0;
        newUids = new TreeMap<Integer, Integer>();
        Element elem = getFirstElementForTag(root, "Project");
        if (elem == null)  {
      	  Debug.error("Restore restore Echec restauration pas d'\u00e9l\u00e9ment projet");
      	  return -5;
        }
        // The project must exist before items are added, and items must be added before links,
        // since restoreLinks finds successors through newUids.
        restoreProject(elem, projectName);

        elem = getFirstElementForTag(root, "Items");
        if (elem != null)
                restoreItems(elem);
        elem = getFirstElementForTag(root, "Links");
        if (elem != null)
                restoreLinks(elem);
        return numErr;
    }

    /**
     * Only CalItem children are kept. A child that is not an element, such as whitespace text
     * between tags, fails the cast in getElement and adds one error. In the TreeSet, an item that
     * compares equal to one already added is dropped without an error.
     */
    private TreeSet<CalendarItem> restoreCalendar(Element calendarElem) {
        NodeList calItemsList = calendarElem.getChildNodes();
        TreeSet<CalendarItem> calToStore =new TreeSet<CalendarItem>();
        for (int i = 0; i < calItemsList.getLength(); i++) {
            Element calItem = getElement(calItemsList.item(i));

            if (calItem == null) {
                numErr++;
                continue;
            }
            String elemTag = calItem.getTagName();
            if (!"CalItem".equals(elemTag)) {
                incrError(calItem, "bad tag_calItem");
                continue;
            }
            CalendarItem ci = BaseCalItem.fromElement(calItem);
            if (ci == null) {
                incrError(calItem, "bad calItem");
                continue;
            }
            calToStore.add(ci);
        }
        return calToStore;
    }

    private void restoreProject(Element projectElem, String projectName) {
        ProjetItem projItem = ProjetItem.projetItemFromElement(projectElem, projectName);
        // getIntPar(5) is read as the count of errors found while building the project item, the
        // same way restoreItems reads it for each item.
        numErr += projItem.getIntPar(5);
        TreeSet<CalendarItem> calToStore;
        NodeList reps = projectElem.getElementsByTagName("Calendar");
        // More than one Calendar element counts one error, but the first is still used; none
        // counts two errors and gives an empty calendar.
        if (reps.getLength() != 1) {
                incrError(projectElem, "0 ou plusieurs TAG_CALEND");
        }
        Element elem = getFirstElement(reps);
        if (elem == null) {
                incrError(projectElem, "calend null");
                calToStore = new TreeSet<CalendarItem>();
        } else
                calToStore = restoreCalendar(elem);
        Projet.create(projItem, calToStore);
    }

    /**
     * Adds items in document order, each one after the item added before it, so the saved order is
     * kept. An element is skipped with one error when it is not an element, when its Uid parses as
     * negative, or when that Uid was already used in this file.
     */
    private void restoreItems(Element itemsElem) {
        NodeList liste = itemsElem.getChildNodes();
        int nbIt = liste.getLength();
        Item previous = null;
        for (int item = 0; item < nbIt; item++) {
            Element elem = getElement(liste.item(item));
            if (elem == null) {
                numErr++;
                continue;
            }
            String tag = elem.getTagName();
            Item restData = null;
            int olduid = Shared.positiveNumber(elem.getAttribute("Uid"));
            if (olduid < 0 || newUids.containsKey(olduid)) {
                    numErr++;
                    continue;
            }
            if (tag.equals("Task"))
                restData = Tache.tacheFromElement(elem);
            else if (tag.equals("Event"))
                restData = Evenement.eventFromElement(elem);
            else if (tag.equals("Group"))
                restData = Groupe.groupFromElement(elem);
            else {
                // An unknown tag counts here and again as "item null" below, so it costs two
                // errors.
                incrError(elem, "bad item tag");
            }
            if (restData != null) {
                Projet.addItemAfter(restData, previous);
                // A member's flags are brought in line with its group. A null group clears the
                // membership flag, essentiality is copied from the group, and a fixed begin is
                // dropped when the group is not fixed; for a task the fixed end is dropped too.
                // Each correction adds one error.
                if (restData.hasGroupFlag()) {
					Groupe group = restData.getGroup();
					// mise en coh\u00e9rence du membre avec son groupe
					if (group == null) {
						restData.setHasGroup(false);
						Debug.error("Restore Error Item " + restData.getNom() + " flag membre groupe mais groupe null");
						numErr++;
					}
					else {
						if (restData.isEssential() != group.isEssential()) {
							restData.setEssentiel(group.isEssential());
							Debug.error("Restore Error Item " + restData.getNom() + " membre groupe essentialit\u00e9 diff\u00e9re");
							numErr++;
						}
						if (!group.isFixedBeginDate() && restData.isFixedBeginDate()) {
							restData.clearFixedBegin();
							if (restData.isTache())
								((Tache)restData).clearFixedEnd();
							Debug.error("Error Item " + restData.getNom() + " fix\u00e9 membre groupe non fix\u00e9");
							numErr++;
						}
						// Example: a fixed member beginning at 1000 in a fixed group beginning at
						// 1200 loses its fixed begin, while one beginning at 1200 or later keeps
						// it.
						if (group.isFixedBeginDate() && restData.isFixedBeginDate() && restData.getBeginDate1970() < group.getBeginDate1970()) {
							restData.clearFixedBegin();
							Debug.error("Restore Error Item " + restData.getNom() + " fix\u00e9 membre groupe fix\u00e9 d\u00e9but " 
													+ restData.getBeginDate1970() + " d\u00e9but groupe " + group.getBeginDate1970() );
							numErr++;
						}
					}
				}
                // Only added items are recorded, so a link that names a skipped item fails to
                // resolve in restoreLinks.
                newUids.put(olduid, restData.getUid());
                // The item is kept even with errors, and the count grows by exactly nbErr: with
                // nbErr 3, incrError adds 1 and the next line adds 2.
                int nbErr = restData.getIntPar(5);
                if (nbErr > 0) {
                        incrError(elem, "item errors");
                        // Neutralisation erreurs de l'item
                        numErr += (nbErr - 1);
                }
                previous = restData;
            } else
                incrError(elem, "item null");
        }
    }

    /**
     * Each Link names its successor and predecessor by their uids in the file. Both are translated
     * through newUids, and the successor rebuilds the link from the element. A non-element child,
     * a wrong tag, a negative uid or an unmapped uid each count one error.
     */
    private void restoreLinks(Element linksElem) {
        NodeList liste = linksElem.getChildNodes();
        for (int lItem = 0; lItem < liste.getLength(); lItem++) {
            Element lelm = getElement(liste.item(lItem));
            if (lelm == null) {
                    numErr++;
                    continue;
            }
            String elmTag = lelm.getTagName();
            int succUid = Shared.positiveNumber(lelm.getAttribute("SuccUid"));
            int predUid = Shared.positiveNumber(lelm.getAttribute("PredUid"));
            if (!elmTag.equals("Link") || succUid < 0 || predUid < 0) {
                    incrError(lelm, "bad linkItem");
                    continue;
            }
            Integer newSuccUid = newUids.get(succUid);
            Integer newPredUid = newUids.get(predUid);
            if (newSuccUid == null || newPredUid == null) {
                    incrError(lelm, "pb succUid ou predUid");
                    continue;
            }
            Item successor = Projet.getItemByUid(newSuccUid);
            // When no item has the new successor uid, the link is skipped without an error; a
            // non-zero code from restoreLink counts one.
            if (successor != null) {
                    int code = successor.restoreLink(lelm, newPredUid);
                    if (code != 0)
                            incrError(lelm, "pb restore link code "	+ code);
            }
        }
    }

    /**
     * Each call counts exactly one error and logs the file name given to restore.
     */
    private void incrError(Element elem, String reason) {
        numErr++;
        String msgError ="Restore incrError fileName " + fileName+ " TAG " + elem.getTagName() + " motif " + reason;
        Debug.warning(msgError);
    }

    /**
     * Builds a preview without touching the project model, reading only the first Project and
     * Items elements. A wrong Program or Edition gives an error naming the file. Otherwise, a
     * missing or invalid project section, or a missing or broken Items section, gives a warning,
     * and whatever was read stays in the outline.
     */
    public static Outline getOutline(Context c, Element root, String fileName) {
        Outline returnVal = new Outline(1); 
    	if(checkApp(root)) {
	    	boolean errorInProject = true;
	        Element projectElem = getFirstElementForTag(root, "Project");  // seulement le premier trait\u00e9.
	        Element itemsElem = getFirstElementForTag(root, "Items");
	        if (projectElem != null) { 
	        	errorInProject =! fillProjectOutline(projectElem, returnVal);
	        }   
	        boolean errorItems = true;
	        if( itemsElem != null) 
	        		errorItems = ! fillItemsOutline(itemsElem, returnVal);
	        if (errorItems || errorInProject) {
	        	returnVal.setWarning(N.tr(R.string.project_data_errors));
	        }
		} else {
			returnVal.setError(c.getString(R.string.unexpected_file) + " " + fileName);
		}
        return returnVal;
        
    }
    
    /**
     * The size is set from all child nodes, text nodes included, before any is read. Reading stops
     * at the first non-element child and returns false, keeping the entries already added.
     * Essential and HasGroup are true when the attribute is present, whatever its value, and other
     * tags are ignored.
     */
    private static boolean fillItemsOutline(Element itemsElem, Outline out) {
          	
            NodeList liste = itemsElem.getChildNodes();
            int nbIt = liste.getLength();
            out.setItemsSize(nbIt);
            for (int item = 0; item < nbIt; item++) {
                Element elem = getElement(liste.item(item));
                if (elem == null) 
                	return  false;
                
                String tag = elem.getTagName();
                String name = elem.getAttribute("Name");
                boolean essential = elem.hasAttribute("Essential");
                boolean hasGroup = elem.hasAttribute("HasGroup");
                if (tag.equals("Task")) 
                    out.addTask(name, essential, hasGroup);
                else if (tag.equals("Event"))
                	 out.addEvent(name, essential, hasGroup);
                else if(tag.equals("Group"))
                	 out.addGroup(name, essential);
            }
            return true;      
    }
    
    /**
     * The infos are added before they are checked, so the outline shows them even when invalid.
     * FixedBegin may be 0, but Edition and LastModif must be above 0.
     */
    private static boolean fillProjectOutline(Element projectElem, Outline outline)  {
        String name = projectElem.getAttribute("Name");
        String comments = projectElem.getAttribute("Comments");
        String content = projectElem.getAttribute("Content");
        int fixBegin = Shared.positiveNumber(projectElem.getAttribute("FixedBegin"));
        int edition = Shared.positiveNumber(projectElem.getAttribute("Edition"));
        int lastModif = Shared.positiveNumber(projectElem.getAttribute("LastModif"));
        outline.addProjectInfos(name, content, edition, lastModif, fixBegin, comments);  
        boolean issueInFill = !Util.checkProjectName(name) || fixBegin < 0 || edition <= 0 || lastModif <= 0;
        if (issueInFill) {
   			 return false; 
        }
        return true;
    }

    private static Element getElement(Node n) {
        Element el = null;
        try {
            el = (Element) n;
        } catch (ClassCastException e) {
            Debug.error("Restore getElement classCastException " + e.getLocalizedMessage());
            return null;
        }
        return el;
    }

    private static Element getFirstElement(NodeList reps) {

        if (reps == null || reps.getLength() <= 0) {
            Debug.error("Restore getFirstElement liste nulle ou vide");
            return null;
        }
        return getElement(reps.item(0));
    }

     private static Element getFirstElementForTag(Element father, String tag) {
            NodeList reps =  father.getElementsByTagName(tag);
            return getFirstElement(reps);
    }

}
