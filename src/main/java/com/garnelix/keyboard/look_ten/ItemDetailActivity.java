package com.garnelix.keyboard.look_ten;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * An activity representing a single Item detail screen. On tablet-size
 * devices, item details are presented side-by-side with a list of items in a {@link ItemListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a {@link ItemDetailFragment}.
 */
public class ItemDetailActivity extends android.support.v4.app.FragmentActivity implements DisplayCallback {

	/**
	 * Dialog results are ignored in this activity.
	 */
	@Override
	public void onDisplayUpdate(String tag, boolean negative, CharSequence type) {
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
			
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// Forwards the item id from the launching intent under the same "item_id" key that
			// ItemListActivity uses for the detail fragment.
			arguments.putString("item_id",
					getIntent().getStringExtra("item_id"));
			ItemDetailFragment fragment = new ItemDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.item_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. Navigate up
			// one level to the item list.
			android.support.v4.app.NavUtils.navigateUpTo(this,
					new Intent(this, ItemListActivity.class));
			// Returning true marks the Up press as handled, so the superclass does not process it
			// again.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
