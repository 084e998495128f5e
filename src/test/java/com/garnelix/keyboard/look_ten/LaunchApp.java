/*
 * Prints what the launcher screen shows on a first start instead of asserting it. It sets a
 * default input method, starts ItemListActivity through its full lifecycle and lets posted work
 * run. It then prints the action bar title, the texts of the info dialog if one was added, and the
 * texts of the status pane after that dialog is closed. texts flattens a view tree into its
 * non-empty TextView texts in depth-first order.
 */
package com.garnelix.keyboard.look_ten;

import android.app.Dialog;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: opens the launcher's screen under Robolectric as a device would on a
 * first start, and prints what it shows. Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void start() {
		// A device always has a default input method.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		// Idles 100 ms so that work the activity posts with a short delay has run before anything
		// is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

		System.out.println("Title: " + activity.getActionBar().getTitle());
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("INFO_DIALOG_TAG");
		// The dialog is looked up only by its tag; when none was added, nothing about it is
		// printed.
		if (dialog != null) {
			Dialog shown = dialog.getDialog();
			System.out.println("Dialog: " + texts(shown.getWindow().getDecorView()));
			dialog.dismiss();
			// Dismissing and idling again removes the dialog before the status pane is read.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		System.out.println("Status: " + texts(activity.findViewById(R.id.item_detail_container2)));
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			return text.length() > 0 ? "[" + text + "] " : "";
		}
		StringBuilder sb = new StringBuilder();
		// Other views contribute only through their children, so a view that is neither a TextView
		// nor a ViewGroup gives an empty string.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(texts(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
