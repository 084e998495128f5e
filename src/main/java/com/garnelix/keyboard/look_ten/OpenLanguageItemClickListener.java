/*
 * On click, asks the activity to show the Language section. instanceof is false for null, so a
 * detached owner does nothing.
 */
package com.garnelix.keyboard.look_ten;

import android.support.v4.app.FragmentActivity;
import android.view.View;

class OpenLanguageItemClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	OpenLanguageItemClickListener(ItemDetailFragment f) {
		owner = f;
	}
	@Override
	public void onClick(View v) {
		FragmentActivity act = owner.getActivity();
		if (act instanceof ItemListActivity) {
			((ItemListActivity) act).showSection("Language");
		}
    }
}
