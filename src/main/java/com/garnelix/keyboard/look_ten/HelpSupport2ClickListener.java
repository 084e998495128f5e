/*
 * A click listener that starts a view intent for its fragment's k480SupportUrl through that
 * fragment. The field is read at each click.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the second keyboard's support page in the browser.
 */
class HelpSupport2ClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	HelpSupport2ClickListener(ItemDetailFragment f) {
		owner = f;
	}

	@Override
	public void onClick(View v) {
		owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(owner.k480SupportUrl)));
	}
}
