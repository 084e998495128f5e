/*
 * Builds a cancelable alert dialog from values that newInstance stores in the argument bundle, and
 * reports each button press to the hosting activity through DisplayCallback.onDisplayUpdate. The
 * arguments must be set before the dialog is created, because onCreateDialog and onClick both read
 * them. The activity must implement DisplayCallback, since onClick casts it without a check.
 */
package com.garnelix.keyboard.look_ten;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class ConfirmDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener {
	private final String TAG = this.getClass().getSimpleName();

	public ConfirmDialogFragment() {
	}
	
	/**
	 * pos_title and neg_title are string resource ids, and -1 leaves that button out. A layoutId
	 * above 0 replaces the message text with an inflated view. The keys written here must match
	 * the keys read in onCreateDialog and onClick.
	 */
	public static ConfirmDialogFragment newInstance(String type, String title, String infoMessage, int layoutId, int pos_title, int neg_title) {
		ConfirmDialogFragment instance = new ConfirmDialogFragment();
		
		// setup bundle arguments
		Bundle arguments = new Bundle();
		arguments.putString("type", type);
		arguments.putString("title", title);
		arguments.putString("info-message", infoMessage);
		arguments.putInt("resId", layoutId);
		arguments.putInt("pos_title", pos_title);
		arguments.putInt("neg_title", neg_title);
		
		instance.setArguments(arguments);
		
		return instance;
	}
	
	@Override
    public void onAttach(Activity activity) {
        try {
            // The cast only tests for the interface. A ClassCastException is caught and logged, so
            // attaching still goes ahead.
            DisplayCallback dummy = (DisplayCallback) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity is not listening");
        }
        super.onAttach(activity);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources res = getResources();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        String title = getArguments().getString("title");
        // A null or empty title gives a dialog with no title; PairingClickListener passes "" for
        // this.
        if ( title!=null && title.length()>0 ) {
        	builder.setTitle(title);
        }
        
        int pos_title = getArguments().getInt("pos_title");
        int neg_title = getArguments().getInt("neg_title");
        if ( pos_title!=-1 )
        	builder.setPositiveButton(res.getString(pos_title), this);
        if ( neg_title!=-1 )
        	builder.setNegativeButton(res.getString(neg_title), this);

        int resId = getArguments().getInt("resId");
        // A resource id of 0 or below falls back to the plain "info-message" text.
        if ( resId > 0 ) {
			builder.setView(getActivity().getLayoutInflater().inflate(resId, null));
		} else {
			builder.setMessage(getArguments().getString("info-message"));
		}

		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DisplayCallback listener = (DisplayCallback)getActivity();
		// Any button other than the negative one reports false, so the positive button gives
		// negative=false.
		boolean negative = which == DialogInterface.BUTTON_NEGATIVE;
		// getTag() is the tag given to show(), for example "INFO_DIALOG_TAG" with type
		// "GOTO_BT_SETTINGS" from PairingClickListener.
		listener.onDisplayUpdate(getTag(), negative, getArguments().getString("type"));
	}

}
