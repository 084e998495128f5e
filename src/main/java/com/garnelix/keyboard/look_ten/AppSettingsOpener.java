/*
 * Click listener that starts the IMESettings activity: it builds the explicit intent from the held
 * activity's base context and starts it from the activity itself.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.view.View;

class AppSettingsOpener implements View.OnClickListener {
	final MainActivity activity;
	
	AppSettingsOpener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this.activity.getBaseContext(), IMESettings.class);
		activity.startActivity(intent);
	}
}
