/*
 * Reads the Resources and Assignments sections of a project XML root and adds each assignment's
 * work to the matching task of the ProjectData given to the constructor. processResources reads
 * every resource first, keeping the names of work resources keyed by UID in workResources. It then
 * reads the assignments, which look names up in that map, so the two passes must run in this
 * order. If either section is missing, nothing is read and only a log line is written. An
 * assignment is logged and skipped when its resource was not kept, its parsed work is zero or
 * less, or its task UID has no TaskData.
 */
package symeto.planner.ppxml;

import java.util.TreeMap;

import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.mspcommon.TaskData;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** lit et reconstitue les ressources
 */
public class XmlResourcesReader  extends XmlBaseReader {

    /**
     * Map from resource UID to name, holding only resources with IsNull other than 1 and Type
     * equal to 1. processResource fills it and processAssignment reads it. It stays null until a
     * root with both sections is processed.
     */
    private TreeMap<Integer,String> workResources;
    private final Logger LOG = new Logger(this);

    /**
     * Receives the work amounts; tasks are looked up in it by task UID.
     */
    private ProjectData builder;

    public XmlResourcesReader(ProjectData builder) {
        this.builder = builder;
    }

    /**
     * lit et recompose les ressources
     * affecte chaque ressource à une tâche
     * @param root
     */
    void processResources(Element root) {

        Node elementResources = getFirstElement(root.getElementsByTagName("Resources"));
        Node elementAssign = getFirstElement(root.getElementsByTagName("Assignments"));
        // Both sections are required, because an assignment can only be attached when its resource
        // name is known.
        if ((elementResources != null) && (elementAssign != null)) {
            // A new map for each call keeps resources from an earlier root out of this root's
            // lookups.
            workResources = new TreeMap<>();
            NodeList resResources = elementResources.getChildNodes();
            // lecture des ressources
            for (int i = 0; i < resResources.getLength(); i++) {
                // Every child index is tried. When getChildWithTag gives null for an index, that
                // index only produces a log line.
                Element resource = getChildWithTag(resResources, i, "Resource");
                if (resource != null)
                    processResource(resource);
                else
                    LOG.log("processResources Element resource null index " + i);
            }
            // lecture des assignments de ressources pour les tâches
            NodeList nodeAss = elementAssign.getChildNodes();
            // Runs only after the resource loop has finished, so every assignment sees the
            // complete resource map.
            for (int i = 0; i < nodeAss.getLength(); i++) {
                Element assignment = getChildWithTag(nodeAss, i, "Assignment");
                if (assignment != null)
                    processAssignment(assignment);
                else
                    LOG.log("processResources Element assignment null index " + i);
            }
        }
        else
            LOG.log("processResources pas d'élémént Resources ou assignments");

    }

    /**
     * Lecture d'un élément Resources
     * @param resource
     */
    private void processResource(Element resource) {

        int uid = getUNumberForTag(resource, "UID");
        int isNull = getUNumberForTag(resource, "IsNull");
        String name =  getDataForTag(resource, "Name");
        if (name == null)
            name = "";

        int type = getUNumberForTag(resource, "Type");
        // mémorisation du nom si resource co de type work
        if ((isNull != 1) && (type == 1)) {
            workResources.put(uid, name);
        }
        // MaxUnits is read only for the log line.
        String maxUnits = getDataForTag(resource, "MaxUnits");
        LOG.info("processResource Name " + name + " uid " + uid + " type " + type + " isNull " + isNull +  " MAX UNITS " + maxUnits);

    }

    /**
     * Lecture d'un élément Assignment
     * @param assignment
     */
    private void processAssignment(Element assignment) {

        int taskUid = getUNumberForTag(assignment, "TaskUID");
        int resourceUid = getUNumberForTag(assignment, "ResourceUID");
        String workString = getDataForTag(assignment, "Work");
        // The text duration is converted by parseDuration, and the result is checked below to be
        // greater than zero.
        int resourceWork = parseDuration(workString);
        String resourceName = workResources.get(resourceUid);
        LOG.log("processAssignment taskUid " + taskUid + " resourceUid " + resourceUid
                + " resourceName " + resourceName + " workString " + workString + " resourceWpork " + resourceWork);
        // Example: resourceUid 5 is absent from workResources, so resourceName is null and the
        // assignment is dropped. A known resource with work 0 is dropped too.
        if ((resourceName == null) || (resourceWork <= 0)) {
            LOG.log("processAssignment assignment ignoré");
            return;
        }
        TaskData task = builder.getTaskData(taskUid);
        if (task != null) {
            // The resource name, not its UID, is what the task records with the work amount.
            task.addResourceWork(resourceName, resourceWork);
            LOG.info("processAssignment task name " + task.getName() + " resourceName " + resourceName + " resourceWork " + resourceWork);
        }
        else
            LOG.log("processAssignment task null pour taskUid " + taskUid
                    + " resourceUId " + resourceUid + " resourceName " + resourceName);
    }

}
