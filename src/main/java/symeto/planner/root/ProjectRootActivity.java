/*
 * Base for activities that rely on the project held in Global. onCreate puts a ProjetItem back
 * into Global when Global has none, taking it from the "Proj bundle" intent extra on first
 * creation or from saved state on re-creation. onSaveInstanceState stores Global's project under
 * that same key. The subclass's isForProject only decides whether a missing project is reported as
 * an error.
 */
package symeto.planner.root;

import android.content.Intent;
import android.os.Bundle;

import symeto.planner.common.Debug;
import symeto.planner.model.ProjetItem;

/**
 * Généralisation des Activity concernant le projet utilisant Global
 */


public abstract class ProjectRootActivity  extends RootActivity{


    @Override // restauration projetItem si absent
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A project already in Global is never replaced here.
        if (Global.getProjetItem() == null) {
            Bundle bundle = null;
            // With no saved state this is a first launch, so the bundle comes from the launching
            // intent.
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                bundle = intent.getBundleExtra("Proj bundle");
            }
            else
                bundle = savedInstanceState.getBundle("Proj bundle");
            if (bundle != null) {
                ProjetItem newProjetItem = ProjetItem.fromBundle(bundle);
                Debug.trace("ProjectRootActivity - restauration projetItem - projetItem nul? ", (newProjetItem == null));
                if (newProjetItem != null) {
                    // Besides storing the project, this rebuilds Global's item map and drops its
                    // cached calendar.
                    Global.setNewProjetItem(newProjetItem);
                }
                else
                    Debug.noTiltError("ProjectRootActivity echec restauration projetItem");
            }
            else if (isForProject())
                    Debug.noTiltError("ProjectRootActivity onCreate isForProject echec restauration projetItem");
        }
    }

    /**
     * MAJ du Bundle d'Objet ProjetItem existant si Global.projetItem != null
     * @param outState
     */
    @Override // MAJ projetItem sauvegardé (dans Bundle)
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The key must match the one onCreate reads, or re-creation finds no bundle.
        if (Global.getProjetItem() != null) // pjr sauvegardé
            outState.putBundle("Proj bundle", Global.getProjetBundle());
        else {
                    // A missing project is only reported; the state is saved without a project
                    // bundle.
                    if (isForProject())
                        Debug.noTiltError("ProjectRootActivity onSaveInstanceState isForProject et projetItem null");
            }
    }

}
