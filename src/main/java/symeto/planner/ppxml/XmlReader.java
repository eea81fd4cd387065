/*
 * Reads a project XML DOM into a ProjectData, and offers static checks that recognise such a file
 * either from its root element or from its first characters. processProjectRoot first calls
 * processProject, which creates the ProjectData that every later step writes to. It then reads
 * calendars through XmlCalendarReader, tasks with their predecessor links, and resources through
 * XmlResourcesReader. processForOutline is a lighter path that rebuilds the project header and
 * collects only the listed task names before asking the builder for an Outline. getProjectData
 * returns the builder created by the last of these calls, or null before either has run.
 */
package symeto.planner.ppxml;

import java.util.ArrayList;

import symeto.planner.common.Outline;
import symeto.planner.files.FileDesc;
import symeto.planner.mspcommon.BuildUtil;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.mspcommon.TaskData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlReader extends XmlBaseReader{
	
	private final Logger LOG = new Logger(this);

	private ProjectData builder;

	/**
	 * True only for a root tag named Project whose xmlns attribute equals the project namespace
	 * string. A missing attribute makes getAttribute return an empty string, which fails the test.
	 */
	public static boolean checkRoot(Element docelem) {
		String rootName = docelem.getTagName();
		String url = docelem.getAttribute("xmlns");
		return ( "Project".equals(rootName) && "http://schemas.microsoft.com/project".equals(url));
	}

	/**
	 * Peeks at the first 360 characters and returns null when fewer can be read or the namespace
	 * declaration is not among them. Otherwise the display name is the first Title, else the first
	 * Name, else the provider's file name, with entities decoded.
	 */
	public static FileDesc checkForMspXmlFile(XmlProvider provider) {
		String fileName = null;

		String firstText = provider.getFirstChars(360);  // normalement le tag projet est proche
		if ( firstText != null && firstText.contains("xmlns=\"http://schemas.microsoft.com/project\"") ) {
			// recherche du nom, remplace par le titre s'il existe
			final String nameTag = "<Name>";
			String name = null;
			String title = null;
			// When the tag is missing, indexOf gives -1, so start becomes 5, below the tag length
			// of 6, and the test below rejects it. end is the first closing tag after start, and
			// it is -1 when the 360-character window cuts the value off.
			int start = firstText.indexOf(nameTag) + nameTag.length();
			int end = firstText.indexOf("</", start); 
			if ( start >= nameTag.length() && end > start )
				name = firstText.substring(start, end);
			final String titleTag = "<Title>";
			start = firstText.indexOf(titleTag) + titleTag.length();
			end = firstText.indexOf("</",start);
			if ( start >= titleTag.length() && end > start ) 
				title = firstText.substring(start, end);
			if ( title != null )
				name = title;
			if ( name == null )
				name = provider.getFileName();
			fileName = decode(name);
		}
		return fileName == null ? null : new FileDesc (fileName, 1, 2);
	}
	
	/**
	 * Replaces the entities amp, apos, gt, lt, nbsp and quot, and leaves any other ampersand as it
	 * is. The scan stops when fewer than 4 characters remain from the ampersand, so a trailing
	 * "&lt" is kept.
	 */
	private static String decode ( String std ) {
		final String ampersand  = "&";
		if  ( !std.contains(ampersand) )
			return std;
		
		final String dblQq      = "\"";
		
		StringBuilder sb = new StringBuilder(std);
		int ind = 0;
		int iamp = -1;
		while ((iamp = sb.indexOf(ampersand, ind)) >= 0) {
			// left counts the ampersand itself, so a "&lt;" at the very end gives 4.
			int left = sb.length() - iamp;
			String entity = null;
			if ( left >= 4) {
				//&amp; 
				//&apos;
				//&gt;
				//&lt;
				//&nbsp;
				//&quot;
				int repLen = 4;
				// repLen starts at 4, the length of the gt and lt entities, and the longer
				// entities set their own length. Because left is at least 4, reading up to iamp+4
				// in the g and l cases stays in range.
				char nextChar = sb.charAt(iamp + 1);
				switch  ( nextChar ) { 
				// amp and apos cannot both match, because they differ at the second character
				// after the ampersand.
				case 'a':
					if ( left >= 5 ) 
						if ( sb.substring(iamp+2,iamp+5).equals("mp;")) {
							repLen = 5;
							entity = ampersand;
						}
					if ( left >= 6 ) 
						if ( sb.substring(iamp+2,iamp+6).equals("pos;")) {   
							repLen = 6;
							entity = "'";
						}
					break;
				case 'g':
					if ( sb.substring(iamp+2,iamp+4).equals("t;")) 
						entity = ">";
					break;
				case 'l':
					if ( sb.substring(iamp+2,iamp+4).equals("t;")) 
						entity = "<";
					break;
				case 'n':
					if ( left >= 6 ) 
						if ( sb.substring(iamp+2,iamp+6).equals("bsp;")) {   
							repLen = 6;
							entity = " ";
						}
					break;
				case 'q':
					// repLen is set before the check but is only used when entity is found.
					repLen = 6;
					if ( left >= 6 ) {
						String quot = sb.substring(iamp + 2, iamp + 6);
						if (quot.equals("uot;")) 
							entity = dblQq;
					}
					break;
				default:
					break;

				}
				if ( entity != null ) {
					sb.replace(iamp, iamp+repLen, entity);
					// Scanning resumes just after the inserted character, so "&amp;lt;" becomes
					// "&lt;" and not "<".
					ind = iamp + 1;
				} else {
					// An unrecognised ampersand is kept and the scan moves past it, so "&copy;"
					// stays as it is.
					ind = iamp + 1;
				}
			} else {
				// les < 4 derniers 
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * processProject must run first, because it creates the builder that the calendar, task and
	 * resource steps write into. Calendars are read before tasks, and resources are read last,
	 * from the root element.
	 */
	void processProjectRoot ( Element rootElem ) {
		processProject(rootElem);
		Element calsElement   = getFirstElement (rootElem.getElementsByTagName("Calendars"));
		if ( calsElement != null )
			new XmlCalendarReader(builder).processCalendars ( calsElement);
		else
			LOG.log("ptocessProjectRoot calsElement null");
		Element tasksElement   = getFirstElement (rootElem.getElementsByTagName("Tasks"));
		if ( tasksElement != null )
			processTasks (tasksElement);
		else
			LOG.log("processProjectRoot tasksElement null");

		new XmlResourcesReader(builder).processResources(rootElem);

	}	

	public ProjectData getProjectData () {
		return builder;
	}

	private void processProject ( Element rootElem ){
		String name = getDataForTag(rootElem, "Name");
		int startDate = getDateForTag(rootElem, "StartDate");
		int finishDate = getDateForTag(rootElem, "FinishDate");

		// A new ProjectData replaces any previous one each time this runs.
		builder =  new ProjectData (name, startDate, finishDate);
		LOG.info("processProject NAME " + name + " START " + Logger.timeString(startDate) + " FINISH " + Logger.timeString(finishDate));

		String title = getDataForTag(rootElem, "Title");  
		builder.setTitle(title);
		String subject = getDataForTag(rootElem, "Subject");
		builder.setContent(subject);
		if ( title!=null || subject != null )
			LOG.info("processProject title " + title + " content " + subject); 

		int calendarUid = getUNumberForTag(rootElem, "CalendarUID"); 
		builder.setCalendarUid(calendarUid);
		int revision = getUNumberForTag(rootElem, "Revision");
		builder.setRevision(revision);
		int lastSaved = getDateForTag(rootElem, "LastSaved");
		builder.setLastSave(lastSaved);   
		LOG.info("processProject CALENDAR_UID " + calendarUid + " REVISION " +revision + " LAST SAVED " + lastSaved);
	}

	/**
	 * Each direct Task child becomes a TaskData added to the builder. It then receives its times,
	 * notes, ratio, constraint, work, contact and manual flag, and finally its predecessor links.
	 * postReadTasks runs once, after every task and link has been added.
	 */
	private void processTasks (Element tasksElement){
		NodeList tasks = tasksElement.getChildNodes();
		LOG.log("processTaskd tasksElement nb childNodes" + tasks.getLength());
		for ( int n = 0; n<tasks.getLength(); n++ ) {
			Element item = getChildWithTag (tasks, n, "Task");
			if ( item != null ) {
				String name = getDataForTag(item, "Name");
				
				// signale les sous-projets
				int isSubProj = getUNumberForTag(item, "IsSubproject");
				if ( isSubProj == 1)
					LOG.log("processTask task subproject found " + name);
				
				int uid = getUNumberForTag(item, "UID"); 
				int id = getUNumberForTag(item, "ID"); 
				int outlineLevel = getUNumberForTag(item, "OutlineLevel"); 
				int isMilestone = getUNumberForTag(item, "Milestone"); 
				int isNull = getUNumberForTag(item, "IsNull"); 
				TaskData task = new TaskData (name, uid, id, outlineLevel, isMilestone, isNull);
				builder.addTask(task);
				int start = getDateForTag(item, "Start"); 
				int finish = getDateForTag(item, "Finish");
				String durationText = getDataForTag(item, "Duration");
				int duration = parseDuration(durationText);
				task.setTimes(start, finish, duration);
				LOG.info("processTasks name " + name + " uid " + uid + " id " + id + " outlineLevel " + outlineLevel + " milestone " + isMilestone + " isNull " + isNull);
				LOG.info("processTasks start " + Logger.timeString(start) + " finish " + Logger.timeString(finish) + " duration (" + duration + ") " + durationText);
				
				String notes = getDataForTag(item, "Notes");
				int percentWork = getUNumberForTag(item, "PercentWorkComplete"); 
				int constraintType = getUNumberForTag(item, "ConstraintType");
				int constraintDate = getDateForTag(item, "ConstraintDate");
				int work = parseDuration( getDataForTag(item, "Work") );
				String contact = getDataForTag(item, "Contact");
				if ( constraintType!=0 || percentWork!=0 || work>0 )
					LOG.info("processTasks constraint type " + constraintType + " et date " + Logger.timeString(constraintDate) + " ratio " + percentWork + " work " + work);
				if ( contact!=null || notes!=null )
					LOG.info("processTasks contact " + contact + " notes " + notes);
				task.setNotes(notes);
				task.setRatio(percentWork);
				task.setConstraint(constraintType,constraintDate);
				task.setWork(work);
				task.setContact(contact);
				// The manual flag is set only when Manual is 1; any other value leaves it as
				// constructed.
				if ( getUNumberForTag(item, "Manual")==1) {
					LOG.info("processTasks Manually scheduled");
					task.setManual(true);
				}
				processLinks(item, uid);
			} else {
				LOG.log("processTasks Element null index "+ n);
			}
		}

		builder.postReadTasks();

	} 

	
	/**
	 * getElementsByTagName scans all descendants of the task. Links with CrossProject equal to 1
	 * are skipped. Every other link is added with the predecessor UID first and this task's UID as
	 * the successor.
	 */
	private void processLinks ( Element task , int uid ) {
		final String link = "PredecessorLink";
		NodeList links = task.getElementsByTagName(link);
		for ( int n = 0; n < links.getLength(); n++ ) {
			Element linkel = getElement(links.item(n));
			int crossProject = getUNumberForTag(linkel, "CrossProject");
			if ( crossProject != 1) {
				int predUid = getUNumberForTag(linkel, "PredecessorUID");
				int type =  getUNumberForTag(linkel, "Type");
				String linkLag = getDataForTag(linkel, "LinkLag");
				// When BuildUtil.number returns null, the lag is 0. Otherwise it is
				// integer-divided by 10, so 4800 becomes 480 and 15 becomes 1.
				Integer lag = BuildUtil.number(linkLag);
				if ( lag == null )
					lag = 0;
				else
					lag = lag.intValue()/10;
				LOG.log("processLink for uid " + uid + " predUid " + predUid + " type " + type + " lag (" + lag + ") " + linkLag);
				builder.addLink(predUid, uid, type, lag);
			} else {
				LOG.log("processLink crossProject pour uid " + uid);
			}
		}

	}
	

	/**
	 * Replaces the builder through processProject, then asks it for an Outline built from the
	 * collected names. namesList stays null when there is no Tasks element.
	 */
	Outline processForOutline(Element rootElem) {
		Outline outline = null;
		processProject(rootElem);
		Element tasksElement   = getFirstElement (rootElem.getElementsByTagName("Tasks"));
		ArrayList<String> namesList = null;
		if ( tasksElement != null )
			namesList = processOutlineNames (tasksElement);
		else
			LOG.log("processForOutline tasksElement null");
		outline = builder.getOutline(false, namesList);
		return outline;
	}

	/**
	 * Collects task names in document order. The task with ID 0 contributes only its notes, which
	 * are set as the project notes. Any other task is listed only when IsNull is not 1 and its UID
	 * is positive.
	 */
	private ArrayList<String> processOutlineNames (Element tasksElement){
		ArrayList<String> namesList = new ArrayList<String>();
		NodeList tasks = tasksElement.getChildNodes();
		LOG.log("processOutlineNames tasksElement nb childNodes" + tasks.getLength());
		for ( int n = 0; n < tasks.getLength(); n++ ) {
			Element item = getChildWithTag (tasks, n, "Task");
			if ( item != null ) {
				int uid = getUNumberForTag(item, "UID"); 
				int id = getUNumberForTag(item, "ID"); 
				int isNull = getUNumberForTag(item, "IsNull"); 
				if ( id == 0 ) {
					String notes = getDataForTag(item, "Notes");
					if (notes!=null) {
						LOG.info("processOutlineNames Id " + id + " Uid " + uid + "  notes " + notes);
						builder.setNotes(notes);
					}
				} else {
					if (isNull!=1 && uid>0) {
						String name = getDataForTag(item, "Name");
						namesList.add(name);
						LOG.info("processOutlineNames name " + name + " uid " + uid + " id " + id);
					}
				}
			}
		}
		return namesList;
	}

	
}
