package symeto.planner.files;

import symeto.planner.R;

/**
 * Type table: area 0 holds only data type 0. Area 1 gives 2, 6 and 10, area 2 gives 4, 8 and 12,
 * and area 5 gives 5, 9 and 13, for data, result and XML/MPP in that order. Any other pair gives
 * -1.
 */
public class FileDesc {

    // Catégories de fichiers: données, XML, MPP, résultats
    // Chaque catégorie correspond à un bit à 1 dans un int
    final static int DATA = 1;
    final static int RESULT = 8;
    final static int MPP = 4;

    public int edition;
    public String name;
    // La catégorie du fichier. Permet de calculer le type du fichier
    public final int fileCategory;

    // Zone mémoire d'un type de fichier: 0, 1, 2 ou 5
    public static int getMemArea(int fileType) {
        switch (fileType) {
            case 0 :
                return 0;
            case 5 :
            case 9 :
            case 13 :
                return 5;
            default :
                // Private types 2, 6 and 10 map to area 1. Every other value maps to area 2, -1
                // included.
                return FileDesc.isPrivateFile(fileType) ? 1 : 2;
        }
    }

    static boolean isDataFile(int fileType) {
        return isInternalDataFile(fileType) || isExtDataFile(fileType);
    }

    static int getMoveNewFileType(boolean toPrivate, int category) {
        // A move to private targets area 1, otherwise area 2.
        int targetMemArea = toPrivate ? 1 : 2;
        return getFileType(category, targetMemArea);
    }

    // Zone mémoire après renommage: la zone 5 devient la zone 2
    static int getRenameMemArea(int fileType) {
        int memArea = getMemArea(fileType);
        // For example type 9 (area 5) renames into area 2, in line with getRenameNewFileType
        // mapping 9 to 8.
        return memArea == 5 ? 2 : memArea;
    }

    public FileDesc(String fileName, int projectEdition, int fileCategory) {
        name = fileName;
        edition = projectEdition;
        this.fileCategory = fileCategory;
    }

    // Types de fichiers à partir de la catégorie et de la zone mémoire associée
    public int getFileType(int memArea) {
        return getFileType(fileCategory, memArea);
    }

    public boolean isMppFile() {
        return fileCategory == MPP;
    }

    // Nom de la catégorie
    public static int getCategoryName(int category) {
        switch (category) {
            case DATA :  return R.string.data_file;
            case MPP :  return R.string.ms_mpp_file;
            case 2 :  return R.string.ms_xml_file;
            case RESULT :  return R.string.result_file;
        }
        return R.string.unexpected_file;
    }

    // Type d'un fichier de données: zone 1 si true, zone 2 sinon
    static int getDataExtFileType(boolean isPrivate) {
        return isPrivate ? 2 : 4;
    }

    static boolean isInternalDataFile(int fileType) {
        return fileType == 0;
    }

    private static boolean isExtDataFile(int fileType) {
        return fileType == 2 || fileType == 4 || fileType == 5;
    }

    static boolean isMspFile(int category) {
        return category == MPP || category == 2;
    }

    public static boolean isPrivateFile(int fileType) {
        return fileType == 2 || fileType == 6 || fileType == 10;
    }

    static boolean isResultFile(int fileType) {
        return fileType == 6 || fileType == 8 || fileType == 9;
    }

    // Les catégories XML et MPP (bits 2 et 4) partagent les mêmes types
    public static int getFileType(int category, int memArea) {
        switch (memArea) {
            // category & 6 matches XML (2), MPP (4) or both. getFileType(MPP, 2) gives 12 and
            // getFileType(2, 1) gives 10.
            case 0 : return category == DATA ? 0 : -1;
            case 1 : return category == DATA ? 2 : category == RESULT ?
                    6 : ((category & 6) != 0) ? 10 : -1;
            case 2 : return category == DATA ? 4 : category == RESULT ?
                    8 : ((category & 6) != 0) ? 12 : -1;
            case 5 : return category == DATA ? 5 : category == RESULT ? 9 :
                    ((category & 6) != 0) ? 13 : -1;
        }
        return -1;
    }

    static int getRenameNewFileType(int fileType) {
        switch (fileType) {
            // Each odd area-5 type maps to the area-2 type one below it. All other types stay
            // unchanged.
            case 13 :
                return 12;
            case 9 :
                return 8;
            case 5 :
                return 4;
            default : return fileType;
        }
    }

}
