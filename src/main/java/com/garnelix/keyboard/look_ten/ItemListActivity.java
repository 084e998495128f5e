/*
 * Hosts the four-section list (Status, Language, Update, Help) with a detail pane, and runs a
 * first-run setup flow built from dialogs. On large layouts both panes are shown and a selection
 * replaces the fragment in item_detail_container. Otherwise the action bar carries the section
 * items and the detail goes into item_detail_container2. The setup flow is a state number
 * persisted as "pref_dialog_status". onResume starts it with a welcome dialog, onDisplayUpdate
 * advances it from each dialog's result, and onWindowFocusChanged handles states 4 and 5 by
 * opening the system input method picker and then checking that this keyboard became the default.
 */
package com.garnelix.keyboard.look_ten;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;

import java.util.Locale;

/**
 * An activity representing a list of Items. This activity has different presentations for handset and tablet-size
 * devices. On handsets, the activity presents the list of items and a single detail pane that is replaced in place.
 * On tablets, the activity presents the list of items and item details side-by-side using
 * two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link ItemListFragment} and the item details
 * are a {@link ItemDetailFragment}.
 * <p>
 * This activity also implements the required {@link StringCallback} interface to listen for item selections.
 */
public class ItemListActivity extends android.support.v4.app.FragmentActivity
		implements DisplayCallback, StringCallback {
	private final String logTag = "ItemListActivity";
	
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean isDetailPaneVisible;
    /**
     * Bundle key used by onSaveInstanceState and onCreate to carry currentFragmentId across
     * recreation.
     */
    private final String lastFragmentKey = "LAST_FRAGMENT_ID";
    /**
     * Section currently shown. It is restored in onCreate, reset to the first section in
     * onRestart, and reapplied by showSection in every onResume.
     */
    private String currentFragmentId = ItemListFragment.sectionIds[0];

    /**
     * Each section id maps to the menu title at the same position; an unknown id sets an empty
     * title.
     */
    private void updateActionBarTitle(String sectionId) {    	
    	String [] MenuTitles = getResources().getStringArray(R.array.item_list_menu_array);
    	String title = "";
    	if (ItemListFragment.sectionIds[0].equals(sectionId)) {
    		title = MenuTitles[0];
    	} else if (ItemListFragment.sectionIds[1].equals(sectionId)) {
    		title = MenuTitles[1];
    	} else if (ItemListFragment.sectionIds[2].equals(sectionId)) {
    		title = MenuTitles[2];
    	} else if (ItemListFragment.sectionIds[3].equals(sectionId)) {
    		title = MenuTitles[3];
    	}
    	
    	getActionBar().setTitle(title);			
    }

	/**
	 * The popup is anchored on the view with id 1001, the overflow item added in
	 * onPrepareOptionsMenu. Its items use ids 2 and 3, so onOptionsItemSelected-style lookups into
	 * sectionIds by id land on Update and Help.
	 */
	private void showOverflowMenu() {
    	String [] MenuTitles = getResources().getStringArray(R.array.item_list_menu_array);
		View menuItemView = findViewById(1001); // same ID as the overflow menu item
		PopupMenu popupMenu = new PopupMenu(this, menuItemView);
		Menu popupMenuMenu = popupMenu.getMenu();
		popupMenuMenu.add(Menu.NONE,  2, Menu.NONE, MenuTitles[2]);
		popupMenuMenu.add(Menu.NONE,  3, Menu.NONE, MenuTitles[3]);

		popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));
		popupMenu.show();

    }
    
	
	/**
	 * Dialog results arrive keyed by dialog tag and type; negative is true when the dialog was
	 * declined.
	 * pref_dialog_status is cleared to 0 and committed first. Branches that open another dialog or
	 * wait for the input method picker then set it again.
	 */
	@Override
	public void onDisplayUpdate(String tag, boolean negative, CharSequence type) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt("pref_dialog_status", 0);
        ed.commit();

        // The language dialog's result either completes the tutorial, on the automatic path, or
        // just returns to the first section.
        if ("LANG_DIALOG_TAG".equals(tag)) {
        	if ("TYPE_LANG_AUTO".equals(type)) {
        		// Status 3 is set before any confirm dialog is shown; accept refuses to open the
        		// manual layout dialog while the status is nonzero.
        		ed.putInt("pref_dialog_status", 3);
        		ed.putBoolean("pref_tutorial_completed", true);
        		ed.commit();
                ConfirmDialogFragment newFragment = ConfirmDialogFragment
                        .newInstance("CONGRATULATION",
                                getResources().getString(R.string.something_to_fix),
                                "", R.layout.fix_done, R.string.btn_confirm, -1);
                newFragment.show(getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");
        	} else {
        		showSection(ItemListFragment.sectionIds[0]);
        	}
        } else if ("KEY_PREPEAT_DELAY_TAG".equals(tag)) {
        	showSection("Settings");
        } else if ("INFO_DIALOG_TAG".equals(tag)) {
            if (("WELCOME".equals(type)) || ("CONGRATULATION".equals(type))) {
            	showSection(ItemListFragment.sectionIds[0]);
            } else if ("ASK_FOR_HELP_KB_DISCONNECTED".equals(type)) {
            	// Written whether the help was accepted or declined.
            	ed.putInt("pref_kb_disconnected_dlg_status", 2);
            	ed.commit();
            	// Accepting sets status 4, which makes the next window focus gain open the input
            	// method picker.
            	if (negative == false) {
                    ed.putInt("pref_dialog_status", 4);
                    ed.commit();
            	}
            } else if ("ASK_FOR_HELP_BT_ADAPTER".equals(type)) {
                // Declining turns off Bluetooth adapter detection. Accepting enables the adapter;
                // getDefaultAdapter returns null on a device without Bluetooth, hence the check.
                if (negative == true) {
                    ed.putBoolean("pref_bt_adapter_detecting", false);
                    ed.commit();
                } else {
                	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                	if (mAdapter != null) {
                		mAdapter.enable();
                	}
                }
            } else if ((negative == false) && ("ASK_FOR_HELP_BT_PAIRING".equals(type))) {
        		// Two-step chain: the accepted pairing help shows a GOTO_BT_SETTINGS dialog, whose
        		// acceptance then opens the system Bluetooth settings further down.
        		ed.putInt("pref_dialog_status", 3);
        		ed.commit();
                ConfirmDialogFragment newFragment = ConfirmDialogFragment
                        .newInstance("GOTO_BT_SETTINGS",
                                "",
                                "", R.layout.notify_bt_pairing, R.string.btn_next, R.string.btn_cancel);
                newFragment.show(getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");
            	
            } else if ((negative == false) && ("ASK_FOR_HELP_IME_ENABLED".equals(type))) {
        		// Same chain as for Bluetooth, ending in the system input method settings.
        		ed.putInt("pref_dialog_status", 3);
        		ed.commit();
                ConfirmDialogFragment newFragment = ConfirmDialogFragment
                        .newInstance("GOTO_IME_SETTINGS",
                                "",
                                "", R.layout.notify_ime_enabled, R.string.btn_next, R.string.btn_cancel);
                newFragment.show(getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");
            	
            } else if (negative == false && ("ASK_FOR_HELP_IME_SELECTION".equals(type))) {
                // Status 4 makes the next window focus gain open the input method picker.
                ed.putInt("pref_dialog_status", 4);
                ed.commit();
            	
            } else if (negative == false && ("ASK_FOR_HELP_LANG_SELECTION".equals(type))) {
                // Status 6 marks the layout selection dialog as open; its result returns under
                // LANG_DIALOG_TAG.
                ed.putInt("pref_dialog_status", 6);
                ed.commit();
                LayoutSelectionFragment newFragment = LayoutSelectionFragment.newInstance("TYPE_LANG_AUTO");
                newFragment.show(getSupportFragmentManager().beginTransaction(), "LANG_DIALOG_TAG");
                
            } else if (negative == false && ("GOTO_BT_SETTINGS".equals(type))) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            	
            } else if (negative == false && ("GOTO_IME_SETTINGS".equals(type))) {
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            	            	
            } 
        } 
		
	}

    @Override
    public void accept(String fragmentId) {
        /*
         * Callback implementation of StringCallback
         */
		currentFragmentId = fragmentId;

		// On large layouts, choosing Language opens the manual layout dialog instead of changing
		// the detail pane. It does so only when no setup dialog status is pending, so dialogs do
		// not stack.
		if (isDetailPaneVisible && ItemListFragment.sectionIds[1].equals(fragmentId)) {
			// mode: split view; 
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
			SharedPreferences.Editor ed = sharedPref.edit();

			int dlgStatus = sharedPref.getInt("pref_dialog_status", 0);
			if (dlgStatus == 0) {
				ed.putInt("pref_dialog_status", 6);
				ed.commit();
	            LayoutSelectionFragment newFragment = LayoutSelectionFragment.newInstance("TYPE_LANG_MANUAL");
	            newFragment.show(getSupportFragmentManager().beginTransaction(), "LANG_DIALOG_TAG");
			}
			
		} else if (isDetailPaneVisible) {

			// mode: split view
	        Bundle arguments = new Bundle();
        	arguments.putString("item_id", fragmentId);
			// Update detail view in place
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            // commitAllowingStateLoss lets the replace go through even after the activity state
            // was saved, where commit would throw. This matters because accept is reached from
            // onResume and from dialog callbacks.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commitAllowingStateLoss();
			
		} else {
			// mode: navigation
			updateActionBarTitle(fragmentId);			
	        Bundle arguments = new Bundle();
        	arguments.putString("item_id", fragmentId);
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
			// Update detail view in place
            
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container2, fragment)
                    .commitAllowingStateLoss();
			
		}
		
    }
    
    /**
     * Translates an id to its list position, e.g. "Update" gives 2. Only known ids reach accept;
     * others just update currentFragmentId and rebuild the menu.
     */
    public void showSection(String id)
    {
        
    int position = -1;
    currentFragmentId = id;
    
    // Makes onPrepareOptionsMenu run again so the action items match the current layout mode.
    invalidateOptionsMenu();	// re-create menu

    if (ItemListFragment.sectionIds[0].equals(id))
        position = 0;
    else if (ItemListFragment.sectionIds[1].equals(id))
        position = 1;
    else if (ItemListFragment.sectionIds[2].equals(id))
        position = 2;
    else if (ItemListFragment.sectionIds[3].equals(id))
        position = 3;

    if (position != -1) {
    	accept(id);	// This call will also update detail pane in place
    
        if (isDetailPaneVisible) {
            // subclass of ListFragment
            ((ItemListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.item_list)).getListView()
                    .setItemChecked(position, true);
        }
    }

   }	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "onCreate...");
	    Log.d(logTag, "Locale: " + Locale.getDefault().toString());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);

		// The presence of this container is what switches on two-pane mode; it is in the two-pane
		// layout only.
		if (findViewById(R.id.item_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts. If this view is present, then the
			// activity should be in two-pane mode.
			isDetailPaneVisible = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ItemListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.item_list))
					.setActivateOnItemClick(true);
		}
    
        
        // Restores the section shown before recreation; onResume then displays it.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey(lastFragmentKey)) ) {
           currentFragmentId = savedInstanceState.getString(lastFragmentKey); 
        }
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Log.d(logTag, "onDestroy...");
	    super.onDestroy();
	    // Zero means the activity is finishing rather than being recreated, e.g. for rotation. A
	    // pending setup status therefore survives recreation but is cleared when the activity
	    // really ends.
	    if (getChangingConfigurations() == 0) {
	    	// no configuration changes;
	    	// clean up, release resources
	        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
	        SharedPreferences.Editor ed = sharedPref.edit();
	        ed.putInt("pref_dialog_status", 0);
	        ed.commit();
	    }
	    
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// On large layouts the list handles navigation, so action bar taps are ignored but still
		// reported as consumed. Otherwise id 1001 opens the popup and every other id indexes
		// sectionIds directly, which works because the items use ids 0 to 3.
		if (!isDetailPaneVisible) {
			if  (item.getItemId() == 1001)
				showOverflowMenu();
	        else
	            showSection(ItemListFragment.sectionIds[item.getItemId()]);
		}
		return true;
	}
	

	@Override
	public void onPause()
	{
		Log.d(logTag, "onPause...");
	    super.onPause();

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so invalidateOptionsMenu always yields
		// a fresh set. Only single-pane mode gets the first two sections plus the overflow item.
		menu.clear();
		if (!isDetailPaneVisible) {
			String [] MenuTitles = getResources().getStringArray(R.array.item_list_menu_array);
			int [] MenuIcons = new int[] {
		            R.drawable.ic_action_status,
		            R.drawable.ic_action_language,
		            R.drawable.ic_action_update,
		            R.drawable.ic_action_help
			};

			int index = 0;
			menu.add(Menu.NONE, index, Menu.NONE, MenuTitles[index]).setIcon(MenuIcons[index]).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			index++;
			menu.add(Menu.NONE, index, Menu.NONE, MenuTitles[index]).setIcon(MenuIcons[index]).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int id = 1001;
			menu.add(Menu.NONE, id, Menu.NONE, R.string.overflow_menu_name).setIcon(R.drawable.ic_action_overflow).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRestart()
	{
		Log.d(logTag, "onRestart...");
	    super.onRestart();
	    
        // Returning from the stopped state always lands on the first section, since onResume shows
        // currentFragmentId.
        currentFragmentId = ItemListFragment.sectionIds[0];
		
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }	

	@Override
	public void onResume() {
		Log.d(logTag, "onResume...");
	    super.onResume();
	    
	    int versionChanged = 0;
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
	    boolean is_app_first_time = sharedPref.getBoolean("pref_app_first_time", true);
	    
	   
	    // A stored version of 0, the default, never equals a real versionCode, so a missing value
	    // counts as a change. The new code is stored at once, so the welcome flow runs once per
	    // version.
	    int version = sharedPref.getInt("pref_app_version", 0);
	    Log.d(logTag, "Current Version: " + version);
	    PackageInfo pinfo;
	    try {
	    	pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
	    	Log.d(logTag, "Package Version: " + pinfo.versionCode);
	    	if (version != pinfo.versionCode) {
	    		versionChanged = 1;
		        SharedPreferences.Editor ed = sharedPref.edit();
		        ed.putInt("pref_app_version", pinfo.versionCode);
		        ed.commit();	    		
	    	}
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    // First run or upgrade: the tutorial is marked incomplete, the status is set to 1, layout
	    // defaults are reseeded from the locale, and the welcome dialog is shown. Its result comes
	    // back as WELCOME under INFO_DIALOG_TAG.
	    if (is_app_first_time || versionChanged != 0) {
	    	
	        SharedPreferences.Editor ed = sharedPref.edit();
	        ed.putBoolean("pref_app_first_time", false);
	        ed.putInt("pref_dialog_status", 1);
	        ed.putBoolean("pref_tutorial_completed", false);
	        ed.commit();
	        
	        IMESettings.setDefaultLayoutForLocale(this, sharedPref);
	        
	        ConfirmDialogFragment newFragment = ConfirmDialogFragment
	                 .newInstance("WELCOME",
	                         getResources().getString(R.string.welcome),
	                         "",
	                         R.layout.fragment_welcome,
	                         R.string.btn_start, -1);
	         newFragment.show(getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");

	         
	    } 
	    
		// Runs on every resume, after any welcome dialog was queued.
		showSection(currentFragmentId);

	    return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Save the fragment's instance
	    outState.putString(lastFragmentKey, currentFragmentId);
	    
	}
	
	@Override
	public void onStop()
	{
		Log.d(logTag, "onStop...");
	    super.onStop();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(logTag, "hasFocus: " + hasFocus);

		 int dlgStatus;
	     SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this); 
         dlgStatus = sharedPref.getInt("pref_dialog_status", 0);
         
         // Only focus gains act. Dialogs and the picker take focus away, so regaining it is when a
         // finished step is picked up.
         if (hasFocus) {
             if (dlgStatus == 4) {
            	 
            	 SharedPreferences.Editor ed = sharedPref.edit();
	             // Moving to 5 before opening the picker means the focus gain after the picker
	             // closes reaches the check branch below instead of reopening the picker.
	             ed.putInt("pref_dialog_status", 5);
            	 ed.commit(); 
            	 
	             InputMethodManager imeManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
	             String defaultIMEId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	             // The old default id is kept only when it belongs to another keyboard.
	             if ( !defaultIMEId.contains("com.garnelix.keyboard.look_ten/.IMECore") ) {
	                 ed.putString("pref_previous_ime", defaultIMEId);
	            	 ed.commit(); 
	             }
	             imeManager.showInputMethodPicker();
	        	 
             } else if (dlgStatus == 5) {
		             
            	 SharedPreferences.Editor ed = sharedPref.edit();
            	 ed.putInt("pref_dialog_status", 0);
            	 ed.commit(); // clear dialog state before going to next action
            	 
		         boolean bTutorialCompleted = sharedPref.getBoolean("pref_tutorial_completed", false);
            	 // check default IME id, retrying up to three times
	             boolean default_ime_enabled;
	             default_ime_enabled = IMESettings.isDefaultInputMethod(this);
	             // Checks up to four times in all, the first check plus three retries 500 ms
	             // apart, so this can sleep up to 1.5 s on the UI thread while the new default is
	             // applied.
	             for (int c = 0; c < 3; ) {
	            	 if (default_ime_enabled == true)
	            		 break;
	            	 try {
	            	    Thread.sleep(500);    
	            	 } catch (InterruptedException e1	) {
	            	    e1.printStackTrace();
	            	 }
					 default_ime_enabled = IMESettings.isDefaultInputMethod(this);
	            	 c++;	
	             } 
		         // Only when this keyboard became the default and the tutorial is unfinished does
		         // the flow move on to the layout selection help.
		         if (default_ime_enabled == true && bTutorialCompleted == false)  {
			         ed.putInt("pref_dialog_status", 3);
		    		 ed.commit();
		             // ASK for help
		             ConfirmDialogFragment newFragment = ConfirmDialogFragment
		                     .newInstance("ASK_FOR_HELP_LANG_SELECTION",
		                             getResources().getString(R.string.something_to_fix),
		                             "",
		                             R.layout.something_to_fix_lang_selection, R.string.btn_next, R.string.btn_cancel);
		             newFragment.show(getSupportFragmentManager().beginTransaction(), "INFO_DIALOG_TAG");
		         }
             } else {
            	 // Any other status, including 1, 3 or 6 set while a dialog was up, is reset to 0
            	 // once the window regains focus.
            	 SharedPreferences.Editor ed = sharedPref.edit();
            	 ed.putInt("pref_dialog_status", 0);
            	 ed.commit(); // clear dialog state before going to next action
             }

         }
		
    }

}
