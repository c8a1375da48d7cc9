/*
 * Tests the tutorial that the launcher intent opens: the first slide's text, page indicator and
 * background, paging, the Skip button, dragging past the last slide, and starting with no
 * tutorial. Activities are built from the class named in the intent's component, so each test
 * follows wherever the launcher intent leads. Events are read from the Flurry log through
 * flurryEvents.
 */
package com.evrorex.ui.intro;

import static com.evrorex.TestScreens.flurryEvents;
import static com.evrorex.TestScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.evrorex.R;
import com.evrorex.TestScreens;
import com.evrorex.service.util.ImageStatic;
import com.evrorex.ui.MainActivity;
import com.evrorex.ui.framework.Session;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	@Before
	public void setUp() {
		TestScreens.inlineTasks();
	}

	private Activity launch(Intent intent) throws Exception {
		// Building from the component name lets the intent decide which activity class runs.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	private Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evrorex");
	}

	@Test
	public void theLauncherShowsTheTutorialWhosePagesMoveIndicatorBackgroundAndEvents() throws Exception {
		Activity intro = launch(launcher());

		assertTrue(intro instanceof IntroActivity);
		View root = intro.getWindow().getDecorView();
		assertNotNull(TestScreens.find(root, "Welcome to Evrorex"));
		PageIndicator indicator = (PageIndicator) intro.findViewById(R.id.page_indicatgor);
		assertEquals(0, indicator.getCurrentPage());
		// The first background must be the same Bitmap object that ImageStatic returns for
		// tutorial_bg1.png.
		assertSame(ImageStatic.getInstance().getImage("tutorial_bg1.png", intro),
			((BitmapDrawable) ((ImageView) intro.findViewById(R.id.background_image_new)).getDrawable()).getBitmap());

		((IntroFlipper) intro.findViewById(R.id.intro_flipper)).setCurrentItem(1);
		idle();

		assertEquals(1, indicator.getCurrentPage());
		// After the move to page 1, the second background sits in background_image rather than
		// background_image_new.
		assertSame(ImageStatic.getInstance().getImage("tutorial_bg2.png", intro),
			((BitmapDrawable) ((ImageView) intro.findViewById(R.id.background_image)).getDrawable()).getBitmap());
		assertTrue(flurryEvents().contains("Tutorial Launched {Tutorial Id=welcome}"));
		assertTrue(flurryEvents().toString(), flurryEvents().stream().anyMatch(e -> e.startsWith("Tutorial Slide Viewed") && e.contains("Tutorial Slide Index=1")));
	}

	@Test
	public void skipRoutesHomeWithTheIntentUriAndClosingLogsTheClose() {
		// The INTENT_URI extra comes back as the data of the intent that starts MainActivity.
		ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class,
			launcher().putExtra("INTENT_URI", "evrorex://home?pollcode=X")).setup();
		IntroActivity intro = controller.get();

		TestScreens.tap(intro.getWindow().getDecorView(), "Skip");
		// Destroying the activity after Skip is what makes the Tutorial Closed event appear.
		controller.destroy();

		Intent home = shadowOf(intro).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("evrorex://home?pollcode=X", home.getDataString());
		assertTrue(intro.isFinishing());
		assertTrue(flurryEvents().contains("Tutorial Closed {Tutorial Id=welcome}"));
	}

	@Test
	public void draggingPastTheLastSlideRoutesHomeAndLogsTheFinishOnce() throws Exception {
		Activity intro = launch(launcher());
		IntroFlipper flipper = (IntroFlipper) intro.findViewById(R.id.intro_flipper);
		// Jumps to slide index 1 without animation before dragging.
		flipper.setCurrentItem(1, false);
		idle();

		flipper.beginFakeDrag();
		// Two leftward drags of 40 px carry the pager beyond slide 1, and the finish event must be
		// logged exactly once.
		flipper.fakeDragBy(-40);
		flipper.fakeDragBy(-40);
		flipper.endFakeDrag();
		idle();

		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, Collections.frequency(flurryEvents(), "Tutorial Finished {Tutorial Id=welcome}"));
	}

	@Test
	public void withNoTutorialTheAppGoesStraightHome() throws Exception {
		// With the launchTutorial setting at none and the tutorial id unknown, the intro starts
		// MainActivity and finishes.
		Session.getInstance().getConfig().getSettings().getGenericDictionary().put("launchTutorial", "none");

		Activity intro = launch(launcher().putExtra(IntroActivity.TUTORIAL_ID, "unknown"));

		assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}
}
