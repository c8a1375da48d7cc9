package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A fetched feed: its raw text, the dot-separated path of the story array in it, and the stories
 * once StoryParser has read them.
 */
public class FeedInfo {

	private final String raw;
	private final String elementPath;
	private List<FeedStoryModel> stories;

	public FeedInfo(String raw, String elementPath) {
		this.raw = raw;
		this.elementPath = elementPath;
	}

	public String getRaw() {
		return raw;
	}

	public String getElementPath() {
		return elementPath;
	}

	public List<FeedStoryModel> getStories() {
		return stories;
	}

	public void setStories(List<FeedStoryModel> stories) {
		this.stories = stories;
	}
}
