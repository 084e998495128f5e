/*
 * Click listener that finishes the activity it was built with, closing that screen.
 */
package com.garnelix.keyboard.look_ten;

import android.view.View;

class AppCloser implements View.OnClickListener {
	final MainActivity activity;

	AppCloser(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}
}
