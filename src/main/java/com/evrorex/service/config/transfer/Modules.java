/*
 * Holds one module entry of the configuration; only feedUrl can be changed after reading, and
 * every other field is read through its getter alone.
 */
package com.evrorex.service.config.transfer;

import java.util.Map;

/**
 * One module of the app configuration: a tab with its feed and settings.
 */
public class Modules {

	private String tabTitle;
	private String feedTitle;
	/**
	 * Ends the shared-preferences key BookmarkHelper builds, so changing it hides bookmarks stored
	 * under the old value.
	 */
	private String cacheId;
	private String moduleType;
	/**
	 * StoryParser stamps this on every story when it is given no template.
	 */
	private String templateId;
	private int cacheTime;
	private String feedUrl;
	private String feedElementPath;
	private String feedFormat;
	private Map<String, Object> genericDictionary;

	public String getTabTitle() {
		return tabTitle;
	}

	public String getFeedTitle() {
		return feedTitle;
	}

	public String getCacheId() {
		return cacheId;
	}

	public String getModuleType() {
		return moduleType;
	}

	public String getTemplateId() {
		return templateId;
	}

	public int getCacheTime() {
		return cacheTime;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public String getFeedElementPath() {
		return feedElementPath;
	}

	public String getFeedFormat() {
		return feedFormat;
	}

	public Map<String, Object> getGenericDictionary() {
		return genericDictionary;
	}
}
