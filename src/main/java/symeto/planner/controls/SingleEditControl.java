/*
 * Lines holding one editable text. The text field holds the value, edited through a text box
 * (command 101) or cleared by shortcut 68. Each subclass's updateField then writes it where it
 * belongs. StartNameControl stores a name start in preferences, and NameControl writes text
 * parameter 0 of its item. FreeTextControl writes parameter noPar of its item or of the project
 * item, and ResponControl writes parameter 2. titleId heads the edit box, and excluded is passed
 * to it.
 */
package symeto.planner.controls;

import android.content.Context;
import android.view.Menu;

import java.util.ArrayList;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.SimpleEditCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.N;
import symeto.planner.common.Preferences;
import symeto.planner.common.Shared;
import symeto.planner.model.BaseItem;
import symeto.planner.root.Global;

public abstract class SingleEditControl extends BaseControl {
  /**
   * Holds the latest edited value; it must be set before updateField, which reads it.
   */
  protected String text;
  final private int dataType;
  private final boolean isDeletable;
  protected BaseItem item;
  protected int titleId;
  ArrayList<String> excluded;
  
  @Override 
  boolean canDelete() {
    return isDeletable;
  }
  
  /**
   * Private, so only the nested classes extend it. actionTitle serves as the base name id and as
   * titleId, which a subclass may overwrite afterwards.
   */
  private SingleEditControl(boolean isLevel1, int dataType, int cid, String text, boolean isDeletable, int actionTitle) {
    super(isLevel1, cid, actionTitle);
    this.text = text;
    this.dataType = dataType;
    this.isDeletable = isDeletable;
    this.titleId = actionTitle;
  }

  @Override
  public CharSequence getText(Context ctx, boolean expanded) {
    return text;
  }

  /**
   * A null text is handed to the edit box as an empty string.
   */
  private String getStringText(Context ctx) {
    CharSequence retval = getText(ctx, true);
    return retval==null?"":retval.toString();
  }
  
  @Override
  void executeShortcutAction(ControlsActivity actions, int key) {
    switch (key) {
    case 77 :
      SimpleEditCommand.showEditBox(actions, 101, dataType, getStringText(actions), titleId, excluded, false);
      break;
    case 68 : 
      // Deleting stores null and writes that null through updateField.
      text = null;
      updateField();
      actions.finishAction(4, this, true, false);
      break;
    default : 
    }
  }

  @Override
  public void onCommandOk(ControlsActivity actions, int commandId, Object retour) {
    switch (commandId) {
    case 101 :
      text = (String)retour;
      updateField();
      actions.finishAction(2, this, false, false);
      break;
    default : 
    }
  }

  protected abstract void updateField();

  public static class StartNameControl extends SingleEditControl {
    private final Context ctx;
    private final int nameTyp;

    public StartNameControl(Context ctx, int noPar) {
      // noPar -1 stands for the project, giving data type 0 and cid 70. Any other noPar gives type
      // 1 and cid noPar+71. After super, the edit box title is replaced by name_start.
      super(false, noPar==-1?0:1, noPar + 71, 
          getName(ctx, noPar), false, getLineHdrId(noPar));
       this.ctx = ctx;
       // Same name type as used by getName, so the value saved is the one that was read.
       nameTyp = N.getPrefsNameType(noPar);
       titleId = R.string.name_start;
    }

    private static String getName(Context ctx, int noPar) {
      return Preferences.getPrefs(ctx).getNameStart(N.getPrefsNameType(noPar));
    }

    private static int getLineHdrId(int noPar) {
      return noPar==-1? R.string.project : N.getItemTitleId(noPar);
    }

    @Override
    protected void updateField() {
      Preferences.getPrefs(ctx).setNameStart(nameTyp, text);
    }
  }

  public static class NameControl extends SingleEditControl {
    public NameControl(int dataType, int actionTitle, BaseItem item, ArrayList<String> excluded) {
      // The line starts with the item's name, and excluded goes to the edit box.
      super(true, dataType, 71, item.getNom(), false, actionTitle);
      this.excluded = excluded;
      this.item = item;
    }

    @Override
    protected void updateField() {
      if (item!=null)
        this.item.setTextPar(0, text);
    }
  }

  public static class FreeTextControl extends SingleEditControl {
    private final int noPar;

    @Override
    protected int getLayoutLine(Context ctx, int listWidth, boolean expanded) {
      return expanded && isExpandable()?
          R.layout.selectable_extended_line : R.layout.selectable_line;
    }

    @Override
    protected boolean isExpandable() {
      // Expandable only when the text spans several lines; the extended layout is used only when
      // expanded.
      return Shared.isMultilines(getTextPar());
    }
    
    public FreeTextControl(int noPar, BaseItem item) {
      // text starts null because getText is overridden to read the parameter each time. The field
      // only carries an edited value to updateField.
      super(true, 3, noPar + 50, null, true, N.getFieldTitleId(noPar));
      this.noPar = noPar;
      this.item = item;
    }
    
    private BaseItem getBaseItem() {
      // With no item, the project item is used.
      return item == null? Global.getProjetItem() : item;
    }

    private String getTextPar() {
      BaseItem bi = getBaseItem();
      if (bi!=null)
        return bi.getTextPar(noPar);
      Debug.error("SingleEditControl updateField baseItem null");
      // Shown when neither the item nor the project item exists.
      return "???";
    }
    
    @Override
    public CharSequence getText(Context ctx, boolean expanded) {
      String ret = getTextPar();
      // The collapsed line shows the packed text; the expanded one gets it unchanged.
      return expanded?ret:Shared.packText(ret);
    }

    @Override
    protected void updateField() {
      BaseItem bi = getBaseItem();
      if (bi!=null)
        bi.setTextPar(noPar, text);
      else
        Debug.error("SingleEditControl updateField baseItem null");
    }
    
    @Override
    public void onPrepareActionMenu(ControlsActivity actions, Menu menu) {
      if (isExpandable()) {
        // Expandable text gets a compact or expand entry matching its current state; otherwise the
        // invert entry is hidden.
        updateInvertItem(menu, isExpanded(actions), R.mipmap.compact, R.mipmap.expand, R.string.compact, R.string.expand);
      }
      else
        updateItemVisibility(menu, R.id.item_invert , false);
      super.onPrepareActionMenu(actions, menu);
    }

    @Override
    void executeShortcutAction(ControlsActivity actions, int key) {
      // Key 73 toggles this line's expansion; other keys edit or delete through the base.
      if (key==73)
        actions.finishActionInvertingExpansion(getUid());
      else
        super.executeShortcutAction(actions, key);
    }

    @Override
    public void executeMainCommand(ControlsActivity actions) {
      // A new control or single-line text opens the editor; otherwise the main command toggles
      // expansion.
      if (isNewControl(actions) || !isExpandable())
        executeShortcutAction(actions, 77);
      else 
        executeShortcutAction(actions, 73);
    }
    
    @Override
    public int getMenuId() {
      return R.menu.inv_mod_del_menu;
    }
  }

  public static class ResponControl extends SingleEditControl {
    public ResponControl(BaseItem item) {
      // Data type 2 and cid 52 for text parameter 2; FreeTextControl would give it data type 3.
      super(true, 2, 52, item.getTextPar(2), true, R.string.respon);
      this.item = item;
    }

    @Override
    protected void updateField() {
      // Without an item, nothing is stored.
      if (item!=null)
        item.setTextPar(2, text);
    }
  }
  
}
