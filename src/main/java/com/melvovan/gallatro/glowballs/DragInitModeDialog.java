package com.melvovan.gallatro.glowballs;

import android.support.v4.app.DialogFragment;

import com.mobeta.android.dslv.DragSortController;

/**
 * Dialog to select the mode of drag initialization.
 */
public class DragInitModeDialog extends DialogFragment {

    /**
     * Defaults to starting a drag on touch down unless the constructor supplies another mode.
     */
    private int mDragInitMode = DragSortController.ON_DOWN;

    private DragOkListener mListener;

    private DragSortController mControl;

    public DragInitModeDialog() { }

    public DragInitModeDialog(int dragStartMode) {
        mDragInitMode = dragStartMode;
    }

    public void setDragOkListener(DragOkListener l) {
        mListener = l;
    }

    /**
     * Receives the chosen drag-start mode when the dialog is confirmed.
     */
    public interface DragOkListener {
        void onDragOkClick(int dragInitMode);
    }
}
