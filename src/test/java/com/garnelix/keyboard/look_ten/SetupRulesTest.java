/*
 * Checks the layout rules in IMESettings and the repeat-rate index in KeyRepeatDelayFragment
 * directly, without starting an activity, by seeding preferences and reading them back.
 */
package com.garnelix.keyboard.look_ten;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The rules under the setup screens: the next layout, the locale's layout and the repeat delay row.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {
	private final SharedPreferences prefs = Device.prefs();

	/**
	 * Writes the current layout and the selection, advances once, and returns the new current
	 * layout as a string.
	 */
	private String next(String current, int selection) {
		prefs.edit().putString("pref_layout_list", current).putInt("pref_layout_selection", selection).commit();
		IMESettings.switchToNextLayout(Device.app(), prefs);
		return prefs.getString("pref_layout_list", null);
	}

	@Test
	public void nextLayoutWrapsAroundTheSelection() {
		// Bits 2 and 7 give 4 + 128 = 132: 2 goes to 7 and 7 wraps back to 2, while layout 5,
		// being outside, and an empty selection both give 0.
		int selection = (1 << 2) | (1 << 7);
		assertEquals("7", next("2", selection));
		assertEquals("2", next("7", selection));
		assertEquals("a layout outside the selection falls back to the first", "0", next("5", selection));
		assertEquals("0", next("7", 0));
	}

	private void localeLayout(Locale locale) {
		// The default locale is restored in finally, so other tests keep theirs.
		Locale saved = Locale.getDefault();
		Locale.setDefault(locale);
		try {
			IMESettings.setDefaultLayoutForLocale(Device.app(), prefs);
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	public void localeLayoutFallsBackToEnglishUS() {
		// The UK locale maps to layout 6, bit value 64; an unknown locale gets English (US),
		// layout 7, bit value 128.
		localeLayout(Locale.UK);
		assertEquals("6", prefs.getString("pref_layout_list", null));
		assertEquals(1 << 6, prefs.getInt("pref_layout_selection", 0));
		localeLayout(new Locale("eo", "XX"));
		assertEquals("7", prefs.getString("pref_layout_list", null));
		assertEquals(1 << 7, prefs.getInt("pref_layout_selection", 0));
	}

	@Test
	public void repeatDelayRowFallsBackToTheSecondEntry() {
		// No stored rate gives index 2, 10 gives 4, and 4 gives 1.
		assertEquals("the default 3", 2, KeyRepeatDelayFragment.getRepeatRateIndex(Device.app()));
		prefs.edit().putString("pref_slow_repeat_rate", "10").commit();
		assertEquals(4, KeyRepeatDelayFragment.getRepeatRateIndex(Device.app()));
		prefs.edit().putString("pref_slow_repeat_rate", "4").commit();
		assertEquals(1, KeyRepeatDelayFragment.getRepeatRateIndex(Device.app()));
	}
}
