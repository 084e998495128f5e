/*
 * Serves as the settings screen for the keyboard's layout choice and also holds static helpers
 * that other code calls. The current layout is an integer index stored as a string under
 * "pref_layout_list". The set of layouts the user cycles through is an int bitmask under
 * "pref_layout_selection", converted to and from a SparseBooleanArray by the two bitmask helpers.
 * setDefaultLayoutForLocale seeds both keys from the device locale, and switchToNextLayout moves
 * to the next selected layout and shows its title in a toast. The activity shows the chosen layout
 * and slow repeat rate as preference summaries, refreshed by the listener it holds between
 * onResume and onPause.
 */
package com.garnelix.keyboard.look_ten;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IMESettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {
	// Maps a locale string to the index of its default keyboard layout
	public static Map<String,Integer> localeLayoutMap = new HashMap<String,Integer>();
    
	static {
		// Keys use the Locale.toString() form language_COUNTRY, so a locale with no country part
		// or with extra variants will not match. Several English locales share 7, and no_NO and
		// nb_NO share 14.
		localeLayoutMap.put("cs_CZ",  2);
		localeLayoutMap.put("da_DK",  3);
		localeLayoutMap.put("de_DE",  4);
		localeLayoutMap.put("de_CH",  5);
		localeLayoutMap.put("en_GB",  6);
		localeLayoutMap.put("en_US",  7);
		localeLayoutMap.put("en_AU",  7);
		localeLayoutMap.put("en_HK",  7);
		localeLayoutMap.put("en_IN",  7);
		localeLayoutMap.put("en_MY",  7);
		localeLayoutMap.put("en_NZ",  7);
		localeLayoutMap.put("en_PH",  7);
		localeLayoutMap.put("en_SG",  7);
		localeLayoutMap.put("en_ZA",  7);
		localeLayoutMap.put("es_ES",  9);
		localeLayoutMap.put("es_US",  10);
		localeLayoutMap.put("fr_FR",  11);
		localeLayoutMap.put("fr_CH",  12);
		localeLayoutMap.put("it_IT",  13);
		localeLayoutMap.put("no_NO",  14);
		localeLayoutMap.put("nb_NO",  14);
		localeLayoutMap.put("ru_RU",  15);
		localeLayoutMap.put("pt_BR",  16);
		localeLayoutMap.put("pt_PT",  17);
		localeLayoutMap.put("sk_SK",  18);
		localeLayoutMap.put("fi_FI",  19);
		localeLayoutMap.put("sv_SE",  20);
		localeLayoutMap.put("th_TH",  21);
		localeLayoutMap.put("tr_TR",  22);
	}

	/**
	 * Sets bit k for each key k whose value is true and skips false entries. For example, keys 2
	 * and 7 set to true give 4 | 128 = 132. Keys must lie in 0..31, because Java masks an int
	 * shift distance to five bits.
	 */
	public static int selectionToBitmask(SparseBooleanArray selection) {
		int bitmask = 0;
		for (int i = 0; i < selection.size(); i++) {
			if (selection.valueAt(i))
				bitmask |= 1 << selection.keyAt(i);
		}
		return bitmask;
	}
	
	/**
	 * Scans the 32 bits from low to high, so append always receives keys in ascending order. 132
	 * gives {2:true, 7:true}, and 0 gives an empty array.
	 */
	public static SparseBooleanArray bitmaskToSelection(int bitmask) {
		SparseBooleanArray selection = new SparseBooleanArray();
		for (int i=0; i<32; i++) {
			if ((bitmask & (1<<i)) != 0)
				selection.append(i, true);
		}
		return selection;
	}
	
	
    /**
     * The values and titles arrays are parallel. The position of the matching value picks the
     * title, and a value not found gives an empty summary.
     */
    private String getLayoutTitle(String value) {
    	Resources res = getResources();
        String[] titles = res.getStringArray(R.array.pref_layout_titles_array);
        String[] values = res.getStringArray(R.array.pref_layout_values_array);
        int newIndex = 0;
        for (String v : values) {
        	if (v.equals(value)) {
        		return titles[newIndex];
        	}
        	newIndex++;
        }
        return "";
    }

    /**
     * Cycles through the selected keys in ascending order. With bitmask 132 the keys are [2, 7].
     * For current 7, indexOfKey gives 1, which is incremented to 2, equal to the size, so the
     * result wraps to keyAt(0) = 2. An empty selection, or a current layout missing from it, falls
     * back to layout 0.
     */
    public static void switchToNextLayout(Context context, SharedPreferences sharedPreferences) {
		int currentLayout = Integer.parseInt(sharedPreferences.getString("pref_layout_list", "7"));
		int bitmask = sharedPreferences.getInt("pref_layout_selection", 1<<7);
		SparseBooleanArray selection = bitmaskToSelection(bitmask);
		int newIndex = 0;
		if (selection.size() <= 0)
			newIndex = 0;
		else {
			int idx = selection.indexOfKey(currentLayout);
			if (idx < 0)
				newIndex = 0;
			else {
				idx++;
				if (idx < selection.size())
					newIndex = selection.keyAt(idx);
				else
					newIndex = selection.keyAt(0);
			}
		}
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putString("pref_layout_list", Integer.toString(newIndex));
		ed.commit();

		// Indexes the titles array directly by the layout number, so this needs title position n
		// to belong to layout n.
		Toast toast = Toast.makeText(context, context.getResources().getStringArray(R.array.pref_layout_titles_array)[newIndex], Toast.LENGTH_SHORT);
		toast.show();
    }
    
    /**
     * Compares against the system's current default input method id, which contains this package's
     * IMECore component only when this keyboard is the default.
     */
    public static boolean isDefaultInputMethod(Context context) {
	    String defaultIMEId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	    if ( !defaultIMEId.contains("com.garnelix.keyboard.look_ten/.IMECore") )
	    	return false;
	    return true;
    }

    /**
     * Walks the enabled list until an id contains this keyboard's IMECore component; false if none
     * does.
     */
    public static boolean isImeEnabled(Context context) {
		   /*
	        *  Check for enabled keyboards in Settings > Language & input
	        */
	        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        List<InputMethodInfo> mInputMethodProperties = imm.getEnabledInputMethodList();
	        
	        final int N = mInputMethodProperties.size();
	        for (int i = 0; i < N; i++) {
	            InputMethodInfo imi = mInputMethodProperties.get(i);
	            if(imi.getId().contains("com.garnelix.keyboard.look_ten/.IMECore")) {
	        	   return true;
	           	}
	        }
	        return false;
	}

    
    /**
     * Uses the same parallel-array lookup as getLayoutTitle, applied to the slow repeat rate
     * arrays.
     */
    private String getSlowRepeatRateTitle(String value) {
    	Resources res = getResources();
        String[] titles = res.getStringArray(R.array.pref_slow_repeat_rate_titles_array);
        String[] values = res.getStringArray(R.array.pref_slow_repeat_rate_values_array);
        int newIndex = 0;
        for (String v : values) {
        	if (v.equals(value)) {
        		return titles[newIndex];
        	}
        	newIndex++;
        }
        return "";
    }

    /**
     * Example: en_AU maps to 7, which writes "7" and 1<<7 = 128. de_CH maps to 5, which writes "5"
     * and 32. An unlisted locale gets the same 7 and 128 that switchToNextLayout uses as defaults.
     */
    public static void setDefaultLayoutForLocale(Context context, SharedPreferences sharedPref) {
    	Locale currentLocale = Locale.getDefault();
	    android.util.Log.d("IMESettings", "Locale: " + currentLocale.toString());
    	SharedPreferences.Editor ed = sharedPref.edit();
    	Integer l = localeLayoutMap.get(currentLocale.toString());
    	if (l == null) {
    		ed.putString("pref_layout_list", "7");
    		ed.putInt("pref_layout_selection", 1<<7);
    	} else {
    		ed.putString("pref_layout_list", l.toString());
    		SparseBooleanArray selection = new SparseBooleanArray();
			selection.append(l.intValue(), true);
    		ed.putInt("pref_layout_selection", IMESettings.selectionToBitmask(selection));
    	}
    	ed.commit();
    	
    }

    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ime_settings_layout);
	    android.util.Log.d("IMESettings", "Locale: " + Locale.getDefault().toString());
		// The listener is only registered in onResume, so both summaries are filled here by
		// calling it directly.
		onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), "pref_layout_list");
		onSharedPreferenceChanged(getPreferenceScreen().getSharedPreferences(), "pref_slow_repeat_rate");
		
	}
    
	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here, paired with registering in onResume, means summaries are only
		// updated while the screen is in front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("pref_layout_list")) {
            Preference preference = findPreference(key);
            preference.setSummary(getLayoutTitle(sharedPreferences.getString(key,  "0")));
        } else if (key.equals("pref_slow_repeat_rate")) {
            Preference preference = findPreference(key);
            preference.setSummary(getSlowRepeatRateTitle(sharedPreferences.getString(key,  "1")));
        }
	}

 
}
