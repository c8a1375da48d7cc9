/*
 * Opens one note for editing. The intent names the module by its index and may carry a saved note,
 * and NoteBuilder fills the screen. Share and send-as-file menu items appear only for a saved
 * note, and both pass the note to NoteBuilder.
 */
package com.evrorex.ui.notes;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.util.NoteBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

/**
 * Edits one note of the notes module at NAV_LOCATION: the saved note STORY, or a new one.
 */
public class NotepadActivity extends BaseActivity {

	public static final String NAV_LOCATION = "navLocation";
	public static final String STORY = "story";
	private static final int SHARE = 1;
	private static final int SEND_FILE = 2;

	private Modules module;
	private FeedStoryModel story;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra falls back to module 0.
		int navLocation = getIntent().getIntExtra(NAV_LOCATION, 0);
		module = Session.getInstance().getConfig().getModules().get(navLocation);
		// Null when the intent carries no story, which is how New note starts an empty note.
		story = (FeedStoryModel) getIntent().getSerializableExtra(STORY);
		NoteBuilder.buildNote(this, new RequestInfo(module, navLocation), story);
	}

	/**
	 * Saves what the editor holds, as leaving the screen does.
	 */
	public void saveNote() {
		// Runs the listener's pause hook, the same one BaseActivity runs in onPause; with no
		// listener set, nothing happens.
		if (onActivityStateChange != null)
			onActivityStateChange.pause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a story there is nothing to pass to the share methods, so the menu stays empty.
		if (story != null) {
			menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.share);
			menu.add(Menu.NONE, SEND_FILE, Menu.NONE, R.string.send_as_file);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SHARE)
			NoteBuilder.shareNote(this, module, story);
		else if (item.getItemId() == SEND_FILE)
			NoteBuilder.shareNoteAttachment(this, module, story);
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
}
