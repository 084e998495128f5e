/*
 * A click listener for MainActivity that opens the activity's storeUrl with a view intent. It
 * reads the field at each click rather than when the listener is built.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page in the browser, where a newer version can be installed.
 */
class AppUpdateChecker implements View.OnClickListener {
	final MainActivity activity;

	AppUpdateChecker(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.storeUrl)));
	}
}
