/*
 * Dialog with three checkboxes for drag, sort and remove that passes all three values to a
 * listener when OK is pressed. The choices live in one array: index 0 is drag, 1 is sort and 2 is
 * remove. The array is saved with the instance state and restored when the dialog is rebuilt.
 */
package com.melvovan.gallatro.glowballs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class EnablesDialog extends DialogFragment {

    /**
     * Order is drag, sort, remove; the dialog items and the OK callback rely on it.
     */
    private boolean[] mEnabled = new boolean[3];

    private EnabledOkListener mListener;

    /**
     * Default: drag and sort on, remove off.
     */
    public EnablesDialog() {
        mEnabled[0] = true;
        mEnabled[1] = true;
        mEnabled[2] = false;
    }

    /**
     * Values passed here are lost when the system recreates the dialog through the no-argument
     * constructor, unless saved state restores them.
     */
    public EnablesDialog(boolean drag, boolean sort, boolean remove) {
        mEnabled[0] = drag;
        mEnabled[1] = sort;
        mEnabled[2] = remove;
    }

    public void setEnabledOkListener(EnabledOkListener listener) {
        mListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("enabled", mEnabled);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog the system rebuilds takes back its choices, and its activity as the listener.
        if (savedInstanceState != null) {
            // The restored array replaces the field, so the checkboxes show the saved choices.
            mEnabled = savedInstanceState.getBooleanArray("enabled");
            mListener = (EnabledOkListener) getActivity();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle("Enable")
                .setMultiChoiceItems(new String[] { "Drag", "Sort", "Remove" }, mEnabled,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // which is the item position, so it indexes straight into the
                                // drag, sort and remove array.
                                mEnabled[which] = isChecked;
                            }
                        })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onEnabledOkClick(mEnabled[0], mEnabled[1], mEnabled[2]);
                    }
                }).create();
    }

    public interface EnabledOkListener {

        void onEnabledOkClick(boolean drag, boolean sort, boolean remove);
    }
}
