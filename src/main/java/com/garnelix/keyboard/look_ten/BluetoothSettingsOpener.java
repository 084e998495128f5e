/*
 * Click listener that opens the system Bluetooth settings screen by starting an implicit intent
 * from the held activity.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class BluetoothSettingsOpener implements View.OnClickListener {
	final MainActivity activity;
	
	BluetoothSettingsOpener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
		activity.startActivity(settingsIntent);
	}
}
