package symeto.planner.controls;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import symeto.planner.R;
import symeto.planner.central.ControlsActivity;
import symeto.planner.commands.EditNumberCommand;
import symeto.planner.common.Debug;
import symeto.planner.common.Shared;
import symeto.planner.files.ProjectUtil;
import symeto.planner.root.Global;

/**
 * Base d'un contrôle à une ou deux lignes
 * Implémente EstDur et ProjectEnds
 */

public abstract class BilineControl extends BaseControl {
    private final int headerId2;
    /**
     * Cached by getLayoutLine and read by fillView, so the layout must be chosen before the view
     * is filled; otherwise the second line may be filled from a different state.
     */
    private boolean isSingleLine;

    BilineControl(int uid, int headerId1, int headerId2){
        // Always built as a level-1 line.
        super(true, uid, headerId1);
        this.headerId2 = headerId2;
    }

    /**
     * Layout selon line ou biline
     * voir isSingleLine
     */
    @Override
    protected int getLayoutLine(Context context, int listWidth, boolean expanded) {
        isSingleLine = isSingleLine();
        return (isSingleLine ) ? R.layout.selectable_line : R.layout.selectable_biline;
    }

    /**
     * Remplit la partie commune puis, en biline, la deuxième ligne avec son en-tête
     * @param itemView view à ajuster
     * @param isExpanded is expanded
     * @param isSelected is selected
     */
    @Override
    public void fillView(View itemView, boolean isExpanded, boolean isSelected){
        super.fillView(itemView, isExpanded, isSelected);
        if  (!isSingleLine){
            Context context = itemView.getContext();
            // The second line shows "header : info", with the header spanned by
            // Shared.spanHeaderedText.
            String headerText = context.getString(headerId2) + " : ";
            TextView text2Widget = itemView.findViewById(R.id.textView_text2);
            CharSequence info = getText2(context);
            text2Widget.setText(Shared.spanHeaderedText(context, headerText, info));
        }
    }

    abstract boolean isSingleLine();
    /**
     *
     * @param context context
     * @return l'information de la deuxième ligne
     */
    abstract CharSequence getText2(Context context);

    /**
     * **************************
     * Le contrôle de la durée estimée du projet
     * ***************************
     * */

    public static class EstDur extends BilineControl {
        public EstDur() {
            // Uid 12; the second line carries the warning header.
            super(12, R.string.est_dur, R.string.warning);
        }

        @Override
        boolean isSingleLine() {
            // A second line appears only when the project exceeds the estimate, to show the
            // warning.
            return !ProjectUtil.checkExceedEstimate();
        }

        @Override
        CharSequence getText2(Context context) {
            return context.getString(R.string.projectExceeds);
        }

        @Override
        protected CharSequence getText(Context context, boolean expanded) {
            return getEstDur() + " " + context.getString(R.string.weeks);
        }

        private int getEstDur() {
            // Without a project item the estimate falls back to 12 weeks; otherwise it is int
            // parameter 0.
            return  Global.checkProjetItem() ? Global.getProjetItem().getIntPar(0) : 12;
        }

        @Override
        public void executeShortcutAction(ControlsActivity activity, int key) {
            if (key=='M') {
                // Box id 1, with a range of 1 to 999 weeks, answered by onCommandOk with id 1.
                EditNumberCommand.showNumberBox(activity, 1, getEstDur(), 1, 999, R.string.est_dur, R.string.weeks, false);
            }
        }


        // traite le nombre de semaines saisi
        @Override
        public void onCommandOk(ControlsActivity activity, int id, Object data) {
            // Other ids are ignored and the action is not finished.
            if (id == 1) {
                // Without a project item the value is lost and an error is logged, but the action
                // still finishes.
                if (Global.checkProjetItem())
                    Global.getProjetItem().setIntPar(0, (int)data);
                else Debug.error("BilineControl onCommandOk modif esr dur avec projetItem null");
                activity.finishAction(2,  this, false, false);
            }
        }




    }

    /******************
     *
     * Le contrôle de la ou des dates de fin du projet
     *
     ********************/

    public static class ProjectEnds extends BilineControl {
        /**
         * Set only by isSingleLine, so it stays 0 until the layout has been chosen once.
         */
        private int headerId1;

        public ProjectEnds() {
            // Uid 13; header 0 is passed because getHeaderId returns headerId1 instead.
            super(13, 0, R.string.total_end);
        }

        /**
         * Le header dépend de l'existence d'une seule date de fin
         * @return headerId
         */
        @Override
        protected int getHeaderId() {
            return headerId1;
        }

        @Override
        boolean isSingleLine() {
            boolean single = ProjectUtil.hasOneEndDate();
            // mise à jour du headerId
            headerId1 = single ? R.string.end : R.string.ess_end;
            return single;
        }

        /**
        * Le texte de la date de fin totale du projet
        */
        @Override
        CharSequence getText2(Context context) {
            // false gives the total end, shown on the second line only when there are several end
            // dates.
            return ProjectUtil.getEndString(false);
        }

        @Override
        protected CharSequence getText(Context context, boolean expanded) {
            return ProjectUtil.getEndString(true);
        }

        @Override
        public boolean isSelectable() {
            // Never selectable, although lines are selectable by default.
            return false;
        }
    }
}
