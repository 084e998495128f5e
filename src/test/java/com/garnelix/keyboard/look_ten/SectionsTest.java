/*
 * Tests the screens reached from the list: ItemDetailActivity opened for one section id,
 * MainActivity and IMESettings. Each test starts from Device.allSet, so Bluetooth is on, the
 * keyboard paired and our input method enabled and chosen. Clicks go to the real views, and the
 * intent a click starts is read back from the activity's shadow. The looper is idled in between so
 * posted work runs.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

/**
 * The sections that ItemDetailActivity shows, the older MainActivity and IMESettings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSide.Picker.class)
public class SectionsTest {
	/**
	 * The activity that text and click read from; section sets it, or a test sets it directly.
	 */
	private Activity activity;

	@Before
	public void device() {
		SystemSide.clear();
		Device.allSet();
	}

	/** Starts the section as the system does, with the intent handed over in a parcel. */
	private Activity section(String itemId) {
		// The intent is written to bytes and read back, so its item_id extra reaches the activity
		// unparcelled, as on a real start.
		Intent intent = Intent.CREATOR.createFromParcel(Device.acrossProcesses(
				new Intent(Device.app(), ItemDetailActivity.class).putExtra("item_id", itemId)));
		activity = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the view and returns what it started. */
	private Intent click(int id) {
		activity.findViewById(id).performClick();
		idle();
		// Null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertOpens(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Compares parsed Uri values, so the URL must match exactly.
		assertEquals(Uri.parse(url), intent.getData());
	}

	@Test
	public void settingsStoresTheKeyRepeatDelay() {
		// Layout id 11 shows as French, and the key repeat delay, never set, shows as Medium.
		Device.prefs().edit().putString("pref_layout_list", "11").commit();
		section("Settings");
		assertEquals("French", text(R.id.textView3));
		assertEquals("Medium", text(R.id.textView6));
		click(R.id.btn_set_key_repeat_delay);
		KeyRepeatDelayFragment dialog = (KeyRepeatDelayFragment) ((ItemDetailActivity) activity)
				.getSupportFragmentManager().findFragmentByTag("KEY_PREPEAT_DELAY_TAG");
		ListView list = dialog.getView().findViewById(R.id.listView1);
		// The dialog's list checks position 2 for the current delay. Clicking position 3 stores
		// "6" and removes the dialog fragment.
		assertTrue(list.isItemChecked(2));
		list.performItemClick(null, 3, 3);
		idle();
		assertEquals("6", Device.prefs().getString("pref_slow_repeat_rate", null));
		assertNull(((ItemDetailActivity) activity).getSupportFragmentManager().findFragmentByTag("KEY_PREPEAT_DELAY_TAG"));
	}

	@Test
	public void updateShowsTheVersionAndOpensTheStore() {
		section("Update");
		assertEquals("1.0.1", text(R.id.textView3));
		assertOpens("https://play.google.com/store/apps/details?id=com.garnelix.keyboard.look_ten",
				click(R.id.btn_check_app_update));
	}

	@Test
	public void helpRowsOpenTheSupportAndFeedbackPages() {
		section("Help");
		// Each of the three help rows opens its own page through its click listener.
		assertOpens("http://www.vendor.example/support/ultrathin-keyboard-folio-S310", click(R.id.btn_goto_support));
		assertOpens("http://www.vendor.example/support/keyboard-k480", click(R.id.btn_goto_support2));
		assertOpens("http://www.vendor.example/ithink", click(R.id.btn_goto_feedback));
	}

	@Test
	public void detailActivityShowsItsSectionAndUpReturnsToTheList() {
		section("Status");
		assertEquals("Keyboard paired", text(R.id.textView4));
		// The action bar's home item navigates up: it starts ItemListActivity and finishes this
		// activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(ItemListActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainActivityShowsTheStateAndItsButtonsOpenEachScreen() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Idles 200 ms so the screen's status texts have updated before they are read.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("Bluetooth is on", text(R.id.tv_bt_adapter_state));
		assertEquals("Keyboard paired", text(R.id.tv_bt_dev_paired_state));
		// Connection stays unknown until pref_keyboard is written. Writing it updates the text at
		// once: 1 shows as connected and 0 as not connected.
		assertEquals("Keyboard connection unknown", text(R.id.tv_bt_dev_connection_state));
		assertEquals("Input method enabled", text(R.id.tv_enable_ime_state));
		assertEquals("Input method selected", text(R.id.tv_select_ime_state));
		assertEquals("ver: 1.0.1", text(R.id.version));
		Device.prefs().edit().putInt("pref_keyboard", 1).commit();
		assertEquals("Keyboard connected", text(R.id.tv_bt_dev_connection_state));
		Device.prefs().edit().putInt("pref_keyboard", 0).commit();
		assertEquals("Keyboard not connected", text(R.id.tv_bt_dev_connection_state));
		// A change of default input method shows only after the looper is idled again.
		Device.defaultIme(Device.OTHER);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("Input method not selected", text(R.id.tv_select_ime_state));

		// The buttons start the Bluetooth settings, the input method settings, the picker,
		// IMESettings and the store page in turn; the close button finishes the activity.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, click(R.id.btn_config_bluetooth).getAction());
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, click(R.id.btn_enable_ime).getAction());
		click(R.id.btn_select_ime);
		assertEquals(1, SystemSide.pickerShown);
		assertEquals(IMESettings.class.getName(), click(R.id.btn_config_ime).getComponent().getClassName());
		assertOpens("https://play.google.com/store/apps/details?id=com.garnelix.keyboard.look_ten",
				click(R.id.btn_check_app_update));
		click(R.id.btn_close_app);
		assertTrue(activity.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void imeSettingsSummariesFollowTheStoredValues() {
		// IMESettings shows the names of the stored ids as list summaries: layout 4 as German and
		// repeat rate 6 as Long.
		Device.prefs().edit().putString("pref_layout_list", "4").putString("pref_slow_repeat_rate", "6").commit();
		IMESettings settings = Robolectric.buildActivity(IMESettings.class).setup().get();
		ListPreference layout = (ListPreference) settings.findPreference("pref_layout_list");
		ListPreference repeat = (ListPreference) settings.findPreference("pref_slow_repeat_rate");
		assertEquals("German", layout.getSummary());
		assertEquals("Long", repeat.getSummary());
		// setValue updates the summaries: 20 shows as Swedish and 0 as None.
		layout.setValue("20");
		repeat.setValue("0");
		assertEquals("Swedish", layout.getSummary());
		assertEquals("None", repeat.getSummary());
	}
}
