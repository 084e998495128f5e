/*
 * On click, creates a KeyRepeatDelayFragment with the prompt "key repeat delay" and shows it under
 * KEY_PREPEAT_DELAY_TAG, the tag later reported back to the activity.
 */
package com.garnelix.keyboard.look_ten;

import android.view.View;

/**
 * Open a KeyRepeatDelay dialog
 *
 */
class KeyRepeatDelayClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;

	KeyRepeatDelayClickListener(ItemDetailFragment f) {
		owner = f;
	}
	@Override
    public void onClick(View v) {
        
        KeyRepeatDelayFragment newFrag = KeyRepeatDelayFragment
                .newInstance("key repeat delay");
        newFrag.show(owner.getActivity().getSupportFragmentManager().beginTransaction(),
                "KEY_PREPEAT_DELAY_TAG");
    }
  }
