/*
 * Shows a reorderable playlist in a DragSortListView, built from eight parallel lists passed in
 * the fragment arguments. The same index in every list describes one row, and the adapter's remove
 * and insert change all eight together so they stay aligned. onCreateView builds the list view and
 * its drag controller. onActivityCreated then wires the drop and remove listeners, reads the lists
 * and makes the adapter. A drop moves one row and reports it through a callback. A remove asks a
 * delete callback first and drops the row only if that callback returns true. Both callbacks are
 * read from GMTApplication's statics, so those must be set before the activity is created.
 */
package com.melvovan.gallatro.glowballs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

public class DSLVFragment extends ListFragment {

	/**
	 * Row names; its size is the row count, and the other seven lists must be the same length.
	 */
	private ArrayList<String> list;
	private ArrayList<String> tags;
	private ArrayList<String> gmt80List;
	private ArrayList<String> gmt160List;
	private ArrayList<String> ids;
	private ArrayList<String> gmtNos;
	private ArrayList<String> isSentList;
	private ArrayList<Integer> playbackList;
	private DragSortController mController;
	MyAdapter myAdapter;
	private DragSortListView mDslv;
	/**
	 * These five settings are read only when onCreateView builds the controller and view, so
	 * changing them afterwards does not affect the current list.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;
	/**
	 * OnItemDelete decides whether a row removal goes ahead, and OnUpdatePlaylist is then called
	 * with true.
	 */
	public interface SetOnItemDelete
	{
		public boolean OnItemDelete(String id);
		public void OnUpdatePlaylist(boolean flag);
	}
	SetOnItemDelete setOnItemDelete;
	
	public interface SetOnItemDrop
	{
		public void OnItemDrop(String toItem, String fromItem, int to, int from);
	}
	SetOnItemDrop setOnItemDrop;

	protected int getItemLayout() {
		if ( removeMode == DragSortController.CLICK_REMOVE ) {
			return R.layout.list_item_handle_right;
		} else {
			return R.layout.list_item_handle_right;
		}
	}
	protected int getLayout() {
			return R.layout.dslv_fragment_main;
	}

	/**
	 * Stores only header and footer counts; DSLVFragmentClicks.newInstance is the one that also
	 * puts in the playlist lists.
	 */
	public static DSLVFragment newInstance(int headers, int footers) {
		DSLVFragment f = new DSLVFragment();

		Bundle args = new Bundle();
		args.putInt("headers", headers);
		args.putInt("footers", footers);
		f.setArguments(args);			

		return f;
	}
	public DragSortController getController() {
		return mController;
	}

	/**
	 * Needs getActivity() in its constructor, so it can be built only while the fragment is
	 * attached, as it is in onActivityCreated.
	 */
	class MyAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public MyAdapter() {
			super();
			layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Removes index from all eight lists so the row stays aligned across them. The argument is
		 * a primitive int, so playbackList.remove removes by position, not by Integer value.
		 */
		public void remove(int from)
		{
			list.remove(from);
			tags.remove(from);
			gmtNos.remove(from);
			isSentList.remove(from);
			ids.remove(from);
			playbackList.remove(from);
			gmt80List.remove(from);
			gmt160List.remove(from);
			Log.d("gmts2",list.toString());
			Log.d("gmts2",tags.toString());
			Log.d("gmts2",gmtNos.toString());
			Log.d("gmts2",isSentList.toString());
			Log.d("gmts2",ids.toString());
			Log.d("gmts2",playbackList.toString());
			Log.d("gmts2",gmt80List.toString());
			Log.d("gmts2",gmt160List.toString());
			notifyDataSetChanged();
		}
	
		/**
		 * to may equal the current size, which appends the row to the end.
		 */
		public void insert(String item, String tag,String gmtNo,String issent,String id,int playback,String gmt80,String gmt160,int to)
		{
			list.add(to, item);
			tags.add(to, tag);
			gmtNos.add(to, gmtNo);
			isSentList.add(to, issent);
			ids.add(to, id);
			playbackList.add(to, playback);
			gmt80List.add(to, gmt80);
			gmt160List.add(to, gmt160);
			notifyDataSetChanged();
		}
		/**
		 * The number of items in the list is the number of playlist entries.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the name of the playlist entry at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public String getItem(int position) {
			return list.get(position);
		}

		public String getTag(int from)
		{
			return tags.get(from);
		}
		
		public String getGmtNo(int from)
		{
			return gmtNos.get(from);
		}

		public String getISSent(int from)
		{
			return isSentList.get(from);
		}
		
		public String getId(int from)
		{
			return ids.get(from);
		}
		
		public int getPlayback(int from)
		{
			return playbackList.get(from);
		}
		
		public String getGmt80(int from)
		{
			return gmt80List.get(from);
		}
		
		public String getGmt160(int from)
		{
			return gmt160List.get(from);
		}
		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			// Ids are positions, so a row's id changes after it is moved.
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView is reused, and its text colour is set back to white every
			// time. That also clears any highlight DSLVFragmentClicks put on that view.
			View view = convertView;
			if (view == null) {
				// Inflate a new view if necessary.
				view = layoutInflater.inflate(R.layout.list_item_handle_right, null);
			}

			TextView itemText = (TextView) view.findViewById(R.id.text);
			itemText.setTextColor(Color.parseColor("#FFFFFF"));
			itemText.setText(list.get(position));

			ImageView anim_icon = (ImageView)view.findViewById(R.id.playlist_anim_icon);
			Log.d("size", String.valueOf(tags.size()));
				// The tag picks the icon: "Solid Colors" and "Gradient" get their own icons, and
				// any other tag gets the effects icon.
				if(tags.get(position).equals("Solid Colors"))
					anim_icon.setBackgroundResource(R.drawable.list_icon_solid);
				else if(tags.get(position).equals("Gradient"))
					anim_icon.setBackgroundResource(R.drawable.list_icon_gradient);
				else
					anim_icon.setBackgroundResource(R.drawable.list_icon_effects);

			return view;
		}

	}

	/**
	 * A drop at the same place does nothing. Otherwise the row is removed first and then inserted
	 * at to. Because of that order, to is read against the shortened list, which puts the row at
	 * its final index: with [A,B,C], drop(0,2) gives [B,C] and then [B,C,A].
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {			
			if (from != to) {

				Log.d("toitem", myAdapter.getItem(to));
				Log.d("fromitem", myAdapter.getItem(from));
				
					String item = myAdapter.getItem(from); 
					String tag = myAdapter.getTag(from); 
					String gmtNo = myAdapter.getGmtNo(from);
					String isSent = myAdapter.getISSent(from);
					String id = myAdapter.getId(from);
					int playback = myAdapter.getPlayback(from);
					String gmt80 = myAdapter.getGmt80(from);
					String gmt160 = myAdapter.getGmt160(from);
					myAdapter.remove(from);
					myAdapter.insert(item, tag, gmtNo,isSent, id, playback, gmt80, gmt160, to);
				// Runs after the move, so with the example above it passes A (the moved row) as
				// toItem and B (the row now at the old index) as fromItem.
				setOnItemDrop.OnItemDrop(myAdapter.getItem(to), myAdapter.getItem(from), to, from);
			}
		}
	};
	
	/**
	 * The id is read before anything is removed. The row stays in the list when OnItemDelete
	 * returns false.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			Log.d("item", myAdapter.getItem(which));
			Log.d("item", myAdapter.getId(which));
			if(setOnItemDelete.OnItemDelete(myAdapter.getId(which)))
			{
     			myAdapter.remove(which);
				Log.d("onRemove", "true");
				setOnItemDelete.OnUpdatePlaylist(true);
			}
		}
	};
	
	/**
	 * Called in onCreateView. Override this to provide a custom
	 * DragSortController.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		// Drags start from the view with id drag_handle in each row, and click removal uses the
		// view with id click_remove.
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}


	/**
	 * Wraps the current lists in a new adapter on each call.
	 */
	public void setListAdapter()
	{
		myAdapter = new MyAdapter();
		setListAdapter(myAdapter);
	}

	/**
	 * The controller acts as both the float view manager and the touch listener, so it sees the
	 * touches that start drags.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDslv = (DragSortListView) inflater.inflate(getLayout(), container, false);
		mController = buildController(mDslv);
		mDslv.setFloatViewManager(mController);
		mDslv.setOnTouchListener(mController);
		mDslv.setDragEnabled(dragEnabled);
		return mDslv;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);			
		
		mDslv = (DragSortListView) getListView();
		mDslv.setDropListener(onDrop);
		mDslv.setRemoveListener(onRemove);
		// Copies the callbacks that are set at this moment; later changes to the GMTApplication
		// fields are not seen by this fragment.
		setOnItemDelete = GMTApplication.setOnItemDelete;
		setOnItemDrop = GMTApplication.setOnItemDrop;
		Bundle args = getArguments();
		if (args != null) {
			args.getInt("headers", 0);
			args.getInt("footers", 0);
			list = args.getStringArrayList("playlist");
			tags = args.getStringArrayList("tags");
			gmtNos = args.getStringArrayList("gmtNos");
			isSentList =args.getStringArrayList("isSentList");
			ids = args.getStringArrayList("ids");
			playbackList = args.getIntegerArrayList("playback");
			gmt80List = args.getStringArrayList("gmt80List");
			gmt160List = args.getStringArrayList("gmt160List");
		}
		setListAdapter();
	}
}
