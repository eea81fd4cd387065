/*
 * Holds one task as read from a project file: its ids and place in the outline, its times and
 * duration, a start constraint, work figures and a running total of resource work. ProjectData
 * stores these by uid and sorts them with compareTo. When it rebuilds the tree, it adjusts the
 * outline level and parent uid.
 */
package symeto.planner.mspcommon;

public class TaskData extends BaseData implements Comparable<TaskData>
{
	private final int id;
	private int parentUid;
	private int outlineLevel;
	private final boolean isMilestone;
	private boolean isNull = false;   // null task is not used
	private int durationMn = -1;

	private int constraintType = 0;
	private int constraintDateMn;
	private boolean isManual = false;

	private String contact;
	private int work = -1;     // in minutes
	private int ratio = -1;
	private int resourceWork = 0;     // total work on resources
	private String resourceName = null;   // last resource name added
	private boolean hasOnlyOneResourceName = true;


	/**
	 * An int flag counts as true when it is nonzero. The base data gets no name, and start and
	 * finish stay -1 until setTimes runs.
	 */
	public TaskData(int uid, int id, int parentUid, int outlineLevel,  int IsMilestone, int IsNull)
	{
		super(uid, null, -1, -1);
		this.id = id;
		this.parentUid = parentUid;
		this.outlineLevel = outlineLevel;
		isMilestone = (IsMilestone != 0);
		isNull = (IsNull != 0);
	}

	/**
	 * A parent uid of -1 counts as no parent in ProjectData.postReadTasks, so this task is placed
	 * by its outline level alone, or at level 1 when that level is below 1.
	 */
	public TaskData(String name, int uid, int id, int outlineLevel,  int IsMilestone, int IsNull)
	{
		this (uid, id, -1, outlineLevel, IsMilestone, IsNull);
		this.setName(name);
	}

	public int getParentUid()  { return parentUid; }

	public boolean isFixedBegin() { return (constraintType == 2 || isManual); }
	/**
	 * Constraint type 2 gives the constraint date; otherwise a manual task gives its current
	 * start; -1 means there is no fixed start.
	 */
	public int getFixedStartMn()
	{
		if (constraintType == 2) return constraintDateMn;
		if (isManual) return getStartDateMn();
		return -1;
	}

	// Methods needed to tune and reorder data

	public int getId()          { return id; }
	public int getOutlineLevel() { return outlineLevel; }
	public boolean isMilestone() { return isMilestone; }
	public boolean isNull()      { return isNull; }
	public int getDurationMn()    { return durationMn; }
	public int getDurationDays()
	{
		// Converts minutes to 480-minute days, rounding up: 480 gives 1, 481 gives 2 and 0 gives
		// 0. A negative, unset duration falls back to the estimate from elapsed time.
		if (durationMn >= 0) return (durationMn + 479) / 480;   // need to round up
		else return getEstimatedDurationDays();
	}

	public boolean hasEarlyStartConstraint()
	{
		return (constraintType == 4);   // only SNET constraint is that severe
	}
	public int getConstraintDateMn()   { return constraintDateMn; }


	public int getWorkMn() { return work; }
	public int getRatio()  { return ratio; }
	public String getContact() { return contact; }


	private int getEstimatedDurationDays()
	{
		// round up
		float elapsed = getElapseMn();
		// Scales the elapsed minutes by 5/7, then rounds up to 1440-minute days, with a minimum of
		// 1. Example: 10080 elapsed minutes become 7200, and (7200+1439)/1440 gives 5.
		return Math.max(1, ((int)(elapsed * 5.0f / 7.0f) + 1439) / 1440 );
	}

	public void setParentUid(int parentUid) { this.parentUid = parentUid; }
	void setOutlineLevel(int level)   { outlineLevel = level; }
	public void setTimes(int startMn, int finishMn, int durationMn)
	{
		setStartDate(startMn);
		setFinishDate(finishMn);
		this.durationMn = durationMn;
	}

	public void setConstraint(int constraintType, int constraintDateMn)
	{
		// A negative date keeps the earlier type and date, so a task with no valid constraint date
		// keeps type 0.
		if (constraintDateMn < 0)    // no valid date
			return;
		this.constraintType = constraintType;
		this.constraintDateMn = constraintDateMn;
	}

	public void setManual(boolean val)  { isManual = val; }

	public void setContact(String contact)      { this.contact = contact; }
	public void setRatio(int ratio)      { this.ratio = ratio; }
	public void setWork(int work)      { this.work = work; }

	// Accumulates resource work and tracks whether a single resource is assigned
	public void addResourceWork(String resName, int workMn)
	{
		// Only a name that differs from the previous one clears the flag, and nothing sets it
		// back. Repeating the same resource keeps the name unique.
		if (resourceName != null && !resName.equals(resourceName))
			hasOnlyOneResourceName = false;
		resourceName = resName;
		resourceWork += workMn;
	}
	public int getResourceWorkMn()  { return resourceWork; }

	// returns the single resource name if only one, null if no or multiple resources
	public String getResourceNameIfUnique()
	{
		// Also returns null when no resource was ever added.
		return (hasOnlyOneResourceName ? resourceName : null);
	}

	@Override
	public int compareTo(TaskData cmp)
	{
		// sort by id, then by uid
		int delta = id - cmp.id;
		// Equal ids fall back to the uid, so two tasks compare equal only when both their ids and
		// their uids match.
		return (delta == 0 ? getUid() - cmp.getUid() : delta);
	}
}
