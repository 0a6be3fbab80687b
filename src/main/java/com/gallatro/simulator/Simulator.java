/*
 * Parses a byte array of recorded light frames and replays them on a 16-by-10 grid of circle views
 * by recoloring the views' backgrounds. The constructor reads the frame and slot counts from the
 * header and decodes each frame into a time and a list of RGB triples. play collects the views,
 * reorders them column by column and starts a Handler chain: updatelights paints one frame, then
 * posts myRunnable again after the gap to the next frame's time. stop ends the chain, drops the
 * handler and turns the lights white; it has lights to recolor only after play has filled the
 * list.
 */
package com.gallatro.simulator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovan.gallatro.glowballs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class Simulator {
	boolean playing;
	Handler handler;
	List<frame> frames;
	byte[] contents;
	int numberOfFrames;
	int slotsPerFrame;
	/**
	 * Views in column-major order, filled by getTranspose; index column*10 + row.
	 */
	List<View> lights;
	/**
	 * Views in row-major order as play creates them, 16 entries per row for rows 1 to 10.
	 */
	List<View> lightstranspose;
	LinearLayout simulatorContents;
	Context context;
	int Selectedcolumns;
	int position;
	int widthHeight;

	public Simulator(int columns, byte[] contents, Context context) {

		Selectedcolumns = columns;
		playing = false;
		this.contents = contents;
		handler = new Handler();

		// header counts are stored as little-endian 16-bit values
		numberOfFrames = (contents[133] & 0xFF)
				<< 8
				| (contents[132] & 0xFF);
		slotsPerFrame = (contents[137] & 0xFF)
				<< 8
				| (contents[136] & 0xFF);
		Log.d("numberOfFrames", String.valueOf(numberOfFrames));
		Log.d("slotsperframe", String.valueOf(slotsPerFrame));
		frames = new ArrayList<frame>();
		// Read offset into contents; frame data begins at byte 256, after the header.
		position = 256;
		lights = new ArrayList<View>();
		lightstranspose = new ArrayList<View>();
		this.context = context;

		final float scale = this.context.getResources().getDisplayMetrics().density;

		widthHeight = (int) (widthHeight * scale + 0.5f);

		// each frame: time (4 bytes), DMX slots, 2 trailing bytes
		for (int i = 0; i < numberOfFrames; i++) {
			// Stops at the first frame whose time and slot bytes would run past the array, so a
			// short file yields fewer than numberOfFrames frames.
			if (position + 4 + slotsPerFrame > contents.length) {
				break;
			}
			frame f = new frame();
			// The frame time is a little-endian 32-bit count of milliseconds.
			f.setTime((contents[position] & 0xFF) | (contents[position + 1] & 0xFF) << 8
					| (contents[position + 2] & 0xFF) << 16 | (contents[position + 3] & 0xFF) << 24);
			position += 4;
			// The assignment inside the call moves position past the slots; e.g. from 260 with 512
			// slots it copies bytes 260 to 771, leaves position at 772, and the trailing two bytes
			// then take it to 774.
			byte[] dmx = Arrays.copyOfRange(contents, position,
					(position += slotsPerFrame));
			f.setDmxData(dmx);
			f.setLightvalues(extractLightValues(f.getDmxData()));
			position += 2;
			frames.add(f);
		}
		Log.d("final position", "final " + position);
		Log.d("contents length", "contents " + this.contents.length);
	}

	/**
	 * Only sets the flag and posts nothing, so a chain that ended while playing was false stays
	 * stopped.
	 */
	public void resume() {
		playing = true;
	}

	public void play(LinearLayout simulatorcontents, Context context) {
		playing = true;
		simulatorContents = simulatorcontents;
		Log.d("play", "true");
		// A new play replaces the running chain and the collected lights; stop() drops the handler.
		if (handler == null) {
			handler = new Handler();
		}
		// Removing the pending callback first keeps two chains from advancing the frames at once.
		handler.removeCallbacks(myRunnable);
		lightstranspose.clear();
		lights.clear();
		for (int i = 1; i <= 10; i++) {
			for (int j = 0; j < 16; j++) {

				// With 16 columns, columns 4 to 11 map to layout views named circle_<row>_<column>
				// and the rest get detached placeholder views, so every row still has 16 entries;
				// other column counts map only columns 2 to 5.
				if (Selectedcolumns == 16) {
					if (j >= 4
							&& j <= 11) {
						String resourcename = ("circle_" + i) + "_" + j;
						int resId = context
								.getResources()
								.getIdentifier(
										resourcename,
										"id",
										"com.melvovan.gallatro.glowballs");
						View light = simulatorContents.findViewById(resId);
						lightstranspose.add(light);
					} else {
						View light = new View(context);
						light.setBackgroundResource(R.drawable.circle);
						lightstranspose.add(light);
					}
				} else {
					if (j >= 2 && j <= 5) {
						String resourcename = ("circle_" + i) + "_" + j;
						int resId = context
								.getResources()
								.getIdentifier(
										resourcename,
										"id",
										"com.melvovan.gallatro.glowballs");
						View light = simulatorContents.findViewById(resId);
						lightstranspose.add(light);
					} else {
						View light = new View(context);
						light.setBackgroundResource(R.drawable.circle);
						lightstranspose.add(light);
					}
				}
			}
		}
		lights = getTranspose();
		// Starting at -1 makes the first increment in updatelights land on frame 0.
		currentFrameIndex = -1;
		updatelights(this);
	}

	/**
	 * Appends to lights, so play must clear it first; lights[i*10 + j] = lightstranspose[16*j +
	 * i], e.g. lights[10] is lightstranspose[1], row 0 of column 1.
	 */
	private List<View> getTranspose() {
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 10; j++) {
				lights.add(lightstranspose.get(16 * j + i));
			}
		}
		return lights;
	}

	int currentFrameIndex;
	/**
	 * Field initializers run before the constructor body, so this one instance is what
	 * updatelights posts and what removeCallbacks removes.
	 */
	Runnable myRunnable = createRunnable(this);

	private void updatelights(final Simulator object) {
		if (!playing || object.frames.isEmpty()) {
			return;
		}
		object.currentFrameIndex++;
		// Light i takes the frame's i-th RGB triple; triples beyond the collected views are
		// skipped.
		for (int i = 0; i < object.frames.get(currentFrameIndex).lightvalues.length; i++) {
			if (i >= object.lights.size()) {
				break;
			}

			lightvalue lv = object.frames.get(object.currentFrameIndex).lightvalues[i];
			// E.g. 255, 0, 16 becomes #ff0010, a form Color.parseColor accepts.
			String color = String.format("#%02x%02x%02x", lv.getRed(),
					lv.getGreen(), lv.getBlue());
			GradientDrawable gd = (GradientDrawable) object.lights.get(i)
					.getBackground();
			gd.setColor(Color.parseColor(color));
		}
		// After the last frame the index wraps to -1 and the wait is frame 0's time; otherwise it
		// is the gap between consecutive frame times, e.g. 40 ms for times 120 and 160.
		if (object.currentFrameIndex + 1 >= object.frames.size()) {
			object.currentFrameIndex = -1;
			handler.postDelayed(myRunnable, object.frames.get(0).getTime());
		} else {
			handler.postDelayed(
					myRunnable,
					(object.frames.get(object.currentFrameIndex + 1).getTime() - object.frames
							.get(object.currentFrameIndex).getTime()));
		}
	}

	private Runnable createRunnable(final Simulator object) {
		return new Runnable() {

			@Override
			public void run() {
				updatelights(object);
			}
		};
	}

	/**
	 * Slots are read as consecutive red, green and blue bytes, masked to 0 to 255; a remainder is
	 * dropped, e.g. 512 slots give 170 values.
	 */
	private lightvalue[] extractLightValues(byte[] dmxData) {
		List<lightvalue> lights = new ArrayList<lightvalue>();
		for (int i = 0; i < dmxData.length / 3; i++) {
			lightvalue lv = new lightvalue();
			lv.setRed(dmxData[i * 3] & 0xff);
			lv.setGreen(dmxData[i * 3 + 1] & 0xff);
			lv.setBlue(dmxData[i * 3 + 2] & 0xff);
			lights.add(lv);
		}
		return lights.toArray(new lightvalue[lights.size()]);
	}

	public void stop() {
		playing = false;
		if (handler != null) {
			handler.removeCallbacks(myRunnable);
		}
		handler = null;
		// Each index has its own catch, so a list shorter than 160 only skips those entries.
		for (int i = 0; i < 160; i++) {
			try {
				GradientDrawable gd = (GradientDrawable) lights.get(i)
						.getBackground();
				gd.setColor(Color.parseColor("#FFFFFF"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
