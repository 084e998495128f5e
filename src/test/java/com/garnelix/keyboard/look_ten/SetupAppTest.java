/*
 * Drives the launcher activity through Robolectric the way a user would, checking dialogs, status
 * rows, started settings intents and saved preferences. Each test seeds preferences and device
 * state through Device, starts the activity with launch, then advances the main looper with idle
 * so that posted and delayed checks run. The fields controller and activity are shared by every
 * helper and replaced on each launch or restart, so helpers always act on the newest instance. The
 * picker shadow counts requests in static fields, which device zeroes before each test.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The launcher's screens as a user goes through them: the first start, Status, the guided help,
 * Language and the navigation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemSide.Picker.class)
public class SetupAppTest {
	/**
	 * Replaced by launch and restartFromSavedState, and every helper reads activity, so a helper
	 * called after a restart acts on the new instance.
	 */
	private ActivityController<ItemListActivity> controller;
	private ItemListActivity activity;

	@Before
	public void device() {
		// The SystemSide counters are static and survive from one test to the next, so they are
		// zeroed here before any launch.
		SystemSide.clear();
		// Every test starts with another input method as the default, and tests that need ours
		// selected set it themselves.
		Device.defaultIme(Device.OTHER);
	}

	/** A later start: the welcome was seen for this version. */
	private static void welcomed(boolean tutorialDone) {
		// Version 1 with first-time false keeps the welcome away; tutorialDone false lets the
		// guided help open its first question after the launch.
		Device.prefs().edit().putBoolean("pref_app_first_time", false).putInt("pref_app_version", 1)
				.putBoolean("pref_tutorial_completed", tutorialDone).commit();
	}

	private ItemListActivity launch() {
		// setup runs create, start, post-create, resume and visible, so the activity is fully
		// shown before the test looks at it.
		controller = Robolectric.buildActivity(ItemListActivity.class).setup();
		activity = controller.get();
		// Runs the messages already posted, such as dialog fragment commits, without moving the
		// clock.
		idle(0);
		return activity;
	}

	/** The system ends the process in the background, then starts the activity from its saved state. */
	private void restartFromSavedState() {
		Bundle saved = new Bundle();
		// The state is saved after stop, as the system does before it ends a background process.
		controller.pause().stop().saveInstanceState(saved);
		// Reading the state back from a parcel, rather than reusing the bundle, lets only what can
		// be written to a parcel reach the new activity.
		Bundle restored = Bundle.CREATOR.createFromParcel(Device.acrossProcesses(saved));
		// Without the app's class loader, the app's own classes stored in the bundle could not be
		// read back.
		restored.setClassLoader(ItemListActivity.class.getClassLoader());
		controller = Robolectric.buildActivity(ItemListActivity.class).setup(restored);
		activity = controller.get();
		idle(0);
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs every task due by then; 0 runs only
		// what is already due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private Fragment fragment(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The type of the help dialog shown, or null. */
	private String dialogType() {
		Fragment dialog = fragment("INFO_DIALOG_TAG");
		// The help dialog fragment carries its kind in the type argument; null means no dialog is
		// showing under that tag.
		return dialog == null ? null : dialog.getArguments().getString("type");
	}

	/**
	 * Clicks a button of the alert tagged INFO_DIALOG_TAG, then idles so the answer's follow-up,
	 * often the next dialog, is shown; it fails if no such dialog exists.
	 */
	private void answer(int which) {
		((AlertDialog) ((DialogFragment) fragment("INFO_DIALOG_TAG")).getDialog()).getButton(which).performClick();
		idle(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		// Compares the resource id the drawable was created from, so the result can be matched
		// against an R.drawable constant.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	private String nextStartedAction() {
		// Takes the next started intent off Robolectric's queue, so each call sees a later one,
		// and null means nothing was started since the last call.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getAction();
	}

	private void confirmLanguages(ListView list, int... positions) {
		// All rows are unchecked first, so exactly the given positions end up checked; with no
		// positions, nothing is checked.
		for (int i = 0; i < list.getCount(); i++)
			list.setItemChecked(i, false);
		for (int p : positions)
			list.setItemChecked(p, true);
	}

	@Test
	public void firstStartSetsTheLocaleLayoutAndWelcomes() {
		// The default locale is restored in finally, so later tests do not inherit Germany.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			launch();
		} finally {
			Locale.setDefault(locale);
		}
		// A German locale gives layout 4 as the current layout and only bit 4, value 16, as the
		// selection.
		assertEquals("4", Device.prefs().getString("pref_layout_list", null));
		assertEquals(1 << 4, Device.prefs().getInt("pref_layout_selection", 0));
		assertEquals("WELCOME", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(dialogType());
		assertEquals("Status", activity.getActionBar().getTitle());
		assertEquals("German", text(R.id.textView14));

		// Destroying and launching again keeps the preferences, so the stored version decides
		// whether the welcome returns; storing version 0 makes the next launch count as a new
		// version.
		controller.pause().stop().destroy();
		launch();
		assertNull("the same version does not welcome again", dialogType());
		controller.pause().stop().destroy();
		Device.prefs().edit().putInt("pref_app_version", 0).commit();
		launch();
		assertEquals("a new version welcomes", "WELCOME", dialogType());
	}

	@Test
	public void statusShowsEachStateAndIsRefreshed() {
		Device.allSet();
		welcomed(true);
		// Bits 4 and 7, 16 + 128 = 144, are expected to show as German and English (US) in the
		// selection row.
		Device.prefs().edit().putString("pref_layout_list", "4").putInt("pref_layout_selection", (1 << 4) | (1 << 7)).commit();
		launch();
		// One second lets the delayed status checks run before the rows are read.
		idle(1000);
		assertNull(dialogType());
		assertEquals("Keyboard paired", text(R.id.textView4));
		assertEquals(R.drawable.ic_action_success, icon(R.id.imageView5));
		assertEquals("Input method enabled", text(R.id.textView9));
		assertEquals(R.drawable.ic_action_success, icon(R.id.imageView6));
		assertEquals("Input method selected", text(R.id.textView11));
		assertEquals(R.drawable.ic_action_success, icon(R.id.imageView7));
		assertEquals("German", text(R.id.textView14));
		assertEquals("German, English (US)", text(R.id.textView17));

		// After the device state changes, 200 ms is enough for the refresh to update both rows.
		Device.oursEnabled(false);
		Device.defaultIme(Device.OTHER);
		idle(200);
		assertEquals("Input method not enabled", text(R.id.textView9));
		assertEquals(R.drawable.ic_action_fail, icon(R.id.imageView6));
		assertEquals("Input method not selected", text(R.id.textView11));
		assertEquals(R.drawable.ic_action_fail, icon(R.id.imageView7));
	}

	@Test
	public void statusRowsLeadToTheirSettings() {
		Device.allSet();
		Device.defaultIme(Device.OTHER);
		welcomed(true);
		launch();
		// Each row asks first through the help dialog, and only the positive answer starts the
		// settings screen.
		click(R.id.btn_pairing);
		assertEquals("GOTO_BT_SETTINGS", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedAction());
		click(R.id.btn_conection);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull("cancel opens nothing", nextStartedAction());
		click(R.id.btn_kbd_enabled);
		assertEquals("GOTO_IME_SETTINGS", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStartedAction());
		// The picker button shows the system picker and records the default input method
		// beforehand, here the other one.
		click(R.id.btn_ime_sel);
		assertEquals(1, SystemSide.pickerShown);
		assertEquals(Device.OTHER, Device.prefs().getString("pref_previous_ime", null));
		click(R.id.btn_lang_sel);
		assertEquals("Language", activity.getActionBar().getTitle());
		assertNotNull(activity.findViewById(R.id.buttonConfirm));
	}

	@Test
	public void aRestartedProcessShowsItsSectionAndAnswersItsDialog() {
		Device.adapterOn(true);
		// The adapter is on but nothing is bonded and the tutorial is pending, so the guided help
		// starts at the pairing question.
		welcomed(false);
		launch();
		idle(500);
		// The pairing question must come back from saved state and still lead to the next step.
		restartFromSavedState();
		assertEquals("Status", activity.getActionBar().getTitle());
		assertEquals("Keyboard not paired", text(R.id.textView4));
		assertEquals("ASK_FOR_HELP_BT_PAIRING", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("GOTO_BT_SETTINGS", dialogType());
	}

	@Test
	public void guidedHelpTurnsTheAdapterOnThenAsksForPairing() {
		Device.adapterOn(false);
		welcomed(false);
		launch();
		idle(500);
		assertEquals("ASK_FOR_HELP_BT_ADAPTER", dialogType());
		assertEquals("Bluetooth is off", text(R.id.textView4));
		// The positive answer switches the adapter on; after 1200 ms the detecting flag is cleared
		// and the help moves on to pairing.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Device.adapter().isEnabled());
		idle(1200);
		assertFalse(Device.prefs().getBoolean("pref_bt_adapter_detecting", true));
		assertEquals("ASK_FOR_HELP_BT_PAIRING", dialogType());
	}

	@Test
	public void decliningHelpOrCancellingLanguagesChangesLittle() {
		Device.adapterOn(false);
		welcomed(false);
		launch();
		idle(500);
		// Declining leaves the adapter off, clears detecting and stores dialog status 0.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Device.adapter().isEnabled());
		assertFalse(Device.prefs().getBoolean("pref_bt_adapter_detecting", true));
		assertEquals(0, Device.prefs().getInt("pref_dialog_status", -1));

		// Current layout 7 is not in the selection confirmed next, which holds only bit 4.
		Device.prefs().edit().putString("pref_layout_list", "7").commit();
		// Opens the language question directly, as the guided help would.
		activity.onDisplayUpdate("INFO_DIALOG_TAG", false, "ASK_FOR_HELP_LANG_SELECTION");
		idle(0);
		LayoutSelectionFragment languages = (LayoutSelectionFragment) fragment("LANG_DIALOG_TAG");
		confirmLanguages(languages.getView().findViewById(R.id.listView1), 4);
		// Cancelling the dialog saves the checks too, and the current layout moves to 4, the only
		// layout left in the selection.
		languages.getDialog().cancel();
		idle(0);
		assertEquals("a cancel saves too", 1 << 4, Device.prefs().getInt("pref_layout_selection", 0));
		assertEquals("4", Device.prefs().getString("pref_layout_list", null));
	}

	@Test
	public void guidedHelpLeadsToBluetoothThenInputMethodSettings() {
		Device.adapterOn(true);
		welcomed(false);
		launch();
		idle(500);
		assertEquals("ASK_FOR_HELP_BT_PAIRING", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("GOTO_BT_SETTINGS", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStartedAction());

		// Bonding the keyboard's address and then resuming makes the next check see the keyboard
		// as paired.
		Device.bonded(Device.device(Device.KEYBOARD_ADDRESS, 1472));
		controller.pause().resume();
		idle(500);
		assertEquals("ASK_FOR_HELP_IME_ENABLED", dialogType());
		// The first positive click answers the enable question, the second the settings question
		// that follows it.
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStartedAction());

		// With ours enabled and selected, only the layouts remain, so the help asks for them.
		Device.oursEnabled(true);
		Device.defaultIme(Device.OURS);
		controller.pause().resume();
		idle(500);
		assertEquals("the layouts are left to choose", "ASK_FOR_HELP_LANG_SELECTION", dialogType());
	}

	@Test
	public void guidedHelpPicksTheInputMethodThenTheLayouts() {
		Device.allSet();
		Device.defaultIme(Device.OTHER);
		welcomed(false);
		launch();
		idle(500);
		assertEquals("ASK_FOR_HELP_IME_SELECTION", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Focus returning to the window, as after the picker closes, triggers the next check.
		controller.windowFocusChanged(true);
		assertEquals(1, SystemSide.pickerShown);
		assertEquals(Device.OTHER, Device.prefs().getString("pref_previous_ime", null));

		// Once ours is the default, the next focus change moves on to the language question.
		Device.defaultIme(Device.OURS);
		controller.windowFocusChanged(true);
		assertEquals("ASK_FOR_HELP_LANG_SELECTION", dialogType());
		answer(DialogInterface.BUTTON_POSITIVE);
		LayoutSelectionFragment languages = (LayoutSelectionFragment) fragment("LANG_DIALOG_TAG");
		ListView list = languages.getView().findViewById(R.id.listView1);
		// Bits 7 and 11 give 128 + 2048 = 2176.
		confirmLanguages(list, 7, 11);
		languages.getView().findViewById(R.id.buttonConfirm).performClick();
		idle(0);
		assertEquals((1 << 7) | (1 << 11), Device.prefs().getInt("pref_layout_selection", 0));
		// Confirming the layouts ends the guided help: the congratulation shows and the tutorial
		// is marked done.
		assertEquals("CONGRATULATION", dialogType());
		assertTrue(Device.prefs().getBoolean("pref_tutorial_completed", false));
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(1000);
		assertNull(dialogType());
		assertEquals("Input method selected", text(R.id.textView11));
	}

	@Test
	public void guidedHelpRechecksADisconnectedKeyboard() {
		Device.allSet();
		Device.defaultIme(Device.OTHER);
		welcomed(true);
		// pref_keyboard 0 makes the check find no keyboard connection.
		Device.prefs().edit().putInt("pref_keyboard", 0).commit();
		launch();
		// The first check, after 500 ms, does not ask yet; a second one 500 ms later does.
		idle(500);
		assertNull("one more check first", dialogType());
		idle(500);
		assertEquals("ASK_FOR_HELP_KB_DISCONNECTED", dialogType());
		// Storing 1 is seen at once, so idle(0) is enough to dismiss the question.
		Device.prefs().edit().putInt("pref_keyboard", 1).commit();
		idle(0);
		assertNull("a connection closes it", dialogType());
		controller.windowFocusChanged(true);

		// Going back to 0 and resuming start the two checks again; the positive answer then opens
		// the picker on the next focus change.
		Device.prefs().edit().putInt("pref_keyboard", 0).commit();
		controller.pause().resume();
		idle(500);
		idle(500);
		answer(DialogInterface.BUTTON_POSITIVE);
		controller.windowFocusChanged(true);
		assertEquals("the picker offers another input method", 1, SystemSide.pickerShown);
	}

	@Test
	public void languageScreenSavesTheCheckedLayouts() {
		Device.allSet();
		welcomed(true);
		Device.prefs().edit().putString("pref_layout_list", "4").putInt("pref_layout_selection", 1 << 4).commit();
		launch();
		// Menu item 1 opens the Language section.
		shadowOf(activity).clickMenuItem(1);
		idle(0);
		ListView list = activity.findViewById(R.id.listView1);
		assertTrue(list.isItemChecked(4));
		// Bits 7 and 11 give 2176; current layout 4 is not among them, and 11 is expected as the
		// new current layout.
		confirmLanguages(list, 7, 11);
		click(R.id.buttonConfirm);
		assertEquals((1 << 7) | (1 << 11), Device.prefs().getInt("pref_layout_selection", 0));
		assertEquals("the current layout stays among them", "11", Device.prefs().getString("pref_layout_list", null));
		assertEquals("Status", activity.getActionBar().getTitle());

		shadowOf(activity).clickMenuItem(1);
		idle(0);
		// Confirming with nothing checked still saves a selection: English (US) alone, bit 7 =
		// 128, with current layout 7.
		confirmLanguages(activity.findViewById(R.id.listView1));
		click(R.id.buttonConfirm);
		assertEquals("nothing checked keeps English (US)", 1 << 7, Device.prefs().getInt("pref_layout_selection", 0));
		assertEquals("7", Device.prefs().getString("pref_layout_list", null));
	}

	@Test
	public void onePaneNavigatesByTheActionBarAndItsOverflow() {
		Device.allSet();
		welcomed(true);
		launch();
		assertEquals("Status", activity.getActionBar().getTitle());
		shadowOf(activity).clickMenuItem(1);
		idle(0);
		assertEquals("Language", activity.getActionBar().getTitle());
		// Item 1001 opens the overflow popup, whose second item, after Update, opens Help.
		shadowOf(activity).clickMenuItem(1001);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Update", popup.getMenu().getItem(0).getTitle());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
		idle(0);
		assertEquals("Help", activity.getActionBar().getTitle());
		assertNotNull(activity.findViewById(R.id.btn_goto_feedback));
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPanesShowTheListBesideTheDetail() {
		Device.allSet();
		welcomed(true);
		launch();
		ItemListFragment sections = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_list);
		ListView list = sections.getListView();
		assertEquals(4, list.getCount());
		assertTrue("Status is shown and its row checked", list.isItemChecked(0));
		assertNotNull(activity.findViewById(R.id.btn_pairing));

		// Row 2 shows the section with the version text.
		list.performItemClick(null, 2, 2);
		idle(0);
		assertEquals("1.0.1", text(R.id.textView3));

		// Row 1 opens the layouts as a fragment tagged LANG_DIALOG_TAG; confirming bits 3 and 7, 8
		// + 128 = 136, removes it and leaves Status showing.
		list.performItemClick(null, 1, 1);
		idle(0);
		LayoutSelectionFragment languages = (LayoutSelectionFragment) fragment("LANG_DIALOG_TAG");
		View view = languages.getView();
		confirmLanguages(view.findViewById(R.id.listView1), 3, 7);
		view.findViewById(R.id.buttonConfirm).performClick();
		idle(0);
		assertEquals((1 << 3) | (1 << 7), Device.prefs().getInt("pref_layout_selection", 0));
		assertNull(fragment("LANG_DIALOG_TAG"));
		assertNotNull(activity.findViewById(R.id.btn_pairing));
	}
}
