/*
 * Shows an integer parameter of an item, or the line height preference when built without an item.
 * The item constructor keeps index intPar and uses cid intPar+60. The no-argument one leaves item
 * null, so each method takes its line-height branch. Editing opens a box whose result comes back
 * through onCommandOk. Command 1 writes the item parameter and command 2 writes the line height,
 * then asks the activity to apply it.
 */
package symeto.planner.controls;

import android.content.Context;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.commands.LineHeightCommandNew;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.model.BaseItem;

public class NumberControl extends BaseControl {
  private int intPar;
  private final BaseItem item;
  
  private static int getTitleId(int noPar) {
    return N.getIxFieldTitleId(noPar);
  }
  
  private int getUnitiesId() {
    return N.getIxFieldUnitiesId(intPar);
  }
  
  @Override
  boolean canDelete() {
    // Only item parameters other than index 0 can be deleted; deleting writes 0.
    return item!=null && intPar != 0;
  }

  public NumberControl(int intPar, BaseItem item) {
    super(true, intPar + 60, getTitleId(intPar));
    this.item = item;
    this.intPar = intPar;
  }
  
  public NumberControl() {
    // Interligne
    super(true, 2, R.string.line_height);
    this.item = null;
   }
   
  @Override
  public CharSequence getText(Context ctx, boolean expanded) {
    if (item!=null) {
      // Parameter 2 is shown with a percent sign, other parameters with their unit string.
      String s = intPar==2? "%" : ctx.getString(N.getIxFieldUnitiesId(intPar));
      return Integer.toString(item.getIntPar(intPar)) + " " +  s;
    }
    else {
      // The stored line height is divided by 160 and printed with three decimals. Example: 240
      // gives "1.500" followed by the inch string.
      float inches = Preferences.getPrefs(ctx).getLineHeight() / 160f;
      String s = ctx.getString(R.string.inch);
      return String.format("%.3f %s", inches, s);
    }
   }

  @Override
  void executeShortcutAction(ControlsActivity actions, int key) {
    switch(key) {
    case 77 :
      if (item!=null) {
        // Parameter 0 must be at least 1, parameter 2 is capped at 100, and other parameters range
        // over 0..999.
        int min = intPar==0?1:0;
        int max = intPar==2?100:999;
        EditNumberCommand.showNumberBox(actions, 1, item.getIntPar(intPar), min, max, getHeaderId(), getUnitiesId(), false);    
      }
      else
        LineHeightCommandNew.showBox(actions, 2);
      break;
    case 68 :
      item.setIntPar(intPar, 0);
      actions.finishAction(4, this, true, false);
      break;
    default :
    }
  }

  @Override
  public void onCommandOk(ControlsActivity actions, int commandId, Object retour) {
    switch (commandId) {
    case 1 :
      int value = (Integer)retour;
      item.setIntPar(intPar, value);
      // The last argument is true only when parameter 0 changed.
      actions.finishAction(2, this, false, intPar == 0);
      break;
    case 2 :
      int interligne = (Integer)retour;
      Preferences.getPrefs(actions).setLineHeight(interligne);
      actions.setNewLineHeight();
      actions.finishAction(2, this, false, false);
      break;
    default :
      break;
    }
  }
  
}
