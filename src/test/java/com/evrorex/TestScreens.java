package com.evrorex;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrorex.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app's screens in tests as a user would: start, find a text, tap it.
 */
public final class TestScreens {

	/**
	 * Background tasks run at once when started; their UI part waits for idle().
	 */
	public static void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static MainActivity startMain(String uri) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (uri != null)
			intent.setData(Uri.parse(uri));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/**
	 * The text view on screen under root that shows text, or null.
	 */
	public static TextView find(View root, String text) {
		return (TextView) find(root, view -> view instanceof TextView && view.getGlobalVisibleRect(new Rect())
			&& text.contentEquals(((TextView) view).getText()));
	}

	/**
	 * The first shown view under root that matches, or null.
	 */
	public static View find(View root, Predicate<View> match) {
		if (root.isShown() && match.test(root))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null)
				return found;
		}
		return null;
	}

	public static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull(text + " is not on screen", view);
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			list.performItemClick(view, list.getPositionForView(view), 0);
		} else {
			view.performClick();
		}
		idle();
	}

	/**
	 * What the Flurry stand-in was asked to log as events: "name {parameters}".
	 */
	public static List<String> flurryEvents() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith("logEvent "))
				events.add(item.msg.substring("logEvent ".length()));
		return events;
	}
}
