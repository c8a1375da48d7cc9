/*
 * Tests polls opened from a pollcode link on the main screen. configure adds poll models to the
 * session config. serve writes the polls the server should know to a temporary JSON file, starts
 * PollStatusServer on it and points the pollStatusUrl and pollVoteUrl settings at that server. Web
 * views finish each load at once through LoadingWebView, and every created media player is
 * collected so tests can check the sounds. tearDown stops the server, so each test has to call
 * serve.
 */
package com.evrorex.service.util;

import static com.evrorex.TestScreens.find;
import static com.evrorex.TestScreens.idle;
import static com.evrorex.TestScreens.startMain;
import static com.evrorex.TestScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evrorex.R;
import com.evrorex.TestScreens;
import com.evrorex.service.config.transfer.SLPollModel;
import com.evrorex.stubs.PollStatusServer;
import com.evrorex.ui.MainActivity;
import com.evrorex.ui.framework.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PollTest.LoadingWebView.class)
public class PollTest {

	/**
	 * Finishes each page that a web view asks for, as the web engine would.
	 */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			// Runs the client's page-loaded callbacks first, then lets the shadow record the URL
			// that getUrl later returns.
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Poll times are seconds since the epoch. For example, a start of now - 3600 and a stop of now
	 * + 3600 describe a poll that is running now.
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private HttpServer server;
	private MainActivity main;

	@Before
	public void setUp() {
		TestScreens.inlineTasks();
		// Every media source reports a duration of 150 and no preparation delay, so players can
		// start inside the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		// Shadows are appended in creation order, so sounds.get(0) is the first sound made during
		// a test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String poll(String id, String code, String question, long start, long stop) {
		// Answer type 3 with two answers, a1 for Yes and a2 for No. Start and stop are written as
		// raw numbers.
		return "{\"pollId\":\"" + id + "\",\"pollCode\":\"" + code + "\",\"questionText\":\"" + question + "\",\"answerType\":3,"
			+ "\"pollAnswers\":[{\"answerId\":\"a1\",\"text\":\"Yes\"},{\"answerId\":\"a2\",\"text\":\"No\"}],"
			+ "\"startTime\":" + start + ",\"stopTime\":" + stop + "}";
	}

	private void configure(String... polls) throws Exception {
		for (String json : polls) {
			SLPollModel model = ParserHelper.getObjectMapper().readValue(json, SLPollModel.class);
			// Models are keyed by poll id, while links and buildPoll look a poll up by its code.
			Session.getInstance().getConfig().getPolls().add(model.getPollId(), model);
		}
	}

	/**
	 * Starts the poll server stand-in on the polls and points the settings at it.
	 */
	private void serve(String... polls) throws Exception {
		File file = folder.newFile();
		// With no polls the file holds an empty polls array, giving a server that knows no poll.
		Files.write(file.toPath(), ("{\"polls\":[" + String.join(",", polls) + "]}").getBytes("UTF-8"));
		server = PollStatusServer.start(0, file);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/polls/";
		Session.getInstance().getConfig().getSettings().getGenericDictionary().put("pollStatusUrl", url + "status");
		Session.getInstance().getConfig().getSettings().getGenericDictionary().put("pollVoteUrl", url + "vote");
	}

	private View open(String code) {
		// The activity shows the poll's dialog during startup, and the test takes it as the latest
		// dialog.
		main = startMain("evrorex://home?pollcode=" + code);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	/**
	 * The address of the page that the dialog shows once its results have loaded, or null.
	 */
	private static String results(View dialog) {
		// Runs main-looper work due within the next second so the results page can load before the
		// web view is searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View page = find(dialog, view -> view instanceof WebView);
		return page == null ? null : ((WebView) page).getUrl();
	}

	@Test
	public void aPollOpensWithTheServersModel() throws Exception {
		// A null model sits under the key empty, and other polls still open with it present.
		Session.getInstance().getConfig().getPolls().add("empty", null);
		configure(poll("p-open", "OPEN", "Config question?", now - 3600, now + 3600));
		// Config and server differ only in the question text, and the dialog shows the server's.
		serve(poll("p-open", "OPEN", "Server question?", now - 3600, now + 3600));

		// NONE matches no configured poll, so startup opens no dialog.
		startMain("evrorex://home?pollcode=NONE");
		assertNull(ShadowDialog.getLatestDialog());
		View dialog = open("OPEN");

		assertNotNull(find(dialog, "Server question?"));
		assertNull(find(dialog, "Config question?"));
		assertNotNull(find(dialog, "Yes"));
		assertNotNull(find(dialog, "No"));

		// Opened twice before its status arrives, the poll builds a dialog of each.
		PollHelper.getInstance().buildPoll(main, "OPEN");
		PollHelper.getInstance().buildPoll(main, "OPEN");
		idle();
		// Only the newest of the dialogs is checked.
		assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Server question?"));
	}

	@Test
	public void withTheServerDownThePollsTimesDecideItsState() throws Exception {
		configure(poll("p-early", "EARLY", "Early?", now + 3600, now + 7200), poll("p-none", "NOSTART", "None?", 0, 0),
			poll("p-done", "DONE", "Done?", now - 7200, now - 3600));
		serve();
		// Stopping the server right after starting it makes status and vote requests fail, leaving
		// only the configured times.
		server.stop(0);

		// A start an hour ahead shows PENDING and zero times show UNKNOWN. A poll that ended an
		// hour ago hides its question and answers and loads its results page.
		assertNotNull(find(open("EARLY"), "PENDING"));
		assertNotNull(find(open("NOSTART"), "UNKNOWN"));
		View done = open("DONE");
		assertNull(find(done, "Done?"));
		assertNull(find(done, "Yes"));
		assertEquals("https://polls.example/show/DONE", results(done));
	}

	@Test
	public void aVoteKeepsOneAnswerPlaysItsSoundAndShowsTheResults() throws Exception {
		configure(poll("p-vote", "VOTE", "Vote?", now - 3600, now + 3600), poll("p-lost", "LOST", "Lost?", now - 3600, now + 3600));
		serve(poll("p-vote", "VOTE", "Vote?", now - 3600, now + 3600));

		View dialog = open("VOTE");
		// No is answer a2, and this tap goes through the list's item click.
		tap(dialog, "No");

		assertEquals("Thank you for voting!", ShadowToast.getTextOfLatestToast());
		assertEquals(R.raw.ui_interface_loadout_open, sounds.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
		// pollMap is a private static field of PollHelper, read by reflection to check the state
		// kept per poll id.
		Field field = PollHelper.class.getDeclaredField("pollMap");
		field.setAccessible(true);
		PollHelper.Poll poll = ((Map<String, PollHelper.Poll>) field.get(null)).get("p-vote");
		assertTrue(poll.getVoted());
		assertEquals(Collections.singleton("a2"), poll.getAnswerState().getAnswerIds().keySet());
		assertEquals("https://polls.example/show/VOTE", results(dialog));

		// Reopening a voted poll skips the question and goes straight to the results page.
		PollHelper.getInstance().buildPoll(main, "VOTE");
		idle();
		View again = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertNull(find(again, "Vote?"));
		assertEquals("https://polls.example/show/VOTE", results(again));

		// The server knows no such poll and refuses the vote.
		tap(open("LOST"), "Yes");
		assertEquals("Your vote could not be sent.", ShadowToast.getTextOfLatestToast());
		// The refused vote leaves the poll marked as not voted.
		assertFalse(((Map<String, PollHelper.Poll>) field.get(null)).get("p-lost").getVoted());
	}

	@Test
	public void theCloseButtonPlaysBackAndDismisses() throws Exception {
		configure(poll("p-close", "CLOSE", "Close?", now - 3600, now + 3600));
		serve();
		// The close button is the first shown Button with empty text.
		View close = find(open("CLOSE"), view -> view instanceof Button && ((Button) view).getText().length() == 0);

		close.performClick();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The back sound is the first sound made in this test.
		assertEquals(R.raw.ui_menu_back, sounds.get(0).getSourceResId());
	}
}
