/*
 * Click listener that gets the input method manager from the held activity and asks it to show the
 * system dialog for choosing the current keyboard.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class InputPickerOpener implements View.OnClickListener {
	final MainActivity activity;

	InputPickerOpener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) this.activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showInputMethodPicker();
	}
}
