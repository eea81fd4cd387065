/*
 * Yes/no confirmation dialog with no custom layout and no extra result data.
 */
package symeto.planner.dialogs;

import android.os.Bundle;

public class ConfirmFragment extends BaseFragment {
    @Override
    protected Object getData() {
        return null;
    }

    @Override
    protected void exec(Bundle savedInstanceState, Bundle args) {

    }

    @Override
    protected int getLayoutId() {
        return 0;
    }
}
