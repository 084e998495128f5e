/*
 * On click, saves the checked rows of a layout list as the pref_layout_selection bitmask, keeps
 * pref_layout_list on a checked layout, and then asks ItemListActivity to show the Status section.
 * Its saving steps match LayoutSelectionFragment.saveSelectedLayouts.
 */
package com.garnelix.keyboard.look_ten;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

class LayoutConfirmClickListener implements View.OnClickListener {
	final ItemDetailFragment owner;
	final ListView listView;

	LayoutConfirmClickListener(ItemDetailFragment f, ListView lv) {
		owner = f;
		listView = lv;
	}
	
	  @Override
	  public void onClick(View v) {

			SparseBooleanArray checked = listView.getCheckedItemPositions();

			int layoutSelected = IMESettings.selectionToBitmask(checked);
			// An empty selection, or one whose mask is 0, becomes position 7 alone. 128 has only
			// bit 7 set.
			if(layoutSelected == 0 || checked.size() == 0) {
				layoutSelected = 128;
				checked.append(7, true);
			}

			// Save all the selected layouts including the currently selected one
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner.getActivity());
			SharedPreferences.Editor edt = prefs.edit();
			
			int currentlySelected = Integer.parseInt((prefs.getString("pref_layout_list",
					"7")));
			// Example: stored "7" with rows 2 and 5 checked. Position 7 is unchecked, so the loop
			// keeps the last true key, 5 (keys run in ascending order), and stores it.
			if(!checked.get(currentlySelected)) {
				// Currently selected layout not in the new selection
				for(int i = 0; i < checked.size();i++) {
					if(checked.valueAt(i)) {
						currentlySelected = checked.keyAt(i);
					}
				}
				edt.putString("pref_layout_list", Integer.toString(currentlySelected));						
			}

			edt.putInt("pref_layout_selection", layoutSelected);
			edt.commit();
			
			 ((ItemListActivity) owner.getActivity()).showSection("Status");				
	  }
}
