/*
 * Reads a project's task, link, resource, assignment and outline tables from a directory tree and
 * feeds the results into a ProjectData builder. Each public-facing pass (processTasks,
 * processConstraints, processResources, processAssignments, processOutline) first sets processType
 * and, where needed, the KeysServer, then hands the table entry to the inherited fixed-data and
 * variable-data passes, whose per-row callbacks processItem and processVarData route to the
 * matching handler. Tasks must be read before assignments, since assignments look tasks up by
 * unique id in the builder. Resources must also be read before assignments, because resourcesMap
 * is only created by processResources.
 */
package symeto.planner.mspmpp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.mspcommon.TaskData;
import symeto.planner.msppoi.DirectoryEntry;

/**
 * lit l'ensemble des données utiles des tableaux : taches, contraintes, resources, assignations et outline
 */
class TasksReader extends BaseReader {

	/**
	 * Selects the handler used by both callbacks: 1 tasks, 2 constraints, 3 resources, 4
	 * assignments, 5 outline; it stays 0 until a pass sets it.
	 */
	private int processType;
	private final ProjectData taskBuilder;
	/**
	 * Resource unique id to name, filled only with non-null resources whose group value is 0;
	 * assignments whose resource is absent here are dropped.
	 */
	private TreeMap<Integer, String> resourcesMap;
	/**
	 * Highest link id accepted so far in the current constraint pass, reset to -1 at its start so
	 * that links are kept only in strictly increasing id order.
	 */
	private int lastConstraintID;
	private final Logger LOG = new Logger(this.getClass());
	/**
	 * Byte offsets of the unit short and the duration int inside a link row; both depend on the
	 * application version.
	 */
	private final int timeUnitOffset;
	private final int durationUnitsOffset;
	private final int mileStoneMask; // masque du milestone dans la meta1
	private final int taskModeMask; // masque du mode manuel dans la meta2
	/**
	 * Key server of the pass in progress, used by every processInt, processShort, processDate and
	 * processWork call made from the row handlers.
	 */
	private KeysServer keys;
	/**
	 * Task names gathered by the outline pass; a new list is created on each processOutline call.
	 */
	private ArrayList<String> outlineNames;

	/**
	 * les offsets et masques dépendent de la version de l'application (> 14 ou non)
	 * 
	 * @param applicationVersion
	 * @param builder
	 */
	TasksReader(int applicationVersion, ProjectData builder) {
            taskBuilder = builder;
            // For example, version 15 gives unit offset 18, duration offset 14, milestone mask
            // 0x00020000 and manual mask 0x00000080, while version 14 gives 14, 16, 0x20 and 0x08.
            boolean newFormat = applicationVersion > 14;
            timeUnitOffset = newFormat ? 18 : 14;
            durationUnitsOffset = newFormat ? 14 : 16;
            mileStoneMask = newFormat ? 0x00020000 : 0x00000020;
            taskModeMask = newFormat ? 0x00000080 : 0x00000008;
            LOG.info("constructeur applicationVersion " + applicationVersion + " timeUnitOffset " + timeUnitOffset
                    + " milestoneMask " + mileStoneMask + " taskModeMask " + taskModeMask);

	}

	/**
	 * traitement d'une ligne de données fixes selon le type de traitement en cours
	 *
	 * @param itemIndex
	 * @param data
	 * @param meta1
	 * @param meta2
	 */
	@Override
	void processItem(int itemIndex, byte[] data, byte[] meta1, byte[] meta2) throws IndexOutOfBoundsException {
		// A processType with no fixed-data handler, such as 0 before any pass or 5 for the
		// outline, only logs a warning and the row is ignored.
		switch (processType) {
                    case 1: processTaskFixed(itemIndex, data, meta1, meta2);
                        break;
                    case 2: processConstraint(itemIndex, data, meta1);
                        break;
                    case 3: processResource(itemIndex, data, meta1, meta2);
                        break;
                    case 4: processAssignment(itemIndex, data, meta1);
                        break;
                    default:
                        LOG.warning("processItem bad processType " + processType);
		}

	}

	/**
	 * traitement d'un bloc de données variables selon le type de traitement en cours
	 *
	 * @param rowUid
	 * @param varfld
	 * @param txtsrc
	 */
	@Override
	void processVarData(int rowUid, int varfld, byte[] txtsrc) throws IndexOutOfBoundsException {

		// Types 2 and 4 have no variable-data handler; their passes only run the fixed-data pass.
		switch (processType) {
                    case 1: processTaskVarData(rowUid, varfld, txtsrc);
                        break;
                    case 3: processResourceVarData(rowUid, varfld, txtsrc);
                        break;
                    case 5: processOutlineVarData(rowUid, varfld, txtsrc);
                        break;
                    default:
                        LOG.warning("processVarData bad processType " + processType);
		}

	}

	/**
	 * traitement des taches
	 *
	 * @param projectDir
	 * @param server
	 */
	void processTasks(DirectoryEntry projectDir, KeysServer server) {
		// Stored in the field because the row callbacks receive no key server of their own.
		keys = server;
		processType = 1;
		try {
			DirectoryEntry taskDir = (DirectoryEntry) projectDir
					.getEntry("TBkndTask");
			int tailleDonnees = keys.getUsefullLength();
			int metaSize = 47;
			int meta2MinSize = 92;
			int meta2MaxSize = 96;
			processFixedData(taskDir, tailleDonnees, metaSize, meta2MinSize, meta2MaxSize);
			// The variable pass must follow the fixed pass: processTaskVarData finds each task
			// through the builder, and a uid not added by processTaskFixed is only logged.
			processVarData(taskDir, keys);

		} catch (IOException ex) {
			// Read failures are logged and not rethrown, so the tasks read before the failure are
			// kept.
			LOG.warning("processTasks IOException " + ex.getLocalizedMessage());
		} catch (IndexOutOfBoundsException ex) {
			LOG.warning("processTasks IndexOutOfBounds " + ex.getLocalizedMessage());
		}
		// Called even after a failed read, so the builder always gets its post-read step for
		// whatever tasks were added.
		taskBuilder.postReadTasks();
	}


	/**
	 * traitement d'une tache
	 *
	 * @param itemIndex compteur des lignes de la fixeddata
	 * @param data données de la task
	 * @param meta1 metadonnées 1 de la tache
	 * @param meta2 metadonnées 2 de la tache
	 */
	void processTaskFixed(int itemIndex, byte[] data, byte[] meta1, byte[] meta2) throws IndexOutOfBoundsException {

		int uniqueid = processInt(data, 86, keys);
		int id = processInt(data, 23, keys);
		// The id is read before this check but only used after it; rows with index 0 to 2 and rows
		// with a negative unique id never reach the builder.
		if (uniqueid < 0 || itemIndex < 3) {// les premières lignes ne sont pas des taches
			return;
		}
		int parentUid = processInt(data, 160, keys);
		int outlineLevel = processShort(data, 249, keys);
		// Bit 0x02 of the first meta byte marks an empty row; such a task is still added below,
		// but without times, constraint, work or mode.
		int isNull = (meta1[0] & 0x02) != 0 ? 1 : 0;
                
		// The int at offset 8 of meta1 carries the milestone flag, tested with the
		// version-dependent mask set in the constructor.
		int meta1Flags = ReaderUtils.getInt(meta1, 8);

		int isMilestone = (meta1Flags & mileStoneMask) != 0 ? 1 : 0;
                    LOG.info("processTaskFixed milestone " + isMilestone + " meta2 " + Logger.hexString(meta1Flags)
                    + " mask " + Logger.hexString(mileStoneMask));

		TaskData task = new TaskData(uniqueid, id, parentUid, outlineLevel, isMilestone, isNull);
		taskBuilder.addTask(task);

		// on finit la tache en cours si elle n'est pas nulle
		if (isNull == 0) {

			int dur = processDuration("SCHED DUR", data, 181, 29, keys);
			processDate("SCH ST", data, 35, keys);
			int startTime = processDate("EAR ST", data, 37, keys);// early start
			int endTime = processDate(null, data, 36, keys);// finish schedule
			task.setTimes(startTime, endTime, dur);
			int consType = processShort(data, 17, keys);
			int consDate = processDate(null, data, 18, keys);
			task.setConstraint(consType, consDate);
			LOG.info("processTaskFixed uniqueId " + uniqueid + " durationMn " + dur + " start "
					+ Logger.timeString(startTime) + " finish " + Logger.timeString(endTime)
					+ " cons type " + consType + " cons date " + Logger.timeString(consDate));

                        int work = processWork(null, data, 0, keys);
                        int workratio = processShort(data, 33, keys);

                        task.setWork(work);
                        task.setRatio(workratio);
                        boolean isManual;
                        // Tasks whose meta2 has 8 bytes or fewer are treated as automatic, with a
                        // warning, instead of failing on the index.
                        if (meta2 != null && meta2.length > 8){
                            isManual = ((meta2[8] & taskModeMask) != 0);// taskmode manual
                        } else {
                            LOG.warning("processTaskFixed metas2 null ou length<=8");
                            isManual = false;
                        }
                        task.setManual(isManual);
			// Only logs; a task whose work and ratio are both negative and which is not manual
			// gets no extra trace.
			if (work >= 0 || workratio >= 0 || isManual) {
				LOG.info("processTaskFixed manual " + isManual + " work " + work + " percentWork " + workratio);
			}
		}


	}

	/**
	 * traitement des varDatablocks des taches
	 *
	 * @param rowUid identifiant unique de la tache
	 * @param varfld type du bloc de données variables
	 * @param txtsrc données de la tache
	 * 
	 * types traités :
	 * 14 = nom
	 * 15 et 94 = notes en rtf
	 * 112 = contact
	 * 1285 = startText
	 */
	void processTaskVarData(int rowUid, int varfld, byte[] txtsrc) throws IndexOutOfBoundsException {
		// Rows that were skipped in the fixed pass have no TaskData here and fall through to the
		// log in the else branch.
		TaskData task = taskBuilder.getTaskData(rowUid);
		if (task != null) {
			String editText, notes;
			switch (varfld) {
                        case 14:
                            editText = ReaderUtils.getUnicodeString(txtsrc, 0);
                            LOG.info("processTaskVarData uniqueId " + rowUid + " type 14 name " + editText);
                            task.setName(editText);
                            break;
                        case 1285:
                            editText = ReaderUtils.getUnicodeString(txtsrc, 0);
                            // The start text is only logged; the name stays the one of block 14.
                            LOG.info("processTaskVarData uniqueId " + rowUid + " type 1285 startText " + editText);
                            break;
                        case 15:
                        case 94:
                            // Both block types 15 and 94 set the notes, so when a task has both,
                            // the one read last wins.
                            notes = RtfStripper.stripLimitedSource(ReaderUtils.getString(txtsrc, 0), true);// le decompose des notes
                            if (notes != null) {
                                LOG.info("processTaskVarData Notes uniqueId " + rowUid + " type " + varfld + " notes " + notes);
                            }
                            // Called even when stripping yields null, which clears any notes set
                            // earlier for the task.
                            task.setNotes(notes);
                            break;
                            
                        case 112:
                            editText = ReaderUtils.getUnicodeString(txtsrc, 0);
                            LOG.info("processTaskVarData uniqueId " + rowUid + " contact " + editText);
                            task.setContact(editText);
                            break;
                        default:
                            LOG.log("processTaskVarData type " + varfld + " uniqueId " + rowUid + " varDataLength " + txtsrc.length);
			}

		} else {
			LOG.log("processTaskVarData taskData null pout uid " + rowUid
					+ " et type " + varfld);
		}

	}


	/**
	 * préparation au traitement de la table des contraintes
	 * @param projectDir 
	 */
	void processConstraints(DirectoryEntry projectDir) {
		// Resetting to -1 lets any first link with id 0 or more through the ordering check.
		lastConstraintID = -1;
		processType = 2;
		try {
			DirectoryEntry constraintDir = (DirectoryEntry) projectDir
					.getEntry("TBkndCons");
			// on ne prend que jusqu'à la durée incluse
			int dataUsefullLength = Math.max(timeUnitOffset + 2, durationUnitsOffset + 4); // unités short, durée int
			LOG.log("process constraints dataUsefullLength " + dataUsefullLength);
			int metaSize = 10;
			processFixedData(constraintDir, dataUsefullLength, metaSize);
		} catch (IOException ex) {
			LOG.warning("processConstraints IOException "
					+ ex.getLocalizedMessage());
		} catch (IndexOutOfBoundsException ex) {
			LOG.warning("processConstraints IndexOutOfBounds " + ex.getLocalizedMessage());
		}
	}

	/**
	 * traitement d'une contrainte (link)
	 *
	 * @param itemIndex
	 * @param data
	 * @param meta1
	 */
	void processConstraint(int itemIndex, byte[] data, byte[] meta1) throws IndexOutOfBoundsException {
		// Rows whose first meta byte is non-zero are rejected here too, under the same
		// short-length log message.
		if (((meta1[0] & 0xFF) != 0 || data.length < 20)) {
			LOG.log("processConstraint data length trop courte <20 " + data.length);
			return;
		}
		int constraintId = ReaderUtils.getInt(data, 0);
		int predUid = ReaderUtils.getInt(data, 4);
		int succUid = ReaderUtils.getInt(data, 8);
		int relationType = ReaderUtils.getShort(data, 12);// type de relation
		int unit = ReaderUtils.getShort(data, timeUnitOffset);
		int duration = ReaderUtils.getInt(data, durationUnitsOffset);
		// The raw duration is converted to minutes using its unit before being passed to the
		// builder.
		int durationMn = ReaderUtils.getDurationMn(unit, duration);
		// les contraintes doivent etre croissantes et relier deux taches différentes
		if (constraintId <= lastConstraintID || predUid == succUid) {
			LOG.log("processConstraint bad sequence or taskIds lastConstraintID " + lastConstraintID +
					" constraintId " + constraintId + " taskId1 " + predUid + " tasskId2 " + succUid);
			return;
		}
		lastConstraintID = constraintId;
		LOG.info("processConstraint constraintId " + constraintId + " taskId1 " + predUid + " tasskId2 " + succUid + " relType " + relationType
				+ " unit " + unit + " dur " + duration + " durationMn " + durationMn);
		taskBuilder.addLink(predUid, succUid, relationType, durationMn);

	}

	/**
	 * traitement des resources; on utilise une TreeMap id->name
	 *
	 * @param projectDir
	 * @param server
	 */
	void processResources(DirectoryEntry projectDir, KeysServer server) {
		keys = server;
		processType = 3;
		// A new map on each call, so names from an earlier resource pass are not carried over.
		resourcesMap = new TreeMap<Integer, String>();
		try {
			DirectoryEntry resourceDir = (DirectoryEntry) projectDir.getEntry("TBkndRsc");
			int tailleDonnees = server.getUsefullLength();
			int metaSize = 37;
			int meta2MinSize = 50;
			int meta2MaxSize = 50;
			processFixedData(resourceDir, tailleDonnees, metaSize, meta2MinSize, meta2MaxSize);
			processVarData(resourceDir, keys);
		} catch (IOException ex) {
			LOG.warning("processResources IOException " + ex.getLocalizedMessage());
		} catch (IndexOutOfBoundsException ex) {
			LOG.warning("IndexOutOfBounds " + ex.getLocalizedMessage());
		}
	}

	/**
	 * traitement d'une resource
	 *
	 * @param itemIndex
	 * @param data
	 * @param meta1
	 * @param meta2
	 */
	void processResource(int itemIndex, byte[] data, byte[] meta1, byte[] meta2) throws IndexOutOfBoundsException {
            int rowid = processInt(data, 27, keys);
            int id = processInt(data, 0, keys);
            int worktime = processWork(null, data, 13, keys);
            int group = processShort(data, 272, keys);
            boolean isNull = (meta1[0] & 0x02) != 0;
            // The work time is only logged; neither it nor the id is kept.
            if (isNull || group != 0) {
                LOG.info("processResource éliminé isNull ou workGroup !=0  uniqueId " + rowid + " id " + id + " workGroup " + group);
            } else {
            	// The empty name is a placeholder replaced by the variable pass; if no type 1
            	// block arrives, assignments still use this empty string as the name.
            	resourcesMap.put(rowid, "");
                LOG.info("processResource ajout à map uniqueId " + rowid + " id " + id + " workMn " + worktime + " workGroup " + group);
            }
	}

	/**
	 * traitement des données variables des resources
	 *
	 * @param rowUid
	 * @param varfld
	 * @param txtsrc
	 */
	void processResourceVarData(int rowUid, int varfld, byte[] txtsrc) throws IndexOutOfBoundsException {
		String mapName = resourcesMap.get(rowUid);
		// Only block type 1 sets a name, and only for resources already admitted by
		// processResource.
		if (mapName == null || varfld != 1) {
			LOG.log("processResourceVarData mapName null ou type non traité  uid " + rowUid + " type " + varfld + " mapNaùme " + mapName);
		} else {
		String name = ReaderUtils.getUnicodeString(txtsrc, 0);
		LOG.info("processResourceVarData uniqueId " + rowUid + " type 14 name " + name);
		resourcesMap.put(rowUid, name);
		}
	}

	/**
	 * préparation au traitement des assignations
	 *
	 * @param projectDir
	 * @param server
	 */
	void processAssignments(DirectoryEntry projectDir, KeysServer server) {
		processType = 4;
		keys = server;
		try {
			DirectoryEntry assignmentDir = (DirectoryEntry) projectDir.getEntry("TBkndAssn");
			int tailleDonnees = server.getUsefullLength();
			processFixedData(assignmentDir, tailleDonnees, 34);
		} catch (IOException ex) {
			LOG.warning("processAssignments IOException " + ex.getLocalizedMessage());
		} catch (IndexOutOfBoundsException ex) {
			LOG.warning("processAssignment IndexOutOfBounds " + ex.getLocalizedMessage());
		}
	}

	/**
	 * traitement d'une assignation
	 *
	 * @param itemIndex
	 * @param data
	 * @param meta1
	 */
	void processAssignment(int itemIndex, byte[] data, byte[] meta1) throws IndexOutOfBoundsException {
		// Unlike tasks and resources, assignment rows are not filtered by row index or by unique
		// id sign.
		int taskUid = processInt(data, 1, keys);
		int resourceUid = processInt(data, 2, keys);
		int work = processWork(null, data, 8, keys);
		int isNull = (meta1[0] & 0x02) != 0 ? 1 : 0;
		LOG.log("processAssignment resourceUid " + resourceUid + " taskUid "
				+ taskUid + " work mn " + work + " isNull " + isNull);
		if (isNull == 0) {
			// Needs the map built by processResources and the tasks added by processTasks from the
			// same reader.
			String resourceName = resourcesMap.get(resourceUid);
			TaskData taskData = taskBuilder.getTaskData(taskUid);
			if (resourceName == null || taskData == null) {
				LOG.log("processAssignments resource name null " + resourceName + " ou task null taskUid " + taskUid);
			} else {
				
			// The work read at field 8 is attached to the task under the resource name, not its
			// id.
			taskData.addResourceWork(resourceName, work);
			LOG.info("processAssignment add resource work resourceName " + resourceName +
					" task name " + taskData.getName() + " work mn " + work);
		}
		}
	}

	/**
	 * Runs only the variable-data pass over the task table and returns the task names found there;
	 * as a side effect, row 0's notes become the project notes.
	 */
	ArrayList<String> processOutline(DirectoryEntry projectDir, KeysServer server) {
		processType = 5;
		outlineNames = new ArrayList<String>();
		try {
			DirectoryEntry taskDir = (DirectoryEntry) projectDir.getEntry("TBkndTask");
			processVarData(taskDir, server);
		} catch (IOException ex) {
			LOG.warning("processOutline IOException " + ex.getLocalizedMessage());
		} catch (IndexOutOfBoundsException ex) {
			LOG.warning("processOutline IndexOutOfBounds " + ex.getLocalizedMessage());
		}
		return outlineNames;
	}

	void processOutlineVarData(int rowUid, int varfld, byte[] txtsrc) throws IndexOutOfBoundsException {
		// Negative row ids are ignored entirely; row 0 gives the project notes and positive rows
		// give task names.
		if (rowUid >= 0) {
			String editText, notes;
			switch (varfld) {
                        case 14:// Name
                            editText = ReaderUtils.getUnicodeString(txtsrc, 0);
                            // Row 0's name is left out, so the list holds only names of rows with
                            // positive ids, in the order the blocks are read.
                            if (rowUid > 0 && editText != null) {
                                LOG.info("processOutlineVarData uniqueId " + rowUid + " type 14 name " + editText);
                                outlineNames.add(editText);
                            }
                            break;
                        case 15:
                        case 94:// notes du projet
                            // Notes blocks on other rows are task notes and are not used by this
                            // pass.
                            if (rowUid == 0) {
                                notes = RtfStripper.stripLimitedSource(ReaderUtils.getString(txtsrc, 0), true);// le decompose des notes
                                if (notes != null) {
                                    LOG.info("processOutlineVarData Notes  type " + varfld + " notes " + notes);
                                }
                                taskBuilder.setNotes(notes);
                            }
                            break;
                        default:    // on ne traite pas ces informations
			}

		} 

	}

}
