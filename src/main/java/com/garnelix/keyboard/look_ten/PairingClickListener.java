/*
 * On click, writes 3 to "pref_dialog_status" and then shows a ConfirmDialogFragment with no title,
 * the pairing layout and Next and Cancel buttons. The dialog uses type "GOTO_BT_SETTINGS" and tag
 * "INFO_DIALOG_TAG", which it hands to the activity's DisplayCallback.
 */
package com.garnelix.keyboard.look_ten;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

class PairingClickListener implements View.OnClickListener {
	final ItemDetailFragment fragment;

	PairingClickListener(ItemDetailFragment fragment) {
		this.fragment = fragment;
	}
	@SuppressLint("CommitPrefEdits")

	@Override
	public void onClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_dialog_status", 3);
		// commit() writes synchronously, so the value is stored before the dialog appears.
		editor.commit();
		DialogFragment dialog = ConfirmDialogFragment.newInstance("GOTO_BT_SETTINGS", "", "", R.layout.notify_bt_pairing, R.string.btn_next, R.string.btn_cancel);
		dialog.show(fragment.getActivity().getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");
	}

}
