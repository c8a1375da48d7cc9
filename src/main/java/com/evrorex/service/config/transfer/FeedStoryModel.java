package com.evrorex.service.config.transfer;

import java.io.Serializable;
import java.util.Map;

/**
 * One story of a feed: its raw fields in data, plus the values the lists and bookmarks use.
 */
public class FeedStoryModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> data;
	private String title;
	private String searchField1;
	private int index;
	private String templateId;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSearchField1() {
		return searchField1;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
