/*
 * Tests IMECore end to end under Robolectric. start binds a fresh service to a focused EditText,
 * opens a session and shows the soft input window. Soft keys are then fed through onKey as the
 * keyboard view would feed them, and hardware keys through the session's dispatchKeyEvent, with
 * the looper idled after each so posted work finishes. The EditText records every keycode it
 * receives in editorKeys, which separates the keys IMECore sends as key events from the text it
 * commits. Every test starts from the German layout.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * IMECore as the system drives it: bound to a focused EditText, its window shown, soft keys
 * reported by its keyboard view and hardware keys dispatched through its session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SystemSide.Service.class, IMECoreTest.LabelCanvas.class})
public class IMECoreTest {
	// Each modifier sets both the general meta bit and the side-specific one, as a real key event
	// of that key carries both.
	private static final int SHIFT = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
	private static final int RIGHT_ALT = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON;
	private static final int CTRL = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;

	/** Robolectric's canvas, which also writes the text drawn on a bitmap into its description. */
	@Implements(Canvas.class)
	public static class LabelCanvas extends ShadowLegacyCanvas {
		@Override
		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			// IMECore draws the enter key's label onto a bitmap. This override keeps the shadow's
			// drawing and adds each drawn text to the description, so enterKey can read the label
			// back.
			super.drawText(text, x, y, paint);
			appendDescription(text);
		}
	}

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	// Keycodes the editor received as key-down events, in order.
	private final List<Integer> editorKeys = new ArrayList<>();
	private IMECore ime;
	private EditText edit;
	private InputMethodSession session;

	@Before
	public void layout() {
		SystemSide.clear();
		prefs.edit().putString("pref_layout_list", "4").commit(); // German
	}

	private void start(int inputType, int imeOptions) {
		ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
		// Records each key down before passing it on, so the editor still handles the key as
		// usual.
		edit = new EditText(app.get()) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				editorKeys.add(keyCode);
				return super.onKeyDown(keyCode, event);
			}
		};
		edit.setInputType(inputType);
		edit.setImeOptions(imeOptions);
		app.get().setContentView(edit);
		edit.requestFocus();
		// create() runs onCreate; the input method interface then lets the test start input and
		// show the window as the system would.
		ime = Robolectric.buildService(IMECore.class).create().get();
		EditorInfo info = new EditorInfo();
		InputMethod method = (InputMethod) ime.onCreateInputMethodInterface();
		method.startInput(edit.onCreateInputConnection(info), info);
		// createSession hands the session to the callback, and hardware() dispatches through it,
		// so this must run before any press.
		method.createSession(s -> session = s);
		// The system gives the window its token; attachToken needs a display area Robolectric lacks.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(ime, "mWindow"), "setToken",
				ClassParameter.from(IBinder.class, new Binder()));
		// Showing the window works only after it has a token, hence the reflective setToken just
		// above.
		method.showSoftInputWithToken(0, null, new Binder(), null);
		app.windowFocusChanged(true);
		idle(0);
	}

	private void start() {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
	}

	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private KeyboardView view() {
		// IMECore's private keyboardView field, read by reflection.
		return ReflectionHelpers.getField(ime, "keyboardView");
	}

	// Searches by the first code of each key on the keyboard shown, so null means the code is not
	// on the current layer.
	private Keyboard.Key key(int code) {
		for (Keyboard.Key k : view().getKeyboard().getKeys()) {
			if (k.codes[0] == code)
				return k;
		}
		return null;
	}

	/** Taps the key of the layer shown, as the keyboard view reports it. */
	private void tap(int... codes) {
		for (int code : codes) {
			Keyboard.Key k = key(code);
			assertNotNull("no key " + code + " on this layer", k);
			// Passes the key's own codes as the view would. Idling after each tap lets a layer
			// change finish before the next key is looked up.
			ime.onKey(code, k.codes);
			idle(0);
		}
	}

	/** Waits out the 400 ms in which a second shift is a double tap; IMECore reads the wall clock. */
	private static void pause() {
		try {
			Thread.sleep(450);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private void letters() {
		// From the layer a service starts on, the first -2 shows the digits and the second the
		// letters, as softKeysTypeFromTheEmptyLayerOn traces.
		tap(-2, -2);
	}

	private boolean hardware(int action, int keyCode, int scanCode, int meta, int repeat) {
		// Holds the handled flag the session's callback reports, which becomes the return value.
		boolean[] handled = new boolean[1];
		// The event carries the given repeat count, meta state and scan code on the virtual
		// keyboard device. IMECore looks the scan code up in the layout.
		session.dispatchKeyEvent(0, new KeyEvent(0, 0, action, keyCode, repeat, meta,
				KeyCharacterMap.VIRTUAL_KEYBOARD, scanCode), (seq, h) -> handled[0] = h);
		idle(0);
		return handled[0];
	}

	/** Presses and releases a hardware key. */
	private void press(int keyCode, int scanCode, int meta) {
		hardware(KeyEvent.ACTION_DOWN, keyCode, scanCode, meta, 0);
		hardware(KeyEvent.ACTION_UP, keyCode, scanCode, meta, 0);
	}

	private String text() {
		return edit.getText().toString();
	}

	@Test
	public void softKeysTypeFromTheEmptyLayerOn() {
		start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
				EditorInfo.IME_ACTION_NONE);
		// The first layer shown has no letters. One -2 shows the digits, and another, after the 1
		// is typed, shows the letters.
		assertNull(key('q'));
		tap(-2);
		assertNotNull(key('1'));
		tap('1', -2, -1, 'H', 'i', '.', ' ');
		assertEquals("1Hi. ", text());
		// After ". " the sentence-start rule shows the shifted layer, whose key -10 unshifts.
		assertNotNull("auto-caps shifts at a sentence's start", key(-10));
		tap('O');
		assertNotNull("and unshifts after a key", key(-1));
		// -5 removes the x before the cursor, leaving "1Hi. Ok".
		tap('k', 'x', -5);
		editorKeys.clear();
		// With the cursor at the end, -19 and -18 give the editor only one left arrow; no right
		// arrow is sent because no text follows the cursor.
		tap(-19, -18);
		assertEquals("right only where text follows", List.of(KeyEvent.KEYCODE_DPAD_LEFT), editorKeys);
		// Position 6 sits between O and k. -11 then removes the k after it, and 10 inserts a
		// newline.
		edit.setSelection(6);
		tap(-11, 10);
		assertEquals("1Hi. O\n", text());
		// -3 asks the system to hide the window, which SystemSide counts.
		tap(-3);
		assertEquals(1, SystemSide.hideRequests);
	}

	@Test
	public void shiftDoubleTapAndCapsMoveBetweenLayers() {
		start();
		letters();
		// -1 followed quickly by -10 is a double tap. Instead of unshifting, it shows the caps
		// lock layer with -12, and letters stay upper case after each key.
		tap(-1, -10);
		assertNotNull("a double tap locks caps", key(-12));
		assertNull(key(-10));
		tap('A', 'B');
		assertNotNull(key('C'));
		tap(-12);
		assertNotNull(key(-1));
		// The pauses keep the next shift taps apart, so -10 now counts as a single unshift.
		pause();
		tap(-1);
		pause();
		tap(-10);
		assertNotNull("a single unshift returns to the normal layer", key(-1));
		tap(-12, 'D');
		assertEquals("ABD", text());
	}

	@Test
	public void sizeKeysShowTheSameLayerAtAnotherSize() {
		start();
		tap(-2);
		// Height of a digit key at the default size, the reference for both comparisons below.
		int medium = key('1').height;
		// -14 and -16 store Small and Large and rebuild the same digit layer at that size; -15 is
		// tapped last without a check.
		tap(-14);
		assertEquals("Small", prefs.getString("pref_softkbd_size", null));
		assertNotNull(key('1'));
		assertTrue(key('1').height < medium);
		tap(-16);
		assertEquals("Large", prefs.getString("pref_softkbd_size", null));
		assertTrue(key('1').height > medium);
		tap(-15);
	}

	@Test
	public void settingsKeyOpensIMESettings() {
		start();
		letters();
		// The settings key carries an icon. Tapping it starts IMESettings in a new task, which
		// Android requires when a service starts an activity.
		assertNotNull(key(-13).icon);
		tap(-13);
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IMESettings.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** What the enter key shows for the editor's action. */
	private String enterKey(int imeOptions) {
		// Each call starts a fresh service and editor, so the five calls in
		// enterKeyLabelFollowsTheEditorAction do not affect one another.
		start(InputType.TYPE_CLASS_TEXT, imeOptions);
		letters();
		assertNull(key(10).label);
		// The enter key has no text label. Its label is drawn into the icon's bitmap, whose
		// description LabelCanvas fills.
		String drawn = Shadows.shadowOf(((BitmapDrawable) key(10).icon).getBitmap()).getDescription();
		// Drops everything up to the first ')', leaving only the drawn text.
		return drawn.substring(drawn.indexOf(')') + 1);
	}

	@Test
	public void enterKeyLabelFollowsTheEditorAction() {
		assertEquals("Go", enterKey(EditorInfo.IME_ACTION_GO));
		assertEquals("Next", enterKey(EditorInfo.IME_ACTION_NEXT));
		assertEquals("Search", enterKey(EditorInfo.IME_ACTION_SEARCH));
		assertEquals("Send", enterKey(EditorInfo.IME_ACTION_SEND));
		// DONE shows Enter, not a label of its own.
		assertEquals("Enter", enterKey(EditorInfo.IME_ACTION_DONE));
	}

	@Test
	public void hardwareKeysFollowTheChosenLayout() {
		start();
		// Under the German layout, the key reported as Y with scan code 21 types z. Caps lock
		// capitalises the A key and turns the minus key into ẞ, and right Alt acting as AltGr
		// gives @ and [.
		press(KeyEvent.KEYCODE_Y, 21, 0);
		press(KeyEvent.KEYCODE_Y, 21, SHIFT);
		press(KeyEvent.KEYCODE_A, 30, KeyEvent.META_CAPS_LOCK_ON);
		press(KeyEvent.KEYCODE_MINUS, 12, KeyEvent.META_CAPS_LOCK_ON);
		press(KeyEvent.KEYCODE_Q, 16, RIGHT_ALT);
		press(KeyEvent.KEYCODE_8, 9, RIGHT_ALT);
		assertEquals("zZAẞ@[", text());
		editorKeys.clear();
		// With Ctrl held, the editor receives KEYCODE_Z as a key event: the keycode of the
		// layout's letter rather than the one reported.
		press(KeyEvent.KEYCODE_Y, 21, CTRL);
		assertEquals("Ctrl follows the layout's letter", List.of(KeyEvent.KEYCODE_Z), editorKeys);
		// Right Alt is consumed as AltGr, while left Shift is not handled and is left to the
		// system.
		assertTrue("right Alt is the layout's AltGr",
				hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_RIGHT, 100, RIGHT_ALT, 0));
		assertFalse(hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 42, SHIFT, 0));
	}

	@Test
	public void deadKeysComposeWithTheNextLetter() {
		start();
		// Scan code 41 is a dead key here: it types nothing until the next key.
		press(KeyEvent.KEYCODE_GRAVE, 41, 0);
		assertEquals("", text());
		// The dead key then e composes ê, and shifted scan code 13 then shift A composes À. The
		// dead key before x, which has no composed form, commits the accent and the x.
		press(KeyEvent.KEYCODE_E, 18, 0);
		press(KeyEvent.KEYCODE_EQUALS, 13, SHIFT);
		press(KeyEvent.KEYCODE_A, 30, SHIFT);
		press(KeyEvent.KEYCODE_GRAVE, 41, 0);
		press(KeyEvent.KEYCODE_X, 45, 0);
		assertEquals("êÀ^x", text());
		// Bits 2 and 4 select two layouts, so Shift+Space has another layout to switch to while a
		// dead key is pending.
		prefs.edit().putInt("pref_layout_selection", (1 << 2) | (1 << 4)).commit();
		press(KeyEvent.KEYCODE_EQUALS, 13, 0);
		press(KeyEvent.KEYCODE_SPACE, 57, SHIFT);
		press(KeyEvent.KEYCODE_E, 18, 0);
		assertEquals("a dead key pending at a layout switch is dropped", "êÀ^xe", text());
	}

	@Test
	public void deadKeyBeforeAKeyTheLayoutLacksCommitsBoth() {
		start();
		press(KeyEvent.KEYCODE_GRAVE, 41, 0);
		// Space has no composed form with the dead key, so the accent and a space are committed,
		// and the following e is typed plain.
		press(KeyEvent.KEYCODE_SPACE, 57, 0);
		press(KeyEvent.KEYCODE_E, 18, 0);
		assertEquals("^ e", text());
	}

	@Test
	public void shiftSpaceAndScanCodesSwitchLayoutsAndSendKeys() {
		// Bits 4, 7 and 11 select the layouts with those ids as the ones the switch keys move
		// between.
		prefs.edit().putInt("pref_layout_selection", (1 << 4) | (1 << 7) | (1 << 11)).commit();
		start();
		// Shift+Space moves from layout 4 to 7, storing "7" and toasting its name.
		press(KeyEvent.KEYCODE_SPACE, 57, SHIFT);
		assertEquals("7", prefs.getString("pref_layout_list", null));
		assertEquals("English (US)", ShadowToast.getTextOfLatestToast());
		press(KeyEvent.KEYCODE_Y, 21, 0);
		// Two presses of scan code 188 move on twice, which brings the selection back to layout 4
		// among the three.
		press(KeyEvent.KEYCODE_UNKNOWN, 188, 0);
		press(KeyEvent.KEYCODE_UNKNOWN, 188, 0);
		assertEquals("4", prefs.getString("pref_layout_list", null));
		assertEquals("German", ShadowToast.getTextOfLatestToast());
		// The same Y key typed y under layout 7 and z under layout 4.
		press(KeyEvent.KEYCODE_Y, 21, 0);
		assertEquals("yz", text());
		editorKeys.clear();
		// Scan codes 183 to 187 reach the editor as keycodes. Five presses yield four, so one of
		// these scan codes sends nothing.
		for (int scanCode = 183; scanCode <= 187; scanCode++) {
			press(KeyEvent.KEYCODE_UNKNOWN, scanCode, 0);
		}
		assertEquals(List.of(223, 224, 229, 225), editorKeys);
	}

	@Test
	public void autoRepeatIsSlowedByThePreference() {
		start();
		for (int repeat = 0; repeat <= 4; repeat++) {
			// Every event of the held key is reported handled, but with the default preference
			// only two of the five type an s.
			assertTrue(hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 31, 0, repeat));
		}
		assertEquals("ss", text());
		// With rate "0" a repeat event types at once.
		prefs.edit().putString("pref_slow_repeat_rate", "0").commit();
		hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 31, 0, 1);
		assertEquals("sss", text());
	}

	@Test
	public void backClosesAnOpenPopupFirstThenHides() {
		start();
		letters();
		Keyboard.Key e = key('e');
		long now = SystemClock.uptimeMillis();
		// A touch held on e for a second opens its popup keyboard, the view's private
		// mPopupKeyboard.
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, e.x + e.width / 2, e.y + e.height / 2, 0));
		idle(1000);
		PopupWindow popup = ReflectionHelpers.getField(view(), "mPopupKeyboard");
		assertTrue(popup.isShowing());
		// The first back is consumed by closing the popup and sends no hide request; only the
		// second back hides the window.
		assertTrue(hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158, 0, 0));
		assertFalse(popup.isShowing());
		assertEquals(0, SystemSide.hideRequests);
		hardware(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 158, 0, 0);
		assertEquals(1, SystemSide.hideRequests);
	}

	@Test
	public void preferenceChangesReachTheRunningKeyboard() {
		start();
		// A layout change applies to the next key without restarting the service.
		press(KeyEvent.KEYCODE_Y, 21, 0);
		prefs.edit().putString("pref_layout_list", "7").commit();
		press(KeyEvent.KEYCODE_Y, 21, 0);
		assertEquals("zy", text());
		letters();
		// Writing pref_keyboard 1 switches the shown keyboard to the empty layer at once.
		prefs.edit().putInt("pref_keyboard", 1).commit();
		assertNull("the empty layer is shown", key('q'));
		// Once both keys are written, IMECore switches to the stored previous method;
		// BluetoothReceiverTest relies on this after a disconnect.
		prefs.edit().putString("pref_previous_ime", "com.example.ime/.Other")
				.putInt("pref_notify_ime_change", 1).commit();
		assertEquals("com.example.ime/.Other", SystemSide.switchedTo);
	}
}
