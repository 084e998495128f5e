/*
 * Drives BluetoothReceiver through real broadcasts sent from the application, then checks the
 * toast, the stored preferences and the SystemSide counters. Each broadcast is delivered at once,
 * but the receiver's stored state changes only after the clock moves on a second, so the tests
 * assert both before and after aSecondLater. The setup leaves our input method enabled and another
 * one as the default. In that case a connection saves the previous method and shows the picker.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * BluetoothReceiver as the system delivers the ACL broadcasts to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemSide.Picker.class, SystemSide.Service.class})
public class BluetoothReceiverTest {
	// The default shared preferences, the same store the receiver writes pref_keyboard and
	// pref_previous_ime into.
	private final SharedPreferences prefs = Device.prefs();

	@Before
	public void device() {
		SystemSide.clear();
		Device.oursEnabled(true);
		Device.defaultIme(Device.OTHER);
	}

	// Runs the looper without moving the clock, so the broadcast is delivered but nothing it posts
	// with a delay runs yet.
	private static void broadcast(String action, BluetoothDevice device) {
		Device.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
	}

	private static void aSecondLater() {
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	@Test
	public void knownKeyboardConnecting() {
		BluetoothDevice keyboard = Device.device("00:1F:20:00:00:01", 1344);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, keyboard);
		assertEquals("Keyboard connected", ShadowToast.getTextOfLatestToast());
		// The toast comes at once while pref_keyboard is still unset (-1); only the delayed step
		// writes 1.
		assertEquals(-1, prefs.getInt("pref_keyboard", -1));
		aSecondLater();
		assertEquals(1, prefs.getInt("pref_keyboard", -1));
		assertEquals(Device.OTHER, prefs.getString("pref_previous_ime", null));
		assertEquals(1, SystemSide.pickerShown);

		// With our input method disabled, the receiver toasts a warning instead and the picker
		// count stays at one.
		Device.oursEnabled(false);
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, keyboard);
		aSecondLater();
		assertEquals("The keyboard's input method is not enabled", ShadowToast.getTextOfLatestToast());
		assertEquals(1, SystemSide.pickerShown);

		Device.oursEnabled(true);
		Device.defaultIme(Device.OURS);
		// Removing the stored method shows that a connect while ours is already the default writes
		// none.
		prefs.edit().remove("pref_previous_ime").commit();
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, keyboard);
		aSecondLater();
		assertNull("ours is already the default", prefs.getString("pref_previous_ime", null));
		assertEquals(1, SystemSide.pickerShown);
	}

	@Test
	public void knownKeyboardDisconnecting() {
		Device.defaultIme(Device.OURS);
		prefs.edit().putString("pref_previous_ime", Device.OTHER).commit();
		// A running IMECore is needed for the switch back, because it reacts to pref_previous_ime
		// and pref_notify_ime_change, which the receiver writes after the delay.
		Robolectric.buildService(IMECore.class).create();
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, Device.device("34:88:5D:00:00:02", 1472));
		assertEquals("Keyboard disconnected", ShadowToast.getTextOfLatestToast());
		aSecondLater();
		assertEquals(0, prefs.getInt("pref_keyboard", -1));
		assertEquals(1, prefs.getInt("pref_notify_ime_change", 0));
		assertEquals("the input method switches back", Device.OTHER, SystemSide.switchedTo);
	}

	@Test
	public void onlyKnownKeyboardsCountAndATrackedOneStaysKnown() {
		// Three broadcasts: an address the receiver does not accept with an accepted class, an
		// accepted address with another class, and an action it ignores. None of them gives a
		// toast or a stored state.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Device.device("11:22:33:00:00:03", 1344));
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Device.device("00:1F:20:00:00:04", 1408));
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED, Device.device("00:1F:20:00:00:05", 1344));
		aSecondLater();
		assertNull(ShadowToast.getLatestToast());
		assertEquals(-1, prefs.getInt("pref_keyboard", -1));

		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, Device.device("00:1F:20:00:00:06", 1472));
		aSecondLater();
		// The class is 0 here, yet the disconnect counts because the connect above recorded this
		// address.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, Device.device("00:1F:20:00:00:06", 0));
		assertEquals("Keyboard disconnected", ShadowToast.getTextOfLatestToast());
		aSecondLater();
		assertEquals(0, prefs.getInt("pref_keyboard", -1));
	}
}
