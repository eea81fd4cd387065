/*
 * Collects a project's header fields, its tasks keyed by uid and its task links while a reader
 * fills it, then completes the model in later steps. After the addTask calls, postReadTasks builds
 * the task tree under this project object and hands the id-0 entry to completeFromTask0.
 * setProjectCalendar picks the project calendar by uid or by name and merges it with its base
 * calendar. getOutline builds a summary from the header fields and task names. The task map and
 * link list are handed out as the live fields.
 */
package symeto.planner.mspcommon;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.common.Outline;
import symeto.planner.common.Shared;

public class ProjectData extends BaseData
{
	/**
	 * One task link as read: the predecessor and successor task uids, a relation type code kept as
	 * given, and a delay in minutes. Its constructor is private, so only addLink in the outer
	 * class creates one.
	 */
	public static class Relation
	{
		public int predUid;
		public int succUid;
		public int projectRelationType;
		public int delayMn;
		private Relation(int _pred, int _succ, int _type, int _delay)
		{
			predUid = _pred;
			succUid = _succ;
			projectRelationType = _type;
			delayMn = _delay;
		}
	}

	// project info
	private String title;
	private String content;
	/**
	 * Revision and last-save minute stay -1 until their setters run.
	 */
	private int revision = -1;
	private int dateModifMn = -1;
	private String calendarName;
	/**
	 * A negative uid makes setProjectCalendar look the calendar up by name instead of by uid.
	 */
	private int calendarUid = -1;
	/**
	 * postReadTasks raises this to the highest id among non-null tasks; it never drops below 1.
	 */
	private int lastTaskId = 1;

	// internal
	private final TreeMap<Integer,TaskData> tasksMap = new TreeMap<>();
	private final ArrayList<Relation> relations = new ArrayList<>();
	private CalendarData projectCalData;   // project's calendar
	private final Logger LOG = new Logger(this);

	public ProjectData(String projectName, int startMn, int finishMn)
	{
		super(0, projectName, startMn, finishMn);
	}

	public void setTitle(String projectTitle)  { title = projectTitle; }
	public void setContent(String projectContent) { content = projectContent; }
	public void setCalendarName(String cal)  { calendarName = cal; }
	public void setCalendarUid(int uid) { calendarUid = uid; }
	public void setRevision(int projectRevision)  { revision = projectRevision; }
	public void setLastSave(int projectTimeModif)  { dateModifMn = projectTimeModif; }

	/**
	 * Uses the title when it is set and non-empty, otherwise the name given to the constructor.
	 */
	String getProjectName()  { return (!Shared.isNullOrEmpty(title)) ? title : getName(); } 
	public String getContent()   { return content; }
	int getRevision()  { return revision; } 
	int getProjectTimeModif()  { return dateModifMn; } 
	int getLastTaskId()      { return lastTaskId; }
	public CalendarData getCalData()   { return projectCalData; } 


	public void addTask(TaskData task)
	{
		// A later task with the same uid replaces the earlier one in the map.
		tasksMap.put(task.getUid(), task);
		LOG.info("addTask uid " + task.getUid() + " name " + task.getName()
		         + " id " + task.getId() + " parentUid " + task.getParentUid()
		         + " outlineLevel " + task.getOutlineLevel()
		         + " isNull " + task.isNull());
	}

	public TaskData getTaskData(int taskUid)  { return tasksMap.get(taskUid); }

	TreeMap<Integer,TaskData> getTasksMap()  { return tasksMap; }


	public void addLink (int predUid, int succUid, int projectRelationType, int delayMn)
	{
		relations.add(new Relation(predUid, succUid, projectRelationType, delayMn));
	}

	public ArrayList<Relation> getRelations()
	{
		return relations;
	}

	
	public void postReadTasks()
	{
		LOG.log("postReadTasks nb de taches " + tasksMap.size());

		// Explore tasks. Entry task0 is the project, not other task.
		ArrayList<BaseData> levels = new ArrayList<>();
		// levels[i] holds the latest task placed at outline level i, with the project at index 0.
		// When a task is placed, its level is never more than levels.size(), so levels.add appends
		// exactly at index level.
		levels.add(this);
		BaseData parent;
		int level = 0;
		int prevLevel = 0;
		int uid, parentUid;

		// Walks the tasks in TaskData.compareTo order, id then uid, and relies on each parent
		// arriving before its children. Tasks that compare equal collapse to one entry in the set.
		for (TaskData task : new TreeSet<>(tasksMap.values()))
		{
			if (task.isNull())
				continue;

			int id = task.getId();
			lastTaskId = Math.max(lastTaskId, id);
			if (id == 0)
			{
				// The id-0 entry describes the project itself and is not placed in the tree.
				completeFromTask0(task);
				continue;
			}

			// rebuild the hierarchical tree

			// If given an outlineLevel, use it.
			// Else decode the hierarchy from parent/child relationship.
			parentUid = task.getParentUid();
			level = task.getOutlineLevel();
			if (level < 1)
			{
				// get level from the parent. It is a previous one, and other levels can be after.
				if (parentUid > 0)
				{
					level = 0;
					// Searches the levels down to the previous task for the claimed parent; if
					// several match, the deepest one wins. Example: with levels [project, A uid 5,
					// B uid 7], prevLevel 2 and parentUid 5, the match is i=1, so the task gets
					// level 2.
					for (int i = 1; i <= prevLevel; ++i)
					{
						if (levels.get(i).getUid() == parentUid)
							level = i;
					}
				}
				else
					level = 0;

				if (level > 0)
					++level; // one below the parent level
				else
					level = 1;

				task.setOutlineLevel(level);
			}

			// Is this task a parent or sibling of previous one?
			if (level > prevLevel + 1)
			{
				// This is an error, parent-child jump beyond 1. Reset to have a 1-child node.
				task.setOutlineLevel(1);
				// A level more than one below the previous task has no parent in levels, so the
				// task moves to level 1 under the project.
				level = 1;
			}
			
			// add in right level and get parent
			prevLevel = level;
			if (level < levels.size())
				levels.set(level, task);
			else
				levels.add(task);

			parent = levels.get(level - 1);   // the parent level
			uid = parent.getUid();

			// A task whose claimed parent is not the task on the level above stays out of the
			// tree. It has already been stored in levels, so it can still parent the tasks that
			// follow.
			if (parentUid != uid && parentUid > 0)
			{
				LOG.info("postReadTasks NO addTo parent taskId " + task.getId() + " taskUid " + task.getUid()
				         + " parentTaskUid " + uid + " taskParentUid " + parentUid + " outlineLevel " + level);
				continue;   // Error, parent not same as the child claims
			}

			// Add task as child of its parent; record the parent uid if the parent is not the project.
			parent.addChild(task);
			// Level-1 tasks keep their own parentUid because their parent is the project. Tasks at
			// level 3 and below also mark their grandparent as having a summary child.
			if (level > 1)
				task.setParentUid(uid);
			if (level > 2)
				levels.get(level - 2).setHasSummaryChild(true);
			LOG.info("postReadTasks addTo parent taskId " + task.getId() + " taskUid " + task.getUid()
			         + " parentUid " + uid
			         + " outlineLevel " + level);
		}
	}

	// Get the project calendar and merge it with the base calendar it extends.
	public void setProjectCalendar(TreeMap<Integer, CalendarData> calMap)
	{
		LOG.info("setProjectCalendar calendarUId " + calendarUid + " projectCalendarName " + calendarName
		         + " nb calendriers " + calMap.size());

		CalendarData baseCal = null;
		projectCalData = null;

		// Without a uid, each non-base calendar is matched by its name as resolved through its
		// base calendar. The first match ends the search and its base becomes baseCal. A base
		// calendar whose own name matches is kept as the fallback project calendar with no base;
		// if several match, the last one is kept.
		if (calendarUid < 0)
		{
			CalendarData firstBaseCal = null;
			for (CalendarData cal : calMap.values())
			{
				if (cal.isBaseCalendar() == true)
				{
					String calName = cal.getName(null);
					LOG.log("setProjectCalendar baseCalendar trouvé id "
					        + cal.calendarId + " name " + calName);
					if (calName.equals(calendarName))
						firstBaseCal = cal;
					continue;
				}

				CalendarData curBaseCal = calMap.get(cal.baseId);
				String calName = cal.getName(curBaseCal);
				LOG.log("setProjectCalendar calId " + cal.calendarId + " calName " + calName);

				// Get the calendar of the project
				if (calName.equals(calendarName))
				{
					projectCalData = cal;
					LOG.log("setProjectCalendar calendrier projet nom " + calendarName
					        + " id " + cal.calendarId + " baseId " + cal.baseId);
					firstBaseCal = curBaseCal;
					break;
				}
			}

			if (projectCalData != null)
				baseCal = firstBaseCal;
			else
				projectCalData = firstBaseCal;
		}
		else
		{
			// A uid missing from the map leaves projectCalData null at this point.
			projectCalData = calMap.get(calendarUid);
			if (projectCalData != null)
			{
				baseCal = calMap.get(projectCalData.baseId);
				LOG.log("setProjectCalendar by Uid " + calendarUid + " name " + projectCalData.getName(null)
				        + " baseId " + projectCalData.baseId);
			}
			else
				LOG.log("setProjectCalendar by Uid " + calendarUid + " projectDalData null");
		}

		// Either path can end without a calendar. An empty CalendarData then takes its place, so
		// mergeWithBase always has a target, while baseCal may still be null.
		if (projectCalData == null)
			projectCalData = new CalendarData();

		projectCalData.mergeWithBase(baseCal);
	}

	public Outline getOutline(boolean all, ArrayList<String>tasksNames)
	{
		int kind = all ? 4 : 2;
		Outline outline = new Outline(kind);

		int rev = getRevision();

		// The start minute divided by 1440 minutes per day gives whole days; for example, 2880
		// gives 2.
		int beginDays = getStartDateMn() / 1440;
		outline.addProjectInfos(getProjectName(), getContent(), rev, getProjectTimeModif(), beginDays, getNotes());

		// Names passed in replace the task list. Otherwise names come from every map entry in uid
		// order, including null tasks and the id-0 entry that postReadTasks keeps out of the tree.
		if (tasksNames != null)
		{
			outline.setItemsSize(tasksNames.size());
			for (String taskName : tasksNames)
				outline.addTask(taskName, true, false);
		}
		else
		{
			outline.setItemsSize(tasksMap.size());
			for (TaskData task : tasksMap.values())
				outline.addTask(task.getName(), true, false);
		}
		return outline;
	}
}
