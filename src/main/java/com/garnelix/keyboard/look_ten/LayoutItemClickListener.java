/*
 * Item click listener that LayoutSelectionFragment sets on its layout list. Check state is left to
 * the list's multiple-choice mode.
 */
package com.garnelix.keyboard.look_ten;

import android.view.View;
import android.widget.AdapterView;

class LayoutItemClickListener implements AdapterView.OnItemClickListener {
	final LayoutSelectionFragment fragment;

	LayoutItemClickListener(LayoutSelectionFragment f) {
		fragment = f;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
	
	}
}
