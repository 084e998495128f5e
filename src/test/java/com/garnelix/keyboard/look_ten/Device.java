/*
 * Test helpers that put the Robolectric device into a given state. They set the default and
 * enabled input methods through the secure settings and the input method manager's shadow, the
 * Bluetooth adapter's state and bonded set, and keyboards with a chosen device class. allSet
 * combines them into the state in which everything is ready. acrossProcesses round-trips a
 * Parcelable through bytes.
 */
package com.garnelix.keyboard.look_ten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Sets the device's state through Robolectric's shadows, as a real device would have it.
 */
final class Device {
	/**
	 * Component ids in the form the DEFAULT_INPUT_METHOD setting stores them; OURS names IMECore
	 * in this package.
	 */
	static final String OURS = "com.garnelix.keyboard.look_ten/.IMECore";
	static final String OTHER = "com.example.ime/.Other";
	static final String KEYBOARD_ADDRESS = "00:1F:20:12:34:56";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void defaultIme(String id) {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
	}

	static void oursEnabled(boolean enabled) {
		InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Replaces the whole enabled list, so enabling leaves only our method and disabling leaves
		// none.
		shadowOf(imm).setEnabledInputMethodInfoList(enabled
				? Collections.singletonList(new InputMethodInfo(app().getPackageName(), IMECore.class.getName(), "Look", null))
				: Collections.emptyList());
	}

	static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Sets both the state and the enabled flag so that the two agree.
	 */
	static void adapterOn(boolean on) {
		shadowOf(adapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		shadowOf(adapter()).setEnabled(on);
	}

	static BluetoothDevice device(String address, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	static void bonded(BluetoothDevice... devices) {
		// Replaces the bonded set rather than adding to it; calling it with no arguments leaves
		// the set empty.
		shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
	}

	/** Writes the value as bytes and reads it back, as the system hands it to another process. */
	static Parcel acrossProcesses(Parcelable value) {
		Parcel out = Parcel.obtain();
		value.writeToParcel(out, 0);
		byte[] bytes = out.marshall();
		Parcel in = Parcel.obtain();
		in.unmarshall(bytes, 0, bytes.length);
		// Rewinds so the caller reads from the first byte, as a CREATOR's createFromParcel
		// expects.
		in.setDataPosition(0);
		return in;
	}

	/** A device whose keyboard is paired, our input method enabled and chosen. */
	static void allSet() {
		adapterOn(true);
		bonded(device(KEYBOARD_ADDRESS, 1344));
		oursEnabled(true);
		defaultIme(OURS);
	}
}
