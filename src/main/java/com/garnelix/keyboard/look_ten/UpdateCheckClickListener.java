/*
 * A click listener that starts a view intent for its fragment's playStoreUrl through that
 * fragment. The URL is read at each click.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page in the browser.
 */
class UpdateCheckClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	UpdateCheckClickListener(ItemDetailFragment f) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(owner.playStoreUrl)));
	}
}
