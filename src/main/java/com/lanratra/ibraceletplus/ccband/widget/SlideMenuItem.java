/*
 * One row of the sliding menu. The type, icon, title and tag are fixed by the constructor, and
 * only the state changes afterwards, through setmState. Nothing here keeps a single row at state
 * 1; whoever changes the selection must set the old row's state as well as the new one's.
 */
package com.lanratra.ibraceletplus.ccband.widget;

/**
 * One row of the sliding menu: its row type, icon, title, the tag that picks its screen, and
 * whether it is the selected row (state 1).
 */
public class SlideMenuItem {
	private int mType;
	private int mIconRes;
	private String mTitle;
	private int mTag;
	private int mState;

	public SlideMenuItem(int type, int iconRes, String title, int tag, int state) {
		mType = type;
		mIconRes = iconRes;
		mTitle = title;
		mTag = tag;
		mState = state;
	}

	public int getmType() {
		return mType;
	}

	public int getmIconRes() {
		return mIconRes;
	}

	public String getmTitle() {
		return mTitle;
	}

	public int getmTag() {
		return mTag;
	}

	public int getmState() {
		return mState;
	}

	public void setmState(int state) {
		mState = state;
	}
}
