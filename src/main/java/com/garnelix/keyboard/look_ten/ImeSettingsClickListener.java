/*
 * On click, stores dialog status 3 and commits it synchronously. It then shows a GOTO_IME_SETTINGS
 * confirm dialog with the notify_ime_enabled layout and next/cancel buttons, under
 * INFO_DIALOG_TAG, which DialogStatusChecker watches.
 */
package com.garnelix.keyboard.look_ten;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class ImeSettingsClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	ImeSettingsClickListener(ItemDetailFragment f) {
		owner = f;
	}
	@Override
	public void onClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
		SharedPreferences.Editor edt = prefs.edit();
		edt.putInt("pref_dialog_status", 3);
		edt.commit();
		
		ConfirmDialogFragment notify_connection = ConfirmDialogFragment.newInstance(
				"GOTO_IME_SETTINGS", "", "",
				R.layout.notify_ime_enabled, R.string.btn_next,
				R.string.btn_cancel);
	
		notify_connection.show(
				owner.getActivity().getSupportFragmentManager()
						.beginTransaction(), "INFO_DIALOG_TAG");
	}
  }
