package com.garnelix.keyboard.look_ten;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * A list fragment representing a list of Items. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link ItemDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link StringCallback}
 * interface.
 */
public class ItemListFragment extends android.support.v4.app.ListFragment {

	/**
	 * A dummy implementation of the {@link StringCallback} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static StringCallback defaultCallbacks = new NoOpStringCallback();

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private StringCallback callbacks = defaultCallbacks;
	
    /**
     * Order matters. Titles in item_list_menu_array, list positions and the menu ids in
     * ItemListActivity all line up with these indices, and the activity compares against these
     * exact elements.
     */
    public static String[] sectionIds = {"Status", "Language", "Update", "Help"};

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemListFragment() {
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other position checks that row.
	 * The position is kept so it can be saved and restored with the fragment state.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activatedPosition = position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof StringCallback)) {
			// A host that is not a StringCallback is rejected here with IllegalStateException.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		callbacks = (StringCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	String [] MenuTitles = getResources().getStringArray(R.array.item_list_menu_array);

		// Ids and titles are passed as parallel arrays, so both must have the same length and
		// order.
		setListAdapter(new ItemListAdapter(getActivity(),
				sectionIds, MenuTitles));

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState
					.getInt("activated_position"));
		}
	}

	/**
	 * position indexes sectionIds directly, so the list must show exactly those sections in that
	 * order.
	 */
	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		callbacks.accept(sectionIds[position]);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		callbacks = defaultCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no row is activated, so the restore in onViewCreated leaves the
		// position unset.
		if (activatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activatedPosition);
		}
	}
}
