package com.melvovan.gallatro.glowballs;

import android.app.ActivityGroup;
import android.os.Bundle;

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
}
