/*
 * Shows a single-choice list of key repeat delay titles and preselects the entry that matches the
 * stored pref_slow_repeat_rate. Clicks go to RepeatRateItemClickListener, which stores the chosen
 * value and dismisses the dialog. List position i stands for entry i of the values array, so the
 * titles and values arrays must keep the same length and order. The hosting activity is expected
 * to implement DisplayCallback, because onCancel and the item listener cast to it and report
 * KEY_PREPEAT_DELAY_TAG.
 */
package com.garnelix.keyboard.look_ten;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A custom Dialog that asks the user to choose the Keyboard Repeat Delay they
 * want to set for the IME.
 * 
 */
public class KeyRepeatDelayFragment extends DialogFragment implements
        View.OnClickListener {
    private final String logTag = getClass().getSimpleName();

    /**
     * Return the index of the spinner which corresponds to the current setting
     * of the repeat rate
     * 
     * @param context
     *            The context of the caller
     */
    public static int getRepeatRateIndex(Context context) {
        String[] values = context.getResources().getStringArray(
                R.array.pref_slow_repeat_rate_values_array);
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        int defaultVal = 3;
        // The rate is stored as a string and defaults to "3" when unset. A stored value that is
        // not a decimal integer makes parseInt throw NumberFormatException.
        int rate = Integer.parseInt(sharedPrefs.getString(
                "pref_slow_repeat_rate", Integer
                        .toString(defaultVal)));
        int elemCount = 0;
        // The scan compares numbers, not strings, so a stored "03" matches an entry "3". Every
        // entry must also parse as an integer.
        for (String elem : values) {
            if (Integer.parseInt(elem) == rate) {
                return elemCount;
            }
            elemCount++;
        }
        // Not found: fall back to the second entry
        return 1;
    }

    /**
     * Create a new instance of KeyRepeatDelayFragment
     * 
     * @param prompt
     *            A string describing the dialog
     */
    static public KeyRepeatDelayFragment newInstance(String prompt) {
        KeyRepeatDelayFragment f = new KeyRepeatDelayFragment();
        Bundle args = new Bundle();
        // Arguments set here are kept by the framework when the fragment is recreated.
        args.putString("prompt", prompt);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_key_repeat_delay,
                container, false);

        final ListView listView = (ListView) rootView
                .findViewById(R.id.listView1);
        String[] values = getResources().getStringArray(R.array.key_repeat_delay_titles_array);

        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                android.R.id.text1, values));

        listView.setClickable(true);
        // Single choice lets setItemChecked below highlight exactly one activated row.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new RepeatRateItemClickListener(this));

        int index = getRepeatRateIndex(getActivity());

        // When no value matched, the fallback index 1 highlights the second row.
        listView.setItemChecked(index, true);
        return rootView;
    }
    
    @Override
	public void onAttach(Activity activity) {
		DisplayCallback displayer = null;
		
		try {
			// A failed cast is logged, not thrown, so attaching still proceeds. The activity must
			// still implement DisplayCallback for the casts in onCancel and the item listener.
			displayer = (DisplayCallback) activity;
		} catch(ClassCastException ex) {
			Log.e(logTag, "Activity is not listening");
		}
		super.onAttach(activity);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being cancelable lets a back press or an outside touch reach onCancel.
        setCancelable(true);
        // Theme 0 means the default dialog theme.
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dlg) {
        Log.d(logTag, "in onCancel() of KDF");
        // super.onCancel runs first. The activity is then told with true and a null third
        // argument, whereas a pick in the list reports false.
        super.onCancel(dlg);
        ((DisplayCallback) getActivity()).onDisplayUpdate("KEY_PREPEAT_DELAY_TAG", true, null);
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        Log.v(logTag, "in onDismiss() of KDF");
        super.onDismiss(dlg);
    }    
}
