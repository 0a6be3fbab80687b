package com.melvovan.gallatro.glowballs;

import android.support.v4.app.DialogFragment;

import com.mobeta.android.dslv.DragSortController;

public class RemoveModeDialog extends DialogFragment {

	/**
	 * Defaults to fling-to-remove unless the constructor supplies another mode.
	 */
	private int mRemoveMode = DragSortController.FLING_REMOVE;

	private RemoveOkListener mListener;

	public RemoveModeDialog() {}

	public RemoveModeDialog(int inRemoveMode) {
		mRemoveMode = inRemoveMode;
	}

	public void setRemoveOkListener(RemoveOkListener l) {
		mListener = l;
	}

	/**
	 * Receives the chosen remove mode when the dialog is confirmed.
	 */
	public interface RemoveOkListener {

		public void onRemoveOkClick(int removeMode);
	}
}
