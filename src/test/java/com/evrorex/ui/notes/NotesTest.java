/*
 * Robolectric tests of the notes screen. Before each test a fresh MainActivity is started; a test
 * taps rows on its window, and open() turns the intent that the tap started into a running
 * NotepadActivity. Saved notes are read back from the private "evrorex" shared preferences under
 * keys starting with note_notes_. Sharing is checked through the chooser intents that the
 * notepad's menu items start.
 */
package com.evrorex.ui.notes;

import static com.evrorex.TestScreens.idle;
import static com.evrorex.TestScreens.startMain;
import static com.evrorex.TestScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.TestScreens;
import com.evrorex.service.util.IOHelper;
import com.evrorex.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestScreens.inlineTasks();
		main = startMain(null);
	}

	private View screen() {
		return main.getWindow().getDecorView();
	}

	/**
	 * Opens the note that the notes list's row text leads to.
	 */
	private ActivityController<NotepadActivity> open(String row) {
		tap(screen(), row);
		// Takes the intent the tap started. If the tap started nothing, this is null and the next
		// line fails.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NotepadActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so the note field is ready
		// for text.
		ActivityController<NotepadActivity> notepad = Robolectric.buildActivity(NotepadActivity.class, intent).setup();
		idle();
		return notepad;
	}

	private EditText editor(ActivityController<NotepadActivity> notepad) {
		return (EditText) notepad.get().findViewById(R.id.note);
	}

	private String storedNote() {
		// Gives the first non-empty note entry found as key=value, for example note_notes_3=Buy
		// milk. The tests keep a single note, so which entry comes first does not matter.
		for (Map.Entry<String, ?> entry : RuntimeEnvironment.getApplication().getSharedPreferences("evrorex", Context.MODE_PRIVATE).getAll().entrySet())
			if (entry.getKey().startsWith("note_notes_") && !"".equals(entry.getValue()))
				return entry.getKey() + "=" + entry.getValue();
		// Null when no note has text yet. A test that then calls matches or endsWith on it fails
		// with a NullPointerException rather than an assertion.
		return null;
	}

	@Test
	public void homeShowsATabPerModuleAndATabOpensItsModule() {
		// The app opens on the Notes module, whose list offers the New note row.
		assertEquals("Notes", main.getTitle());
		assertNotNull(TestScreens.find(screen(), "New note"));

		tap(screen(), "Map");

		assertEquals("Map", main.getTitle());
		assertNotNull(TestScreens.find(screen(), "Notes"));
		assertNotNull(TestScreens.find(screen(), "Harbour office"));
		assertTrue(TestScreens.flurryEvents().contains("Module Viewed {Module Title=Map}"));
	}

	@Test
	public void aNewNoteIsStoredOnPauseListedRestoredAndNotBlanked() {
		ActivityController<NotepadActivity> notepad = open("New note");
		editor(notepad).setText("Buy milk");

		notepad.pause();
		idle();

		// The entry doubles as the failure message. The \d+ only requires the key to end in a
		// number.
		assertTrue(storedNote(), storedNote().matches("note_notes_\\d+=Buy milk"));
		assertNotNull(TestScreens.find(screen(), "Buy milk"));

		// Clearing the field before resume shows that resume reloads the stored text rather than
		// keeping what the field held.
		editor(notepad).setText("");
		notepad.resume();
		assertEquals("Buy milk", editor(notepad).getText().toString());
		// A note of only spaces, once paused, must leave the stored "Buy milk" in place.
		editor(notepad).setText("   ");
		notepad.pause();
		assertTrue(storedNote(), storedNote().endsWith("=Buy milk"));
	}

	@Test
	public void aSavedNoteReopensAndIsSharedAsTextAndAsFile() throws Exception {
		ActivityController<NotepadActivity> first = open("New note");
		editor(first).setText("Call Bob");
		first.pause();
		idle();

		// The saved note is now listed by its text, so tapping that row reopens it.
		ActivityController<NotepadActivity> notepad = open("Call Bob");
		assertEquals("Call Bob", editor(notepad).getText().toString());
		editor(notepad).setText("Call Bob today");

		// Item 1 shares the edited, unsaved text. The chooser carries the actual ACTION_SEND
		// intent in EXTRA_INTENT.
		shadowOf(notepad.get()).clickMenuItem(1);
		Intent chooser = shadowOf(notepad.get()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Call Bob today", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(notepad.get()).clickMenuItem(2);
		Intent file = shadowOf(notepad.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = file.getParcelableExtra(Intent.EXTRA_STREAM);
		// For a key note_notes_5, the expected file is note_note_notes_5.txt in external storage.
		String key = storedNote().split("=")[0];
		assertEquals("file://" + new File(IOHelper.getExternalStorageDirectory(), "note_" + key + ".txt").getAbsolutePath(), stream.toString());
		// The file holds the text on screen when the item was clicked, not the stored "Call Bob".
		assertEquals("Call Bob today", new String(Files.readAllBytes(new File(stream.getPath()).toPath()), "UTF-8"));
	}
}
