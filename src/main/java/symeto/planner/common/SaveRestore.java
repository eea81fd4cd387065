/*
 * Writes the current project to XML and rebuilds it from XML, and also inspects a file without
 * loading it. On save, newDocument fills the doc field with a Root element holding Project (with
 * its Calendar), Items and Links, and transformDoc then serializes it. restore parses the stream
 * and checks the root. It then restores the project and calendar first, then items (recording each
 * file uid against the uid of the created item in newUids), then links that are resolved through
 * that map. It finishes with Compute.compute2. numErr and newUids are reset at the start of each
 * restore and accumulate across these steps, so the restore helpers rely on that call order.
 */
package symeto.planner.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import symeto.planner.R;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Compute;
import symeto.planner.model.Evenement;
import symeto.planner.model.Groupe;
import symeto.planner.model.IntStringPair;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.model.Tache;
import symeto.planner.root.Global;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SaveRestore
{
    /**
     * Holds the document built by the latest save; newDocument replaces it each time, and restore
     * works on its own local document instead.
     */
    private Document doc = null;
    /**
     * Maps each uid read from the file to the uid of the item created for it, so links can be
     * resolved after items are restored.
     */
    private TreeMap<Integer, Integer> newUids;
    /**
     * Count of problems met during one restore; restore returns it when the computation succeeds.
     */
    private int numErr;
    
    public static IntStringPair checkForDataFile(File f)
    {
        // Only names ending in ".xml" are examined; any other file is reported as not a data file
        // without being opened.
        if (!f.getName().endsWith(".xml"))
            return null;
        FileInputStream fis;
        try
        {
            fis = new FileInputStream(f);
            return checkForDataFile(fis, f.getName());
        } catch (FileNotFoundException e)
        {
            Debug.error("SaveRestore checkForDataFile FileNotFoundExcerption fileName " + f.getName());
            return null;
        }
    }

    // checks the start of the XML data for the ProjectPlanner root
    // returns null if not a data file, else the edition number and the project name
    public static IntStringPair checkForDataFile(InputStream is, String name)
    {
        // Reads at most 180 leading characters; each attribute search below starts at a fixed
        // offset inside that prefix.
        String deb = TextFile.readXmlStartChars(is,180);
        if (deb == null)
            return null;
        if (deb.indexOf("Program=\"ProjectPlanner\"",40) < 0)
            return null;
        String soName = "";
        int pos = deb.indexOf("Edition=\"",100);
        if (pos > 0)
        {
            // Skips the 9 characters of Edition=", so for Edition="1" the substring up to the next
            // quote is "1".
            int pos1 = pos + 9;
            int pos2 = deb.indexOf('"',pos1);
            if (pos2 > 0)
                soName = deb.substring(pos1,pos2);
        }
        String proName = "???";
        pos = deb.indexOf("Name=\"",125);
        if (pos > 0)
        {
            // Skips the 6 characters of Name=". If no closing quote falls inside the prefix, the
            // rest of the prefix is kept and "..." is appended to show it was cut.
            int pos1 = pos + 6;
            int pos2 = deb.indexOf('"',pos1);
            if (pos2 > 0)
                proName = deb.substring(pos1,pos2);
            else
                proName = deb.substring(pos1) + "...";
        }
                      
        // An edition that is missing or not numeric gives 0 rather than a failure, for example
        // Edition="x" yields 0.
        Integer i = Shared.number(soName);
        int oldestSoftware;
        if (i != null)
            oldestSoftware = i.intValue();
        else
            oldestSoftware = 0;
        return new IntStringPair(oldestSoftware, proName);
    }

    private static boolean transformDoc(Document doc, OutputStream fos)
    {
        try
        {
            // Closing the buffered stream flushes the buffered bytes and also closes the caller's
            // stream, so the stream can't be reused after this call.
            BufferedOutputStream bufos = new BufferedOutputStream(fos);
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(bufos));
            bufos.close(); 
            return true;
        } catch (TransformerException e)
        {
            Debug.error("TransformerException " + e.getLocalizedMessage());
        } catch (IOException e)
        {
            Debug.error("SaveRestore transformDoc IOException closing" + e.getLocalizedMessage()); 
        }
        // Reached only when the transform or the close throws; the caller sees false and no
        // exception.
        return false;
    }
    
    private static String debugDoc(Document doc, String msg)
    {
        // Serializes into memory so the XML can be both traced and returned to callers, such as
        // getOutline, that put part of it into an error message.
        ByteArrayOutputStream bufos = new ByteArrayOutputStream();
        transformDoc(doc, bufos);
        String deb = bufos.toString();
        Debug.trace("Doc XML (" + msg + ") : " + deb);
        return deb;
    }
    
    private static String debugElement(Element elt, String msg)
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            // The element belongs to another document, so it is deep-copied with importNode before
            // it can become the root of the fresh document.
            Node nd = doc.importNode(elt, true);
            doc.appendChild(nd);
            return debugDoc(doc, msg);
        } catch (ParserConfigurationException e)
        {
            Debug.error("SaveRestore debugElement ParserException : " + e.getLocalizedMessage());
        } catch (DOMException e)
        {
            Debug.error("SaveRestore debugElement DOMException : " + e.getLocalizedMessage());
        }
        // This placeholder text is also what getOutline truncates and shows if serialization fails
        // here.
        return "*** exception ***";
    }
    
    public boolean save(OutputStream fos)
    {
        // Rebuilds the doc field from the current project before every write, so nothing from an
        // earlier save is written.
        if (!newDocument())
            return false;
        return transformDoc(doc, fos);
    }
    
    private boolean newDocument()
    {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
           
        Element root;

        try
        {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.newDocument();
            root = doc.createElement("Root");
            doc.appendChild(root);
            root.setAttribute("Program", "ProjectPlanner");
            // Program and Edition must be exactly these values, or checkApp rejects the file on
            // restore and in getOutline.
            root.setAttribute("Edition","1");
            root.appendChild(getProjectElement());
            root.appendChild(getItemsElement());
            root.appendChild(getLinksElement());

        } catch (ParserConfigurationException pce)
        {
            Debug.error("ParserConfigurationException : " + pce.getLocalizedMessage());
            return false;
        }
        return true;
    }
    
    private Element getItemsElement()
    {
        Element items = doc.createElement("Items");

        ArrayList<Item> itms = Projet.getSortedItems();
        for (Item itm : itms)
        {
            // Each item is tagged by its kind: tasks as Task, groups as Group, and anything else
            // as Event. restoreItems and fillItemsOutline read these three tags back.
            String tag = itm.isTache() ? "Task" : (itm.isGroupe() ? "Group" : "Event");
            Element elt = doc.createElement(tag);
            itm.fillElement(elt);
            items.appendChild(elt);
        }
        return items;
    }

    private Element getLinksElement()
    {
        ArrayList<Item> items = Global.getItems();
        Element links = doc.createElement("Links");
        int nb = 0;
        for (int i = 0; i < items.size(); i++)
        {
            // Each item appends its own predecessor links and returns how many it added. The sum
            // goes into the Number attribute, which restore doesn't read.
            nb += items.get(i).fillPredecessors(doc,links);
        }
        links.setAttribute("Number",Integer.toString(nb));
        return links;
    }
    
    private Element getProjectElement()
    {
        Element projet = doc.createElement("Project");
        Global.getProjetItem().fillProjectElement(projet);
        Element cal = getCalendarElement();
        projet.appendChild(cal);
        return projet;
    }
    
    private Element getCalendarElement()
    {
        TreeSet<CalendarItem> treeSet = Global.getProjetItem().getCalSet();
        Element calendar = doc.createElement("Calendar");
        // Calendar entries are written in the TreeSet's sort order.
        Iterator<CalendarItem> it = treeSet.iterator();
        while (it.hasNext())
        {
            CalendarItem cal = it.next();
            Element calItem = doc.createElement("CalItem");
            cal.fillElement(calItem);
            calendar.appendChild(calItem);
        }
        return calendar;
    }
    
    public int restore(InputStream fis)
    {
        numErr = 0;
        newUids = new TreeMap<Integer, Integer>();
        // This local document shadows the doc field, so a restore leaves the last saved document
        // untouched.
        Document doc = SaveRestore.getDocument(fis);
        // Failures are reported by distinct codes: -3 when parsing fails, -2 when the root check
        // fails, -1 when the project can't be restored, and 999999 when the computation fails.
        // Otherwise the result is the error count, 0 or more.
        if (doc == null)
            return -3;
        
        Element root = doc.getDocumentElement();
        if (!SaveRestore.checkRoot(root))
        {
            Debug.error("fichierXML mal configuré echec restauration projet");
            return -2;
        }
        
        // The project must be restored first, because Projet.create sets up the project into which
        // restoreItems then adds items.
        Element projet = SaveRestore.getFirstElement(root.getElementsByTagName("Project"));
        if (projet == null || !restoreProject(projet))
        {
            Debug.error("Echec restauration projet nbErreurs", numErr);
            return -1;
        }
        NodeList nodesItems = root.getElementsByTagName("Items");
        NodeList nodesLinks = root.getElementsByTagName("Links");      
        Element items = SaveRestore.getFirstElement(nodesItems);
        if (items != null)
            restoreItems(items);
        // Links come after items because they resolve their uids through newUids, which
        // restoreItems fills.
        Element links = SaveRestore.getFirstElement(nodesLinks);
        if (links != null)
            restoreLinks(links);
        
        if (Compute.compute2())
            return numErr;
        else
        {
            Debug.error("SaveRestore echec compute");
            return 999999;
        }        
    }
    
    private TreeSet<CalendarItem> restoreCalendar(Element calendar)
    {
        int i, nbItems;
        Element elt;
        NodeList calItems = calendar.getChildNodes();
        TreeSet<CalendarItem> treeSet = new TreeSet<CalendarItem>();
        for (nbItems = calItems.getLength(), i = 0; i < nbItems; i++)
        {
            // Any child that isn't an element, such as whitespace text between tags, counts as one
            // error and is skipped.
            if ((elt = getElement(calItems.item(i))) == null)
            {
                numErr++;
                continue;
            }
            if (!"CalItem".equals(elt.getTagName()))
            {
                incrError(elt,"bad tag_calItem");
                continue;
            }
            CalendarItem calItem = BaseCalItem.fromElement(elt);
            // TreeSet.add ignores an entry that compares equal to one already present, so such
            // duplicates are dropped without being counted.
            if (calItem != null)
                treeSet.add(calItem);
            else
                incrError(elt,"bad calItem");
        }
        return treeSet;
    }
    
    private boolean restoreProject(Element elt)
    {
        ProjetItem ip = ProjetItem.projetItemFromElement(elt);
        if (ip == null)
            return false;
        // Adds whatever count the restored project item reports through getIntPar(5) to the
        // restore's error total.
        numErr += ip.getIntPar(5);

        NodeList nodeList = elt.getElementsByTagName("Calendar");
        // getElementsByTagName searches at every depth, so zero Calendar elements or more than
        // one, nested anywhere, both fail here despite the message text.
        if (nodeList.getLength() != 1)
        {
            incrError(elt,"plusieurs TAG_CALEND"); 
            return false;
        }
        
        Element calendar = SaveRestore.getFirstElement(nodeList);
        if (calendar == null)
            return false;
        Projet.create(ip, restoreCalendar(calendar));    
       return true;
    }
    
    private void restoreItems(Element items)
    {
        int i, nbItems;
        Element elt;
        NodeList nodesItem = items.getChildNodes();
        Item item = null, lastItem = null;
        for (nbItems = nodesItem.getLength(), i = 0; i < nbItems; i++)
        {
            if ((elt = getElement(nodesItem.item(i))) == null)
            {
              numErr++;
              continue;
            }
            String tag = elt.getTagName();
            // A uid that is negative or already seen in this file is rejected. Its item is never
            // created, so any link that names it fails later in restoreLinks.
            int uid = Shared.positiveNumber(elt.getAttribute("Uid"));
            if (uid < 0  || newUids.containsKey(uid))
            {
                numErr++;
                continue;
            }
            
            if (tag.equals("Task"))
                item = Tache.tacheFromElement(elt);
            else if (tag.equals("Event"))
                item = Evenement.eventFromElement(elt);
            else if (tag.equals("Group"))
                item = Groupe.groupFromElement(elt);
            else
            {
                incrError(elt,"bad item tag");
                item = null;
            }
            if (item != null)
            {
                // Each new item is inserted after the previous one that was restored successfully,
                // so file order is kept even when elements in between are skipped; the first goes
                // in with a null predecessor.
                Projet.addItemAfter(item,lastItem);
                if (item.hasGroupFlag())
                {
                    Groupe groupe = item.getGroup();
                    if (groupe == null)
                    {
                        item.setHasGroup(false);
                        Debug.error("Error Item " + item.getNom() + " flag membre groupe mais groupe null");
                        numErr++;
                    }
                    else
                    {
                        // A group member is forced to match its group's essential flag, and each
                        // mismatch counts as one error.
                        boolean memberEssential = item.isEssential();
                        boolean groupeEssential = groupe.isEssential();
                        if (memberEssential != groupeEssential)
                        {
                            item.setEssentiel(groupeEssential);
                            Debug.error("Error Item " + item.getNom() + " membre groupe essentialité différe");
                            numErr++;
                        }
                        if (!groupe.isFixedBeginDate())
                        {
                            // A member of a group without a fixed begin date can't keep its own
                            // fixed date: the fixed begin is cleared, and for tasks the fixed end
                            // as well.
                            if (item.isFixedBeginDate())
                            {
                                item.clearFixedBegin();
                                if (item.isTache())
                                    ((Tache)item).clearFixedEnd();
                               Debug.error("Error Item " + item.getNom() + " fixé membre groupe non fixé");
                               numErr++;                                
                            }
                        }
                        else if (item.isFixedBeginDate() && (item.getBeginDate1970() < groupe.getBeginDate1970()))
                        {
                            item.clearFixedBegin();
                            // pas de clearFixedEnd
                            Debug.error("Error Item " + item.getNom() + " fixé membre groupe fixé début " + item.getBeginDate1970() + " début groupe " + groupe.getBeginDate1970());
                            numErr++;                            
                        }
                     }
                }
                lastItem = item;
                // Records file uid to new uid, which is the mapping restoreLinks needs to
                // reconnect predecessors.
                newUids.put(uid,item.getUid());
                int nbEr = item.getIntPar(5);
                if (nbEr > 0)
                {
                    // incrError adds 1, so adding nbEr - 1 makes the total grow by exactly nbEr;
                    // for nbEr 3 that is 1 + 2 = 3.
                    incrError(elt,"item errors");
                    numErr += nbEr - 1;
                }
            }
            else
                incrError(elt,"item null");
        }        
    }
    
    private void restoreLinks(Element links)
    {
        int i, nbItems;
        NodeList nodesLink = links.getChildNodes();
        for (nbItems = nodesLink.getLength(), i = 0; i < nbItems; i++)
        {
            Element link = getElement(nodesLink.item(i));
            if (link == null)
            {
                numErr++;
              continue;
            }
            String tag = link.getTagName();
            int predUid = Shared.positiveNumber(link.getAttribute("PredUid"));
            int succUid = Shared.positiveNumber(link.getAttribute("SuccUid"));
            // A child must be a Link element whose PredUid and SuccUid both parse as non-negative
            // numbers; otherwise it is counted and skipped.
            if (!tag.equals("Link") || succUid < 0 || predUid < 0)
            {
                incrError(link,"bad linkItem");
                continue;
            }
            Integer succUidObj = newUids.get(succUid);
            Integer predUidobj = newUids.get(predUid);
            // Both ends must have been restored by restoreItems, since only their new uids are
            // known to the project.
            if (succUidObj == null || predUidobj == null)
            {
                incrError(link,"pb succUid ou predUid");
                continue;
            }
            // The link is stored on the successor item with the predecessor's new uid. If no item
            // has that uid, the link is dropped without counting an error.
            Item item = Projet.getItemByUid(succUidObj);
            if (item != null)
            {
                int iercode = item.restoreLink(link, predUidobj);
                if (iercode != 0)
                    incrError(link,"pb restore link code " + iercode);
            }
        }
    }
    
    /**
     * Counts one error and traces the offending element's XML for diagnosis.
     */
    private void incrError(Element elt, String msg)
    {
        numErr++;
        debugElement(elt,msg);
    }
    
     
    private static boolean checkRoot(Element  e)
    {
        // These counts include matching elements nested at any depth, so a root is accepted only
        // when each tag occurs exactly once in the whole tree.
        NodeList nodeList = e.getElementsByTagName("Project");
        int tagProject = nodeList.getLength();

        nodeList = e.getElementsByTagName("Items");
        int tagItems = nodeList.getLength();
        nodeList = e.getElementsByTagName("Links");
        int tagLinks = nodeList.getLength();
        Debug.trace("SaveRestore checkRoot TAG_PROJECT %d TAG_ITEMS %d TAG_LINKS %d", tagProject, tagItems, tagLinks);
        return checkApp(e) && tagProject == 1 && tagItems == 1 && tagLinks == 1;    
    }
    
    private static boolean checkApp(Element  e)
    {
        String progName = e.getAttribute("Program");
        String edNumber = e.getAttribute("Edition");
        Debug.trace("SaveRestore checkRoot PROG_NAME " + progName + " - ED_NUMBER " + edNumber);
        // Only edition "1" is accepted, matching what newDocument writes.
        return "ProjectPlanner".equals(progName) && "1".equals(edNumber);
    }
    
    /**
     * Reads a file's project details and item list into an Outline without changing the current
     * project; every failure is reported through the Outline's error text, never by an exception.
     */
    public static Outline getOutline(InputStream is)
    {
        Outline outline = new Outline();
        Document doc = getDocument(is);
        if (doc == null)
        {
            outline.setError(N.tr(R.string.bad_xml_file));
            Debug.error("SaveRestore getOutline fichierXML incorrect");
            return outline;
        }
        Element root = doc.getDocumentElement();
        if (root == null)
        {
            outline.setError(N.tr(R.string.bad_xml_file));
            Debug.error("SaveRestore getOutline fichierXML incorrect");
            return outline;
        }
        if (!checkRoot(root))
        {
            // The error text starts with the first 128 characters of the root's XML followed by "
            // ..." (a 300-character dump is cut to 128), and is prefixed by unexpected_file when
            // the Program or Edition check fails, else by erroneous_file.
            String deb = debugElement(root,"outline error");
            String er = "";
            if (deb.length() > 128)
                er = deb.substring(0,128) + " ...";
            else
                er = deb + " ...";
            er = (!checkApp(root) ? N.trSp(R.string.unexpected_file) : N.trSp(R.string.erroneous_file)) + er;
            outline.setError(er);
            return outline;
        }
        boolean valid = true;
        // item(0) is null when the tag is absent, and getElement passes null through, so the null
        // checks below cover missing sections.
        Element projet = SaveRestore.getElement(root.getElementsByTagName("Project").item(0));
        Element items = SaveRestore.getElement(root.getElementsByTagName("Items").item(0));
        // The items are read only when the project header is valid; either failure marks the whole
        // outline as erroneous.
        if (projet == null || !fillProjectOutline(projet,outline))
            valid = false;
        else if (items == null || !fillItemsOutline(items,outline))
            valid = false;
        if (!valid)
            outline.setError(N.tr(R.string.erroneous_file));            
        return outline;
    }
    
    private static boolean fillItemsOutline(Element items, Outline outline)
    {
        Element elt;
        NodeList nodesItem = items.getChildNodes();
        int nbItems = nodesItem.getLength();
        // The size is the count of all child nodes, not elements only, though any non-element
        // child makes the method return false.
        outline.setItemsSize(nbItems);
        for (int i = 0; i < nbItems; i++)
        {
            if ((elt = getElement(nodesItem.item(i))) == null)
            {
              // Unlike restoreItems, one non-element child invalidates the whole outline instead
              // of being counted and skipped.
              return false;
            }
            String tag = elt.getTagName();
            String nom = elt.getAttribute("Name");
            boolean essential = elt.hasAttribute("Essential");
            boolean onGroup = elt.hasAttribute("HasGroup");
            // Children with unknown tags are skipped without making the outline invalid.
            if (tag.equals("Task"))
                outline.addTask(nom,essential,onGroup);
            else if (tag.equals("Event"))
                outline.addEvent(nom,essential,onGroup);
            else if (tag.equals("Group"))
                outline.addGroup(nom,essential);                
        }
        return true;
    }
    
    private static boolean fillProjectOutline(Element projet,Outline outline)
    {
        String nom = projet.getAttribute("Name");
        String description = projet.getAttribute("Content");
        int fixed = Shared.positiveNumber(projet.getAttribute("FixedBegin"));
        int edition = Shared.positiveNumber(projet.getAttribute("Edition"));
        int lastModif = Shared.positiveNumber(projet.getAttribute("LastModif"));
        outline.addProjectInfos(nom,description,edition,lastModif,fixed);
        // Valid only when the name passes Util.checkProjectName, FixedBegin is 0 or more, and both
        // Edition and LastModif are above 0; the details are recorded in the Outline even when
        // invalid.
        return Util.checkProjectName(nom) && fixed >= 0 && edition > 0 && lastModif > 0;
    }
    
    private static Document getDocument(InputStream is)
    {   
        BufferedInputStream bufis = new BufferedInputStream(is);
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            // refuse DOCTYPE declarations so that external entities are never resolved
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
        Document doc = null;
        try
        {
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(bufis);
            bufis.close(); 
        } catch (SAXException e)
        {
            Debug.error("SAXException " + e.getLocalizedMessage());
        } catch (IOException e)
        {
            Debug.error("IOException " + e.getLocalizedMessage());
        } catch (ParserConfigurationException e)
        {
            Debug.error("ParserConfigException " + e.getLocalizedMessage());
        } catch (DOMException e)
        {
            Debug.error("DomException " + e.getLocalizedMessage());
        }
        // Null when parsing or configuration fails; each caller checks for null before using the
        // result.
        return doc;
    }

    private static Element getElement(Node nd)
    {
        try
        {
            // A node that isn't an element, such as a text node, makes the cast throw, and null is
            // returned; a null node is returned as null.
            return (Element)nd;
        } catch (ClassCastException e)
        {
            Debug.error("SaveRestore getElement classCastException " + e.getLocalizedMessage());
            return null;
        }
    }
    
    private static Element getFirstElement(NodeList nd)
    {
        // Returns null for a null or empty list; otherwise it returns the first match, which may
        // be nested at any depth below the element searched.
        if (nd == null || nd.getLength() <= 0)
        {
            Debug.error("SaveRestore getFirstElement liste nulle ou vide");
            return null;
        }
        return getElement(nd.item(0));
    }
    
    
    
}
