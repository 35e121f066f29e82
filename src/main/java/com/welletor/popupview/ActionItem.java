/*
 * Holds the data one row of a QuickAction needs, plus a selection flag and a priority. Items
 * compare by priority alone, so any sort puts them in ascending priority.
 */
package com.welletor.popupview;

import android.graphics.drawable.Drawable;

/**
 * One choice of a QuickAction. Items sort by priority, lowest first.
 */
public class ActionItem implements Comparable<ActionItem> {

	private int mActionId;
	private String mName;
	private String mTitle;
	private Drawable mIcon;
	private Drawable mImage;
	private boolean mSelected;
	/**
	 * Defaults to 0 until setPriority, so unprioritised items tie with each other.
	 */
	private int mPriority;

	public ActionItem(int actionId, String name, String title, Drawable icon, Drawable image) {
		mActionId = actionId;
		mName = name;
		mTitle = title;
		mIcon = icon;
		mImage = image;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public Drawable getImage() {
		return mImage;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public int compareTo(ActionItem other) {
		// Integer.compare cannot overflow as a subtraction would; for example, MIN_VALUE against 1
		// is still negative. Equal priorities give 0.
		return Integer.compare(mPriority, other.mPriority);
	}
}
