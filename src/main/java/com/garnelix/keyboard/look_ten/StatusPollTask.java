package com.garnelix.keyboard.look_ten;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Runs on the fragment's main handler every 200 ms while the fragment is resumed.
 */
class StatusPollTask implements Runnable {
	final ItemDetailFragment fragment;

	StatusPollTask(ItemDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		boolean checkIfAdapterExists = prefs.getBoolean("pref_bt_adapter_detecting", false);

		// Poll the status here.

		// If pref_bt_adapter_detecting is set, keep polling BluetoothAdapter until it is no longer off
		if ( checkIfAdapterExists ) {
			fragment.refreshBluetoothStatus();
			// Adapter is not off: stop detecting and schedule a delayed refresh.
			if ( fragment.statusCode != ItemDetailFragment.STATUS_ADAPTER_OFF ) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(("pref_bt_adapter_detecting"), false);
				editor.commit();

				if ( fragment.statusHandler != null ) {
					fragment.statusHandler.postDelayed(fragment.delayedRefreshTask, 1000L);
				}
			}
		}

		// IME related
		fragment.refreshImeStatus();
		// Re-posting keeps the loop alive; onPause stops it by removing the callback.
		fragment.mainHandler.postDelayed(this, 200);
	}
}
