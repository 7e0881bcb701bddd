/*
 * Plain holder for one list row: its position, the label to display and the click listener to
 * attach, each set and read through matching accessors with no checks.
 */
package com.garretra.middletier.ui;

import android.view.View;

public class ListItem {
	private int position;
	private String label;
	private View.OnClickListener clickListener;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

}
