package com.garnelix.keyboard.look_ten;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Handles one ACL event. It records the connection state, then, if our IME is enabled, offers the
 * picker on connect or bumps a notify counter on disconnect.
 */
class BluetoothConnectionTask implements Runnable {
	final BluetoothReceiver receiver;
	final Context context;
	private BluetoothDevice device = null;
	private String action = null;

	public BluetoothConnectionTask(BluetoothReceiver receiver,
			BluetoothDevice device, String action, Context context) {
		this.receiver = receiver;
		this.context = context;
		this.device = device;
		this.action = action;
	}

	@Override
	public void run() {

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor e = sp.edit();

		// store if the keyboard was connected or disconnected
		e.putInt("pref_keyboard",
				BluetoothDevice.ACTION_ACL_CONNECTED.equals(this.action) ? 1
						: 0);
		// Any action other than ACL_CONNECTED, null included, stores 0. It is committed before the
		// IME checks, so the state is saved even when later steps do nothing.
		e.commit();

		Resources rsrc = this.context.getResources();

		// ok, when status of keyboard is changed, let's check if our IME is
		// selected as default
		InputMethodManager imm = (InputMethodManager) this.context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without the input method service, only the connection state is recorded.
		if (imm != null) {
			// we need to determine if our IME enabled
			boolean imeEnabled = IMESettings.isImeEnabled(this.context);

			// our IME is enabled. Let's check if its selected as default
			if (imeEnabled) {
				String defaultInputMethod = Settings.Secure.getString(context
						.getContentResolver(),
						Settings.Secure.DEFAULT_INPUT_METHOD);

				Log.d("BluetoothReceiver", "Default Input Method: "
						+ defaultInputMethod);

				// With a null device, nothing beyond the stored state happens.
				if (device != null) {
					boolean isDefaultImeSelected = defaultInputMethod
							.contains("com.garnelix.keyboard.look_ten/.IMECore");
					Log.d("BluetoothReceiver", "Action = " + this.action);

					// if a new device was connected. let's select our input
					// method as default
					if (BluetoothDevice.ACTION_ACL_CONNECTED
							.equals(this.action)) {
						// The previous IME is saved only when ours is not the default, so a
						// reconnect never records our own IME as the previous one.
						if (!isDefaultImeSelected) {
							// store previous IME
							e.putString("pref_previous_ime",
									defaultInputMethod);
							e.commit();

							// display IME Picker
							imm.showInputMethodPicker();
						}

					} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
							.equals(this.action)) {
						// we need to store in preferences HID device was
						// disconnected
						if (isDefaultImeSelected) {
							// to send notification we need to change preference
							int imeChangeNotifyCounter = sp.getInt(
									"pref_notify_ime_change", 0);
							// Incrementing makes the stored value always change, which is what
							// fires change listeners on this key.
							imeChangeNotifyCounter++;
							e.putInt("pref_notify_ime_change",
									imeChangeNotifyCounter);
							e.commit();

							Log.d("BluetoothReceiver", "done to send notification");
						}
					}
				}

			} else {
				// display toast message about our disabled keyboard
				Toast.makeText(context, rsrc.getString(R.string.ime_disabled), Toast.LENGTH_LONG).show();
			}
		}
	}

}
