/*
 * Opens the system input method picker on click. Before that, it stores the current default input
 * method id under pref_previous_ime.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the InputMethodPicker so the user can select the IME, remembering the previous default IME.
 *
 */
class ImePickerClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	ImePickerClickListener(ItemDetailFragment f) {
		owner = f;
	}
	  @Override
	  public void onClick(View v) {
		  InputMethodManager imeManager = (InputMethodManager) owner.getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		  String defaultIme = Settings.Secure.getString(owner.getActivity().getContentResolver(),
		            Settings.Secure.DEFAULT_INPUT_METHOD);
		  // Saving is skipped when this package's IMECore component is already the default, so
		  // pref_previous_ime keeps the last other input method rather than this one.
		  if(!defaultIme.contains("com.garnelix.keyboard.look_ten/.IMECore")) {
			  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
			  SharedPreferences.Editor edt = prefs.edit();
			  edt.putString("pref_previous_ime", defaultIme);
			  edt.commit();
		  }

		  // The picker is shown whether or not the preference was written. This listener does not
		  // observe the choice made in it.
		  imeManager.showInputMethodPicker();
	  }
}
