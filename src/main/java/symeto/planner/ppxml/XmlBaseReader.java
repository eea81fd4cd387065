/*
 * Helpers for reading DOM data: casting nodes to elements, taking the first element with a tag,
 * reading that element's text, and turning date, time and duration strings into whole minutes.
 * Failures are logged and give null or -1 instead of throwing.
 */
package symeto.planner.ppxml;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import symeto.planner.mspcommon.BuildUtil;
import symeto.planner.mspcommon.Logger;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

  public class XmlBaseReader {
	    
    private final Logger LOG = new Logger(this);

    protected Element getElement(Node n) {
        Element el = null;
        try {
            el = (Element) n;
        } catch (ClassCastException e) {
            LOG.error("getElement classCastException " + e.getLocalizedMessage());
            return null;
        }
        return el;
    }

    /**
     * index must be in range for list; gives null when the node's name is not tag.
     */
    protected Element getChildWithTag(NodeList list, int index, String tag) {
            Node node = list.item(index);
            if (! node.getNodeName().equals(tag)) return null;
            return getElement(node);
    }

    protected Element getFirstElement(NodeList reps) {

        if (reps == null || reps.getLength() <= 0) {
            LOG.log("getFirstElement liste nulle ou vide");
            return null;
        }
        return getElement(reps.item(0));
    }

    /**
     * Only the first child of the first matching element is read. Text gives its data, an empty
     * element gives null, and a child element fails the cast and gives null.
     */
    protected String getDataForTag(Element father, String tag) {
    	String data = null;
    	try {
    		Element tElem = getFirstElement(father.getElementsByTagName(tag));
    		if (tElem == null) return null;
    		Node firstChild = tElem.getFirstChild();
    		if (firstChild  == null) return null;
    		CharacterData charData = (CharacterData) firstChild;
    		data = charData.getData();
    	} catch (ClassCastException e) {
    		 LOG.error("getDataForTag " + tag + "CastExcerption " + e.getLocalizedMessage());
    	}
        return data;
    }

    protected int getUNumberForTag(Element father, String tag) {  	
            return BuildUtil.positiveNumber(getDataForTag(father, tag));
    }

    int getDateForTag(Element father, String tag) {
		return parseDate(getDataForTag(father, tag));
    }
 
	/**
	 * Reads in GMT and returns minutes since 1970, so "1970-01-02T00:00:00" gives 86400000 ms /
	 * 60000 = 1440. Lenient parsing lets out-of-range fields roll over instead of failing.
	 */
	int parseDate(String str) {
		int date = -1;
		Date d1 ;
		if (str == null) return -1;
		try {
	        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	        dateFormat.setLenient(true);
	        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	        d1 = dateFormat.parse(str);
	        if (d1 != null) {
	            date = (int) (d1.getTime() / 60000L);
			}
          
		} catch (ParseException e) {
			LOG.error("parseDate Parsing exception " + str);
			return -1;
		}
		return date;
	}
	
	/**
	 * Read in GMT, so "08:30:00" gives 510 minutes since midnight whatever the default zone.
	 */
	int parseTime(String str) {
		int time = -1;
		Date d1 ;
		if (str == null) return -1;
		try {
	        // No locale is given here, unlike parseDate, so the default locale's format symbols
	        // apply.
	        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	        dateFormat.setLenient(true);
	        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	        d1 = dateFormat.parse(str);
	        if (d1 != null) {
	            time = (int) (d1.getTime() / 60000L);
			}
          
		} catch (ParseException e) {
			LOG.error("parseTime Parsing exception " + str);
			return -1;
		}
		return time;
	}
		
	/**
	 * Turns an ISO 8601 style duration into working minutes, counting a day as 480 minutes and a
	 * month as 30 days. Digits are collected until a unit letter, and M means months before T and
	 * minutes after it. For "P1DT2H30M": 1D gives 480, 2H gives 120, 30M gives 30, total 630.
	 */
	int parseDuration(String str) {
    		if (str == null || ! str.startsWith("P") || str.length() < 2)
    				return -1;
    		int val = 0; int start1 = 1; boolean tTrouve = false;
    		for (int i = 1; i < str.length(); i++) {
    			char c = str.charAt(i);
    			if ( c == '.') break; // partie d\u00e9cimale ignor\u00e9e
    			if (Character.isDigit(c)) continue;
    			if (c == 'T') 
    				tTrouve = true;
    			// T and S only move the start of the next number, so seconds are never added.
    			if ( c == 'T' || c == 'S') {
     					start1 = i+1;
    					continue;					
    			}
    			int valT = BuildUtil.positiveNumber(str.substring(start1, i));
				start1 = i+1;
    			if (valT > 0) {
    				// jour de 480 minutes, mois de 30 jours
    				switch(c) {
    				case 'D' : valT *= 480 ; break;
    				case 'H' : valT *= 60; break;
					case 'M' : if (! tTrouve) valT = valT * 30 * 
									480; break;
					// Any other unit letter, such as Y or W, adds nothing.
					default: continue;
    				}
    				val += valT;
    			}
    		}
       	  return (val);
	    }
  
   	}
