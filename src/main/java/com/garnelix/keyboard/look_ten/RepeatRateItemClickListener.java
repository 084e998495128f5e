/*
 * Stores the values-array entry at the clicked position as pref_slow_repeat_rate, then closes the
 * KeyRepeatDelayFragment and reports KEY_PREPEAT_DELAY_TAG to the DisplayCallback activity with
 * false.
 */
package com.garnelix.keyboard.look_ten;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

class RepeatRateItemClickListener implements AdapterView.OnItemClickListener {
	final KeyRepeatDelayFragment fragment;

	RepeatRateItemClickListener(KeyRepeatDelayFragment f) {
		fragment = f;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		String[] values = fragment.getResources().getStringArray(
				R.array.pref_slow_repeat_rate_values_array);
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor edt = sharedPrefs.edit();
        // The position indexes the values array directly, so that array must be at least as long
        // as the titles list, or this throws.
        edt.putString("pref_slow_repeat_rate", values[position]);
        // commit is synchronous, so the rate is stored before the dialog closes and the activity
        // is notified.
        edt.commit();
        fragment.dismiss();     
        ((DisplayCallback) fragment.getActivity()).onDisplayUpdate("KEY_PREPEAT_DELAY_TAG", false, null);
	}
}
