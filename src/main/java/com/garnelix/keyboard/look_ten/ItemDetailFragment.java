/*
 * Shows one of five screens, chosen by the "item_id" argument: Status, Language, Settings, Update
 * or Help. onCreateView inflates that screen and gives its buttons listener objects that keep a
 * reference back to this fragment. onResume then fills in values from the default shared
 * preferences. While the fragment is resumed, it listens for preference changes and runs
 * StatusPollTask on mainHandler; that task refreshes the input method status and reposts itself
 * every 200 ms. For Status, statusHandler also runs delayedRefreshTask. onPause undoes all of
 * this, so polling only runs between onResume and onPause.
 */
package com.garnelix.keyboard.look_ten;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/**
 * A fragment representing a single Item detail screen.
 */
public class ItemDetailFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener  {
	private final String TAG = this.getClass().getSimpleName();

	// web pages
	final String playStoreUrl		= "https://play.google.com/store/apps/details?id=com.garnelix.keyboard.look_ten";
	final String ultrathinSupportUrl= "http://www.vendor.example/support/ultrathin-keyboard-folio-S310";
	final String k480SupportUrl		= "http://www.vendor.example/support/keyboard-k480";
	final String feedbackUrl		= "http://www.vendor.example/ithink";

	/**
	 * Only a known bonded device gives 0, and each failure has its own negative code.
	 * StatusPollTask compares statusCode with STATUS_ADAPTER_OFF to decide when to stop watching
	 * the adapter.
	 */
	static final int STATUS_PAIRED			= 0;
	static final int STATUS_NOT_PAIRED		= -1;
	static final int STATUS_NO_ADAPTER		= -2;
	static final int STATUS_ADAPTER_OFF	= -3;

	/**
	 * The item ID this fragment is presenting.
	 */
	private String itemId;
	
	/**
	 * Only refreshBluetoothStatus writes this, and only on the Status screen.
	 */
	int statusCode = STATUS_NOT_PAIRED;
	/**
	 * imeEnabled and imeDefault change only in refreshImeStatus, so they stay false on the other
	 * screens.
	 */
	boolean imeEnabled = false;
	boolean imeDefault = false;

	/**
	 * Created in onCreate; onResume posts pollRunnable on it, so onCreate must run first.
	 */
	Handler mainHandler = null;
	private Runnable pollRunnable = new StatusPollTask(this);

	/**
	 * Dismissed and cleared when "pref_keyboard" becomes 1, and cleared without dismissing when
	 * "pref_kb_disconnected_dlg_status" becomes 2.
	 */
	ConfirmDialogFragment disconnectDialog = null;

	// for delayed BluetoothAdapter change detecting
	final int retryCount = 3;
	/**
	 * This is the delay before delayedRefreshTask first runs after onResume, and between its
	 * retries.
	 */
	final int delayMs = 500;
	int pendingCount = 0;
	/**
	 * Stays null unless onCreate runs for Status while "pref_dialog_status" is 0, so every use
	 * checks it for null.
	 */
	Handler statusHandler = null;
	Runnable delayedRefreshTask = new DialogStatusChecker(this);

	public ItemDetailFragment() {
	}

	/**
	 * Refresh the Bluetooth related status.<br>
	 * <br>
	 * This includes:<br>
	 *  - paired<br>
	 *  - not paired<br>
	 *  - no adapter<br>
	 *  - adapter off<br>
	 */
	final void refreshBluetoothStatus() {
		// Only the Status layout has these views, so on any other screen this method does nothing.
		if ( itemId.equals("Status") ) {
			// Starts from not paired so that exactly one branch below sets the final code.
			statusCode = STATUS_NOT_PAIRED;
			View rootView = getView();
			TextView pairedText = (TextView) rootView.findViewById(R.id.textView4);
			ImageView pairedIcon = (ImageView) rootView.findViewById(R.id.imageView5);
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			if ( mAdapter == null ) {
				pairedText.setText(R.string.detail_bt_no_adapter);
				pairedIcon.setImageResource(R.drawable.ic_action_fail);
				Log.d(TAG, "No Bluetooth adapter!");
				statusCode = STATUS_NO_ADAPTER;
			} else {
				// TURNING_OFF counts as off; TURNING_ON goes on to the bonded-device check.
				if ( mAdapter.getState()==BluetoothAdapter.STATE_OFF || mAdapter.getState()==BluetoothAdapter.STATE_TURNING_OFF ) {
					pairedText.setText(R.string.detail_bt_adapter_off);
					pairedIcon.setImageResource(R.drawable.ic_action_fail);
					Log.d(TAG, "Bluetooth adapter is off!");
					statusCode = STATUS_ADAPTER_OFF;
				} else {
					// check already paired devices
					Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
					BluetoothDevice knownDevice = null;
					// The first bonded device that BluetoothReceiver.isKnownDevice accepts wins.
					// If no device matches, including an empty set, the status is not paired.
					for ( BluetoothDevice x : pairedDevices ) {
						Log.d(TAG, x.getName()+ "- " + x.getAddress() + ", " + x.getBondState());
						if ( BluetoothReceiver.isKnownDevice(x) ) {
							knownDevice = x;
							break;
						}
					}
					if ( knownDevice != null ) {
						pairedText.setText(R.string.detail_bt_pairing_paired);
						pairedIcon.setImageResource(R.drawable.ic_action_success);
						statusCode = STATUS_PAIRED;
					} else {
						pairedText.setText(R.string.detail_bt_pairing_not_paired);
						pairedIcon.setImageResource(R.drawable.ic_action_fail);
						statusCode = STATUS_NOT_PAIRED;
					}
				}
			}
		}
	}

	/**
	 * Refresh the IMECore related status.<br>
	 * <br>
	 * This includes:<br>
	 *  - enabled / disabled<br>
	 *  - as default IME<br>
	 */
	final void refreshImeStatus() {
		if ( itemId.equals("Status") ) {
			// Matched with contains, not equals, so any input method id that includes this string
			// counts.
			final String imeId		= "com.garnelix.keyboard.look_ten/.IMECore";
			imeEnabled				= false;
			imeDefault				= false;

			Context context			= getActivity();
			View rootView			= getView();

			TextView imeEnabledText	= (TextView) rootView.findViewById(R.id.textView9);
			TextView imeDefaultText	= (TextView) rootView.findViewById(R.id.textView11);
			ImageView imeEnabledIcon= (ImageView) rootView.findViewById(R.id.imageView6);
			ImageView imeDefaultIcon= (ImageView) rootView.findViewById(R.id.imageView7);

			// set unknown at first
			imeEnabledIcon.setImageResource(R.drawable.ic_action_unknown);
			imeDefaultIcon.setImageResource(R.drawable.ic_action_unknown);
			imeEnabledText.setText(R.string.detail_ime_enabled_disabled);
			imeDefaultText.setText(R.string.detail_ime_default_no);

			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

			boolean ime_ok = false;
			// Without an InputMethodManager, ime_ok stays false and the keyboard shows as
			// disabled.
			if ( inputMethodManager != null ) {
				List<InputMethodInfo> mlist = inputMethodManager.getEnabledInputMethodList();
				for ( InputMethodInfo minfo : mlist ) {
					String id = minfo.getId();

					if ( id.contains(imeId) ) {
						ime_ok = true;
						break;
					}
				}
			}
			if ( ime_ok ) {
				imeEnabledText.setText(R.string.detail_ime_enabled_enabled);
				imeEnabledIcon.setImageResource(R.drawable.ic_action_success);
				imeEnabled = true;
			} else {
				imeEnabledText.setText(R.string.detail_ime_enabled_disabled);
				imeEnabledIcon.setImageResource(R.drawable.ic_action_fail);
			}

			// The default check is independent of the enabled check and uses the same substring
			// test on the secure setting's id.
			String defid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
			if ( defid.contains(imeId) ) {
				imeDefaultText.setText(R.string.detail_ime_default_yes);
				imeDefaultIcon.setImageResource(R.drawable.ic_action_success);
				imeDefault = true;
			} else {
				imeDefaultText.setText(R.string.detail_ime_default_no);
				imeDefaultIcon.setImageResource(R.drawable.ic_action_fail);
			}
		}
	}

	/**
	 * Refresh the Bluetooth status, then the IMECore status.
	 */
	final void refreshStatus() {
		// Bluetooth first, then the input method.
		refreshBluetoothStatus();
		refreshImeStatus();
	}

	/**
	 * Each button gets its own listener that holds this fragment. The status texts are filled
	 * later, by onResume and the poll task.
	 */
	private View createStatusView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_status, container, false);

		rootView.findViewById(R.id.btn_pairing)
		.setOnClickListener(new PairingClickListener(this));

		rootView.findViewById(R.id.btn_conection)
		.setOnClickListener(new BluetoothSettingsClickListener(this));
		rootView.findViewById(R.id.btn_kbd_enabled)
		.setOnClickListener(new ImeSettingsClickListener(this));
		rootView.findViewById(R.id.btn_ime_sel)
		.setOnClickListener(new ImePickerClickListener(this));

		rootView.findViewById(R.id.btn_lang_sel)
		.setOnClickListener(new OpenLanguageItemClickListener(this));

		return rootView;
	}

	private View createLanguageView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			// The cast only checks the activity type, and a failure is only logged.
			ItemListActivity mainActivity = (ItemListActivity) getActivity();
		} catch (ClassCastException e) {
			Log.e(TAG, "Activity is not ItemDetailActivity!!!");
		}

		View rootView = inflater.inflate(R.layout.fragment_item_language, container, false);

		final ListView listView = (ListView) rootView.findViewById(R.id.listView1);
		// List positions follow the titles array, and the stored bitmask selection is expressed in
		// these same positions.
		String[] values = getResources().getStringArray(R.array.pref_layout_titles_array);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, values);
		listView.setAdapter(adapter);

		listView.setClickable(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int defaultValue = 0x000080;
		int preset = prefs.getInt("pref_layout_selection", defaultValue);
		// Every entry stored with the value true checks the list row at its key; entries stored as
		// false are skipped.
		SparseBooleanArray selected = IMESettings.bitmaskToSelection(preset);

		for ( int i=0; i<selected.size(); i++ ) {
			if ( selected.valueAt(i) ) {
				listView.setItemChecked(selected.keyAt(i), true);
			}
		}

		Button saveButton = (Button) rootView.findViewById(R.id.buttonConfirm);
		// The listener gets the ListView so that it can read the checked rows when the button is
		// pressed.
		saveButton.setOnClickListener(new LayoutConfirmClickListener(this, listView));

		return rootView;
	}

	private View createSettingsView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_setting, container, false);

		rootView.findViewById(R.id.btn_lang_sel)
		.setOnClickListener(new OpenLanguageButtonListener(this));
		rootView.findViewById(R.id.btn_set_key_repeat_delay)
		.setOnClickListener(new KeyRepeatDelayClickListener(this));

		return rootView;
	}

	private View createUpdateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_update, container, false);

		rootView.findViewById(R.id.btn_check_app_update)
		.setOnClickListener(new UpdateCheckClickListener(this));

		return rootView;
	}

	private View createHelpView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_help, container, false);

		rootView.findViewById(R.id.btn_goto_support)
		.setOnClickListener(new HelpSupportClickListener(this));
		rootView.findViewById(R.id.btn_goto_support2)
		.setOnClickListener(new HelpSupport2ClickListener(this));
		rootView.findViewById(R.id.btn_goto_feedback)
		.setOnClickListener(new FeedbackClickListener(this));

		return rootView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = null;

		// Any other id returns null, and none of the id branches in onResume match it either.
		if (itemId.equals("Status")) {
			rootView = createStatusView(inflater, container, savedInstanceState);
		} else if (itemId.equals("Language")) {
			rootView = createLanguageView(inflater, container, savedInstanceState);
		} else if (itemId.equals("Settings")) {
			rootView = createSettingsView(inflater, container, savedInstanceState);
		} else if (itemId.equals("Update")) {
			rootView = createUpdateView(inflater, container, savedInstanceState);
		} else if (itemId.equals("Help")) {
			rootView = createHelpView(inflater, container, savedInstanceState);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get arguments
		if (getArguments().containsKey("item_id")) {
			itemId = getArguments().getString("item_id");
		}

		// A no-argument Handler binds to the looper of the thread running onCreate, so the posted
		// tasks can touch views.
		mainHandler = new Handler();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int dialogStatus = prefs.getInt("pref_dialog_status", 0);

		// PairingClickListener writes 3 to "pref_dialog_status", so a Status fragment created
		// after that gets no statusHandler and no delayed refresh.
		if ( itemId.equals("Status") && dialogStatus == 0) {
			statusHandler = new Handler();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ( itemId.equals("Status") ) {
			if ( key.equals("pref_layout_list") ) {
				// The layout choice is stored as a string index into the titles array, so "2"
				// shows values[2]; a non-numeric value would throw NumberFormatException.
				int selectedValue = Integer.parseInt(prefs.getString(key, "7"));
				String[] values = getResources().getStringArray(R.array.pref_layout_titles_array);
				TextView layoutTitle = (TextView) getView().findViewById(R.id.textView14);
				layoutTitle.setText(values[selectedValue]);
			} else if ( key.equals("pref_keyboard") ) {
				int value = prefs.getInt(key, -1);
				// A value of 1 closes any open disconnect dialog and drops the reference to it.
				if ( value == 1 ) {
					if ( disconnectDialog != null ) {
						disconnectDialog.dismiss();
						disconnectDialog = null;
					}
				}
			} else if ( key.equals("pref_kb_disconnected_dlg_status") ) {
				// A missing key reads as 2, which also drops the reference.
				int status_num = prefs.getInt(key, 2);
				if ( status_num == 2 ) {
					disconnectDialog = null;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered here and unregistered in onPause, so callbacks only arrive while the view
		// exists.
		prefs.registerOnSharedPreferenceChangeListener(this);

		// refresh
		mainHandler.postDelayed(pollRunnable, 0L);
		if ( statusHandler != null ) {
			statusHandler.postDelayed(delayedRefreshTask, delayMs);
		}

		if (itemId.equals("Status")) {
			// Only the Bluetooth status is refreshed here; the input method rows are filled by the
			// first poll.
			refreshBluetoothStatus();

			String[] values = getResources().getStringArray(R.array.pref_layout_titles_array);
			TextView layoutTitle = (TextView) getView().findViewById(R.id.textView14);

			// When the preference is absent, the Status screen uses index 7, while Language and
			// Settings use 0.
			int selectedValue = Integer.parseInt(prefs.getString("pref_layout_list", "7"));
			layoutTitle.setText(values[selectedValue]);

			TextView layoutSummary = (TextView) getView().findViewById(R.id.textView17);

			int defaultValue = 0x000080;
			int preset = prefs.getInt("pref_layout_selection", defaultValue);
			SparseBooleanArray selected = IMESettings.bitmaskToSelection(preset);

			// size() counts stored entries whether true or false. For entries {2:true, 5:true},
			// the summary becomes values[2] + ", " + values[5].
			if ( selected.size() > 1) {
				StringBuilder sb = new StringBuilder();
				for ( int i=0; i<selected.size(); i++ ) {
					if ( selected.valueAt(i) ) {
						sb.append(values[selected.keyAt(i)]);
						if ( i != selected.size()-1 ) {
							sb.append(", ");
						}
					}
				}
				layoutSummary.setText(sb);
			} else {
				// With one entry or none, the summary is left empty.
				layoutSummary.setText("");
			}
		} else if ( itemId.equals("Language") ) {
			final ListView listView = (ListView) getView().findViewById(R.id.listView1);

			int selectedValue = Integer.parseInt(prefs.getString("pref_layout_list", "0"));
			// On top of the rows checked from the bitmask in createLanguageView, the stored layout
			// index is also checked.
			listView.setItemChecked(selectedValue, true);
		} else if (itemId.equals("Settings")) {
			String[] values = getResources().getStringArray(R.array.pref_layout_titles_array);
			TextView layoutTitle = (TextView) getView().findViewById(R.id.textView3);

			int selectedValue = Integer.parseInt(prefs.getString("pref_layout_list", "0"));
			layoutTitle.setText(values[selectedValue]);

			String[] repeatValues = getResources().getStringArray(R.array.key_repeat_delay_titles_array);
			TextView delayTitle = (TextView) getView().findViewById(R.id.textView6);
			// The returned index selects a title from the key repeat delay titles array.
			int index = KeyRepeatDelayFragment.getRepeatRateIndex(getActivity());
			delayTitle.setText(repeatValues[index]);
		} else if ( itemId.equals("Update") ) {
			TextView app_version = (TextView) getView().findViewById(R.id.textView3);
			try {
				PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				// For example, versionName "1.2" and versionCode 15 show as "1.2.15".
				app_version.setText(pinfo.versionName +"."+pinfo.versionCode);
			} catch ( PackageManager.NameNotFoundException e ) {
				e.printStackTrace();
				app_version.setText("?");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		// StatusPollTask reposts itself every 200 ms, so removing it here is what stops the
		// polling.
		mainHandler.removeCallbacks(pollRunnable);
		if ( statusHandler != null ) {
			statusHandler.removeCallbacks(delayedRefreshTask);
		}
	}

}
