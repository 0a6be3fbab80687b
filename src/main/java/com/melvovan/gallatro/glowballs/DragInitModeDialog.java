/*
 * Dialog that picks one of three drag start modes and hands the choice to a listener when OK is
 * pressed. The selected list index is used directly as the mode value, so the item order must line
 * up with DragSortController's mode constants. The mode is saved in the instance state and
 * restored in onCreateDialog, so it survives the dialog being recreated.
 */
package com.melvovan.gallatro.glowballs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mobeta.android.dslv.DragSortController;

/**
 * Dialog to select the mode of drag initialization.
 */
public class DragInitModeDialog extends DialogFragment {

    private int mDragInitMode = DragSortController.ON_DOWN;

    /**
     * Set through setDragOkListener; after recreation it is replaced by the activity, which must
     * then implement DragOkListener.
     */
    private DragOkListener mListener;

    private DragSortController mControl;

    public DragInitModeDialog() { }

    /**
     * The system recreates a fragment through the no-argument constructor, so a mode passed here
     * would fall back to ON_DOWN without the saved state.
     */
    public DragInitModeDialog(int dragStartMode) {
        mDragInitMode = dragStartMode;
    }

    public void setDragOkListener(DragOkListener l) {
        mListener = l;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dragInitMode", mDragInitMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system rebuilds takes back its mode, and its activity as the listener.
        if (savedInstanceState != null) {
            mDragInitMode = savedInstanceState.getInt("dragInitMode");
            mListener = (DragOkListener) getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Start a drag")
                .setSingleChoiceItems(new String[] { "On down", "On move", "On long press" }, mDragInitMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position, 0 to 2, and it is kept as the
                                // mode.
                                mDragInitMode = which;
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onDragOkClick(mDragInitMode);
                    }
                }).create();
    }

    public interface DragOkListener {
        void onDragOkClick(int dragInitMode);
    }
}
