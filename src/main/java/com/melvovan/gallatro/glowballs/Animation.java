/*
 * Reads the whole catalogue from MyDB, keeps the entries of the requested kind, and lists them
 * with a name, an icon chosen by tag and an Add or Locked button. Tapping a row plays the entry's
 * light file in a Simulator drawn into the simulator layout. At most one Simulator runs at a time:
 * every preview stops the previous one, and so does onPause.
 */
package com.melvovan.gallatro.glowballs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.classes.EshowFile;
import com.gallatro.classes.MyDB;
import com.gallatro.classes.TinyDB;
import com.gallatro.simulator.Simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue entries of one kind, chosen by the "type" extra: 0 effects, 1 gradients, 2 solid
 * colours. A tap previews an entry on the light grid; its Add button puts it on the playlist.
 */
public class Animation extends Activity {

	/**
	 * Holds the filtered entries in catalogue order; the adapter and the row click handler both
	 * index into it, so a position means the same entry in both.
	 */
	List<EshowFile> animations = new ArrayList<EshowFile>();
	MyDB myDB;
	TinyDB tinyDB;
	LinearLayout simulatorContents;
	Simulator simulator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_animation);
		myDB = new MyDB(this);
		tinyDB = new TinyDB(this);
		simulatorContents = (LinearLayout) findViewById(R.id.simulator);

		// Split as the playlist's icons split the tags: every tag but the two named ones is an
		// effect.
		int type = getIntent().getIntExtra("type", 0);
		for (EshowFile eshowFile : myDB.getEshowFiles()) {
			// Example: tag "Gradient" gives kind 1 and is kept only when type is 1, while a tag
			// such as "Fades" gives 0 and is kept for the effects screen; a missing extra means 0.
			int kind = 0;
			if (eshowFile.getTag().equals("Gradient"))
				kind = 1;
			else if (eshowFile.getTag().equals("Solid Colors"))
				kind = 2;
			if (kind == type) {
				animations.add(eshowFile);
			}
		}

		ListView list = (ListView) findViewById(R.id.animation_list);
		list.setAdapter(new ArrayAdapter<EshowFile>(this, 0, animations) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Rows are recycled, and every field below is set again on each call, so a reused
				// row never keeps another entry's text, icon or click listener.
				if (view == null) {
					view = LayoutInflater.from(Animation.this).inflate(R.layout.list_item_animation, parent, false);
				}
				final EshowFile eshowFile = getItem(position);
				((TextView) view.findViewById(R.id.text)).setText(eshowFile.getName());
				ImageView icon = (ImageView) view.findViewById(R.id.playlist_anim_icon);
				if (eshowFile.getTag().equals("Solid Colors"))
					icon.setBackgroundResource(R.drawable.list_icon_solid);
				else if (eshowFile.getTag().equals("Gradient"))
					icon.setBackgroundResource(R.drawable.list_icon_gradient);
				else
					icon.setBackgroundResource(R.drawable.list_icon_effects);

				// A locked entry can be previewed but not added.
				Button add = (Button) view.findViewById(R.id.add_button);
				add.setText(eshowFile.isPurchased() ? "Add" : "Locked");
				// Set anew on each bind so the button acts on the entry now shown in this row, not
				// on the one it showed before.
				add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!eshowFile.isPurchased()) {
							Toast.makeText(Animation.this, eshowFile.getName() + " is locked.",
									Toast.LENGTH_SHORT).show();
						} else if (myDB.addToPlaylist(eshowFile)) {
							// A toast appears only when addToPlaylist returns true; a false return
							// shows nothing.
							Toast.makeText(Animation.this, eshowFile.getName() + " added to the playlist.",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				preview(animations.get(position));
			}
		});
	}

	/**
	 * Replays the entry's 160 light file on 16 columns when isLights160Animation is set, else its
	 * 80 light file on 8.
	 */
	void preview(EshowFile eshowFile) {
		// Stopped before the new one starts, so two simulators never draw into the same layout.
		stopPreview();
		// TinyDB reads an unset key as false, so the 80 light file is the default.
		boolean isLights160 = tinyDB.getBoolean("isLights160Animation");
		try {
			DataInputStream in = new DataInputStream(getAssets().open(
					isLights160 ? eshowFile.getGmt160() : eshowFile.getGmt80()));
			byte[] contents = new byte[in.available()];
			in.readFully(contents);
			in.close();
			simulator = new Simulator(isLights160 ? 16 : 8, contents, this);
			simulator.play(simulatorContents, this);
		} catch (IOException e) {
			// The earlier preview is already stopped at this point, so a file that cannot be read
			// leaves nothing playing.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clearing the field makes a second call do nothing.
	 */
	private void stopPreview() {
		if (simulator != null) {
			simulator.stop();
			simulator = null;
		}
	}

	@Override
	protected void onPause() {
		// Playback stops before the screen leaves the foreground.
		stopPreview();
		super.onPause();
	}
}
