/*
 * Abstract base that keeps an Activity for subclasses that build a TabView from a tag.
 */
package com.gallatro.tabpanel;

import android.app.Activity;

public abstract class TabHostProvider {
	public Activity context;

	public TabHostProvider(Activity context) {
		this.context = context;
	}

	public abstract TabView getTabHost(String tag);

}
