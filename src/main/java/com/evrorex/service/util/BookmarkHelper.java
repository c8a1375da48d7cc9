/*
 * Stores each module's bookmarks of one type as a single JSON array string in shared preferences;
 * addBookmark reads the whole list through getBookmarks, appends, and writes it all back.
 */
package com.evrorex.service.util;

import android.app.Activity;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.ui.framework.Session;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarked stories, kept in shared preferences as JSON per module and bookmark type.
 */
public class BookmarkHelper {

	public static final String STORY_ID = "storyId";
	public static final String CONTENT_TYPE = "contentType";
	public static final String FEED_ID = "feedId";

	/**
	 * For type note and cacheId news the key is bookmark_note_news.
	 */
	private static String key(Modules module, BookmarkType type) {
		return "bookmark_" + type + "_" + module.getCacheId();
	}

	/**
	 * Adds the story unless it is null or a bookmark with its story id is already there.
	 */
	public static void addBookmark(Activity activity, FeedStoryModel story, Modules module, BookmarkType type) {
		if (story == null)
			return;
		List<FeedStoryModel> bookmarks = getBookmarks(module, type);
		for (FeedStoryModel bookmark : bookmarks) {
			// Ids are compared as text, so 5 and "5" match, and two stories without a storyId both
			// give "null" and count as duplicates.
			if (String.valueOf(bookmark.getData().get(STORY_ID)).equals(String.valueOf(story.getData().get(STORY_ID))))
				return;
		}
		bookmarks.add(story);
		try {
			IOHelper.writeSharedPreferences(key(module, type), ParserHelper.getObjectMapper().writeValueAsString(bookmarks));
		} catch (Exception e) {
			android.util.Log.e("BookmarkHelper", e.getMessage(), e);
		}
	}

	public static List<FeedStoryModel> getBookmarks(Modules module, BookmarkType type) {
		try {
			// Nothing stored yet reads as "[]", giving an empty list; a parse failure also returns
			// an empty list.
			return ParserHelper.getObjectMapper().readValue(IOHelper.getSharedPreferences(key(module, type), "[]"),
				new TypeReference<ArrayList<FeedStoryModel>>() {});
		} catch (Exception e) {
			return new ArrayList<FeedStoryModel>();
		}
	}

	/**
	 * Null when the story's template id is not a key of the configured templates.
	 */
	public static SLTemplateModel getStoryTemplate(FeedStoryModel story) {
		return Session.getInstance().getConfig().getTemplates().get(story.getTemplateId());
	}
}
