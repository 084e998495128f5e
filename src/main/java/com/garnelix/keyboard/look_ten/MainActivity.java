/*
 * Status screen that shows whether Bluetooth is available, whether a known keyboard is paired and
 * connected, and whether the input method is enabled and selected. Its buttons lead to the
 * matching system screens. onCreate resets the stored connection flag to -1 and wires each button
 * to a small listener that holds this activity. While resumed, the screen listens for preference
 * changes, so writes to pref_keyboard update the connection line; BluetoothConnectionTask writes 1
 * on connect and 0 otherwise. A Handler also reruns updateImeState every 200 ms through
 * MainActivityRefresher. onPause undoes both, so neither outlives the visible screen.
 */
package com.garnelix.keyboard.look_ten;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.Set;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String logTag = this.getClass().getSimpleName();
	final String storeUrl = "https://play.google.com/store/apps/details?id=com.garnelix.keyboard.look_ten";
	/**
	 * Created in onCreate. MainActivityRefresher posts itself on this handler, so it must exist
	 * before onResume runs.
	 */
	Handler handler = null;
	/**
	 * A single shared instance, so onPause can remove the same runnable that onResume posted and
	 * that keeps reposting itself.
	 */
	private Runnable refreshTask = new MainActivityRefresher(this);

	/**
	 * Resets both lines to a question mark, then checks the default adapter. A missing adapter, or
	 * one that is off or turning off, gives a warning. Otherwise the bonded devices are scanned,
	 * and the first one BluetoothReceiver.isKnownDevice accepts marks the keyboard as paired. This
	 * is refreshed only on resume.
	 */
	private void updateBluetoothState() {
		TextView bluetoothAdapterState = (TextView) this.findViewById(R.id.tv_bt_adapter_state);
		TextView bluetoothDevicePairedState = (TextView) this.findViewById(R.id.tv_bt_dev_paired_state);

		bluetoothAdapterState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_question_mark, 0, 0, 0);
		bluetoothDevicePairedState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_question_mark, 0, 0, 0);
		
		bluetoothAdapterState.setText(R.string.bt_adapter_check);
		bluetoothDevicePairedState.setText(R.string.bt_device_paired_check);
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			// BT adapter doesn't exist
			bluetoothAdapterState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_warning, 0, 0, 0);
			bluetoothAdapterState.setText(R.string.bt_adapter_not_existing);
			Log.d(this.logTag, "No Bluetooth adapter!");


		} else if ((btAdapter.getState() == BluetoothAdapter.STATE_OFF) || (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)) {
			// BT adapter is turned off
			bluetoothAdapterState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_warning, 0, 0, 0);
			bluetoothAdapterState.setText(R.string.bt_adpater_disabled);
			Log.d(this.logTag, "Bluetooth adapter is off!");

		} else {
			// BT adapter is on
			bluetoothAdapterState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_ok, 0, 0, 0);
			bluetoothAdapterState.setText(R.string.bt_adapter_enabled);
			
			// check if BT device is paired to the system
			BluetoothDevice keyboardDevice = null;
			
			// Only the bond list is read here. Being paired says nothing about a live connection,
			// which comes from pref_keyboard instead.
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			Iterator<BluetoothDevice> iter = pairedDevices.iterator();
			while (iter.hasNext()) {
				BluetoothDevice btDevice = iter.next();
				Log.d(this.logTag, btDevice.getName() + "- " + btDevice.getAddress() + ", " + btDevice.getBondState());
				if (BluetoothReceiver.isKnownDevice(btDevice)) {
					// we found an expected device
					keyboardDevice = btDevice;
					break;
				}
			}
			
			if (keyboardDevice != null) {
				bluetoothDevicePairedState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_ok, 0, 0, 0);
				bluetoothDevicePairedState.setText(R.string.bt_device_is_paired);
				
			} else {
				bluetoothDevicePairedState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_warning, 0, 0, 0);
				bluetoothDevicePairedState.setText(R.string.bt_device_is_not_paired);
			}
		}
	}

	/**
	 * Runs every 200 ms while the screen is resumed, and both lines first show a question mark.
	 * The IME counts as enabled when any enabled input method ID contains this app's IMECore
	 * component. It counts as selected when the secure default-input-method setting contains that
	 * component.
	 */
	final void updateImeState() {
		TextView enableImeState = (TextView) this
				.findViewById(R.id.tv_enable_ime_state);
		TextView selectImeState = (TextView) this
				.findViewById(R.id.tv_select_ime_state);

		enableImeState.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_question_mark, 0, 0, 0);
		selectImeState.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ico_question_mark, 0, 0, 0);
		enableImeState.setText(R.string.enable_ime_check);
		selectImeState.setText(R.string.select_ime_check);

		// Check our IME is enabled in the system
		boolean isEnabled = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
				if (imi.getId().contains("com.garnelix.keyboard.look_ten/.IMECore")) {
					isEnabled = true;
					break;
				}
			}
		}

		if (isEnabled) {
			enableImeState.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ico_ok, 0, 0, 0);
			enableImeState.setText(R.string.enable_ime_enabled);
		} else {
			enableImeState.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ico_warning, 0, 0, 0);
			enableImeState.setText(R.string.enable_ime_disabled);
		}

		// Check if our IME is set as default
		if (Settings.Secure.getString(getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD).contains(
				"com.garnelix.keyboard.look_ten/.IMECore")) {
			selectImeState.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ico_ok, 0, 0, 0);
			selectImeState.setText(R.string.select_ime_selected);
		} else {
			selectImeState.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ico_warning, 0, 0, 0);
			selectImeState.setText(R.string.select_ime_not_selected);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Reset connection state
		// set undefined state to the keyboard connection state
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = sp.edit();
		// Marks the connection as unknown (-1) until a Bluetooth event stores 0 or 1. The listener
		// is not registered yet, so this write does not itself update the connection line.
		ed.putInt("pref_keyboard", -1);
		ed.commit();

		handler = new Handler();

		// Link up buttons
		// Bluetooth button:
		Button btnConfigBluetooth;
		// Each button gets a listener that holds this activity and uses it to start a screen, show
		// a picker or finish.
		btnConfigBluetooth = (Button) this
				.findViewById(R.id.btn_config_bluetooth);
		btnConfigBluetooth
				.setOnClickListener(new BluetoothSettingsOpener(this));

		// IME settings button:
		Button btnEnableIme;
		btnEnableIme = (Button) this.findViewById(R.id.btn_enable_ime);
		btnEnableIme.setOnClickListener(new InputSettingsOpener(this));

		// IME picker button:
		Button btnSelectIme;
		btnSelectIme = (Button) this.findViewById(R.id.btn_select_ime);
		btnSelectIme.setOnClickListener(new InputPickerOpener(this));

		// IME configuration button:
		Button btnConfigIme;
		btnConfigIme = (Button) this.findViewById(R.id.btn_config_ime);
		btnConfigIme.setOnClickListener(new AppSettingsOpener(this));

		// Check for application update button:
		Button btnAppUpdate;
		btnAppUpdate = (Button) this.findViewById(R.id.btn_check_app_update);
		btnAppUpdate.setOnClickListener(new AppUpdateChecker(this));

		// Close button:
		Button btnCloseApp;
		btnCloseApp = (Button) this.findViewById(R.id.btn_close_app);
		btnCloseApp.setOnClickListener(new AppCloser(this));

		// display application version:
		
		TextView versionView = (TextView) findViewById(R.id.version);
		// Shows versionName and versionCode joined by a dot, or "?" if the app's own package
		// cannot be found.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionView.setText("ver: " + pInfo.versionName + "." + pInfo.versionCode);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionView.setText("ver: ?");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Unregistering here pairs with the registration in onResume, so preference writes no
		// longer touch the views of a paused activity.
		sp.unregisterOnSharedPreferenceChangeListener(this);

		// Removes the pending refresh, which stops the self-reposting loop until the next
		// onResume.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public void onResume() {
		super.onResume();

		this.updateBluetoothState();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);

		// A delay of 0 runs the first IME check on the next pass of the main looper; the refresher
		// then reposts itself every 200 ms.
		handler.postDelayed(this.refreshTask, 0);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only the connection flag is handled, and values other than 0, 1 and -1 leave the line
		// unchanged. The value is reread from the default preferences, the store that onCreate and
		// BluetoothConnectionTask write.
		if (key.equals("pref_keyboard")) {
			int keyboardConnected = PreferenceManager
					.getDefaultSharedPreferences(this).getInt(key, -1);
			TextView tvDeviceConnectState = (TextView) this
					.findViewById(R.id.tv_bt_dev_connection_state);
			if (tvDeviceConnectState != null) {
				switch (keyboardConnected) {
				case 0:
					// keyboard is not connected
					tvDeviceConnectState.setText(R.string.bt_device_is_disconnected);
					tvDeviceConnectState
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ico_warning, 0, 0, 0);
					break;

				case 1:
					// keyboard is connected
					tvDeviceConnectState.setText(R.string.bt_device_is_connected);
					tvDeviceConnectState
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ico_ok, 0, 0, 0);
					break;

				case -1:
					// unknown status
					tvDeviceConnectState.setText(R.string.bt_device_connection_unknown);
					tvDeviceConnectState
							.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ico_question_mark, 0, 0, 0);
					break;

				default:
					break;
				}
			}
		}
	}

}
