/*
 * Turns taps on a tree list into calls on a TouchLineProcess. The touch listener only records the
 * x of each press and does not consume it, so the list still delivers item clicks. The click
 * handler pairs that x with the row's vertical centre, looks up the row's object in the TreeMngr,
 * and then selects it, clears the selection, or toggles its expansion. Creating an instance
 * registers it as both listeners on the list.
 */
package symeto.planner.adapters;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import symeto.planner.R;

public class OnListTouch implements AdapterView.OnItemClickListener, View.OnTouchListener {
    private final TouchLineProcess touch;
    private final TreeMngr mngr;
    private int xClicked;
    private final int imageSize;
    private final boolean canSelect;

    OnListTouch(TreeMngr mngr, ListView list, TouchLineProcess touch, boolean canSelect) {
        this.mngr = mngr;
        this.touch = touch;
        this.canSelect = canSelect;
        list.setOnItemClickListener(this);
        list.setOnTouchListener(this);
        // Width of the leading touch zone: a tap whose x is beyond this counts as a tap on the
        // selectable part of the row.
        imageSize = (int) list.getContext().getResources().getDimension(R.dimen.touch_size);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            xClicked = (int) event.getX();
        }
        // Returning false leaves the event to the list, which is what lets onItemClick fire
        // afterwards.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        if (position == AdapterView.INVALID_POSITION) {
            processInvalidTouch();
        } else {
            // y is the row's centre rather than the real tap, so a row spanning 100 to 160 gives
            // 130.
            int yClicked = (view.getBottom() + view.getTop()) / 2;
            onRowTouched(position, new Point(xClicked, yClicked));
        }
    }

    private void processInvalidTouch() {
        touch.clearSelection(false);
    }

    private void onRowTouched(int position, Point clicked) {
        TreeBase object = mngr.getObjectForLine(position);
        if (object != null) {
            if (canSelect && object.isSelectable()) {
                // With imageSize 48, a tap at x 30 passes false and a tap at x 60 passes true.
                touch.onSelectableTouch(clicked.x > imageSize, clicked.y, object);
            } else {
                // When selection is off or the object is not selectable, any selection is dropped,
                // and only expandable rows react by toggling their expansion.
                touch.clearSelection(false);
                if (object.isExpandable()) {
                    touch.replaceListInvertingExpansion(object.getUid());
                }
            }
        }
    }


    public interface TouchLineProcess {
        void replaceListInvertingExpansion(int uid);

        void clearSelection(boolean refresh);

        void onSelectableTouch(boolean onSelectable, float yClicked, TreeBase object);
    }
}
