/*
 * Reads project files either to import them or to get an outline holding the name and edition. The
 * reader is chosen from the file name alone: MPPReader for MPP files, XmlSwitcher otherwise.
 * getOpenOutline builds on getOutline and adds warnings for an invalid name or edition and for an
 * existing same or higher edition.
 */
package symeto.planner.files;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import symeto.planner.R;
import symeto.planner.common.Debug;
import symeto.planner.common.Outline;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;
import symeto.planner.mspcommon.ReadCodes;
import symeto.planner.mspmpp.MPPReader;
import symeto.planner.ppxml.XmlSwitcher;

// L'importation et la récupération du contour
public class FileSwitcher {

    public static int importStream(Context ctx, InputStream is, String fileName, String dfltName) {
        // A null stream returns -1 without reading; otherwise the reader's return code is passed
        // through.
        if (is == null) {
            return -1;
        }
        boolean isPp = FilesUtil.isMppFile(fileName);
        int rc = (isPp ? new MPPReader() : new XmlSwitcher()).readProject(ctx, is, fileName, dfltName);
        Debug.trace("FileSwitcher importStream " + (isPp ? "MPP" : "XML") + "fileName " + fileName + " c'est terminé code retour " + rc);
        return rc;
    }

    // Table des matières
    static Outline getOutline(Context ctx, File file) {
        String fileName = file.getName();
        // Any exception, including a missing file, yields an outline carrying the open-failure
        // message instead of propagating.
        try {
            return getOutline(ctx, new FileInputStream(file), fileName);
        } catch(Exception e) {
            Debug.error("FileSwitcher file getOutline Exception  " + e.getLocalizedMessage());
            return new Outline(fileName, ctx.getString(R.string.file_open_failure));
        }
    }

    // InputStream n'a pas toutes les propriétés d'un fichier, notamment le nom.
    static Outline getOutline(Context ctx, InputStream is, String fileName) {
        if (is == null) {
            // A null stream gives an outline with the error message for code -1, the code
            // importStream returns in the same case.
            return new Outline(fileName, ctx.getString(ReadCodes.getErrorMsgId(-1)));
        }
        boolean isPp = FilesUtil.isMppFile(fileName);
        Outline outline = (isPp ? new MPPReader() : new XmlSwitcher()).readForOutline(ctx, is, fileName);
        // The replacement name is the file name without its suffix, wrapped in double quotes.
        if (Shared.isNullOrEmpty(outline.getProjectName())) {
            // Aucune propriété nom de projet. Remplacer par le nom du fichier
            outline.setProjectName("\"" + FilesUtil.getFileNameWithoutSuffix(fileName) + "\"");
        }
        return outline;
    }


    // Le fichier est-il ouvrable ?
    static Outline getOpenOutline(FilesListActivity list, InputStream is, String fileName, int fileType, BaseFileObject fileObj) {
        Outline outline = getOutline(list, is, fileName);
        // Erroneous outlines get no warnings. Otherwise both checks run, and when both match,
        // setWarning is called twice with the upper-edition message last.
        if (!outline.isErroneous()) {
            // An edition of zero or below counts as invalid, just like a name rejected by
            // checkProjectName.
            boolean invalidNameEd = !Util.checkProjectName(outline.name) || outline.edition <= 0;
            if (invalidNameEd) {
                outline.setWarning(list.getString(R.string.invalid_name_ed));
            }
            boolean hasUpperEd = list.hasSameOrUpperEdition(fileType, outline.name, outline.edition, fileObj);
            if (hasUpperEd) {
                outline.setWarning(list.getString(R.string.upper_edition));
            }
        }
        return outline;
    }

}
