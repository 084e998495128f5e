/*
 * A dialog with a multiple-choice list of keyboard layouts. onCreateView checks rows from the
 * saved pref_layout_selection bitmask, which is 128 when unset. Both the confirm button and
 * cancelling run saveSelectedLayouts. That method writes the new bitmask, moves pref_layout_list
 * to a checked layout when the current one was unchecked, and reports the fragment's tag and
 * "type" argument to the DisplayCallback activity. IMESettings does the conversions between
 * bitmask and list positions in both directions.
 */
package com.garnelix.keyboard.look_ten;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class LayoutSelectionFragment extends DialogFragment implements View.OnClickListener {
	private final String logTag = getClass().getSimpleName();

	/**
	 * Reads check state from the live ListView through getView(), so the fragment's view must
	 * exist when this is called.
	 */
	private void saveSelectedLayouts() {
		SparseBooleanArray checked = ((ListView) getView()
				.findViewById(R.id.listView1)).getCheckedItemPositions();

		int layoutSelected = IMESettings.selectionToBitmask(checked);
		// An empty selection, or one whose mask is 0, is replaced by position 7 alone. 128 has
		// only bit 7 set, matching the position appended.
		if(layoutSelected == 0 || checked.size() == 0) {
			// Fall back to the default layout
			layoutSelected = 128;
			checked.append(7, true);
		}

		// Save all the selected layouts including the currently selected one
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor edt = prefs.edit();
		
		// pref_layout_list must hold a decimal integer string, or parseInt throws. "7" is used
		// when it is unset.
		int currentlySelected = Integer.parseInt((prefs.getString("pref_layout_list",
				"7")));
		// Example: stored "7" with rows 2 and 5 checked. Position 7 is unchecked, so the loop
		// keeps the last true key, 5, because SparseBooleanArray keys run in ascending order.
		// False entries are skipped, since the array can also hold unchecked positions.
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
		// commit is synchronous, so both preferences are stored before the activity is notified.
		edt.commit();
		
		((DisplayCallback) this.getActivity()).onDisplayUpdate(getTag(), true, getArguments().getString("type"));
	}
	
	/**
	 * Create a new instance of LayoutSelectionFragment
	 * 
	 * @param prompt
	 *            The string stored as the "type" argument
	 */
	static public LayoutSelectionFragment newInstance(String prompt) {
		LayoutSelectionFragment f = new LayoutSelectionFragment();

		// Supply the type as an argument.
		Bundle args = new Bundle();
		// Passed back unchanged as the third argument of onDisplayUpdate when the selection is
		// saved.
		args.putString("type", prompt);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onClick(View v) {
		// Saving runs before dismiss, while the list view is still in place.
		saveSelectedLayouts();
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_item_language,
				container, false);

		// List of the available layouts
		final ListView listView = (ListView) rootView
				.findViewById(R.id.listView1);
		String[] values = getResources().getStringArray(R.array.pref_layout_titles_array);

		listView.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_multiple_choice,
				android.R.id.text1, values));
		listView.setClickable(true);
		// Multiple choice makes getCheckedItemPositions report each checked row, which
		// saveSelectedLayouts reads.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new LayoutItemClickListener(this));

		Button btn = (Button) rootView.findViewById(R.id.buttonConfirm);
		btn.setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String heading = getResources().getString(R.string.detail_header_language);
		// getDialog() returns a dialog only when the fragment is shown as one, as through show().
		getDialog().setTitle(heading);
		int existingSelection = prefs.getInt("pref_layout_selection", 128);
		SparseBooleanArray checked = IMESettings.bitmaskToSelection(existingSelection);
		
		// restore the saved selection		
		for(int i = 0; i < checked.size();i++) {
			if(checked.valueAt(i)) {
				listView.setItemChecked(checked.keyAt(i), true);
			}
		}
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		DisplayCallback displayer = null;
		
		try {
			// A failed cast is only logged. saveSelectedLayouts still casts the activity to
			// DisplayCallback when it reports.
			displayer = (DisplayCallback) activity;
		} catch(ClassCastException ex) {
			Log.e(logTag, "Activity is not listening");
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Being cancelable routes a back press or an outside touch to onCancel, which also saves.
		setCancelable(true);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dlg) {
		Log.d(logTag, "in onCancel() of LDF");
		super.onCancel(dlg);
		// Because cancelling saves too, the current checks are kept whether the dialog is
		// confirmed or cancelled.
		saveSelectedLayouts();		
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		Log.v(logTag, "in onDismiss() of LDF");
		super.onDismiss(dlg);
	}
}
