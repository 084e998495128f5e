/*
 * Runs one pass of a setup check for the owning ItemDetailFragment. Unless an info or language
 * dialog is already registered, it refreshes the owner and then shows at most one help dialog, for
 * the first problem it finds in this order: keyboard paired and enabled but not default, Bluetooth
 * adapter off, not paired, IME not enabled, IME not default, tutorial not done. It shares
 * pendingCount, statusHandler, delayedRefreshTask and delayMs with the owner to schedule repeat
 * runs. Every dialog is shown under INFO_DIALOG_TAG, so later runs stop at the early check while
 * one is open.
 */
package com.garnelix.keyboard.look_ten;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

class DialogStatusChecker implements Runnable {
	final ItemDetailFragment owner;

	DialogStatusChecker(ItemDetailFragment f) {
		owner = f;
	}

	@Override
	public void run() {

		// Check if the dialog is still showing
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
		SharedPreferences.Editor edt = prefs.edit();
		Fragment ds = owner.getActivity().getSupportFragmentManager()
				.findFragmentByTag("INFO_DIALOG_TAG");
		Fragment ds2 = owner.getActivity().getSupportFragmentManager()
				.findFragmentByTag("LANG_DIALOG_TAG");
		// Returning here also skips refreshStatus and all rescheduling, so this run queues no
		// retry.
		if (ds != null || ds2 != null) // we have a dialog showing, do not refresh
		{
			return;
		}
		
		boolean isTutorialCompleted = prefs.getBoolean("pref_tutorial_completed", false);

		// Called before any of the owner's status fields are read below.
		owner.refreshStatus();
		// The default of -1 matches neither 0 nor 1, so an unset preference neither ends retries
		// nor allows the disconnected branch.
		int preferredKeyboard = prefs.getInt("pref_keyboard",
				-1);

		// Retry a pending check a limited number of times
		if(owner.pendingCount > 0 && owner.pendingCount < owner.retryCount) {
			if(preferredKeyboard == 1) {
				owner.pendingCount = 0;
			} else {
				owner.pendingCount++;
				owner.statusHandler.postDelayed(owner.delayedRefreshTask,
						owner.delayMs);
			}
		} 
		
		// This runs after the retry block and sees any count it just changed. Example: the first
		// run finds count 0, sets it to 1 and posts. On the next run, with pref_keyboard still 0
		// and retryCount above 1, the retry block raises the count to 2 and posts again, and this
		// branch then resets it to 0 and shows the dialog. The extra posted run later returns at
		// the early tag check.
		if (owner.statusCode == ItemDetailFragment.STATUS_PAIRED && owner.imeEnabled && !owner.imeDefault && preferredKeyboard == 0) { 
			// Check once more before asking for help with the disconnected keyboard
			if(owner.pendingCount == 0) {
				owner.pendingCount++;
				owner.statusHandler.postDelayed(owner.delayedRefreshTask,
						owner.delayMs);
			} else {
	            owner.pendingCount = 0;
				edt.putInt("pref_dialog_status", 3);		
				edt.putInt("pref_kb_disconnected_dlg_status", 1); // Kb disconnected dialog being shown
				edt.commit();
	
				owner.disconnectDialog = ConfirmDialogFragment.newInstance(
						"ASK_FOR_HELP_KB_DISCONNECTED",
						owner.getActivity().getResources().getString(R.string.something_to_fix),
						"", R.layout.something_to_fix_kb_disconnected, R.string.btn_next,
						R.string.btn_cancel);
				owner.disconnectDialog.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
						"INFO_DIALOG_TAG");
			}
		} else if (owner.statusCode == ItemDetailFragment.STATUS_ADAPTER_OFF) { // BT adapter problem
			// Checked before the not-paired branch, so when statusCode is STATUS_ADAPTER_OFF this
			// dialog is shown instead of the pairing one.
			edt.putInt("pref_dialog_status", 3);		
			edt.putBoolean("pref_bt_adapter_detecting", true);
			edt.commit();

			ConfirmDialogFragment editNameDialog = ConfirmDialogFragment
					.newInstance(
							"ASK_FOR_HELP_BT_ADAPTER",
							owner.getActivity().getResources().getString(R.string.something_to_fix),
							"", R.layout.something_to_fix_bt_adapter, R.string.btn_next,
							R.string.btn_cancel);
			editNameDialog.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
					"INFO_DIALOG_TAG");
		} else if (owner.statusCode != ItemDetailFragment.STATUS_PAIRED) {
			// show dialog for BT Pairing
			edt.putInt("pref_dialog_status", 3);		
			// Each branch commits synchronously before showing its dialog.
			edt.commit();
			ConfirmDialogFragment pairDialog = ConfirmDialogFragment
					.newInstance(
							"ASK_FOR_HELP_BT_PAIRING",
							owner.getActivity().getResources().getString(R.string.something_to_fix),
							"", R.layout.something_to_fix_bt_pairing, R.string.btn_next,
							R.string.btn_cancel);
			pairDialog.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
					"INFO_DIALOG_TAG");
		} else if(!owner.imeEnabled) {
			// Reached only when statusCode is STATUS_PAIRED, so IME problems are raised only once
			// pairing is in place.
			edt.putInt("pref_dialog_status", 3);		
			edt.commit();

			ConfirmDialogFragment editNameDialog2 = ConfirmDialogFragment
					.newInstance(
							"ASK_FOR_HELP_IME_ENABLED",
							owner.getActivity().getResources().getString(R.string.something_to_fix),
							"", R.layout.something_to_fix_ime_enabled, R.string.btn_next,
							R.string.btn_cancel);
			editNameDialog2.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
					 "INFO_DIALOG_TAG");
		} else if(!owner.imeDefault) {
			// Also reached when the IME is paired and enabled but not default and pref_keyboard is
			// not 0, because the first branch did not match.
			edt.putInt("pref_dialog_status", 3);		
			edt.commit();

			ConfirmDialogFragment editNameDialog3 = ConfirmDialogFragment
					.newInstance(
							"ASK_FOR_HELP_IME_SELECTION",
							owner.getActivity().getResources().getString(R.string.something_to_fix),
							"", R.layout.something_to_fix_ime_selection, R.string.btn_next,
							R.string.btn_cancel);
			editNameDialog3.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
					 "INFO_DIALOG_TAG");
		} else if(!isTutorialCompleted) {
			// Checked last. When the tutorial is also completed, this run writes nothing and shows
			// no dialog.
			edt.putInt("pref_dialog_status", 3);		
			edt.commit();

			ConfirmDialogFragment editNameDialog4 = ConfirmDialogFragment
					.newInstance(
							"ASK_FOR_HELP_LANG_SELECTION",
							owner.getResources().getString(R.string.something_to_fix),
							"", R.layout.something_to_fix_lang_selection, R.string.btn_next,
							R.string.btn_cancel);
			editNameDialog4.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
					 "INFO_DIALOG_TAG");
		} 
	}
}
