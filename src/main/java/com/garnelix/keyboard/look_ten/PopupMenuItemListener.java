/*
 * Forwards popup menu clicks to the activity's onOptionsItemSelected, so popup entries reuse the
 * options menu handling and its handled result.
 */
package com.garnelix.keyboard.look_ten;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	
	final ItemListActivity activity;
	
	PopupMenuItemListener(ItemListActivity act) {
		activity = act;
	}
	
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return activity.onOptionsItemSelected(item);				        	
    }
}
