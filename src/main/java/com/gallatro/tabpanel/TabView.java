package com.gallatro.tabpanel;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of tabs with the screen of the selected tab beside it. The screens are the tabs'
 * activities, run inside the ActivityGroup that shows this view. The first tab added is selected.
 */
public class TabView extends LinearLayout {
	public enum Orientation {
		TOP, BOTTOM
	}

	private Activity context;
	private FrameLayout content;
	private LinearLayout bar;
	private List<Tab> tabs = new ArrayList<Tab>();

	public TabView(Activity context) {
		super(context);
		this.context = context;
		setOrientation(VERTICAL);
		content = new FrameLayout(context);
		bar = new LinearLayout(context);
		setOrientation(Orientation.BOTTOM);
	}

	/**
	 * Puts the bar above or below the screen.
	 */
	public void setOrientation(Orientation orientation) {
		removeAllViews();
		if (orientation == Orientation.TOP) {
			addView(bar);
		}
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		if (orientation == Orientation.BOTTOM) {
			addView(bar);
		}
	}

	public void setBackgroundID(int resId) {
		bar.setBackgroundResource(resId);
	}

	public void addTab(final Tab tab) {
		tabs.add(tab);
		bar.addView(tab.getButton(), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		tab.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(tab);
			}
		});
		tab.setSelected(false);
		if (tabs.size() == 1) {
			setCurrentTab(tab);
		}
	}

	/**
	 * Marks this tab selected and shows its screen, starting its activity the first time. The other
	 * tabs' screens stay attached, hidden, so that a screen shown again takes taps at once.
	 */
	public void setCurrentTab(Tab tab) {
		for (Tab t : tabs) {
			t.setSelected(t == tab);
		}
		Window window = ((ActivityGroup) context).getLocalActivityManager().startActivity(tab.getId(),
				tab.getIntent());
		View screen = window.getDecorView();
		if (screen.getParent() != content) {
			content.addView(screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		for (int i = 0; i < content.getChildCount(); i++) {
			content.getChildAt(i).setVisibility(content.getChildAt(i) == screen ? VISIBLE : GONE);
		}
		context.invalidateOptionsMenu();
	}
}
