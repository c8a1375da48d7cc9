/*
 * Drives the app in Robolectric like a user and prints each screen. run starts the launcher intent
 * and then handles each tap text in turn: it taps the matching view or presses Back, lets queued
 * work finish, and follows any activity that was started. show builds an activity through setup
 * and passes over any activity that starts another and finishes. print walks the visible view tree
 * and writes out texts and app views, plus the latest toast and any open dialog.
 */
package com.evrorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the launcher does and prints what each screen shows. -Duri=... hands the
 * launcher an INTENT_URI extra (a deep link); -Dtap="Skip,Map" taps those texts in turn ("Back"
 * presses Back).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		// Done before launching, so it applies to the first activity's work as well.
		TestScreens.inlineTasks();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (System.getProperty("uri") != null)
			intent.putExtra("INTENT_URI", System.getProperty("uri"));
		Activity activity = show(intent);
		String taps = System.getProperty("tap", "");
		// An empty property means no taps; splitting on a bare comma keeps spaces, so "Skip, Map"
		// looks for " Map".
		for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
			View view = "Back".equals(text) ? null : TestScreens.find(root(activity), text);
			// A text that is not found is reported and skipped, and the current screen is printed
			// again.
			System.out.println("== tap \"" + text + "\"" + (view == null && !"Back".equals(text) ? ": not on screen" : ""));
			if ("Back".equals(text)) {
				activity.onBackPressed();
			} else if (view != null) {
				TestScreens.tap(root(activity), text);
			}
			TestScreens.idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			// If the step started an activity, that activity becomes the current one; otherwise
			// the same activity is printed again.
			activity = next != null ? show(next) : print(activity);
		}
	}

	private Activity show(Intent intent) throws Exception {
		// The intent must name an explicit component, since its class name is loaded directly.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		TestScreens.idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Both must hold: a screen that starts the next one and finishes is followed recursively,
		// so a chain leads through to the screen that stays.
		if (activity.isFinishing() && next != null) {
			System.out.println("== " + type.getSimpleName() + " started " + next.getComponent().getShortClassName() + " and finished");
			return show(next);
		}
		return print(activity);
	}

	private Activity print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
		// This is the latest toast of the whole run, so an earlier toast can be printed again on
		// later screens.
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		return activity;
	}

	private View root(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Taps go to an open dialog first, since it covers the activity.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	private void print(View view, String indent) {
		// Views that are hidden or off screen are skipped along with their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		// Only non-empty TextViews and the app's own views are printed; other views are not
		// printed, but their children are still walked.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if (view.getClass().getName().startsWith("com.evrorex"))
			System.out.println(indent + view.getClass().getSimpleName());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
