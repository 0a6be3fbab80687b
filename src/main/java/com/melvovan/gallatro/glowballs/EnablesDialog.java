package com.melvovan.gallatro.glowballs;

import android.support.v4.app.DialogFragment;

public class EnablesDialog extends DialogFragment {

    /**
     * Index 0 is drag, 1 is sort and 2 is remove.
     */
    private boolean[] mEnabled = new boolean[3];

    private EnabledOkListener mListener;

    /**
     * By default drag and sort are on and remove is off.
     */
    public EnablesDialog() {
        mEnabled[0] = true;
        mEnabled[1] = true;
        mEnabled[2] = false;
    }

    public EnablesDialog(boolean drag, boolean sort, boolean remove) {
        mEnabled[0] = drag;
        mEnabled[1] = sort;
        mEnabled[2] = remove;
    }

    public void setEnabledOkListener(EnabledOkListener listener) {
        mListener = listener;
    }

    public interface EnabledOkListener {

        void onEnabledOkClick(boolean drag, boolean sort, boolean remove);
    }
}
