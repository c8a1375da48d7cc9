/*
 * Loads a module's rows off the UI thread and shows them as a plain text list in the pane's view.
 * doInBackground picks notes or feed stories by module type. onPostExecute builds the adapter,
 * wires the row taps, and then ends the progress indicator through the listener. Note rows open
 * NotepadActivity. Story rows become the session's current story and are logged, and on map
 * modules they open the map at that story.
 */
package com.evrorex.ui.builder.module;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrorex.R;
import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.CacheSettings;
import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.BookmarkHelper;
import com.evrorex.service.util.BookmarkType;
import com.evrorex.service.util.IOHelper;
import com.evrorex.service.util.InlineAsyncTask;
import com.evrorex.service.util.parser.StoryParser;
import com.evrorex.ui.fragments.OnEndProgressCallBackListener;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.notes.NotepadActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a module's navigation list: a notes module lists "New note" and its saved notes, any other
 * module the stories of its feed.
 */
public class GenericFeedListBuilder {

	public static void executeViewBuilder(final BaseActivity activity, final Modules module, final int navLocation, final boolean forceRefresh,
			final OnEndProgressCallBackListener endListener, final View decorView) {
		// Compared without regard to case against the enum constant's name, so a config value of
		// "Notes" also matches.
		final boolean notes = SLModuleType.notes.toString().equalsIgnoreCase(module.getModuleType());
		new InlineAsyncTask() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return notes ? getNotes(module) : getStories(activity, module, forceRefresh);
				} catch (Exception e) {
					Log.e("GenericFeedListBuilder", "" + e.getMessage(), e);
					// Any failure yields an empty list, so the list is still built and progress
					// still ends; a notes module then shows only New note.
					return new ArrayList<FeedStoryModel>();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object result) {
				final List<FeedStoryModel> stories = (List<FeedStoryModel>) result;
				final List<String> rows = new ArrayList<String>();
				// The extra first row shifts the indexes: row position p maps to stories.get(p -
				// 1), hence the check in the click handler.
				if (notes)
					rows.add(activity.getString(R.string.new_note));
				for (FeedStoryModel story : stories)
					rows.add(story.getTitle());
				ListView list = (ListView) decorView.findViewById(R.id.list);
				list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (notes) {
							Intent intent = new Intent(activity, NotepadActivity.class).putExtra(NotepadActivity.NAV_LOCATION, navLocation);
							// Row 0 is New note and carries no story, so the notepad starts blank;
							// row 2 opens the second saved note.
							if (position > 0)
								intent.putExtra(NotepadActivity.STORY, stories.get(position - 1));
							activity.startActivity(intent);
						} else {
							openStory(activity, module, navLocation, stories.get(position));
						}
					}
				});
				// Runs after the adapter is set, also when the list is empty.
				endListener.onProgressEnd();
			}
		}.execute();
	}

	/**
	 * The module's note bookmarks whose saved text is not blank, titled by that text.
	 */
	private static List<FeedStoryModel> getNotes(Modules module) {
		List<FeedStoryModel> notes = new ArrayList<FeedStoryModel>();
		for (FeedStoryModel story : BookmarkHelper.getBookmarks(module, BookmarkType.note)) {
			// Each note's text is read from shared preferences under a key built from the module's
			// cache id and the bookmark's story id; a missing key reads as empty.
			String text = IOHelper.getSharedPreferences("note_" + module.getCacheId() + "_" + story.getData().get(BookmarkHelper.STORY_ID), "");
			// Notes that are blank or only whitespace are left out of the list.
			if (text.trim().length() > 0) {
				story.setTitle(text);
				notes.add(story);
			}
		}
		return notes;
	}

	private static List<FeedStoryModel> getStories(BaseActivity activity, Modules module, boolean forceRefresh) throws Exception {
		CacheSettings cache = new CacheSettings(module.getCacheId(), module.getCacheTime());
		FeedInfo feedInfo = ConfigService.getInstance().getFeed(activity, module.getFeedUrl(), module.getCacheId(), module.getFeedFormat(), cache,
			forceRefresh, module.getFeedElementPath(), null);
		// The template is looked up in the session config by the module's template id.
		return StoryParser.getStories(module, feedInfo, Session.getInstance().getConfig().getTemplates().get(module.getTemplateId()), activity).getStories();
	}

	private static void openStory(BaseActivity activity, Modules module, int navLocation, FeedStoryModel story) {
		Session.getInstance().setCurrentStory(story);
		AnalyticsHelper.logDetailViewEvent(activity, module, story);
		// For other module types a tap only sets the current story and logs the view.
		if (SLModuleType.earthmap.toString().equalsIgnoreCase(module.getModuleType()))
			EarthmapBuilder.getInstance().navigateTo(activity, new RequestInfo(module, navLocation), story);
	}
}
