package com.evrorex.ui.framework;

import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.SLConfigModel;

/**
 * What the running app holds: the configuration and the story the user opened last.
 */
public class Session {

	private static Session instance = new Session();
	private SLConfigModel config;
	private FeedStoryModel currentStory;

	public static Session getInstance() {
		return instance;
	}

	public SLConfigModel getConfig() {
		return config;
	}

	public void setConfig(SLConfigModel config) {
		this.config = config;
	}

	public FeedStoryModel getCurrentStory() {
		return currentStory;
	}

	public void setCurrentStory(FeedStoryModel currentStory) {
		this.currentStory = currentStory;
	}
}
