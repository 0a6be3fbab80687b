package com.gallatro.tabpanel;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One tab of a TabView: its button (icon above text), the icon and text colour for each state, and
 * the intent of the screen it shows.
 */
public class Tab {
	private Context context;
	private String tag;
	private int icon, iconSelected;
	private String btnText;
	private int btnTextColor, selectedBtnTextColor;
	private Intent intent;
	private TextView button;

	public Tab(Context context, String tag) {
		this.context = context;
		this.tag = tag;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setIconSelected(int iconSelected) {
		this.iconSelected = iconSelected;
	}

	public void setBtnText(String btnText) {
		this.btnText = btnText;
	}

	public void setBtnTextColor(int btnTextColor) {
		this.btnTextColor = btnTextColor;
	}

	public void setSelectedBtnTextColor(int selectedBtnTextColor) {
		this.selectedBtnTextColor = selectedBtnTextColor;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}

	/**
	 * Names this tab's screen in the hosting activity group.
	 */
	String getId() {
		return tag + "/" + btnText;
	}

	TextView getButton() {
		if (button == null) {
			button = new TextView(context);
			button.setGravity(Gravity.CENTER);
			button.setText(btnText);
		}
		return button;
	}

	void setSelected(boolean selected) {
		getButton().setCompoundDrawablesWithIntrinsicBounds(0, selected ? iconSelected : icon, 0, 0);
		getButton().setTextColor(selected ? selectedBtnTextColor : btnTextColor);
	}
}
