/*
 * Click listener that opens the system input method settings, where input methods are enabled or
 * disabled, by starting an implicit intent from the held activity.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class InputSettingsOpener implements View.OnClickListener {
	final MainActivity activity;

	InputSettingsOpener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent settingsIntent = new Intent(
				Settings.ACTION_INPUT_METHOD_SETTINGS);
		activity.startActivity(settingsIntent);
	}
}
