/*
 * Gives access to a project's edition number and name.
 */
package symeto.planner.files;

public interface DataFilesInterface {

    int getProjEdition();

    String getProjName();
}
