/*
 * Shows the saved playlist in a drag-and-sort list and uploads it over Bluetooth LE to a
 * controller. On first launch it seeds the database with a catalogue of effects and a 16-entry
 * default playlist. Each resume rebuilds eight parallel per-entry lists from the database, hands
 * them to the list fragment and derives the comma-separated playlist string from them. A send
 * takes a wake lock, connects or scans, and sends the password. After that, handleData runs a
 * state machine on each reply: a firmware upload when a newer asset exists, a check of each entry
 * that uploads missing effect files, and finally the playlist. Every upload is packed into
 * encbuffer by makePackets and walked one packet per acknowledgement by sendPacket.
 */
package com.melvovan.gallatro.glowballs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmezo.melodysmart.BondingListener;
import com.ixmezo.melodysmart.DataService;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.MelodySmartListener;
import com.ixmezo.melodysmart.RemoteCommandsService;
import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;
import com.gallatro.classes.ScanMelody;
import com.gallatro.classes.TinyDB;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as listener for the three option dialogs, the list fragments' delete, drop and click
 * callbacks, the device connection events and the scan result, so all of these feed the shared
 * fields below.
 */
public class Playlist extends FragmentActivity implements RemoveModeDialog.RemoveOkListener,
		DragInitModeDialog.DragOkListener, EnablesDialog.EnabledOkListener,
		DSLVFragment.SetOnItemDelete, DSLVFragment.SetOnItemDrop, DSLVFragmentClicks.SetOnItemClickDelete,
		MelodySmartListener, ScanMelody.MelodyScanListener {

	/**
	 * Decides what a reply starting with RSP_READY does while idle: true sends the current entry's
	 * second file, false moves on to the next entry. Apart from its starting value, it becomes
	 * true only after an entry's first file is sent.
	 */
	boolean isTrsReady = true;

	RelativeLayout content;

	/**
	 * The list and row picked by the last item click; -1 means nothing is picked, so the remove
	 * button does nothing.
	 */
	DragSortListView mdslv = null;
	/**
	 * False while an entry's first file uploads and true during the second; it only picks which
	 * file name the progress dialog shows, and it flips on each RSP_PATTERNSENT.
	 */
	boolean patternFileSendingCheck;
	int deleteItemPosition = -1;

	ImageView removeItem, sendToController;

	MyDB myDB;

	/**
	 * Entries walked by CheckingPattern; set to the current playList at the start of each send.
	 */
	List<EshowFile> ep;
	ScanMelody melody;
	private AlertDialog connectingDialog;
	ProgressDialog pd;
	Dialog sendPatternDialog;
	List<EshowFile> playList;
	/**
	 * Parallel first-run lists in which index i of each describes the same default entry; they are
	 * filled only on first launch, just before saveEshowFilesData writes them.
	 */
	ArrayList<String> defaultPlaylist;
	ArrayList<String> defaultTags;
	ArrayList<String> defaultGmtNo;
	ArrayList<String> defaultGmt80List;
	ArrayList<String> defaultGmt160List;
	ArrayList<String> defaultIsSent;
	ArrayList<Integer> defaultPlayback;
	TextView emptyPlaylistMsgTxtView;

	/**
	 * Parallel per-entry lists refilled from the database in onResume and given to the list
	 * fragment. animGmt also builds playlistToSend, and after a drop all of them are written back
	 * to the database.
	 */
	ArrayList<String> animName;
	ArrayList<String> animTag;
	ArrayList<String> animGmt;
	ArrayList<String> animISent;
	ArrayList<String> animIds;
	ArrayList<Integer> animPlayback;
	ArrayList<String> animGmt80;
	ArrayList<String> animGmt160;

	LinearLayout send;
	TinyDB tinyDB;
	private String password;
	/**
	 * Highest firmware asset version found, as major*1000+minor; -1 means no firmware asset was
	 * found.
	 */
	int new_firmware_version = -1;
	/**
	 * Major and minor parts of that version, sent with SVER.
	 */
	int[] new_firmware = new int[2];
	/**
	 * Selects which replies handleData acts on; the send always begins in password state.
	 */
	private BleStatePlaylist ble_state = BleStatePlaylist.SENDING_PASSWORD;
	/**
	 * Packet size for firmware and effect files, where the playlist uses 20 bytes; it is also the
	 * size of the zeroed tail added to encbuffer.
	 */
	private int TRS_BUFFER_SIZE = 100;
	/**
	 * Offset in encbuffer of the next packet to send; reset to 0 by makePackets.
	 */
	private int transfer_i;
	private int transfer_length = 0;
	/**
	 * Escaped length of the current upload, announced to the controller and used for progress.
	 */
	private int transfer_size = 0;

	/**
	 * Escaped bytes of the current upload plus a zeroed tail.
	 */
	private byte[] encbuffer;
	private byte[] packetbuffer = new byte[20];
	/**
	 * Copy of the last packet sent, sent again on RSP_PACKETBAD.
	 */
	private byte[] savebuffer = new byte[20];
	/**
	 * Highest whole percent reached in the current upload.
	 */
	private int prevpercent = 0;
	private int webj;
	/**
	 * Numbers of the playlist entries joined by commas, uploaded as the last phase of a send.
	 */
	private String playlistToSend = "";
	/**
	 * Stream opened on the newest firmware asset.
	 */
	private InputStream firmwareStream = null;

	private InputStream webinput;
	private byte[] webbuffer;

	private MelodySmartDevice melodySmartDevice;
	private MelodySmartDevice melodySmartDeviceScanner;
	private boolean mScanning;
	private AlertDialog bondingAlert = null;

	Bundle mSavedInstanceState;
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	/**
	 * Posts work to the main thread; used for the playlist result messages.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	boolean isLights160;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;

	/**
	 * Shows a message with one OK button that just closes it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	@Override
	protected void onDestroy() {
		// The list's callbacks no longer reach this screen.
		GMTApplication.setOnItemDelete = null;
		GMTApplication.setOnItemDrop = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A progress dialog still showing on return means an upload was cut off. It is closed and
		// reported, and the file flag is reset so the next upload shows its first file's name. The
		// try swallows any error here.
		try {
			if (pd.isShowing()) {
				pd.dismiss();
				patternFileSendingCheck = false;
				Toast.makeText(Playlist.this,
						"Files sending fail! please send it again",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}

		// Reloads entries each resume. With exactly one entry the remove button is disabled and
		// dimmed (alpha 100 of 255), so the last entry cannot be removed with it.
		playList = myDB.getPlaylist();

		if (playList.size() == 1) {
			removeItem.setEnabled(false);
			removeItem.setAlpha(100);
		} else {
			removeItem.setEnabled(true);
			removeItem.setAlpha(255);
		}

		// The parallel lists are emptied before refilling; otherwise each resume would append
		// another copy of every entry.
		if (animISent.size() > 0) {
			animISent.clear();
		}
		if (animName.size() > 0) {
			animName.clear();
		}
		if (animTag.size() > 0) {
			animTag.clear();
		}

		if (animIds.size() > 0) {
			animIds.clear();
		}

		if (animGmt.size() > 0) {
			animGmt.clear();
		}

		if (animPlayback.size() > 0) {
			animPlayback.clear();
		}

		if (animGmt80.size() > 0) {
			animGmt80.clear();
		}
		if (animGmt160.size() > 0) {
			animGmt160.clear();
		}

		// Fills all eight lists in one pass, so index i in each refers to playList entry i; ids,
		// numbers and sent flags are kept as strings.
		for (int i = 0; i < playList.size(); i++) {
			EshowFile eshowFile = playList.get(i);
			Log.d("name_id", eshowFile.getName() + "_" + eshowFile.getId());
			animISent.add(String.valueOf(eshowFile.isSent()));
			animName.add(eshowFile.getName());
			animTag.add(eshowFile.getTag());
			animIds.add(String.valueOf(eshowFile.getId()));
			animGmt.add(String.valueOf(eshowFile.getGmtNo()));
			animPlayback.add(eshowFile.getPlayback());
			animGmt80.add(eshowFile.getGmt80());
			animGmt160.add(eshowFile.getGmt160());
		}

		// When the activity was not restored, the placeholder fragment added in onCreate is
		// replaced by a list fragment built from the freshly filled lists. Allowing state loss
		// keeps the commit from throwing if state was already saved.
		if (mSavedInstanceState == null) {

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.test_bed, getNewDslvFragment(), mTag)
					.commitAllowingStateLoss();
		}

		// Must follow the refill, since the playlist string is read from animGmt.
		updatePlayListToSend();
		// Register to melody smart messages
		melodySmartDevice.registerListener(bondingListener);

		// Registered here and removed in onPause, so device replies reach handleData only while
		// this screen is in front.
		melodySmartDevice.registerListener(this);
		melodySmartDevice.getDataService().registerListener(dataServiceListener);
		melodySmartDevice.getRemoteCommandsService().registerListener(remoteCommandsListener);
		super.onResume();

	}

	@Override
	protected void onPause() {
		// Removes the four listeners added in onResume.
		melodySmartDevice.getDataService().unregisterListener(dataServiceListener);
		melodySmartDevice.getRemoteCommandsService().unregisterListener(remoteCommandsListener);
		melodySmartDevice.unregisterListener(this);
		melodySmartDevice.unregisterListener(bondingListener);
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One progress dialog is created here and reused for every file upload; the user cannot
		// cancel it.
		pd = new ProgressDialog(Playlist.this);

		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setProgress(0);
		pd.setCancelable(false);
		pd.setTitle("Please wait while checking the file");
		pd.setMessage("Processing File...");
		patternFileSendingCheck = false;
		mSavedInstanceState = savedInstanceState;
		// Turns off StrictMode thread checks on this thread, so disk or network work there is not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setContentView(R.layout.activity_playlist);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// Get melodySmartDevice instance
		melodySmartDevice = MelodySmartDevice.getInstance();

		tinyDB = new TinyDB(Playlist.this);
		content = (RelativeLayout) findViewById(R.id.content);

		emptyPlaylistMsgTxtView = (TextView) findViewById(R.id.emptyPlaylistMsgTxtView);
		// Makes this screen the target of the list's delete and drop callbacks; onDestroy clears
		// them again.
		GMTApplication.setOnItemDelete = this;
		GMTApplication.setOnItemDrop = this;

		tinyDB = new TinyDB(this);
		isLights160 = tinyDB.getBoolean("isLights160");

		myDB = new MyDB(this);
		sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// First launch only. The default lists must be filled before saveEshowFilesData, which
		// writes them as the initial playlist; in the other order they would still be null. The
		// flag is then cleared, so the catalogue is seeded only once.
		if (sharedPreferences.getBoolean("isFirstTime", true)) {

			Log.d("isFirstTime", "true");

			tinyDB.putBoolean("isLights160", false);

			getDefaultPlaylist();
			getDefaultTags();
			getDefaultGmt();
			getDefaultIsSentList();
			getDefaultPlaybackList();
			getDefaultGmt80List();
			getDefaultGmt160List();

			saveEshowFilesData();

			editor.putBoolean("isFirstTime", false);
			editor.commit();
		} else {
			Log.d("isFirstTime", "false");
		}

		// Created after seeding and before onResume, which fills them.
		animName = new ArrayList<String>();
		animTag = new ArrayList<String>();
		animGmt = new ArrayList<String>();
		animISent = new ArrayList<String>();
		animIds = new ArrayList<String>();
		animPlayback = new ArrayList<Integer>();
		animGmt80 = new ArrayList<String>();
		animGmt160 = new ArrayList<String>();

		// A fresh start adds an empty placeholder fragment under mTag; onResume swaps it for the
		// real list.
		if (savedInstanceState == null) {

			getSupportFragmentManager().beginTransaction()
					.add(R.id.test_bed, new Fragment(), mTag)
					.commitAllowingStateLoss();
		}

		removeItem = (ImageView) findViewById(R.id.remove_item_imageView);
		removeItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Removes the row last picked through OnItemClickDelete, then clears the pick, so
				// a second press does nothing until another row is clicked.
				if (mdslv != null && deleteItemPosition > -1) {
					mdslv.removeItem(deleteItemPosition);
					mdslv = null;
					deleteItemPosition = -1;
				}
			}
		});

		sendToController = (ImageView) findViewById(R.id.send_to_controller);
		sendToController.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendingData();
			}
		});
		// At this point the parallel lists are still empty, so playlistToSend stays empty until
		// onResume rebuilds it.
		updatePlayListToSend();
	}

	private void updatePlayListToSend() {
		// Rebuilds playlistToSend from animGmt. For example, animGmt 3, 39, 43 gives "3,39,43".
		// With isLights160 each number is raised by one to give "4,40,44", which for the default
		// entries are the numbers in their second file names, such as 00004.gmt.
		isLights160 = tinyDB.getBoolean("isLights160");

		playlistToSend = "";

		playList = myDB.getPlaylist();

		// Only disables the remove button; onResume is what enables it again.
		if (playList.size() == 1) {
			removeItem.setEnabled(false);
			removeItem.setAlpha(100);
		}

		// The first number gets no leading comma. With isLights160 every value must parse as an
		// integer, or parseInt throws.
		for (int j = 0; j < animGmt.size(); j++) {
			if (j == 0) {

				if (isLights160) {
					playlistToSend = playlistToSend
							+ String.valueOf(Integer.parseInt(animGmt.get(j)) + 1);
				} else {
					playlistToSend = playlistToSend + String.valueOf(animGmt.get(j));
				}

			} else {

				if (isLights160) {

					playlistToSend = playlistToSend + "," + String.valueOf(Integer.parseInt(animGmt.get(j)) + 1);
				} else {

					playlistToSend = playlistToSend + "," + String.valueOf(animGmt.get(j));
				}

			}
		}

		Log.d("playlistToSend", playlistToSend);

	}

	public ArrayList<String> getDefaultPlaylist() {
		// Names of the 16 default entries. Index i lines up with the same index in the tag,
		// number, sent, playback and file lists below, and each name matches a catalogue entry
		// from saveEshowFilesData.
		defaultPlaylist = new ArrayList<String>();
		defaultPlaylist.add("Multi-Wipe");
		defaultPlaylist.add("Princess Cut");
		defaultPlaylist.add("Color Rain");
		defaultPlaylist.add("7 Color Spiral");
		defaultPlaylist.add("Fade To Color");
		defaultPlaylist.add("Green Sparkle");
		defaultPlaylist.add("Christmas Joy Pinwheel");
		defaultPlaylist.add("Spinning Blocks");
		defaultPlaylist.add("Christmas Lava Lamp");
		defaultPlaylist.add("Pixel Rainbow");
		defaultPlaylist.add("Spin Me Round");
		defaultPlaylist.add("Rebellious Rainbow");
		defaultPlaylist.add("Frozen");
		defaultPlaylist.add("Red");
		defaultPlaylist.add("Green");
		defaultPlaylist.add("Blue");

		return defaultPlaylist;
	}

	public ArrayList<String> getDefaultTags() {
		// Category of each default entry in the same order, which is why values such as Solid
		// Colors repeat.
		defaultTags = new ArrayList<String>();
		defaultTags.add("Transitions");
		defaultTags.add("Diamonds");
		defaultTags.add("Dots");
		defaultTags.add("Spirals");
		defaultTags.add("Fades");
		defaultTags.add("Sparkle");
		defaultTags.add("Pinwheel");
		defaultTags.add("Blocks");
		defaultTags.add("Other");
		defaultTags.add("Pixels");
		defaultTags.add("Scrolls");
		defaultTags.add("Gradient");
		defaultTags.add("Gradient");
		defaultTags.add("Solid Colors");
		defaultTags.add("Solid Colors");
		defaultTags.add("Solid Colors");

		return defaultTags;
	}

	public ArrayList<String> getDefaultGmt() {
		// Numbers of the default entries in the same order; each equals the number in the entry's
		// first file name, e.g. 3 and 00003.gmt.
		defaultGmtNo = new ArrayList<String>();
		defaultGmtNo.add("3");
		defaultGmtNo.add("39");
		defaultGmtNo.add("43");
		defaultGmtNo.add("53");
		defaultGmtNo.add("59");
		defaultGmtNo.add("69");
		defaultGmtNo.add("65");
		defaultGmtNo.add("81");
		defaultGmtNo.add("95");
		defaultGmtNo.add("115");
		defaultGmtNo.add("139");
		defaultGmtNo.add("119");
		defaultGmtNo.add("127");
		defaultGmtNo.add("143");
		defaultGmtNo.add("149");
		defaultGmtNo.add("151");

		return defaultGmtNo;
	}

	public ArrayList<String> getDefaultIsSentList() {
		// All 16 defaults start marked as sent.
		defaultIsSent = new ArrayList<String>();
		for (int i = 0; i < 16; i++) {
			defaultIsSent.add("true");
		}
		return defaultIsSent;
	}

	public ArrayList<Integer> getDefaultPlaybackList() {
		// Playback value 0 for each of the 16 defaults.
		defaultPlayback = new ArrayList<Integer>();
		for (int i = 0; i < 16; i++) {
			defaultPlayback.add(0);
		}

		return defaultPlayback;
	}

	public ArrayList<String> getDefaultGmt80List() {
		// First file of each default entry, with its number padded to five digits.
		defaultGmt80List = new ArrayList<String>();
		defaultGmt80List.add("00003.gmt");
		defaultGmt80List.add("00039.gmt");
		defaultGmt80List.add("00043.gmt");
		defaultGmt80List.add("00053.gmt");
		defaultGmt80List.add("00059.gmt");
		defaultGmt80List.add("00069.gmt");
		defaultGmt80List.add("00065.gmt");
		defaultGmt80List.add("00081.gmt");
		defaultGmt80List.add("00095.gmt");
		defaultGmt80List.add("00115.gmt");
		defaultGmt80List.add("00139.gmt");
		defaultGmt80List.add("00119.gmt");
		defaultGmt80List.add("00127.gmt");
		defaultGmt80List.add("00143.gmt");
		defaultGmt80List.add("00149.gmt");
		defaultGmt80List.add("00151.gmt");

		return defaultGmt80List;
	}

	public ArrayList<String> getDefaultGmt160List() {
		// Second file of each default entry, numbered one above the first, e.g. 00003.gmt pairs
		// with 00004.gmt.
		defaultGmt160List = new ArrayList<String>();
		defaultGmt160List.add("00004.gmt");
		defaultGmt160List.add("00040.gmt");
		defaultGmt160List.add("00044.gmt");
		defaultGmt160List.add("00054.gmt");
		defaultGmt160List.add("00060.gmt");
		defaultGmt160List.add("00070.gmt");
		defaultGmt160List.add("00066.gmt");
		defaultGmt160List.add("00082.gmt");
		defaultGmt160List.add("00096.gmt");
		defaultGmt160List.add("00116.gmt");
		defaultGmt160List.add("00140.gmt");
		defaultGmt160List.add("00120.gmt");
		defaultGmt160List.add("00128.gmt");
		defaultGmt160List.add("00144.gmt");
		defaultGmt160List.add("00150.gmt");
		defaultGmt160List.add("00152.gmt");

		return defaultGmt160List;
	}

	/**
	 * List settings copied onto every new list fragment and changed through the options dialogs.
	 */
	private int mNumHeaders = 0;

	private int mNumFooters = 0;
	private int mDragStartMode = DragSortController.ON_DRAG;
	private boolean mRemoveEnabled = true;
	private int mRemoveMode = DragSortController.CLICK_REMOVE;
	private boolean mSortEnabled = true;

	private boolean mDragEnabled = true;

	@Override
	public void onRemoveOkClick(int removeMode) {
		// The fragment is rebuilt only when the mode really changes, since the remove mode is
		// copied onto it at creation.
		if (removeMode != mRemoveMode) {
			mRemoveMode = removeMode;
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.test_bed, getNewDslvFragment(), mTag)
					.commit();

		}
	}

	@Override
	public void onDragOkClick(int dragStartMode) {
		// The drag start mode is set on the live controller, so no rebuild is needed; the field
		// keeps it for the next fragment built.
		mDragStartMode = dragStartMode;
		DSLVFragment f = (DSLVFragment) getSupportFragmentManager()
				.findFragmentByTag(mTag);
		f.getController().setDragInitMode(dragStartMode);
	}

	@Override
	public void onEnabledOkClick(boolean drag, boolean sort, boolean remove) {
		// Applies the three switches to the current list's controller and view without rebuilding;
		// the fields keep them for later fragments and dialogs.
		mSortEnabled = sort;
		mRemoveEnabled = remove;
		mDragEnabled = drag;

		DSLVFragment f = (DSLVFragment) getSupportFragmentManager()
				.findFragmentByTag(mTag);

		DragSortListView dslv = (DragSortListView) f.getListView();
		f.getController().setRemoveEnabled(remove);
		f.getController().setSortEnabled(sort);
		dslv.setDragEnabled(drag);

	}

	/**
	 * Tag under which the list fragment is added, replaced and looked up.
	 */
	private String mTag = "dslvTag";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the ones matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "Drag start mode");
		menu.add(0, 1, 0, "Remove mode");
		menu.add(0, 2, 0, "Drag, sort and remove");
		return true;
	}

	/**
	 * Each item opens its dialog with the list's current setting; the dialog's OK comes back to
	 * this activity's handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DialogFragment dialog;
		// Any id other than 0 and 1 opens the switches dialog.
		if (item.getItemId() == 0) {
			DragInitModeDialog dragInitModeDialog = new DragInitModeDialog(mDragStartMode);
			dragInitModeDialog.setDragOkListener(this);
			dialog = dragInitModeDialog;
		} else if (item.getItemId() == 1) {
			RemoveModeDialog removeModeDialog = new RemoveModeDialog(mRemoveMode);
			removeModeDialog.setRemoveOkListener(this);
			dialog = removeModeDialog;
		} else {
			EnablesDialog enablesDialog = new EnablesDialog(mDragEnabled, mSortEnabled, mRemoveEnabled);
			enablesDialog.setEnabledOkListener(this);
			dialog = enablesDialog;
		}
		dialog.show(getSupportFragmentManager(), "options");
		return true;
	}

	private Fragment getNewDslvFragment() {

		// Builds the list fragment from the current parallel lists and copies the list settings
		// onto it.
		DSLVFragmentClicks f = DSLVFragmentClicks
				.newInstance(mNumHeaders, mNumFooters, animName, animTag,
						animGmt, animISent, animIds, animPlayback,
						animGmt80, animGmt160);

		f.removeMode = mRemoveMode;

		f.removeEnabled = mRemoveEnabled;

		f.dragStartMode = mDragStartMode;
		f.sortEnabled = mSortEnabled;
		f.dragEnabled = mDragEnabled;

		return f;
	}

	@Override
	public void OnItemClickDelete(DragSortListView dragSortListView, int position) {
		// Only records the pick; the row is removed later, when the remove button is pressed.
		mdslv = dragSortListView;
		deleteItemPosition = position;
		Log.d("deleteItemPosition", String.valueOf(deleteItemPosition));
	}

	@Override
	public boolean OnItemDelete(String id) {
		// Deletes the entry with this id from the database and returns whether that worked; the
		// logs dump the parallel lists at that moment.
		Log.d("OnItemDelete", id);
		Log.d("gmts", animName.toString());
		Log.d("gmts", animTag.toString());
		Log.d("gmts", animGmt.toString());
		Log.d("gmts", animISent.toString());
		Log.d("gmts", animIds.toString());
		Log.d("gmts", animPlayback.toString());
		Log.d("gmts", animGmt80.toString());
		Log.d("gmts", animGmt160.toString());
		return myDB.deleteFromPlaylist(id);
	}

	@Override
	public void OnUpdatePlaylist(boolean isUpdate) {
		// Rebuilds the playlist string only when the caller reports a change.
		if (isUpdate) {
			updatePlayListToSend();
		}
	}

	@Override
	public void OnItemDrop(String toItem, String fromItem, int to, int from) {
		Log.d("toitem", toItem);
		Log.d("fromitem", fromItem);
		Log.d("toitem", String.valueOf(to));
		Log.d("fromitem", String.valueOf(from));
		// A drop clears any pending remove pick. It then replaces the stored playlist with the
		// order now held in the parallel lists: it deletes all rows and writes the lists back. If
		// the delete fails, nothing is written.
		mdslv = null;
		deleteItemPosition = -1;
		for (int i = 0; i < animName.size(); i++) {
			Log.d("name_id", animName + "_" + animIds);
		}

		if (myDB.deletePlaylist()) {
			if (myDB.updatePlaylist(animName, animTag, animGmt, animISent,
					animPlayback, animGmt80, animGmt160)) {
				Log.d("update", "true");
				// updatePlayListToSend reloads playList from the database, so the ids read below
				// come from the rewritten rows.
				updatePlayListToSend();
				// The rewrite gave the rows new ids; the list takes them so a later remove finds
				// its row.
				for (int i = 0; i < playList.size(); i++) {
					animIds.set(i, String.valueOf(playList.get(i).getId()));
				}
			} else {
				Log.d("update", "false");
			}

		} else {
			Log.d("delete", "false");
		}

	}

	private void saveEshowFilesData() {
		// Seeds the catalogue with one addEshowFile per effect, then writes the default playlist
		// from the default lists, which must be filled already. As in this first call, an entry's
		// number n goes with the files n and n+1 padded to five digits, e.g. 3 with 00003.gmt and
		// 00004.gmt.
		myDB.addEshowFile(new EshowFile("B48", "Transitions",
				"Spectrum Collide", "spectrum_collide", true, 0, 1, false,
				"00001.gmt", "00002.gmt"));
		myDB.addEshowFile(new EshowFile("B59", "Transitions", "Multi-Wipe",
				"multi_wipe", true, 0, 3, true, "00003.gmt",
				"00004.gmt"));
		myDB.addEshowFile(new EshowFile("B08", "Transitions",
				"Vertical Color Interleave", "vertical_color_interleave",
				false, 0, 5, false, "00005.gmt", "00006.gmt"));
		myDB.addEshowFile(new EshowFile("B16", "Transitions",
				"Horizontal Color Interleave", "horizontal_color_interleave",
				false, 0, 7, false, "00007.gmt", "00008.gmt"));
		myDB.addEshowFile(new EshowFile("B14", "Transitions",
				"Center Out Winding Fill", "center_out_winding", false, 0, 9,
				false, "00009.gmt", "00010.gmt"));
		myDB.addEshowFile(new EshowFile("A45", "Transitions", "Tri-Fill",
				"tri_fill", false, 0, 11, false, "00011.gmt",
				"00012.gmt"));
		myDB.addEshowFile(new EshowFile("A60", "Transitions", "Inward X",
				"inward_x", false, 0, 13, false, "00013.gmt",
				"00014.gmt"));
		myDB.addEshowFile(new EshowFile("B34", "Transitions",
				"Doing The Splits", "doing_the_splits", false, 0, 15, false,
				"00015.gmt", "00016.gmt"));
		myDB.addEshowFile(new EshowFile("B39", "Transitions",
				"Vertical Tri-Fill", "vertical_tri_fill", false, 0, 17, false,
				"00017.gmt", "00018.gmt"));
		myDB.addEshowFile(new EshowFile("B45", "Transitions",
				"Light Cycle Race", "light_cycle_race", false, 0, 19, false,
				"00019.gmt", "00020.gmt"));
		myDB.addEshowFile(new EshowFile("B44", "Transitions",
				"Random Color Lines", "random_color_lines", false, 0, 21,
				false, "00021.gmt", "00022.gmt"));
		myDB.addEshowFile(new EshowFile("B55", "Transitions",
				"Red > Green Crunch", "red_green_crunch", true, 0, 23, true,
				"00023.gmt", "00024.gmt"));
		myDB.addEshowFile(new EshowFile("B57", "Transitions",
				"Zig Zag Color Change", "zig_zag_color_change", false, 0, 25,
				false, "00025.gmt", "00026.gmt"));
		myDB.addEshowFile(new EshowFile("B58", "Transitions", "Zig Zag Drop",
				"zig_zag_drop", true, 80, 27, true, "00027.gmt", "00028.gmt"));
		myDB.addEshowFile(new EshowFile("A44", "Transitions",
				"Collide and Repel", "collide_and_repel", false, 80, 29, false,
				"00029.gmt", "00030.gmt"));
		myDB.addEshowFile(new EshowFile("A15", "Diamonds", "Jewel Drop",
				"jewel_drop", false, 160, 31, false, "00031.gmt",
				"00032.gmt"));
		myDB.addEshowFile(new EshowFile("B49", "Diamonds", "Random Cut",
				"random_cut", false, 0, 33, false, "00033.gmt",
				"00034.gmt"));
		myDB.addEshowFile(new EshowFile("B50", "Diamonds", "Girl Best Friend",
				"girls_best_friend", false, 0, 35, false, "00035.gmt",
				"00036.gmt"));
		myDB.addEshowFile(new EshowFile("B23", "Diamonds", "Diamond Spectrum",
				"diamond_spectrum", true, 0, 37, true, "00037.gmt",
				"00038.gmt"));
		myDB.addEshowFile(new EshowFile("B46", "Diamonds", "Princess Cut",
				"princess_cut", true, 0, 39, true, "00039.gmt",
				"00040.gmt"));
		myDB.addEshowFile(new EshowFile("A21", "Diamonds", "Diamond Illusion",
				"diamond_illusion", false, 160, 183, false, "00183.gmt",
				"00184.gmt"));
		myDB.addEshowFile(new EshowFile("A37", "Diamonds",
				"Pastel Diamond Illusion", "pastel_diamond_illusion", false,
				160, 185, false, "00185.gmt", "00186.gmt"));
		myDB.addEshowFile(new EshowFile("B02", "Dots", "Falling Snow",
				"falling_snow", true, 0, 41, true, "00041.gmt",
				"00042.gmt"));
		myDB.addEshowFile(new EshowFile("B07", "Dots", "Color Rain",
				"color_rain", true, 0, 43, true, "00043.gmt",
				"00044.gmt"));
		myDB.addEshowFile(new EshowFile("B04", "Dots", "Color Drops",
				"color_drops", true, 0, 45, true, "00045.gmt",
				"00046.gmt"));
		myDB.addEshowFile(new EshowFile("B56", "Dots", "Criss Cross Dots",
				"criss_cross_dots", false, 0, 47, false, "00047.gmt",
				"00048.gmt"));
		myDB.addEshowFile(new EshowFile("B13", "Dots", "Horizontal Spinning Dots",
				"horizontal_spinning_dots", false, 0, 49, false, "00049.gmt",
				"00050.gmt"));
		myDB.addEshowFile(new EshowFile("B20", "Dots", "Snowbank",
				"snowbank", false, 0, 51, false, "00051.gmt",
				"00052.gmt"));
		myDB.addEshowFile(new EshowFile("B06", "Spirals", "7 Color Spiral",
				"seven_color_spiral", true, 0, 53, true, "00053.gmt",
				"00054.gmt"));
		myDB.addEshowFile(new EshowFile("B52", "Spirals", "Blended Color Spiral",
				"blended_color_spiral", false, 0, 55, false, "00055.gmt",
				"00056.gmt"));
		myDB.addEshowFile(new EshowFile("B36", "Spirals", "Candy Cane Spiral",
				"candy_cane_spiral", false, 0, 57, false, "00057.gmt",
				"00058.gmt"));

		myDB.addEshowFile(new EshowFile("A06", "Spirals",
				"Red and Green Spiral", "red_and_green_spiral", false, 0, 157,
				false, "00157.gmt", "00158.gmt"));
		myDB.addEshowFile(new EshowFile("A07", "Spirals",
				"Blue and White Spiral", "blue_and_white_spiral", false, 0,
				159, false, "00159.gmt", "00160.gmt"));
		myDB.addEshowFile(new EshowFile("A08", "Spirals",
				"Green and White Spiral", "green_and_white_spiral", false, 0,
				161, false, "00161.gmt", "00162.gmt"));
		myDB.addEshowFile(new EshowFile("A09", "Spirals",
				"Blue and Green Spiral", "blue_and_green_spiral", false, 0,
				163, false, "00163.gmt", "00164.gmt"));
		myDB.addEshowFile(new EshowFile("A10", "Spirals",
				"Blue and Yellow Spiral", "blue_and_yellow_spiral", false, 0,
				165, false, "00165.gmt", "00166.gmt"));
		myDB.addEshowFile(new EshowFile("A52", "Spirals",
				"Purple and Yellow Spiral", "purple_and_yellow_spiral", false,
				0, 167, false, "00167.gmt", "00168.gmt"));
		myDB.addEshowFile(new EshowFile("A51", "Spirals",
				"Red White Blue Spiral", "red_white_blue_spiral", false, 0,
				169, false, "00169.gmt", "00170.gmt"));

		myDB.addEshowFile(new EshowFile("A22", "Spirals",
				"Moving Pastel Spiral", "moving_pasta_spiral", false, 0, 171,
				false, "00171.gmt", "00172.gmt"));
		myDB.addEshowFile(new EshowFile("A24", "Spirals",
				"Fire and Blue Ice Spiral", "fire_and_blue_ice_spiral", false,
				0, 173, false, "00173.gmt", "00174.gmt"));
		myDB.addEshowFile(new EshowFile("A53", "Spirals",
				"Changing Seasons Spiral", "changing_seasons_spirals", false,
				0, 175, false, "00175.gmt", "00176.gmt"));
		myDB.addEshowFile(new EshowFile("A23", "Spirals",
				"Yellow Twist on Red", "yellow_twist_on_red", false, 0, 177,
				false, "00177.gmt", "00178.gmt"));
		myDB.addEshowFile(new EshowFile("A38", "Spirals", "Christmas Twist",
				"christmas_twist", false, 0, 179, false, "00179.gmt",
				"00180.gmt"));
		myDB.addEshowFile(new EshowFile("A39", "Spirals",
				"Color Me Pink Twist", "color_me_pink_twist", false, 0, 181,
				false, "00181.gmt", "00182.gmt"));
		myDB.addEshowFile(new EshowFile("B22", "Fades", "Fade To Color",
				"fade_to_color", true, 0, 59, true, "00059.gmt",
				"00060.gmt"));
		myDB.addEshowFile(new EshowFile("B01", "Fades",
				"Red Wipe to Green Fade", "red_wipe_to_green_fade", false, 0,
				61, false, "00061.gmt", "00062.gmt"));
		myDB.addEshowFile(new EshowFile("B31", "Fades", "Pastel Wash",
				"pastal_wash", false, 0, 63, false, "00063.gmt",
				"00064.gmt"));

		myDB.addEshowFile(new EshowFile("B10", "Pinwheel",
				"Christmas Joy Pinwheel", "christmas_joy_pinwheel", true, 0,
				65, true, "00065.gmt", "00066.gmt"));
		myDB.addEshowFile(new EshowFile("A25", "Pinwheel",
				"Welcome to Fall Pinwheel", "welcome_to_fall_pinwheel", false,
				0, 187, false, "00187.gmt", "00188.gmt"));

		myDB.addEshowFile(new EshowFile("B12", "Sparkle", "Green Sparkle",
				"green_sparkle", false, 0, 69, false, "00069.gmt",
				"00070.gmt"));
		myDB.addEshowFile(new EshowFile("B24", "Sparkle", "Color Sparkle",
				"color_sparkle", false, 0, 71, false, "00071.gmt",
				"00072.gmt"));
		myDB.addEshowFile(new EshowFile("B27", "Sparkle", "Blue Sparkle",
				"blue_sparkle", false, 0, 73, false, "00073.gmt",
				"00074.gmt"));
		myDB.addEshowFile(new EshowFile("B42", "Sparkle", "Red Sparkle",
				"red_sparkle", false, 0, 75, false, "00075.gmt",
				"00076.gmt"));

		myDB.addEshowFile(new EshowFile("B25", "Blocks", "Zig Zag Blocks",
				"zig_zag_blocks", false, 0, 77, false, "00077.gmt",
				"00078.gmt"));
		myDB.addEshowFile(new EshowFile("B26", "Blocks", "Ping Pong Blocks",
				"ping_pong_blocks", false, 0, 79, false, "00079.gmt",
				"00080.gmt"));
		myDB.addEshowFile(new EshowFile("B37", "Blocks", "Spinning Blocks",
				"spinning_blocks", true, 0, 81, true, "00081.gmt",
				"00082.gmt"));
		myDB.addEshowFile(new EshowFile("B40", "Blocks", "Crazy Blocks",
				"crazy_blocks", false, 160, 83, false, "00083.gmt",
				"00084.gmt"));
		myDB.addEshowFile(new EshowFile("B41", "Blocks", "Elevator Blocks",
				"elevator_blocks", false, 0, 85, false, "00085.gmt",
				"00086.gmt"));
		myDB.addEshowFile(new EshowFile("B43", "Blocks",
				"Random Pastel Blocks", "random_pastal_blocks", false, 0, 87,
				false, "00087.gmt", "00088.gmt"));
		myDB.addEshowFile(new EshowFile("B60", "Blocks", "Video Game",
				"video_game", false, 160, 89, false, "00089.gmt",
				"00090.gmt"));

		myDB.addEshowFile(new EshowFile("B11", "Other", "3D Spinning Ring",
				"three_d_spinning_ring", false, 0, 91, false, "00091.gmt",
				"00092.gmt"));
		myDB.addEshowFile(new EshowFile("B09", "Other", "Fireworks",
				"fireworks", false, 160, 93, false, "00093.gmt",
				"00094.gmt"));
		myDB.addEshowFile(new EshowFile("B18", "Other", "Christmas Lava Lamp",
				"christmas_lava_lamp", true, 0, 95, true, "00095.gmt",
				"00096.gmt"));
		myDB.addEshowFile(new EshowFile("B33", "Other", "Red Lava Lamp",
				"red_lava_lamp", true, 0, 97, true, "00097.gmt",
				"00098.gmt"));
		myDB.addEshowFile(new EshowFile("B38", "Other", "Scanned",
				"you_have_been_scanned", false, 0, 99, false, "00099.gmt",
				"00100.gmt"));
		myDB.addEshowFile(new EshowFile("A36", "Other", "Pulse Scan",
				"pulse scan", false, 0, 189, false, "00189.gmt",
				"00190.gmt"));
		myDB.addEshowFile(new EshowFile("B47", "Other", "Alert", "alert",
				false, 0, 101, false, "00101.gmt", "00102.gmt"));
		myDB.addEshowFile(new EshowFile("B03", "Other", "Moving Paint",
				"moving_paint", false, 0, 103, false, "00103.gmt",
				"00104.gmt"));
		myDB.addEshowFile(new EshowFile("A30", "Other", "Spotlights",
				"spotlights", false, 0, 105, false, "00105.gmt",
				"00106.gmt"));
		myDB.addEshowFile(new EshowFile("B54", "Other", "Candles",
				"flickering_candeles", false, 0, 107, false, "00107.gmt",
				"00108.gmt"));
		myDB.addEshowFile(new EshowFile("A54", "Other", "Fireplace",
				"fireplace", false, 0, 193, false, "00193.gmt",
				"00194.gmt"));

		myDB.addEshowFile(new EshowFile("B15", "Pixels", "Filler Up",
				"filler_up", true, 0, 109, true, "00109.gmt",
				"00110.gmt"));
		myDB.addEshowFile(new EshowFile("B29", "Pixels", "The Drop",
				"the_drop", false, 0, 111, false, "00111.gmt",
				"00112.gmt"));
		myDB.addEshowFile(new EshowFile("B30", "Pixels", "Give and Take",
				"give_and_take", false, 0, 113, false, "00113.gmt",
				"00114.gmt"));
		myDB.addEshowFile(new EshowFile("B05", "Pixels", "Pixel Rainbow",
				"pixel_rainbow", true, 0, 115, true, "00115.gmt",
				"00116.gmt"));
		myDB.addEshowFile(new EshowFile("A59", "Pixels", "Color Twinkle",
				"color_twinkle", false, 0, 117, false, "00117.gmt",
				"00118.gmt"));

		myDB.addEshowFile(new EshowFile("B53", "Gradient", "Rebellious Rainbow",
				"rebellious_rainbow", true, 0, 119, true, "00119.gmt",
				"00120.gmt"));
		myDB.addEshowFile(new EshowFile("A57", "Gradient", "Heat Wave",
				"heat_wave", false, 0, 121, false, "00121.gmt",
				"00122.gmt"));
		myDB.addEshowFile(new EshowFile("A13", "Gradient", "Blue > White Fade",
				"blue_white_fade", false, 0, 123, false, "00123.gmt",
				"00124.gmt"));
		myDB.addEshowFile(new EshowFile("A28", "Gradient", "White > Green Fade",
				"white_green_fade", false, 0, 125, false, "00125.gmt",
				"00126.gmt"));
		myDB.addEshowFile(new EshowFile("A43", "Gradient", "Frozen",
				"frozen", true, 0, 127, true, "00127.gmt",
				"00128.gmt"));
		myDB.addEshowFile(new EshowFile("A58", "Gradient", "Warming Up",
				"wearing_up", false, 0, 129, false, "00129.gmt",
				"00130.gmt"));
		myDB.addEshowFile(new EshowFile("A14", "Gradient", "Easter Pastel",
				"easter_pastel", false, 0, 131, false, "00131.gmt",
				"00132.gmt"));
		myDB.addEshowFile(new EshowFile("A29", "Gradient", "White > Red Fade",
				"white_red_fade", false, 0, 133, false, "00133.gmt",
				"00134.gmt"));

		myDB.addEshowFile(new EshowFile("B51", "Scrolls",
				"Never Ending Candy Cane", "never_ending_candy_cane", false,
				0, 135, false, "00135.gmt", "00136.gmt"));
		myDB.addEshowFile(new EshowFile("B19", "Scrolls", "Moving Prism",
				"moving_prism", false, 0, 137, false, "00137.gmt",
				"00138.gmt"));
		myDB.addEshowFile(new EshowFile("B21", "Scrolls", "Spin Me Round",
				"spin_me_round", true, 0, 139, true, "00139.gmt",
				"00140.gmt"));
		myDB.addEshowFile(new EshowFile("B17", "Scrolls", "Moving On Up",
				"moving_on_up", false, 0, 141, false, "00141.gmt",
				"00142.gmt"));
		myDB.addEshowFile(new EshowFile("A40", "Scrolls", "Rainbow Scroll",
				"rainbow_scroll", false, 0, 191, false, "00191.gmt",
				"00192.gmt"));

		myDB.addEshowFile(new EshowFile("A11", "Solid Colors", "Red", "red",
				true, 0, 143, true, "00143.gmt", "00144.gmt"));
		myDB.addEshowFile(new EshowFile("A26", "Solid Colors", "Orange",
				"orange", false, 0, 145, false, "00145.gmt",
				"00146.gmt"));
		myDB.addEshowFile(new EshowFile("A41", "Solid Colors", "Yellow",
				"yellow", false, 0, 147, false, "00147.gmt",
				"00148.gmt"));
		myDB.addEshowFile(new EshowFile("A56", "Solid Colors", "Green",
				"green", true, 0, 149, true, "00149.gmt", "00150.gmt"));
		myDB.addEshowFile(new EshowFile("A12", "Solid Colors", "Blue", "blue",
				true, 0, 151, true, "00151.gmt", "00152.gmt"));
		myDB.addEshowFile(new EshowFile("A27", "Solid Colors", "Purple",
				"purple", false, 0, 153, false, "00153.gmt",
				"00154.gmt"));
		myDB.addEshowFile(new EshowFile("A42", "Solid Colors", "White",
				"white", false, 0, 155, false, "00155.gmt",
				"00156.gmt"));

		// update playlist at first installation

		myDB.updatePlaylist(defaultPlaylist, defaultTags, defaultGmtNo,
				defaultIsSent, defaultPlayback, defaultGmt80List,
				defaultGmt160List);
	}

	/**
	 * Handles each reply from the controller according to ble_state. Replies are matched by
	 * prefix, and each state acts only on the prefixes listed for it; anything else is logged or
	 * ignored. Every upload phase follows one pattern: a start reply sends the first packet, each
	 * RSP_PACKETOK sends the next, RSP_PACKETBAD resends the last, and a SENT or RSP_TRANSFERFAIL
	 * reply ends the phase.
	 */
	private void handleData(byte[] data) {

		if (data != null) {

			// Decoded with the platform default charset.
			String datastring = new String(data);

			switch (ble_state) {
			// Between uploads: picks the next step of the send sequence from the reply.
			case IDLE: {

				// The current entry's file is already on the controller, so the check moves on to
				// the next entry.
				if (datastring.startsWith("RSP_PATTERN YES")) {
					Log.e("PATTERN IN SDCARD",
							"" + ep.get(epPatternCheck).getName()
									+ " is in the card");

					CheckingPattern();

				} else if (datastring.startsWith("RSP_PATTERN NO")) {
					Log.e("PATTERN IN SDCARD", ""
							+ ep.get(epPatternCheck).getName()
							+ " is NOT in the card");

					AssetManager assManager = Playlist.this.getApplicationContext()
							.getAssets();
					try {

						// Collects the root assets whose names equal the entry's first or second
						// file name. Keys count up from 0 in the order the asset list returns
						// them, and SendPattern then uploads key 0 and later key 1.
						String[] filelist = assManager.list("");

						int i = 0;
						fileToSend = new HashMap<Integer, InputStream>();
						gmtToSend = new HashMap<Integer, EshowFile>();

						for (String filename : filelist) {
							if (filename.equals(ep.get(epPatternCheck)
									.getGmt80())
									|| filename.equals(ep.get(epPatternCheck)
											.getGmt160())) {
								fileToSend.put(i,
										assManager.open(filename));
								gmtToSend.put(i, ep.get(epPatternCheck));
								i++;
							}
						}
						SendPattern();

					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(Playlist.this, e.toString(),
								Toast.LENGTH_LONG).show();

					}

				} else if (datastring.startsWith("BEGIN_PLAYLIST")) {
					// The controller accepted SEND_PLST: switch to playlist state and send the
					// first 20 bytes.
					ble_state = BleStatePlaylist.SENDING_PLAYLIST;
					sendPacket(encbuffer, 20);
					Log.d("PLAYLISTSTEPS", "Begin Playlist");

				} else if (datastring.startsWith("BEGIN_PATTERN")) {
					// The controller accepted SPTN: send the first 100-byte packet. isTrsReady is
					// cleared here and set again only when the entry's first file finishes.
					ble_state = BleStatePlaylist.SENDING_PATTERN;
					Log.d("firmware_test", "BEGIN PATTERN");
					isTrsReady = false;
					sendPacket(encbuffer, TRS_BUFFER_SIZE);

				} else if (datastring.startsWith("RSP_PASSOK")) {
					// Nothing to do while idle
				} else if (datastring.startsWith("RSP_VERSION")) {
					ble_state = BleStatePlaylist.IDLE;
					Log.d("PLAYLISTSTEPS", "Response Version");

					// Example: the reply "RSP_VERSION 1_2" splits into "1" and "2", which make
					// 1002. Firmware asset names are reduced the same way, so both sides compare
					// by major, then minor part.
					String[] ver_num = datastring.split(" ")[1].split("_");
					int response_version = Integer.parseInt(ver_num[0]) * 1000
							+ Integer.parseInt(ver_num[1]);
					AssetManager assManager = getApplicationContext()
							.getAssets();
					try {

						// Looks at each root asset whose name contains gtb in any case and keeps
						// the highest version, with a stream opened on it.
						String[] filelist = assManager.list("");
						int firmware_version;
						String[] firmware;
						String firmware_name;
						for (String filename : filelist) {

							if (filename.toLowerCase().contains("gtb")) {
								firmware_name = filename;
								// Example: an asset named "2_5.gtb" gives the parts 2 and 5 and
								// the number 2005.
								firmware = firmware_name.split("\\.")[0]
										.split("_");
								firmware_version = Integer.parseInt(firmware[0]) * 1000
										+ Integer.parseInt(firmware[1]);
								if (firmware_version > new_firmware_version) {
									new_firmware_version = firmware_version;
									new_firmware[0] = Integer
											.parseInt(firmware[0]);
									new_firmware[1] = Integer
											.parseInt(firmware[1]);
									firmwareStream = assManager.open(filename);
								}
							}
						}

						// An upload starts only when an asset is newer than the controller's
						// version; otherwise, or when there is no asset, the entry checks start.
						if (new_firmware_version != -1) {
							if (response_version < new_firmware_version) {
								// The firmware is packed and escaped first, so SVER announces the
								// escaped length held in transfer_size.
								makePackets(firmwareStream, true);
								Log.d("PLAYLISTSTEPS", "SVER COMMAND");

								melodySmartDevice.getDataService().send(
										("SVER " + transfer_size + " "
												+ new_firmware[0] + "_"
												+ new_firmware[1]).getBytes());

							} else {

								CheckingPattern();
							}

						}

						else {

							CheckingPattern();
						}

					} catch (IOException e) {
						e.printStackTrace();

					}
				} else if (datastring.startsWith("BEGIN_VERSION")) {
					// The controller accepted SVER: switch to version state and send the first
					// 100-byte packet.
					isTrsReady = false;
					ble_state = BleStatePlaylist.SENDING_VERSION;
					sendPacket(encbuffer, TRS_BUFFER_SIZE);
				}

				else if (datastring.startsWith("RSP_READY")) {
					// Follows the TRS command sent when an upload ends. After an entry's first
					// file isTrsReady is true, so the second file goes next. Otherwise the entry
					// is finished, the file counter is reset and the next entry is checked. After
					// a firmware upload isTrsReady is false, so this reply also starts the entry
					// checks.
					if (isTrsReady) {
						isTrsReady = false;
						SendPattern();
						Log.e("Trs 1", isTrsReady + " ");
					} else {

						ble_state = BleStatePlaylist.IDLE;
						Log.e("Trs 2", isTrsReady + " ");
						epPatternSendCount = -1;
						CheckingPattern();
					}

				}
				else {
					// Any other reply only closes the connecting dialog.
					if (connectingDialog.isShowing()) {
						connectingDialog.cancel();
					}
				}
			}
				break;

			case SENDING_PASSWORD: {
				// The accepted password closes the connecting dialog and requests the version;
				// other replies are ignored in this state.
				if (datastring.startsWith("RSP_PASSOK")) {
					ble_state = BleStatePlaylist.IDLE;
					runOnUiThread(new Runnable() {
						public void run() {
							if (connectingDialog.isShowing()) {
								connectingDialog.dismiss();
							}
						}
					});
					melodySmartDevice.getDataService().send("REQ_VERSION".getBytes());
				}
			}
				break;

			case SENDING_PATTERN: {

				Log.d("RESPONSE PACKET", datastring);

				if (datastring.startsWith("RSP_PACKETOK")) {

					// Draws progress on the UI thread as transfer_i out of transfer_size. The
					// title names the current entry and the message names the file being sent,
					// chosen by patternFileSendingCheck.
					Playlist.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							pd.show();
							pd.setMax(transfer_size);
							pd.setProgress(transfer_i);
							if (!patternFileSendingCheck) {
								pd.setTitle("Please wait while sending "
										+ gmtToSend.get(epPatternSendCount)
										.getName());
								pd.setMessage("Sending file "
										+ gmtToSend.get(epPatternSendCount)
										.getGmt80());
							} else {
								pd.setTitle("Please wait while sending "
										+ gmtToSend.get(epPatternSendCount)
										.getName());
								pd.setMessage("Sending File "
										+ gmtToSend.get(epPatternSendCount)
										.getGmt160());
							}

							// Example: transfer_i 300 of transfer_size 1200 gives 25, kept if
							// above the highest so far.
							if ((transfer_i * 100 / transfer_size) > prevpercent) {
								prevpercent = (transfer_i * 100 / transfer_size);
							}
						}
					});
					// The packet goes out right after posting the dialog update, without waiting
					// for it.
					ble_state = BleStatePlaylist.SENDING_PATTERN;
					sendPacket(encbuffer, TRS_BUFFER_SIZE);
				} else if (datastring.startsWith("RSP_PACKETBAD")) {
					resendPacket();
				} else if (datastring.startsWith("RSP_PATTERNSENT")) {
					// Flips the flag so the next upload's dialog shows the other file name, and
					// resets the dialog.
					Playlist.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!patternFileSendingCheck) {
								patternFileSendingCheck = true;

							} else if (patternFileSendingCheck) {
								patternFileSendingCheck = false;
							}

							pd.setProgress(0);
							pd.dismiss();

						}
					});
					// Back to idle with a TRS command; a following RSP_READY is handled in the
					// idle branch using the isTrsReady value set below.
					ble_state = BleStatePlaylist.IDLE;

					melodySmartDevice.getRemoteCommandsService().send("TRS");
					try {
						Thread.sleep(10);

						// After the first file (count 0) the entry still has a second one to send.
						if (epPatternSendCount == 0) {
							isTrsReady = true;
						} else {
							isTrsReady = false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} else if (datastring.startsWith("RSP_READY")) {
					Log.e("RSP READY", "READY");
				} else if (datastring.startsWith("RSP_TRANSFERFAIL")) {

					// A failed file ends this upload: back to idle state, a TRS command, and a
					// message asking to retry.
					if (connectingDialog.isShowing()) {
						connectingDialog.cancel();
					}
					ble_state = BleStatePlaylist.IDLE;
					melodySmartDevice.getRemoteCommandsService().send("TRS");
					Playlist.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pd.dismiss();

							Toast.makeText(Playlist.this,
									"Failed to Send Effect file."
											+ " Please Try again!",
									Toast.LENGTH_SHORT).show();

						}
					});
				} else {
					Log.d("RESPONSE PACKET", datastring + " not valid command");
				}
			}

				break;

			case SENDING_VERSION: {

				// Firmware goes out 100 bytes at a time; progress is tracked here but not shown.
				if (datastring.startsWith("RSP_PACKETOK")) {
					if ((transfer_i * 100 / transfer_size) > prevpercent) {
						prevpercent = (transfer_i * 100 / transfer_size);
					}
					sendPacket(encbuffer, TRS_BUFFER_SIZE);
					Log.d("PLAYLISTSTEPS", "RSP_PACKETOK");

				} else if (datastring.startsWith("RSP_PACKETBAD")) {
					resendPacket();
				} else if (datastring.startsWith("RSP_VERSIONSENT")) {

					Log.d("PLAYLISTSTEPS", "RSP_VERSIONSENT");
					Log.d("firmware_test", "version sent");

					ble_state = BleStatePlaylist.IDLE;
					// Activate RemoteCommands for TRS
					melodySmartDevice.getRemoteCommandsService().send("TRS");

				} else if (datastring.startsWith("RSP_TRANSFERFAIL")) {

					ble_state = BleStatePlaylist.IDLE;
					// Activate RemoteCommands for TRS
					melodySmartDevice.getRemoteCommandsService().send("TRS");
				}
			}
				break;

			case SENDING_PLAYLIST:

				// Playlist packets are 20 bytes each.
				if (datastring.startsWith("RSP_PACKETOK")) {

					if ((transfer_i * 100 / transfer_size) > prevpercent) {
						prevpercent = (transfer_i * 100 / transfer_size);
					}
					sendPacket(encbuffer, 20);
				} else if (datastring.startsWith("RSP_PACKETBAD")) {
					resendPacket();
				} else if (datastring.startsWith("RSP_PLAYLISTSENT")) {

					// The success message and the reset of epPatternCheck run on the main thread
					// through handler.
					handler.post(new Runnable() {

						@Override
						public void run() {
							alert("Playlist has been sent successfully.");

							epPatternCheck = -1;

						}
					});

					// The wake lock taken in sendingData is released here or when the send
					// cannot go on.
					wakeLock.release();

				} else if (datastring.startsWith("RSP_TRANSFERFAIL")) {
					wakeLock.release();
					handler.post(new Runnable() {

						@Override
						public void run() {

							alert("There was an error in sending the playlist. Kindly retry.");

						}
					});

				}

				break;

			default:
				break;
			}

		}

	}

	private void sendPacket(byte[] msg, int pktsize) {

		// Sends the slice of msg that starts at transfer_i and holds pktsize bytes, keeps a copy
		// for resendPacket, and advances transfer_i by pktsize. Example: 250 escaped bytes in
		// 100-byte packets go out as 0-99, 100-199 and 200-299, the last with 50 data bytes and 50
		// zeros from the padded tail.
		packetbuffer = Arrays.copyOfRange(msg, transfer_i, transfer_i + pktsize);

		melodySmartDevice.getDataService().send(packetbuffer);
		savebuffer = Arrays.copyOfRange(msg, transfer_i, transfer_i + pktsize);
		transfer_i += pktsize;

	}

	private void resendPacket() {
		// Sends the saved packet again without moving transfer_i, so the next RSP_PACKETOK goes on
		// after it.
		melodySmartDevice.getDataService().send(savebuffer);
	}

	private void makePackets(InputStream inputStream, Boolean isbinary) {
		// Loads the data to upload into encbuffer and resets transfer_i to 0, so it must run
		// before the first sendPacket of a phase. With isbinary false the stream argument is
		// ignored, and playlistToSend is used as UTF-8 bytes without escaping. With true the
		// stream is read to its end to find its size, then reset and read again.
		byte[] bytes;

		int enccount = 0;
		webinput = inputStream;

		try {
			if (!isbinary) {

				bytes = playlistToSend.getBytes(Charset.forName("UTF-8"));

				InputStream is = new ByteArrayInputStream(
						playlistToSend.getBytes(Charset.forName("UTF-8")));
				transfer_size = bytes.length;

				webinput = is;
			} else {

				int bytesRead, size = 1024;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[size];
				try {
					while ((bytesRead = webinput.read(buf, 0, buf.length)) != -1) {
						bos.write(buf, 0, bytesRead);

					}

				} catch (IOException e) {
					e.printStackTrace();
				}

				// transfer_size holds the raw length here and becomes the escaped length further
				// down.
				transfer_size = bos.toByteArray().length;

			}

		} catch (Exception e) {
			return;
		}

		Log.e("transfer size 1", String.valueOf(transfer_size));

		webbuffer = new byte[transfer_size];
		webj = 0;

		// The binary stream was consumed while measuring its size
		if (isbinary) {
			try {
				webinput.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		while (webj < transfer_size) {
			try {
				webj += webinput.read(webbuffer, webj, transfer_size - webj);
			} catch (Exception e) {
				break;
			}
		}

		// A failed read leaves nothing to encode
		if (webj < transfer_size) {
			return;
		}

		if (isbinary) {
			// Each CR, LF or '/' byte takes two bytes once escaped, so the count is how much the
			// data grows.
			for (int i = 0; i < webj; i++)
				if (webbuffer[i] == 0x0D || webbuffer[i] == 0x0A
						|| webbuffer[i] == 0x2F)
					enccount++;
		}

		Log.e("transfer_i", String.valueOf(transfer_i) + " ");

		Log.e("transfer_size", String.valueOf(transfer_size) + " ");
		Log.e("encbuffer", String.valueOf(encbuffer) + " ");

		transfer_i = 0;
		// Example: raw bytes 0x41, 0x0D, 0x2F give enccount 2 and transfer_size 5, encoded as
		// 0x41, '/', 'r', '/', '/'.
		transfer_size = webj + enccount;
		// The extra TRS_BUFFER_SIZE bytes stay zero and pad the final packet.
		encbuffer = new byte[webj + enccount + TRS_BUFFER_SIZE];

		// Binary data escapes CR, LF and '/' as "/r", "/n" and "//"
		int i = 0;
		int j = 0;
		while (i < webj) {
			if (isbinary && webbuffer[i] == 0x0D) {
				encbuffer[j++] = 0x2F;
				encbuffer[j++] = 0x72;
			} else if (isbinary && webbuffer[i] == 0x0A) {
				encbuffer[j++] = 0x2F;
				encbuffer[j++] = 0x6E;
			} else if (isbinary && webbuffer[i] == 0x2F) {
				encbuffer[j++] = 0x2F;
				encbuffer[j++] = 0x2F;
			} else
				encbuffer[j++] = webbuffer[i];
			i++;
		}
		// Progress starts from 0 again for the new upload.
		prevpercent = 0;

	}

	// Scanning

	@Override
	public void onMelodyScan(boolean isDevicePresent) {

		// If a device is found, connects to the address in GMTApplication.gMTDevice, and the data
		// service's onConnected then sends the password. If none is found, the send ends: the
		// dialog closes, the wake lock is released and the retry dialog opens.
		if (isDevicePresent) {
			try {
				// Connect to the discovered device
				melodySmartDevice.connect(GMTApplication.gMTDevice.getAddress());
			} catch (Exception e) {
				Toast.makeText(Playlist.this, e.getMessage(), Toast.LENGTH_LONG)
						.show();
			}
		} else {

			if (connectingDialog.isShowing()) {
				connectingDialog.cancel();
			}
			Toast.makeText(Playlist.this, "device not present.",
					Toast.LENGTH_LONG).show();
			wakeLock.release();
			dialogConnect();

		}

	}

	private void dialogConnect() {
		// Offers a retry only while no device is known; Continue starts a whole new send.
		if (GMTApplication.gMTDevice == null) {
			Log.d("STEPS", "step2");
			sendPatternDialog = new Dialog(Playlist.this);

			sendPatternDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			sendPatternDialog.setCancelable(false);
			sendPatternDialog.setTitle("SEND FILE");
			sendPatternDialog.setContentView(R.layout.dialog_connect);
			Button cntinuBtn = (Button) sendPatternDialog
					.findViewById(R.id.continueButton);
			cntinuBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendingData();
					sendPatternDialog.cancel();

				}
			});
			sendPatternDialog.show();

		}
	}

	@Override
	public void onDeviceConnected() {
		// Connection with the remote device established
		Playlist.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Update state
				connectingDialog.setMessage("Discovering MelodySmart service...");
				// Marks the device as connected for the rest of the app.
				GMTApplication.isDeviceConnect = true;

			}
		});

	}

	@Override
	public void onDeviceDisconnected() {
		// Connection with a remote device ended
		Playlist.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (connectingDialog.isShowing()) {
					connectingDialog.cancel();
				}

				// Clearing the global device makes the next send scan again instead of sending the
				// password at once. The wake lock is released only if a send has taken one.
				GMTApplication.gMTDevice = null;
				GMTApplication.isDevicePresent = false;
				GMTApplication.isDeviceConnect = false;
				if (wakeLock != null) {
					wakeLock.release();
				}

				Toast.makeText(Playlist.this, "Disconnected from the device.",
						Toast.LENGTH_LONG).show();

			}
		});

	}

	@Override
	public void onOtauAvailable() {
	}

	@Override
	public void onOtauRecovery() {
	}

	/**
	 * Shows a wait dialog that cannot be cancelled while bonding. On failure it shows an error
	 * whose Done button closes this screen.
	 */
	private BondingListener bondingListener = new BondingListener() {

		@Override
		public void onBondingFinished(boolean bonded) {
			if (bondingAlert != null && bondingAlert.isShowing()) {
				bondingAlert.dismiss();
			}
			if (!bonded) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Playlist.this);
				builder.setTitle("Error");
				builder.setMessage("Melody Smart couldn't bond to your phone. Please check it was not previously bonded either on the Android Bluetooth settings menu or on Melody smart");
				builder.setCancelable(false);
				builder.setPositiveButton("Done",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Playlist.this.finish();
							}
						});
				bondingAlert = builder.show();
			}
		}

		@Override
		public void onBondingStarted() {
			AlertDialog.Builder builder = new AlertDialog.Builder(Playlist.this);
			builder.setTitle("Please wait");
			builder.setMessage("Melody Smart is bonding to your phone");
			builder.setCancelable(false);
			bondingAlert = builder.show();
		}
	};

	private DataService.Listener dataServiceListener = new DataService.Listener() {
		public void onReceived(final byte[] gmtdata) {

			// Every reply from the data service goes through handleData.
			handleData(gmtdata);

		}

		public void onConnected(final boolean success) {
			Log.d("Setings", (success ? "Connected " : "Not connected  ")
					+ "to MelodySmart data service");
			// Notifications are turned on only when the service connected.
			if (success) {
				// Enable notifications
				melodySmartDevice.getDataService().enableNotifications(true);
			}

			Playlist.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (connectingDialog.isShowing()) {
						connectingDialog.setMessage("Updating Controller...");
					}
					// Check if MelodySmart was found on the remote device
					if (!success) {
						Toast.makeText(Playlist.this,
								"MelodySmart service not found on the remote device.",
								Toast.LENGTH_LONG).show();
					} else {
						// Send PASSWORD
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Three seconds after the service connects, the password goes out
								// in password state; its RSP_PASSOK reply starts the version
								// check.
								ble_state = BleStatePlaylist.SENDING_PASSWORD;
								melodySmartDevice.getDataService().send(
										("PASSWORD " + password).getBytes());
							}
						}, 3000);
					}
				}
			});
		}
	};

	/**
	 * TRS commands from handleData go through this service; its connection result is only logged.
	 */
	private RemoteCommandsService.Listener remoteCommandsListener = new RemoteCommandsService.Listener() {
		public void handleReply(byte[] data) {
		}

		public void onConnected(boolean success) {
			Log.d("RemoteCommand", (success ? "Connected " : "Not connected  ")
					+ "to remote commands service");
		}
	};

	private void sendingData() {

		// Uses the stored password, or 0000 when the stored value is empty.
		password = tinyDB.getString("password");
		if ("".equals(password)) {
			password = "0000";
		}

		// A new send checks the playlist from its first entry and file.
		epPatternCheck = -1;
		epPatternSendCount = -1;

		// Keeps the device awake for the whole send. Each call takes a new lock, which is released
		// when the playlist phase ends with sent or failed, when the send cannot go on, or when a
		// later send replaces it.
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"MyWakelockTag");
		// Not reference counted, so one release frees it however many times it was acquired.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		melody = new ScanMelody(this);
		// Needs BLE support and Bluetooth turned on; otherwise the send stops and the lock is
		// released.
		if (melody.isDeviceSupport()) {

			if (melody.isBluetoothEnabled()) {
				// ep is the playlist as last loaded; CheckingPattern walks it entry by entry.
				ep = playList;

				// With no known device a scan starts and onMelodyScan takes over; with one, the
				// password goes out at once in password state.
				if (GMTApplication.gMTDevice == null) {
					melody.startScaning();
					connectingDialog = new AlertDialog.Builder(Playlist.this)
							.setMessage("Scanning device...")
							.setTitle(R.string.app_name).create();
					connectingDialog.show();
				} else {
					connectingDialog = new AlertDialog.Builder(Playlist.this)
							.setMessage("Updating Controller...")
							.setTitle(R.string.app_name).create();
					connectingDialog.show();

					ble_state = BleStatePlaylist.SENDING_PASSWORD;
					melodySmartDevice.getDataService().send(
							("PASSWORD " + password).getBytes());

				}

			} else {

				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The send is not resumed after Bluetooth is enabled, so the user starts it again.
				startActivityForResult(enableBtIntent, ScanMelody.REQUEST_ENABLE_BT);
				wakeLock.release();
			}

		} else {
			Toast.makeText(Playlist.this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			wakeLock.release();

		}

	}

	/**
	 * Takes the first scanned device whose name starts with GMT: stops scanning, stores the device
	 * globally and connects to it.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			Playlist.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (device.getName().startsWith("GMT")) {

						scanLeDevice(false);
						GMTApplication.gMTDevice = device;
						try {
							// Connect the the physical sensor
							melodySmartDevice.connect(GMTApplication.gMTDevice
									.getAddress());
						} catch (Exception e) {
							Toast.makeText(Playlist.this, e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				}

			});

		}
	};

	/**
	 * Starts or stops an LE scan that reports to mLeScanCallback, and records the state in
	 * mScanning.
	 */
	private synchronized void scanLeDevice(boolean enable) {
		mScanning = enable;
		if (enable) {
			melodySmartDeviceScanner.startLeScan(mLeScanCallback);
		} else {
			melodySmartDeviceScanner.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Index of the playlist entry being checked, and index of the file of that entry being
	 * uploaded; -1 means none has started.
	 */
	int epPatternCheck = -1;
	int epPatternSendCount = -1;
	/**
	 * Upload queue for the current entry, keyed 0 and 1: the opened asset streams, and in
	 * gmtToSend the entry each belongs to.
	 */
	HashMap<Integer, InputStream> fileToSend;

	HashMap<Integer, EshowFile> gmtToSend;

	// Packet Related Functionality

	public void CheckingPattern() {

		// Moves to the next entry and asks whether the controller holds that entry's second file
		// name. Past the last entry, or with an empty playlist, it packs playlistToSend and
		// announces its length with SEND_PLST. Example: with three entries, entries 0, 1 and 2 are
		// asked about and the fourth call sends SEND_PLST.
		epPatternCheck++;

		if (ep.size() > 0 && epPatternCheck < ep.size()) {

			melodySmartDevice.getDataService().send(
					("REQ_PATTERN " + ep.get(epPatternCheck).getGmt160()).getBytes());

		} else {

			Log.e("PLAY LIST", "PLAYSLIST SENT");
			makePackets(null, false);
			transfer_length = transfer_size;

			melodySmartDevice.getDataService().send(
					("SEND_PLST " + transfer_length).getBytes());

		}
	}

	/**
	 * Uploads the current entry's next file. Count 0 sends key 0 under the first file name and
	 * count 1 sends key 1 under the second; higher counts send nothing. Each step packs the stream
	 * and announces the escaped length and name with SPTN, which BEGIN_PATTERN answers.
	 */
	public void SendPattern() {
		epPatternSendCount++;
		if (epPatternSendCount == 0) {

			Log.e("Call " + epPatternSendCount, gmtToSend
					.get(epPatternSendCount).getGmt80()
					+ " ");
			makePackets(fileToSend.get(epPatternSendCount), true);
			transfer_length = transfer_size;

			melodySmartDevice.getDataService().send(
					("SPTN " + transfer_length
							+ " "
							+ gmtToSend.get(epPatternSendCount).getGmt80())
							.getBytes());

		} else if (epPatternSendCount == 1) {

			Log.e("Call " + epPatternSendCount, gmtToSend
					.get(epPatternSendCount).getGmt160()
					+ " ");
			makePackets(fileToSend.get(epPatternSendCount), true);
			transfer_length = transfer_size;

			melodySmartDevice.getDataService().send(
					("SPTN " + transfer_length
							+ " "
							+ gmtToSend.get(epPatternSendCount).getGmt160())
							.getBytes());
		}

	}

}
