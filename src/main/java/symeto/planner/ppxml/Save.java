/*
 * Writes the current project as an XML document that Restore can read back. The document is a Root
 * element marked Program="ProjectPlanner" and Edition="1", holding Project with its Calendar, then
 * Items, then Links. newDocument creates the shared doc first, because every get...Element method
 * creates its nodes from it; transformDoc then serializes doc to the stream. Items and calendar
 * entries fill their own elements, so their attribute layout is set by the model classes.
 */
package symeto.planner.ppxml;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import symeto.planner.common.Debug;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Item;
import symeto.planner.model.Projet;
import symeto.planner.root.Global;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Save extends XmlKeys
{
	private Document doc = null;

	/**
	 * Each call builds a fresh document from the model as it is at that moment; false means
	 * building or writing failed.
	 */
	public boolean save(OutputStream outfile) {
		if(newDocument())
			return transformDoc(doc,outfile);
		else return false;
	}

	private boolean newDocument() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();
			Element rootElement = doc.createElement("Root");
			doc.appendChild(rootElement);
			rootElement.setAttribute("Program", "ProjectPlanner");
			rootElement.setAttribute("Edition", "1");
			rootElement.appendChild(getProjectElement());
			rootElement.appendChild(getItemsElement());
			rootElement.appendChild(getLinksElement());
		}
		catch(ParserConfigurationException e)
		{
			Debug.error("Save ParserConfigurationException : " +  e.getLocalizedMessage());
			return false;
		}
		return true;
	}

    /**
     * Closing the buffered wrapper also closes outfile, so the caller's stream is closed after a
     * successful save. Other exceptions, such as from closing, are logged and give false.
     */
    private static boolean transformDoc(Document doc, OutputStream outfile) {
        try {
            OutputStream output1 = new BufferedOutputStream(outfile);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(output1));
            output1.close();
        } catch (TransformerException e) {
            Debug.error("Save TransformerException " + e.getLocalizedMessage());
            return false;
        } catch (Exception e) {
            Debug.error("Saver transformDoc Exception closing" + e.getLocalizedMessage());
            return false;
        }
        return true;
    }

	private Element getItemsElement() {
		String tag;
		Element iRaiz = doc.createElement("Items");
		for(Item it : Projet.getSortedItems()) {
				// An item that is neither a task nor a group is written as an Event. Restore adds
				// items in document order, so this sorted order becomes the restored order.
				tag = it.isTache() ? "Task" : (it.isGroupe() ? "Group" : "Event");
				Element raiz = doc.createElement(tag);
				it.fillElement(raiz);
				iRaiz.appendChild(raiz);
		}
		return iRaiz;
	}

	/**
	 * Each item appends its own Link elements and returns how many it added; with two items having
	 * 2 and 1 predecessors, Number is 3. Restore does not read Number.
	 */
	private Element getLinksElement() {
		int nbLinks = 0;
        ArrayList<Item> items = Global.getItems();
		Element iRaiz = doc.createElement("Links");
		int size = items.size();
		for(int i= 0; i < size; i++)
			nbLinks += items.get(i).fillPredecessors(doc, iRaiz);

		iRaiz.setAttribute("Number", Integer.toString(nbLinks));

		return iRaiz;
	}

	private Element getProjectElement() {
		Element lRaiz = doc.createElement("Project");
		Global.getProjetItem().fillProjectElement(lRaiz);
		lRaiz.appendChild(getCalendarElement());
		return lRaiz;
	}

	private Element getCalendarElement() {
		TreeSet<CalendarItem> calSet = Global.getProjetItem().getCalSet();
		Element lRaiz = doc.createElement("Calendar");
		for(CalendarItem ci: calSet) {
				Element raiz = doc.createElement("CalItem");
				ci.fillElement(raiz);
				lRaiz.appendChild(raiz);
		}
		return lRaiz;
	}
}
