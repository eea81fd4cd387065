/*
 * Base of every command box shown as a DialogFragment. onCreateView inflates the layout given by
 * getLayoutId, inserts an optional child layout in pickers_panel, wires the OK and cancel buttons
 * and hands over to processCreateView. It then resizes the bottom spacer 100 ms later, once
 * heights are known. The "Code" argument identifies the command to the activity, and isActive lets
 * the first OK or cancel call onCommandOk or onCommandCanceled on the SelectablesListActivity and
 * dismiss, while later calls only log. Subclasses supply the current data and may turn an OK into
 * a cancel through cancelOnOk.
 */
package symeto.planner.commands;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import symeto.planner.R;
import symeto.planner.adapters.SelectablesListActivity;
import symeto.planner.common.Debug;
import symeto.planner.root.Global;

/**
* Classe de base d'une boîte de commande affichée en DialogFragment
*/
public abstract class BaseCommand extends DialogFragment
{
   private View okButton;
   private View cancelButton;
   /**
    * Read from the "Code" argument and passed back to the activity with every result.
    */
   protected int code;
   /**
    * True from onCreateView until the first OK or cancel, so a result is reported only once.
    */
   private boolean isActive = false;
   protected View frame;
   protected Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        isActive = true;
        Bundle pars = getArguments();

        this.code = getIntArg("Code", 0);
        Debug.trace("baseCommand onCreateView code", code);

        frame = inflater.inflate(getLayoutId(), container, false);
        ctx = frame.getContext();
        Global.setResources(ctx.getResources());

        int childId = getChildLayout();
        if(childId != 0)
            addChild(inflater, container);

        okButton = frame.findViewById(R.id.btn_ok);
        // getCurData is read when the button is clicked, so the reported value is the one shown at
        // that moment.
        if(okButton != null)
            okButton.setOnClickListener(v->onOk(getCurData()));

        cancelButton = frame.findViewById(R.id.btn_cancel);
        if(cancelButton != null)
            cancelButton.setOnClickListener(v->onCanceled());

        // Sous classe
        processCreateView(savedInstanceState, pars);

        // Calcul du poids de l'espace du bas différé de 100 ms
        frame.postDelayed(() -> updateSpaceWeight(container, pars),100);
        return frame;
    }

    /**
     * Returns valDef both when there are no arguments and when the key is absent.
     */
    int getIntArg(String key, int valDef)
    {
        int val = valDef;
        Bundle pars = getArguments();
        if(pars != null)
            val = pars.getInt(key, valDef);
        return val;
    }

    String getStringArg(String key, String valDef)
    {
        String val = valDef;
        Bundle pars = getArguments();
        if(pars != null)
            val = pars.getString(key, valDef);
        return val;
    }

    /**
     * Tells an explicit value from a missing one, which a default in getIntArg cannot do.
     */
    boolean argsContainsKey(String key)
    {
        Bundle pars = getArguments();
        return pars != null && pars.containsKey(key);
    }

   /**
    * Only called when getChildLayout is non-zero; the main layout must then contain a
    * pickers_panel FrameLayout.
    */
   private void addChild(LayoutInflater inflater, ViewGroup container)
   {
      int childId = getChildLayout();
      View child = inflater.inflate(childId, container, false);
      FrameLayout panel = frame.findViewById(R.id.pickers_panel);
      panel.addView(child);
   }

   /*
   * Ajuste le poids de l'espace du bas selon la hauteur libre et la position du clic
   */
   private void updateSpaceWeight(ViewGroup container, Bundle pars)
   {
      View spaceBottom = frame.findViewById(R.id.spacer2);
      int hp, hc;
      // Read after the delay so the views have been measured; a zero height on either side skips
      // the adjustment.
      hc = container.getHeight();

      View childLayout = frame.findViewById(R.id.pickers_panel);
      if(childLayout != null)
         hp = childLayout.getHeight();
      else hp = 0;

      if(spaceBottom != null && hc > 0 && hp > 0)
      {
         final float MIN_RATIO = 0.01f;
         final float MAX_RATIO = 10;
         final float FING_SIZE = 20;
         final float ADAPT_FUNCTION = 15;

         // Worked example: container 1000 and panel 400 give delta 600 and yBottom max(20, 40) =
         // 40. A click at y 200 with panel weight 1 gives ratio 600 / 200 = 3 and a weight of 2,
         // which is then clamped to the range 0.01 to 10. A missing "Y clicked" reads as 0, so
         // yBottom is used instead.
         float yClicked = pars.getFloat("Y clicked");
         int panelWeight = pars.getInt("Key panel weight", 1);
         float delta = hc - hp;
         float yBottom = Math.max(FING_SIZE, delta / ADAPT_FUNCTION);
         float digits_range_height_def = Math.max(yBottom, yClicked);
         float ratio = delta / (panelWeight * digits_range_height_def);
         float weight = ratio - 1;
         weight = Math.min(MAX_RATIO, Math.max(MIN_RATIO, weight));
         LinearLayout.LayoutParams spaceBottomParams = new LinearLayout.LayoutParams
                 ( ViewGroup.LayoutParams.MATCH_PARENT, 0,weight);
         // With a height of 0 and this weight, the spacer takes its share of the free space in its
         // LinearLayout parent.
         spaceBottom.setLayoutParams(spaceBottomParams);
      }
   }

   /*
   * Ignorer l'exception si le bouton OK n'est pas un Button.
   */
   void setBtnOkText(int resId)
   {
      // okButton is held only as a View; if btn_ok is not a Button the cast throws, and the text
      // is left unchanged after logging.
      try
      {
         if (okButton != null)
            ((Button) okButton).setText(resId);
      }
      catch(Exception e)
      {
         Debug.error("BaseCommand setBtnOkText Exception " + e.getLocalizedMessage());
      }
   }

   protected void enableOk(boolean yes)
   {
      if(okButton != null)
         okButton.setEnabled(yes);
   }

   /**
    * INVISIBLE keeps the button's space, so the other views do not move.
    */
   void maskCancel()
    {
       if(cancelButton != null)
         cancelButton.setVisibility(View.INVISIBLE);
    }

   /**
    * Passed to onCommandOk and compared by cancelOnOk; may be null.
    */
   @Nullable
   protected abstract Object getCurData();

   private void onCanceled()
   {
       // isActive is cleared before the activity callback, so a second cancel or OK during or
       // after it does nothing.
       if(isActive)
       {
           isActive = false;
           SelectablesListActivity root = getRoot();
           if (root != null) root.onCommandCanceled(code);
           dismiss();
       }
       else Debug.trace("BaseCommand onCanceled appelé avec isActive false");
   }

	private SelectablesListActivity getRoot()
	{
		SelectablesListActivity root = null;
     try
    	{
    	  // getActivity may return null; a host of another type is logged and also gives null, and
    	  // the callbacks are then skipped.
    	  root = (SelectablesListActivity) getActivity();
    	}
    	catch(ClassCastException e)
        {
            Debug.error("BaseCommand getRoot ClassCastException " + e.getLocalizedMessage());
        }
    	return root;
	}

   private void onOk(Object curData)
   {
      if(isActive)
      {
         // An unchanged value is reported to the activity as a cancel rather than as an OK.
         if(cancelOnOk(curData))
            onCanceled();
         else
         {
            isActive = false;
            SelectablesListActivity root = getRoot();
            if (root != null) root.onCommandOk(code, curData, getArguments());
            dismiss();
         }
      }
      else Debug.error("BaseCommand onOk appel avec isActive false");
   }
   /*
   * Eviter un traitement inutile si la valeur n'a pas changé.
   */
   protected boolean cancelOnOk(Object cur)
   {
      // True only when editing (no "Key new") and the data equals the boxed "Value" argument. For
      // example, with Value 5 and a counter still at 5 the box cancels, while a new item at 5
      // still reports OK.
      Bundle pars  = getArguments();
      if(pars != null &&  !pars.containsKey("Key new") && cur != null && cur.equals(pars.get("Value")))
         return true;
       else return false;
   }

   protected abstract void processCreateView(Bundle savedInstanceState, Bundle pars);

    /**
     * Lets the activity close the box; does nothing once a result has been reported.
     */
    public void requestCancel()
    {
        if(isActive)
           onCanceled();
    }

    public boolean isActive()
    {
        return isActive;
    }

    // Layout enfant ajouté dans pickers_panel, 0 si aucun
   protected int getChildLayout()
   {
      return 0;
   }

   /**
    * Subclasses override this; a layout without btn_ok or btn_cancel gets no listener for that
    * button.
    */
   protected int getLayoutId()
   {
      return R.layout.command_base;
   }
}
