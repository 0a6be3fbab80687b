/*
 * Extends the playlist fragment so it can be built with the eight playlist lists in its arguments.
 * Tapping a row highlights it and hands the tap to the host activity. The host activity must
 * implement SetOnItemClickDelete, because it is cast to that type in onActivityCreated. Long
 * presses are consumed and do nothing.
 */
package com.melvovan.gallatro.glowballs;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class DSLVFragmentClicks extends DSLVFragment {
	public interface SetOnItemClickDelete
	{
		public void OnItemClickDelete(DragSortListView listView, int position);
	}
	SetOnItemClickDelete itemClickDelete;
	/**
	 * Row view last tapped; it is set back to white on the next tap.
	 */
	View prevView = null;
	/**
	 * The keys must match the ones DSLVFragment.onActivityCreated reads. All eight lists should
	 * have the same length, since rows are matched by index.
	 */
	public static DSLVFragmentClicks newInstance(int headers, int footers, ArrayList<String> playList, ArrayList<String> tags, ArrayList<String> gmtNos, ArrayList<String> isSentList, ArrayList<String> ids, ArrayList<Integer> playback, ArrayList<String> gmt80List, ArrayList<String> gmt160List) {

		DSLVFragmentClicks f = new DSLVFragmentClicks();
		Log.d("string count", String.valueOf(playList.size()));
		Bundle args = new Bundle();
		args.putInt("headers", headers);
		args.putInt("footers", footers);
		args.putStringArrayList("playlist", playList);
		args.putStringArrayList("tags", tags);
		args.putStringArrayList("gmtNos", gmtNos);
		args.putStringArrayList("isSentList", isSentList);
		args.putStringArrayList("ids", ids);
		args.putIntegerArrayList("playback", playback);
		args.putStringArrayList("gmt80List", gmt80List);
		args.putStringArrayList("gmt160List", gmt160List);
		f.setArguments(args);
		return f;
	}
	TextView itemText;
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		// Throws ClassCastException if the host activity does not implement SetOnItemClickDelete.
		itemClickDelete = (SetOnItemClickDelete) getActivity();
		final DragSortListView mDslv = (DragSortListView) getListView();
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(prevView != null)
				{
					itemText = (TextView) prevView.findViewById(R.id.text);
					itemText.setTextColor(Color.parseColor("#FFFFFF"));
				}
				prevView = view;
				itemText = (TextView) prevView.findViewById(R.id.text);
				// Highlights the tapped row after the previous one has been reset, so at most one
				// row, the last tapped, keeps the highlight.
				itemText.setTextColor(Color.parseColor("#5CEBD2"));
				itemClickDelete.OnItemClickDelete(mDslv,position);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
	}
}
