package symeto.planner.adapters;

import android.widget.ListAdapter;

/**
 * List adapter contract that adds a change notification and a line-height recomputation.
 */
public interface TreeAdapterInterface extends ListAdapter {
    void notifyChange();
    void setLineHeight();
}
