/*
 * Builds the bottom navigation bar: each getTabHost call creates a TabView with a background and
 * five tabs, added as Playlist, Effects, Gradients, Solids and Settings. Every tab gets a normal
 * and a selected icon, gray label text that turns white when selected, and an Intent naming the
 * screen it opens. The three middle tabs all target Animation and differ only in the integer
 * "type" extra, 0, 1 or 2. The tab fields are overwritten on every call, so they refer only to the
 * most recently built bar.
 */
package com.gallatro.tabpanel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.melvovan.gallatro.glowballs.Animation;
import com.melvovan.gallatro.glowballs.Playlist;
import com.melvovan.gallatro.glowballs.R;
import com.melvovan.gallatro.glowballs.Setings;

public class MyTabHostProvider extends TabHostProvider {
	private Tab playlistTab;
	private Tab effectsTab;
	private Tab gradientsTab;
	private Tab solidsTab;
	private Tab settingsTab;
	private TabView tabView;

	public MyTabHostProvider(Activity context) {
		super(context);
	}

	@Override
	public TabView getTabHost(String tag) {
		// A new view is built on each call rather than reused, and the same tag is passed to every
		// Tab.
		tabView = new TabView(context);
		tabView.setOrientation(TabView.Orientation.BOTTOM);
		tabView.setBackgroundID(R.drawable.bottom_menu_bg);

		playlistTab = new Tab(context, tag);
		playlistTab.setIcon(R.drawable.navigation_palylist_icon);
		playlistTab.setIconSelected(R.drawable.navigation_palylist_icon_active);
		playlistTab.setBtnText("Playlist");
		playlistTab.setBtnTextColor(Color.parseColor("#A0AAB5"));
		playlistTab.setSelectedBtnTextColor(Color.WHITE);
		playlistTab.setIntent(new Intent(context, Playlist.class));

		effectsTab = new Tab(context, tag);
		effectsTab.setIcon(R.drawable.navigation_effects_icon);
		effectsTab.setIconSelected(R.drawable.navigation_effects_icon_active);
		effectsTab.setBtnText("Effects");
		effectsTab.setBtnTextColor(Color.parseColor("#A0AAB5"));
		effectsTab.setSelectedBtnTextColor(Color.WHITE);
		Intent effectsIntent = new Intent(context, Animation.class);
		// The Effects, Gradients and Solids intents are identical apart from this value.
		effectsIntent.putExtra("type", 0);
		effectsTab.setIntent(effectsIntent);

		gradientsTab = new Tab(context, tag);
		gradientsTab.setIcon(R.drawable.navigation_gradients_icon);
		gradientsTab.setIconSelected(R.drawable.navigation_gradients_icon_active);
		gradientsTab.setBtnText("Gradients");
		gradientsTab.setBtnTextColor(Color.parseColor("#A0AAB5"));
		gradientsTab.setSelectedBtnTextColor(Color.WHITE);
		Intent gradientsIntent = new Intent(context, Animation.class);
		gradientsIntent.putExtra("type", 1);
		gradientsTab.setIntent(gradientsIntent);

		solidsTab = new Tab(context, tag);
		solidsTab.setIcon(R.drawable.navigation_solids_icon);
		solidsTab.setIconSelected(R.drawable.navigation_solids_icon_active);
		solidsTab.setBtnText("Solids");
		solidsTab.setBtnTextColor(Color.parseColor("#A0AAB5"));
		solidsTab.setSelectedBtnTextColor(Color.WHITE);
		Intent solidsIntent = new Intent(context, Animation.class);
		solidsIntent.putExtra("type", 2);
		solidsTab.setIntent(solidsIntent);

		settingsTab = new Tab(context, tag);
		settingsTab.setIcon(R.drawable.navigation_setting_icon);
		settingsTab.setIconSelected(R.drawable.navigation_setting_icon_active);
		settingsTab.setBtnText("Settings");
		settingsTab.setBtnTextColor(Color.parseColor("#A0AAB5"));
		settingsTab.setSelectedBtnTextColor(Color.WHITE);
		settingsTab.setIntent(new Intent(context, Setings.class));

		tabView.addTab(playlistTab);
		tabView.addTab(effectsTab);
		tabView.addTab(gradientsTab);
		tabView.addTab(solidsTab);
		tabView.addTab(settingsTab);

		return tabView;
	}
}
