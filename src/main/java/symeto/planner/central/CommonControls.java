package symeto.planner.central;

import android.os.Bundle;
import android.view.Menu;

import symeto.planner.R;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Shared;
import symeto.planner.controls.NumberControl;
import symeto.planner.controls.SingleEditControl;
import symeto.planner.model.BaseItem;
import symeto.planner.root.RootActivity;

/**
 * Adds the optional field controls shared by item edit screens and manages the menu entries that
 * add missing ones. Caller type 2 gets only the description. Type 0 also gets the workload and
 * ratio entries.
 */
class CommonControls
{
    private final ControlsActivity caller;
    private final BaseItem curItem;
    private final int callerType;

    CommonControls(ControlsActivity controlsActivity, BaseItem item, int type)
    {
        caller = controlsActivity;
        curItem = item;
        callerType = type;
    }

    /**
     * Each control is shown at once only when its field already has content.
     */
    void putCommonControls()
    {
        // Examen des champs optionnels et ajout au besoin
        putTxControl(1); // Description

        if (callerType != 2)
        {
            putTxControl(2); // Responsables
            putTxControl(3); // Inputs
            putTxControl(4); // Outputs
            putTxControl(5); // Commentaires

            if (curItem.isTache())
            {
                putIxControl(0); // Réalisation
                putIxControl(1); // Charge travail
                putIxControl(2); // Ratio char/temps
            }
        }
    }

    private SingleEditControl putTxControl(int part)
    {
        boolean mustBeVisible = !Shared.isNullOrEmpty(curItem.getTextPar(part));
        SingleEditControl control;

        if (part == 2)
            control = new SingleEditControl.ResponControl(curItem);
        else
            control = new SingleEditControl.FreeTextControl(part, curItem);

        caller.putControlChecking(control, mustBeVisible);
        return control;
    }

    // Entiers : la réalisation (index 0) est toujours affichée.

    private NumberControl putIxControl(int index)
    {
        // Workload and ratio are shown at once only when above zero.
        boolean mustBeVisible = (curItem.getIntPar(index) > 0) || (index == 0);
        NumberControl control = new NumberControl(index, curItem);

        caller.putControlChecking(control, mustBeVisible);
        return control;
    }

    void addLastControls()
    {
        caller.addToList(53);
        caller.addToList(54);
        caller.addToList(55);
    }

    /**
     * An add entry is shown while its control is absent. Text controls use id 50 + part; workload
     * and ratio use 61 and 62. The general add-field entry is shown when any add entry is.
     */
    void onPrepareOptionsMenu(Menu menu)
    {
        boolean noTx = noAddTx(1); // 50 + indexTextControl
        RootActivity.updateItemVisibility(menu, R.id.item_add_content, noTx);

        if (callerType == 0)
        {
            boolean noRatio = curItem.isTache() && !caller.hasControl(62);
            boolean noCharge = curItem.isTache() && !caller.hasControl(61);
            RootActivity.updateItemVisibility(menu, R.id.item_ratio, noRatio);
            RootActivity.updateItemVisibility(menu, R.id.item_workload, noCharge);
            noTx = noTx || noRatio || noCharge;
        }

        if (callerType != 2)
        {
            boolean noResp = noAddTx(2), noIn = noAddTx(3), noOut = noAddTx(4), noComm = noAddTx(5);
            RootActivity.updateItemVisibility(menu, R.id.item_add_respon, noResp);
            RootActivity.updateItemVisibility(menu, R.id.item_add_inputs, noIn);
            RootActivity.updateItemVisibility(menu, R.id.item_add_outputs, noOut);
            RootActivity.updateItemVisibility(menu, R.id.item_add_comments, noComm);
            noTx = noTx || noResp || noIn || noOut || noComm;
        }
        RootActivity.updateItemVisibility(menu, R.id.item_add_field, noTx);
    }

    private boolean noAddTx(int part)
    {
        return !caller.hasControl(part+50);
    }

    /**
     * Returns false for unknown shortcuts so the caller can handle them.
     */
    boolean onOptionsItemSelected(char shortcut)
    {
        boolean consumed = true;

        switch (shortcut)
        {
            case 'E' : consumed = setTxCommand(3); break; // Inputs
            case 'R' : consumed = setTxCommand(2); break; // Responsables
            case 'S' : consumed = setTxCommand(4); break; // Outputs
            // Workload takes 0..999 hours with code 102; ratio takes 0..100 percent with code 101.
            // processCommandOK maps 102 to index 1 and 101 to index 2, so codes and indexes must
            // stay paired.
            case 'W' : consumed = setIxCommand
                               (102, 1, 0, 999, R.string.workload, R.string.hours); break; // Charge travail
            case 'Y' : consumed = setIxCommand
                               (101, 2, 0, 100, R.string.realiz_ratio, R.string.percent); break; // Ratio
            case 'B' : consumed = setTxCommand(5); break; // Commentaires
            case 'C' : consumed = setTxCommand(1); break; // Description
            default : consumed = false; break;
        }
        return consumed;
    }

    private boolean setIxCommand(int code, int indexItem, int minInt, int maxInt, int titleId, int unitsId)
    {
        int value = curItem.getIntPar(indexItem);

        EditNumberCommand.showNumberBox(caller, code, value, minInt, maxInt, titleId, unitsId, true);
        return true;
    }

    // indexText : 1 : Description, 2 : Responsables, 3 : Inputs, 4 : Outputs, 5 : Commentaires

    private boolean setTxCommand(int indexText)
    {
        String oldContent = curItem.getTextPar(indexText);
        // Responsibles use edit type 2, other texts use 3. The part index travels in the bundle
        // under "Key extra" and is read back in processCommandOK under the same key.
        int typeCode = (indexText == 2) ? 2 : 3;
        int titleId = N.getFieldTitleId(indexText);
        Bundle extra = new Bundle();

        extra.putInt("Key extra", indexText);
        SimpleEditCommand.showEditBox(caller, 103, typeCode, oldContent, titleId, null, extra, true);
        return true;
    }

    /**
     * valObj is a String for 103 and an Integer for 101 and 102.
     */
    void processCommandOK(int code, Object valObj, Bundle extra)
    {
        switch (code)
        {
            case 103 :
            {
                int txPart = extra.getInt("Key extra");
                addTextControl(txPart, (String) valObj);
                break;
            }
            case 101 : addNumberControl(2, (Integer) valObj); break;
            case 102 : addNumberControl(1, (Integer) valObj); break;
        }
    }

    /**
     * The value is stored before the control is added, so the control is built from it and is
     * shown when above zero.
     */
    private void addNumberControl(int indexValue, int value)
    {
        curItem.setIntPar(indexValue, value);
        NumberControl control = putIxControl(indexValue);
        caller.finishAction(3, control, false, (indexValue == 0));
    }

    /**
     * Same order as for numbers: the text is stored first so putTxControl sees the new content.
     */
    private void addTextControl(int part, String texte)
    {
        Debug.trace("CommonControls addTextControl txPar " + part + " texte " + texte);
        curItem.setTextPar(part, texte);
        SingleEditControl control = putTxControl(part);
        caller.finishAction(3, control, false, false);
    }

}
