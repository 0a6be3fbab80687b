/*
 * Dialog that picks the row removal mode, by click or by fling, and gives it to a listener when OK
 * is pressed. The list position is used as the mode value, and the mode is kept in saved state
 * across recreation.
 */
package com.melvovan.gallatro.glowballs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.mobeta.android.dslv.DragSortController;

public class RemoveModeDialog extends DialogFragment {

	private int mRemoveMode = DragSortController.FLING_REMOVE;

	private RemoveOkListener mListener;

	public RemoveModeDialog() {}

	/**
	 * The system uses the no-argument constructor on recreation, so it is the saved state that
	 * brings this mode back.
	 */
	public RemoveModeDialog(int inRemoveMode) {
		mRemoveMode = inRemoveMode;
	}

	public void setRemoveOkListener(RemoveOkListener l) {
		mListener = l;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("removeMode", mRemoveMode);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A dialog the system rebuilds takes back its mode, and its activity as the listener.
		if (savedInstanceState != null) {
			mRemoveMode = savedInstanceState.getInt("removeMode");
			mListener = (RemoveOkListener) getActivity();
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle("Remove a row")
				.setSingleChoiceItems(new String[] { "By click", "By fling" }, mRemoveMode,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is 0 or 1, matching the order of "By click" and "By
								// fling".
								mRemoveMode = which;
							}
						})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onRemoveOkClick(mRemoveMode);
					}
				}).create();
	}

	public interface RemoveOkListener {

		public void onRemoveOkClick(int removeMode);
	}
}
