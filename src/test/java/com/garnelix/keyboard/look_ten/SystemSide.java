/*
 * Robolectric shadows that replace the input method picker and the input method service's hide and
 * switch calls, recording each request in static fields that tests read after acting.
 */
package com.garnelix.keyboard.look_ten;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * Test shadows for the system's side of the input method manager, which Robolectric leaves out:
 * they count the picker, hide and switch requests that the app makes.
 */
public class SystemSide {
	/**
	 * Static so tests can read them without a shadow instance; they keep their values across tests
	 * until clear runs.
	 */
	static int pickerShown;
	static int hideRequests;
	static String switchedTo;

	/** Robolectric resets only its own shadows between tests: each test class calls this first. */
	static void clear() {
		pickerShown = 0;
		hideRequests = 0;
		switchedTo = null;
	}

	@Implements(InputMethodManager.class)
	public static class Picker extends ShadowInputMethodManager {
		@Implementation
		protected void showInputMethodPicker() {
			// Only counts the request and shows no picker, so the test itself drives the focus
			// changes that follow.
			pickerShown++;
		}
	}

	@Implements(InputMethodService.class)
	public static class Service {
		@Implementation
		protected void requestHideSelf(int flags) {
			hideRequests++;
		}

		@Implementation
		protected void switchInputMethod(String id) {
			// Keeps only the last id requested.
			switchedTo = id;
		}
	}
}
