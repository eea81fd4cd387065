/*
 * Converts a tree of imported TaskData into planner items and links between them. transformTasks
 * walks the top-level tasks, and processChild recurses depth first, creating an event, task or
 * group for each task in itemsMap. Along the way, fixed-begin and early-start constraints either
 * set fixed begin days or create one dated event per day in earlierMap. These events are then
 * interleaved with the items in WrapItem order and appended to the project, and only after that
 * does addLinks turn each relation into a predecessor link. The shared maps and counters are reset
 * at the start of each transformTasks call.
 */
package symeto.planner.mspcommon;

import android.content.Context;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.common.N;
import symeto.planner.model.Evenement;
import symeto.planner.model.Groupe;
import symeto.planner.model.Item;
import symeto.planner.model.LinkItemWraper;
import symeto.planner.model.Projet;
import symeto.planner.model.Tache;

/** <p>Les tâches sont transformées en éléments et les liens entre tâches sont ajoutés. Une tâche récapitulative devient un groupe.</p>
 * 	<p>Les contraintes "début au plus tôt" sont traduites en ajoutant des liens depuis des événements fixés à ces dates.</p> */
public class BuildTasks {

	/**
	 * Items built so far, keyed by new uid (the task id). processChild fills it, and constraint
	 * handling reads ancestors from it; these ancestors exist because a parent is put here before
	 * its children are processed.
	 */
	private TreeMap<Integer, Item> itemsMap;
	/**
	 * Source tasks keyed by the uid that relations and parent references use; addLink and
	 * checkForSameStartAncestor look tasks up by it.
	 */
	private TreeMap<Integer, TaskData> tasksMap;
	/**
	 * One early-start event per day number, so all constraints falling on the same day share a
	 * single event.
	 */
	private TreeMap<Integer, WrapItem> earlierMap;

	private int projectBeginMn;
	/**
	 * Uid of the first early-start event; each later event takes the next uid, e.g. a last task id
	 * of 20 gives 21, 22, and so on, past every task id.
	 */
	private int firstEarlierUid;
	/**
	 * Names already given to items and early-start events, used to keep both unique.
	 */
	private TreeSet<String> existingNames;

	private final Logger LOG = new Logger(this);

	/**
	 * Sort key that places each early-start event directly before the lowest-id item it
	 * constrains: for id 4 the event gets index 8 and the task gets index 9.
	 */
	private static class WrapItem implements Comparable<WrapItem> {
		private final Item item;
		private int index; // uid * 2, + 1 si l'élément n'est pas un événement "earlier"

		private WrapItem(Item item, int uid, boolean isEarlier) {
			this.item = item;
			this.index = uid * 2 + (isEarlier?0:1); // earlier items give the first order
		}
		/**
		 * Keeps the smallest constrained id, e.g. an event created for id 7 (index 14) and then
		 * reused for id 4 becomes index 8. The index can change here because earlierMap is keyed
		 * by date and wrapTree is only built after all tasks are processed.
		 */
		private void updateEarlierId(int uid) {
			index = Math.min(index, uid * 2);
		}
		private boolean isEarlierItem() {
			return index % 2 == 0;
		}
		/**
		 * Index order comes first; wraps with equal indexes are ordered by begin day.
		 */
		@Override public int compareTo(WrapItem wrap) {
			if (index != wrap.index) {
				return index - wrap.index;
			}
			return item.getBeginDate1970() - wrap.item.getBeginDate1970();
		}
	}

	/* 0 tâche, 1 événement, 2 groupe simple, 3 groupe contenant un récapitulatif */
	private int getTaskCategory(TaskData task) {
		if (task.isSummary()) {
			return task.hasSummaryChild()? 3 : 2;
		}
		// A milestone shorter than 480 minutes is an event even if its day count is positive;
		// otherwise any non-summary task with 0 days also becomes an event.
		if (task.isMilestone() && task.getDurationMn() < 480) {
			return 1;
		}
		return task.getDurationDays() > 0? 0 : 1;
	}

	/**
	 * Returns the number of name corrections plus the number of relations that produced no link.
	 */
	public int transformTasks(Context ctx, ProjectData proj) {
		existingNames = new TreeSet<String>();
		itemsMap = new TreeMap<Integer, Item>();
		earlierMap = new TreeMap<Integer, WrapItem>();

		tasksMap = proj.getTasksMap();
		projectBeginMn = proj.getStartDateMn();
		firstEarlierUid = proj.getLastTaskId() + 1;
		int errorCount = 0;

		Item previous = null;
		ArrayList<TaskData> childs = proj.getChilds();
		if (childs != null) {
			for (TaskData child : childs) {
				if (!child.isNull()) { 
					errorCount += processChild(ctx, child, null);
				}
			}
		}
		
		TreeSet<WrapItem> wrapTree = new TreeSet<WrapItem>(earlierMap.values()); // éléments de tri pas dans itemsMap
		for (Item item : itemsMap.values()) {
			wrapTree.add(new WrapItem(item, item.getUid(), false));
		}
		// Items are appended in sorted order, each after the previous one, and early-start events
		// are named in that same order, so their numbering follows the project order.
		for (WrapItem wrap : wrapTree) {
			if (wrap.isEarlierItem()) {
				String earlierName = BuildUtil.getEarlierName(ctx, existingNames);
				existingNames.add(earlierName);
				wrap.item.setTextPar(0, earlierName);
			}
			Projet.addItemAfter(wrap.item, previous);
			previous = wrap.item;
			LOG.info("transformTasks ajout au projet item newUid "+previous.getUid()+" nom "+previous.getNom()+" début "+Logger.dateString(previous.getBeginDate1970())+" durée "+previous.getFixedDuration());
		}
		// Links come last because addLink finds items through Projet.getItemByUid, which needs
		// them already in the project.
		errorCount += addLinks(proj.getRelations(), itemsMap.size());
		
		LOG.info("transformTasks terminé errorCount "+errorCount);
		return errorCount;
	}
	
	/**
	 * Recursive, depth first. The returned count covers the name corrections of this task and of
	 * its children.
	 */
	private int processChild(Context ctx, TaskData task, TaskData parentTask) {
		boolean isSimpleSum = false;
		Item item;
		int errorCount = 0;
		int newId = getNewUid(task);
		int taskCategory = getTaskCategory(task);
		
		String name = task.getName();
		// An invalid or already used name is replaced, and the replacement counts as one error.
		if (!BuildUtil.checkItemName(name, existingNames)) {
			String oldName = name;
			name = BuildUtil.correctItemName(ctx, name, taskCategory, existingNames);
			LOG.info("processChild correct name oldName "+oldName+" name "+name);
			errorCount++;
		}
		switch (taskCategory) {
		case 1:
			item = new Evenement(newId, name, true);
			checkForSimpleTaskConstraints(ctx, parentTask, task, item);
			LOG.info("processChild put Evenement nom "+name+" newUid "+newId);
			break;
		case 0:
			Tache tache = new Tache(newId, name, true, task.getDurationDays());
			checkForSimpleTaskConstraints(ctx, parentTask, task, tache);
			int ratio = task.getRatio();
			// Only a ratio from 1 to 100 is stored; 0 or any out-of-range value leaves the
			// parameter unset.
			if (ratio > 0 && ratio <= 100) {
				tache.setIntPar(2, ratio);
			}
			item = tache;
			LOG.info("processChild put Tache nom "+name+" newUid "+newId);
			break;
		case 2:
			isSimpleSum = true; // pas de break: un groupe simple reste un groupe
		default:
			item = new Groupe(newId, name, true);
			LOG.info("processChild put Groupe simple? "+isSimpleSum+" nom "+name+" newUid "+newId);
		}
		// Recording the name before recursing lets the children's name checks see it.
		existingNames.add(name);
		// Put before the children are processed, so reportFixed and ancestor lookups triggered by
		// a child's constraints find this item.
		itemsMap.put(newId, item);
		String respon = task.getContact();
		// The contact takes precedence; otherwise the name of the task's only resource is used.
		if (respon == null) respon = task.getResourceNameIfUnique();
		item.setTextPar(2, respon);
		String notes = task.getNotes();
		item.setTextPar(5, notes);

		// charges arrondies à l'heure supérieure
		int resourceWorkH = (task.getResourceWorkMn() + 59) / 60;
		// For example, 61 minutes gives (61+59)/60 = 2 hours, 60 gives 1 and 0 gives 0.
		int workH = (task.getWorkMn() + 59) / 60;
		if (resourceWorkH > 0 || workH > 0) {
			LOG.info("processChild resourceWork h "+resourceWorkH+" workLoad h "+workH+" respon "+respon);
			// Task work is preferred over resource work when both are positive.
			item.setIntPar(1, workH > 0? workH:resourceWorkH);
		}
		
		ArrayList<TaskData> childs = task.getChilds();
		LOG.info("processChild taskUid "+task.getUid()+" nb childs "+(childs == null?-1:childs.size()));
		if (childs != null) {
			for (TaskData child : childs) {
				errorCount += processChild(ctx, child, task);
				// In a group that contains a summary, each child becomes a type 2 predecessor of
				// the group with zero lag.
				if (taskCategory == 3) {
					int predUid = getNewUid(child);
					item.addPredecessor(predUid, 2, 0);
					LOG.info("processChild ajout lien fin à fin predUid "+predUid+" succ "+name);
				}
			}
		}
		// A child of such a group gets its parent as a type 1 predecessor with zero lag.
		if (parentTask != null && getTaskCategory(parentTask) == 3) {
			int pred = getNewUid(parentTask);
			item.addPredecessor(pred, 1, 0);
			LOG.info("processChild ajout lien à parent start event predUid "+pred+" succ "+item.getNom());
		}
		// Counts name corrections only; link errors are added by transformTasks.
		return errorCount;
	}

	private int getNewUid(TaskData task) {
		return task.getId();
	}
	/**
	 * Finds or creates the event for the day of startCstrMn and makes it a type 0 predecessor of
	 * item; succId decides where the event is sorted.
	 */
	private void addAndLinkEarlierEvent(Item item, int startCstrMn, int succId) {
		Item earlierItem;
		int earlierDate = CalendarData.getDaysDate(startCstrMn);
		WrapItem earlierWrap = earlierMap.get(earlierDate);
		if (earlierWrap == null) {
			int earlierNewUid = firstEarlierUid + earlierMap.size(); // les items ne sont pas encore dans le projet
			earlierItem = new Evenement(earlierNewUid, "?", true);
			earlierItem.setFixedBegin(earlierDate);
			earlierMap.put(earlierDate, new WrapItem(earlierItem, succId, true));
		} else {
			earlierWrap.updateEarlierId(succId);
			earlierItem = earlierWrap.item;
		}
		// Prevents a duplicate link when the same item is linked to this event more than once.
		if (!item.hasExplicitPredecessor(earlierItem)) {
			item.addPredecessor(earlierItem.getUid(), 0, 0); // le nom est affecté dans transformTasks()
		}
		LOG.info("addAndLinkEarlierEvent earlierNewUid "+earlierItem.getUid()+" name "+earlierItem.getNom()+" earliet date "+Logger.dateString(earlierDate));
	}
	/**
	 * Sets the begin day to the latest of the constraint, the parent start (when parStart is
	 * non-negative) and the project start. For example, a constraint of 2000, a parent of 1500 and
	 * a project start of 0 give day 1, because the remaining 560 minutes fall before the 20:00
	 * cutoff.
	 */
	private void setFixedStart(Item item, int parStart, int fixedStartMn) {
		int lowerBoundMn = parStart >= 0?Math.max(parStart, fixedStartMn):fixedStartMn; // ne pas autoriser début avant le parent
		lowerBoundMn = Math.max(lowerBoundMn, projectBeginMn);
		int lowerBoundDay = CalendarData.getDaysDate(lowerBoundMn);
		item.setFixedBegin(lowerBoundDay);
		LOG.log("setFixedStart Item "+item.getNom()+" set fixed begin (days) "+lowerBoundDay);
	}
	private void reportFixed(TaskData dataTask) { // contraindre les tâches parentes de débuter après la date de début des sous tâches
		Item item = itemsMap.get(getNewUid(dataTask));
		// The start is clamped to the project start, then converted to a day number.
		int startDay = CalendarData.getDaysDate(Math.max(projectBeginMn, dataTask.getStartDateMn()));
		if (item != null) {
			item.setFixedBegin(startDay);
		} else {
			LOG.error("reportFixed item null pour task id "+dataTask.getId()+" name "+dataTask.getName()+" startDate "+Logger.dateString(startDay));
		}
	}
	/**
	 * Applies a task's fixed-begin and early-start constraints to its item; processChild calls it
	 * for tasks and events but not for groups.
	 */
	private void checkForSimpleTaskConstraints(Context ctx, TaskData parentTask, TaskData task, Item item) {
		int parStart;
		// Only a simple group (category 2) counts as a summary parent here; children of a category
		// 3 group get no parent start bound.
		boolean hasSummary = parentTask != null && getTaskCategory(parentTask) == 2;
		// BEGIN deadline for tasks and groups.
		if (hasSummary) {
			parStart = Math.max(parentTask.getStartDateMn(), projectBeginMn);
			item.setHasGroup(true);
		} else {
			parStart = projectBeginMn; // ne pas autoriser début avant le début du projet
		}
		if (task.isFixedBegin()) {
			setFixedStart(item, parStart, task.getFixedStartMn());
			
			TaskData fixcstrTask;
			// Under a simple group, the group item is also given its own start as fixed begin, and
			// the climb for same-start ancestors starts from the group.
			if (hasSummary) {
				reportFixed(parentTask);
				fixcstrTask = parentTask;
			} else {
				fixcstrTask = task;
			}
			// Any higher ancestor starting at the same minute is given its start as fixed begin as
			// well.
			TaskData fixcstrAncestor = checkForSameStartAncestor(fixcstrTask);
			if (fixcstrAncestor != fixcstrTask) {
				reportFixed(fixcstrAncestor);
			}
		}
		// earliest begin deadline for tasks and groups.
		if (task.hasEarlyStartConstraint() && task.getConstraintDateMn() > projectBeginMn) {
			// Constraints on or before the project start add nothing. Under a simple group the
			// event is sorted by the group id, so it lands before the group.
			int startCstrMn = task.getConstraintDateMn();
			addAndLinkEarlierEvent(item, startCstrMn, hasSummary?parentTask.getId():task.getId());
			
			// The highest same-start ancestor is linked to the same event, because it begins
			// together with the constrained task.
			TaskData strCstrAncestor = checkForSameStartAncestor(task);
			if (strCstrAncestor != task) {
				Item strCstrAncestorItem = itemsMap.get(getNewUid(strCstrAncestor));
				if (strCstrAncestorItem != null) {
					addAndLinkEarlierEvent(strCstrAncestorItem, startCstrMn, strCstrAncestor.getId());
				} else {
					LOG.error("checkForSimpleTaskConstraint item null pour ancestor  id "+strCstrAncestor.getId()+" name "+strCstrAncestor.getName());
				}
			}
		}
	}
	
	/**
	 * Returns how many relations produced no link.
	 */
	public int addLinks(ArrayList<ProjectData.Relation> relations, int itemsSize) {
		int errorCount = 0;
		LOG.info("addLinks nb de links "+relations.size());
		for (ProjectData.Relation relation : relations) {
			errorCount += addLink(itemsSize, relation.predUid, relation.succUid, relation.projectRelationType, relation.delayMn);
		}
		LOG.info("addLinks terminé errorCount "+errorCount);
		return errorCount;
	}
	private int addLink(int itemsSize, int predOldUid, int succOldUid, int relationType, int delayMn) {
		int plannerType;
		int delayDays = BuildUtil.getLagDays(delayMn);
		TaskData predTask = tasksMap.get(predOldUid);
		TaskData succTask = tasksMap.get(succOldUid);
		// A relation that points to an unknown or null task is skipped and counts as one error.
		if (predTask == null || predTask.isNull() || succTask == null || succTask.isNull()) {
			return errorTrace(Logger.LEVEL_FINE, "addLink pred ou succ null ou isNull succUid "+succOldUid+" predUid "+predOldUid);
		}
		LOG.info("addLink predOldUId "+predOldUid+" succOldUId "+succOldUid+" relationType "+relationType+" delayDays "+delayDays);
		// type de lien MsProject -> type de lien du planner
		switch (relationType) {
		// Relation types map 0 to 2, 2 to 3 and 3 to 1; type 1 and any other value map to 0.
		case 0:
			plannerType = 2;
			break;
		case 2:
			plannerType = 3;
			break;
		case 3:
			plannerType = 1;
			break;
		default:
			plannerType = 0;
		}
		/* report du lien sur l'ancêtre de même début */
		if (N.isSuccBeginLink(plannerType)) {
			succTask = checkForSameStartAncestor(succTask);
		}

		int predNewUid = getNewUid(predTask);
		int succNewUid = getNewUid(succTask);
		Item succItem = Projet.getItemByUid(succNewUid);
		Item predItem = Projet.getItemByUid(predNewUid);
		if (succItem == null || predItem == null) {
			return errorTrace(Logger.LEVEL_SEVERE, "addLink bug succ Item non trouvé succTask "+succTask.getName());
		}
		// A link that LinkItemWraper.canLink refuses counts as one error.
		if (LinkItemWraper.canLink(itemsSize, predItem, succItem, plannerType)) {
			succItem.addPredecessor(predNewUid, plannerType, delayDays);
			LOG.info("addLink successor "+succItem.getNom()+" predNewUid "+predNewUid+" plannerType "+plannerType+" delayDays "+delayDays);
			return 0;
		}
		return errorTrace(Logger.LEVEL_INFO, "addLink cannot link predNewUid "+predNewUid+" succNewUId "+succNewUid);
	}

	/**
	 * Logs at the given level and returns 1, so callers can add the result to their error count.
	 */
	private int errorTrace(int level, String message) {
		LOG.trace(level, message);
		return 1;
	}

	/**
	 * Returns the highest ancestor reached through parents with the same start minute. For
	 * example, a task at 600 with a parent at 600 and a grandparent at 0 returns the parent. A
	 * task whose parent uid is not in tasksMap returns itself.
	 */
	private TaskData checkForSameStartAncestor(TaskData task) {
		// remonte aux ancêtres qui débutent en même temps que la tâche
		int parentUid = task.getParentUid();
		TaskData parent = tasksMap.get(parentUid);
		if (parent != null && task.getStartDateMn() == parent.getStartDateMn()) {
			LOG.log("addLink promotion lien au parent succUid "+task.getUid()+" succParentUid "+parentUid);
			task = checkForSameStartAncestor(parent);
		}
		return task;
	}

}
