/*
 * Opens a notepad screen for a module and keeps each note in shared preferences under "note_" +
 * module cache id + "_" + story id; for example, cache id m1 and story id 42 give note_m1_42.
 * buildNote either fills the activity directly or wraps the same work in a GenericDetailFragment
 * whose populate step runs executeNotepad. executeNotepad loads the starting text, bookmarks the
 * note, puts the text in the EditText with id note, and registers an OnActivityStateChange: pause
 * saves the field through saveNote and resume reloads the stored text. shareNote and
 * shareNoteAttachment rebuild the same key from the story data, so they find what pause saved.
 */
package com.evrorex.service.util;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;

import com.evrorex.R;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.ABApplication;
import com.evrorex.ui.builder.module.ChromeBuilder;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.OnActivityStateChange;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.notes.NotepadActivity;

import java.io.File;
import java.util.Map;

public class NoteBuilder {

	/**
	 * Build the notes screen
	 * 
	 * @param baseActivity
	 * @param info
	 * @param story
	 */
	public static void buildNote(final BaseActivity baseActivity, RequestInfo info, final FeedStoryModel story) {
		// Without holo, the activity layout is set here and the notepad runs at once, with no
		// fragment and no progress callback.
		if (!ActionBarBuilder.getInstance().isHolo()) {
			baseActivity.setContentView(R.layout.notepad);
			ChromeBuilder.getInstance().build(baseActivity, info.getModule(), info.getNavLocation(), info.getModule().getTabTitle());
			executeNotepad(baseActivity, null, info.getModule(), story, null);
		} else {
			// In the holo path, executeNotepad is deferred until the fragment populates, and it
			// receives a callback that ends the fragment's progress display once setup is done.
			GenericDetailFragment fragment = new GenericDetailFragment() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void populate(Bundle savedInstanceState) throws ABSystemException {
					executeNotepad((BaseActivity) getActivity(), this, getModule(), story,
						new OnEndProgressCallBackListener() {
							public void onProgressEnd() {
								endProgress();
							}
						}
					);

				}
			};
			// The fragment is given the noteedit layout before it is added, so its view can
			// contain the note field.
			fragment.init(info.getModule(), info.getNavLocation(), R.layout.noteedit);
			ActionBarBuilder.getInstance().addDetailFragment(baseActivity, fragment, info);
		}
	}

	/**
	 * Main routine to perform Note things
	 * 
	 * @param baseActivity
	 * @param fragment
	 * @param module
	 * @param story
	 * @param onEndProgressCallBackListener
	 */
	private static void executeNotepad(final BaseActivity baseActivity, final GenericDetailFragment fragment, Modules module, FeedStoryModel story,
		OnEndProgressCallBackListener onEndProgressCallBackListener) {

		// data stays empty unless a stored note or a rendered story supplies it.
		String data = "";
		String storyId;
		String key;
		if (story != null) {
			Map<String, Object> storyData = story.getData();
			storyId = "" + storyData.get(BookmarkHelper.STORY_ID);
			key = module.getCacheId() + "_" + storyId;
			String contentType = "" + storyData.get(BookmarkHelper.CONTENT_TYPE);
			// A saved note is reloaded from preferences; any other story is opened with its detail
			// HTML template filled from the story data and cleaned up.
			if ("notes".equalsIgnoreCase(contentType)) {
				data = IOHelper.getSharedPreferences("note_" + key, "");
			} else {
				SLTemplateModel templateModel = BookmarkHelper.getStoryTemplate(story);
				String template = templateModel.getOptions().getDetailHtml();
				data = HtmlHelper.cleanup(TemplateParser.getInstance().parse(template, story.getData()));
			}
		} else {
			// Without a story, the current time in milliseconds becomes the story id, so each new
			// note gets a fresh key.
			storyId = "" + System.currentTimeMillis();
			key = module.getCacheId() + "_" + storyId;
			if ("notes".equalsIgnoreCase(module.getModuleType())) {
				data = IOHelper.getSharedPreferences("note_" + key, "");
			}
		}
		final FeedStoryModel notesStory;
		// Outside notes modules, the session's current story is bookmarked; a notes module gets a
		// new story with feed id "_notes", content type notes and this story id, so its bookmark
		// leads back to the same key.
		if (!module.getModuleType().equalsIgnoreCase(SLModuleType.notes.toString())) {
			notesStory = Session.getInstance().getCurrentStory();
		} else {
			notesStory = new FeedStoryModel();
			notesStory.setData(new CompactMap<String, Object>());
			Map<String, Object> storyData = notesStory.getData();
			storyData.put(BookmarkHelper.FEED_ID, "_notes");
			storyData.put(BookmarkHelper.CONTENT_TYPE, "notes");
			storyData.put(BookmarkHelper.STORY_ID, storyId);
		}

		BookmarkHelper.addBookmark(baseActivity, notesStory, module, BookmarkType.note);
		// If the field isn't found yet, filling it is left to resume().
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		if (mText != null) {
			mText.setText(data);
		}

		final String noteKey = "note_" + key;
		final String noteValue = data;
		OnActivityStateChange activityStateChange = new OnActivityStateChange() {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void resume() {
				// This reads the stored text, falling back to the text loaded at open, and writes
				// it back so the key exists even before the first save.
				String noteText = IOHelper.getSharedPreferences(noteKey, noteValue);
				IOHelper.writeSharedPreferences(noteKey, noteText);
				// The fragment's own view is searched first when it has one, otherwise the
				// activity's.
				EditText mText = (fragment != null && fragment.getView() != null) ? (EditText) fragment.getView().findViewById(R.id.note) : (EditText) baseActivity
					.findViewById(R.id.note);
				if (mText != null && noteText != null) {
					mText.setText(noteText);
				}
			}

			@Override
			public void pause() {
				// The note is saved from whichever container holds the field, and the bookmark
				// fragments are then refreshed so lists show the change.
				if (fragment == null) {
					saveNote(baseActivity, noteKey);
				} else {
					saveNote(fragment, noteKey);
				}
				ActionBarBuilder.getInstance().refreshBookmarkFragments(ABApplication.getMainActivity());
			}
		};
		// The same callback goes to both the activity and the fragment, and progress ends only
		// after all setup has run.
		baseActivity.setOnActivityStateChange(activityStateChange);
		if (fragment != null) {
			fragment.setOnActivityStateChange(activityStateChange);
			if (onEndProgressCallBackListener != null) {
				onEndProgressCallBackListener.onProgressEnd();
			}
		}
	}

	/**
	 * Save the current note to internal storage
	 * 
	 * @param baseActivity
	 * @param noteKey
	 */
	public static void saveNote(BaseActivity baseActivity, String noteKey) {
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		// Only text with non-whitespace content is written; an empty or blank field leaves the
		// earlier stored note unchanged.
		if (mText != null && mText.getText() != null && mText.getText().toString().trim().length() > 0) {
			String noteText = mText.getText().toString();
			IOHelper.writeSharedPreferences(noteKey, noteText);
		}
	}

	/**
	 * Save the current note to internal storage
	 * 
	 * @param fragment
	 * @param noteKey
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void saveNote(Fragment fragment, String noteKey) {
		if (fragment != null && fragment.getView() != null) {
			EditText mText = (EditText) fragment.getView().findViewById(R.id.note);
			if (mText != null && mText.getText() != null && mText.getText().toString().trim().length() > 0) {
				String noteText = mText.getText().toString();
				IOHelper.writeSharedPreferences(noteKey, noteText);
			}
		}
	}

	/**
	 * Get the current note text
	 * 
	 * @param baseActivity
	 * @return
	 */
	public String getNote(BaseActivity baseActivity) {
		String text;
		EditText mText = (EditText) baseActivity.findViewById(R.id.note);
		if (mText == null) {
			text = "";
		} else {
			// This returns the live field text, which may not be saved yet; an absent field gives
			// "".
			text = mText.getText().toString();
		}
		return text;
	}

	/**
	 * Get the current note text
	 * 
	 * @param fragment
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public String getNote(Fragment fragment) {
		String text;
		if (fragment == null) {
			text = "";
		} else {
			EditText mText = (EditText) fragment.getView().findViewById(R.id.note);
			if (mText == null) {
				text = "";
			} else {
				text = mText.getText().toString();
			}
		}
		return text;
	}

	/**
	 * Share the note using the normal intent
	 * @param baseActivity
	 * @param module
	 * @param story
	 */
	public static void shareNote(BaseActivity baseActivity, Modules module, FeedStoryModel story) {
		if (baseActivity != null) {
			// A NotepadActivity saves first, so the shared text matches what is on screen.
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity) baseActivity).saveNote();
			}
			Map<String, Object> storyData = story.getData();
			// The key is built the same way executeNotepad builds noteKey, so it reads the text
			// pause stored.
			String key = "note_" + module.getCacheId() + "_" + storyData.get(BookmarkHelper.STORY_ID);

			String noteText = IOHelper.getSharedPreferences(key, "");
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The subject comes from the story's first search field, and the body is the stored
			// note, or "" if none.
			intent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1());
			intent.putExtra(Intent.EXTRA_TEXT, noteText);
			intent.setType("text/plain");
			baseActivity.startActivity(Intent.createChooser(intent, "Send using"));
		}
	}

	
	/**
	 * Share the note as a text file attachment
	 * @param baseActivity
	 * @param module
	 * @param story
	 */
	public static void shareNoteAttachment(BaseActivity baseActivity, Modules module, FeedStoryModel story) {
		if (baseActivity != null && story != null) {
			if (baseActivity instanceof NotepadActivity) {
				((NotepadActivity) baseActivity).saveNote();
			}
			Map<String, Object> storyData = story.getData();
			String key = "note_" + module.getCacheId() + "_" + storyData.get(BookmarkHelper.STORY_ID);
			// key already begins with "note_", so the file is named like note_note_m1_42.txt.
			String storageFileName = "note_" + key + ".txt";
			String path = IOHelper.getExternalStorageDirectory();
			File dir = new File(path);
			// The directory is created if missing so the file can be written into it.
			dir.mkdirs();
			File file = new File(path, storageFileName);
			storageFileName = file.getAbsolutePath();
			String note = IOHelper.getSharedPreferences(key, "");
			IOHelper.writeStorage(storageFileName, note);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, story.getSearchField1());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + storageFileName));
			intent.setType("text/plain");
			baseActivity.startActivity(Intent.createChooser(intent, "Send using"));
		}
	}

}
