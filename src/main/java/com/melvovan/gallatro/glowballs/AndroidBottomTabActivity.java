package com.melvovan.gallatro.glowballs;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.gallatro.tabpanel.MyTabHostProvider;

/**
 * The main screen: the tab bar of MyTabHostProvider at the bottom and the selected tab's screen
 * above it.
 */
public class AndroidBottomTabActivity extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new MyTabHostProvider(this).getTabHost("main"));
	}

	/**
	 * The options menu is the one of the screen shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		return getLocalActivityManager().getCurrentActivity().onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);
	}
}
