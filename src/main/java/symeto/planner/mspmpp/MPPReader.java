package symeto.planner.mspmpp;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import symeto.planner.common.Outline;
import symeto.planner.mspcommon.BuildProject;
import symeto.planner.mspcommon.Logger;
import symeto.planner.mspcommon.ProjectData;
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.mspcommon.ReaderInterface;
import symeto.planner.msppoi.DirectoryEntry;
import symeto.planner.msppoi.POIFSFileSystem;

/*
 * La classe MPPReader permet de traiter les entrées des fichiers microsoft projet (.mpp)
 * Le package symeto.planner.msppoi contient la partie non spécifique, la classe POIFSFileSystem
 * fournit par getRoot() l'entrée racine DirectoryEntry.
 * Une entrée directory (repertoire) contient des entrées; une entrée nommée est retournée par getEntry(String name).
 * 
 *   le numéro de version est lu dans le nom de l'application de l'entrée document nommée "\u0001CompObj"
 *   au format Microsoft.Project.{Version}.0 ; seules les versions 14 et plus sont exploitées.
 *   En résumé :
 *     DocumentEntry de nom "\u0001CompObj" traité dans la classe CompObjectReader (lecture et controle du numéro de version)
 *     DocumentEntry de nom "Props14" traité dans la classe PropsReader (controle du mot de passe)
 *     DocumentEntry de nom "   114/Props" traité dans la classe PropsReader (maps des champs fixes, dates et calendrier du projet)
 *     puis le résumé (SummaryReader), les calendriers (CalendarReader), les tâches, contraintes,
 *     ressources et affectations (TasksReader).
 */
public class MPPReader implements ReaderInterface {
    
    // log
    private final Logger LOG = new Logger(this);
    
    // donnees
    private ProjectData builder;
    private int applicationVersion;
    // pour passer les DirectoryEntry
    DirectoryEntry m_projectDir;
    // les maps de correspondances entre les fixedData et les les bons ID - une map par Directory principal : Task, ressource & assignment 
    private final KeysServer taskKeys = new KeysServer(1);
    private final KeysServer resourceKeys = new KeysServer(2);
    private final KeysServer assignmentKeys = new KeysServer(3);
    
    // constructeur
    public MPPReader() { 
    }
    
    // readProject
    @Override
    public int readProject(Context context, InputStream in, String fileName, String projectName) {
        // puis lecture des entrées Document (fichier)
        try {
            int returnCode = commonRead(in, taskKeys, resourceKeys, assignmentKeys);
            if (returnCode != 0) return returnCode;
            // process calendar data
            new CalendarReader().processCalendarData(m_projectDir, builder);
            LOG.log("readProject CalendarData processed");
            // process tasks
            TasksReader tasksReader = new TasksReader(applicationVersion, builder);
            tasksReader.processTasks(m_projectDir, taskKeys);
            // process constraints
            tasksReader.processConstraints(m_projectDir);
            // process resources
            tasksReader.processResources(m_projectDir, resourceKeys);
            // process assignments
            tasksReader.processAssignments(m_projectDir, assignmentKeys);
            LOG.log("readProject process Tasks terminé");
            // project is finished, so can be assembled
            BuildProject build = new BuildProject();
            build.buildProject(context, builder, projectName);
            return 0;
        } catch (IOException e) {
            LOG.warning("readProject from stream IOException " + e.getLocalizedMessage());
            return -2;
        } catch (IndexOutOfBoundsException oe) {
            LOG.warning("readProject from stream IndexOutOfBoundsException " + oe.getLocalizedMessage());
            return -5;
        }
    }
    
    // commonRead - open the fileSystem and read the essential entries : compObjet check, props and props14
    private int commonRead(InputStream in, KeysServer taskKeys, KeysServer resourceKeys, KeysServer assignmentKeys) 
            throws IOException, IndexOutOfBoundsException {
        int returnCode;
        POIFSFileSystem mpp = new POIFSFileSystem(in) ;
        builder = new ProjectData(null,0, 0);
        DirectoryEntry root = mpp.getRoot();
        // check de compObj
        returnCode = new CompObjectReader(root).checkObject();
        LOG.log("commonRead check de compObject return code " + returnCode);
        if (returnCode != 0) return returnCode;
        // process de props14
        returnCode = PropsReader.readProps14(root, builder);
        LOG.log("commonRread process de props14 returnCode " + returnCode);
        if (returnCode != 0) return returnCode;
        // process de props
        m_projectDir = (DirectoryEntry) root.getEntry("   114");
        returnCode = PropsReader.readProjectProps(m_projectDir,builder, taskKeys, resourceKeys, assignmentKeys);
        LOG.log("commonRead process de Props returnCode " + returnCode + " ignoré ");
        // process summary
        returnCode = SummaryReader.processSummary(root, builder);
        LOG.log("commonRead process Summary returnCode " + returnCode + " ignoré");
        return 0;
    }

    // readForOutline
    @Override
    public Outline readForOutline(Context context, InputStream in, String fileName) {
        int returnCode;
        ArrayList<String> tasksNames;
        try {
            returnCode = commonRead(in, null, null, null);
            if (returnCode != 0) 
                return new Outline(4, context.getString(ReadCodes.getErrorMsgId(returnCode)));
            // if OK process outline for tasks
            tasksNames = new TasksReader(applicationVersion,builder).processOutline(m_projectDir, taskKeys);
            return  builder.getOutline(true, tasksNames);
        } catch (IOException e) {
            LOG.warning("readForOutline from stream IOException " + e.getLocalizedMessage());
            returnCode = -2;
        } catch (IndexOutOfBoundsException oe) {
            LOG.warning("readForOutline from stream IndexOutOfBoundsException " + oe.getLocalizedMessage());
            returnCode = -5;
        }
        String msg = context.getString(ReadCodes.getErrorMsgId(returnCode));
        return new Outline(4, msg);
    }
    
    /**
      * La classe CompObjectReader permet de lire la version du fichier Microsoft project
      * dans le document nommé \1CompObj de rootEntry
        *  skip 28 bytes
        *  read int -> nbytes (taille du String suivant)
        *  applicationName = readByteArray(nbytes) sans le dernier octet
      * Le numéro de version se trouve alors dans le nom de l'application; il doit être au moins 14.
      */
    private class CompObjectReader extends DocumentReader {
        private final Pattern PATTERN = Pattern.compile("Microsoft.Project.(\\d+)\\.0");

        private CompObjectReader(DirectoryEntry directory) throws IOException {
            super(directory, "\u0001CompObj");
        }
        /**
         * Checks if the file read is actually a project file, and if the version of the file
         * is one we can read.
         *
         * @return 0 if supported, -4 if the version is too old, -2 or -5 on read or format error
         */
        private int checkObject() {
            try {
                // Skip
                skip(28);          
                // find applicationName length
                int nBytes = readInt(); 
                if (nBytes > 7 && nBytes < 100) {
                    // on enlève le dernier octet (nBytes - 1)
                    String applicationName = new String(readByteArray(nBytes), 0, nBytes - 1);
                    Matcher m = PATTERN.matcher(applicationName);
                    if (m.matches() && m.groupCount() > 0 && m.group(1) != null) {
                        applicationVersion = Integer.parseInt(m.group(1));
                    } else {
                        LOG.warning("checkObject pas de match pour applicationName " + applicationName + " length " + nBytes);
                        return -5; // NOK
                    }
                    LOG.log("checkObject applicationName " + applicationName + " applicationVersion " + applicationVersion + " length " + nBytes);
                    // check version   
                    if (applicationVersion < 14) return -4;
                } else {
                    LOG.warning("checkObject applicationName length NOK " + nBytes);
                    return -5;
                }
            } catch (IOException ie) {
                LOG.warning("checkObject IOException " + ie.getLocalizedMessage());
                return -2;
            } catch (IndexOutOfBoundsException ie) {
                LOG.warning("checkObject IndexOutOfBoundsException " + ie.getLocalizedMessage());
                return -5;
            }
            return 0; // OK
        }
    }
}
