/*
 * Parses the feed's raw text, walks the element path one dot segment at a time, and turns each
 * element found there into a FeedStoryModel, storing the list on the FeedInfo it returns.
 */
package com.evrorex.service.util.parser;

import com.evrorex.service.config.transfer.FeedInfo;
import com.evrorex.service.config.transfer.FeedStoryModel;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.config.transfer.SLTemplateModel;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.service.util.ParserHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the stories of a JSON feed: the array at the feed's dot-separated element path, one story
 * per object.
 */
public class StoryParser {

	@SuppressWarnings("unchecked")
	public static FeedInfo getStories(Modules module, FeedInfo feedInfo, SLTemplateModel template, BaseActivity activity) throws Exception {
		JsonNode node = ParserHelper.getObjectMapper().readTree(feedInfo.getRaw());
		if (!ConvertHelper.isEmpty(feedInfo.getElementPath())) {
			// path gives a missing node for an absent name, so a wrong path yields no stories
			// rather than an error.
			for (String name : feedInfo.getElementPath().split("\\."))
				node = node.path(name);
		}
		List<FeedStoryModel> stories = new ArrayList<FeedStoryModel>();
		for (JsonNode item : node) {
			FeedStoryModel story = new FeedStoryModel();
			story.setData(ParserHelper.getObjectMapper().convertValue(item, Map.class));
			story.setTitle(item.path("title").asText(null));
			// Zero-based position within this feed.
			story.setIndex(stories.size());
			// A passed template's id wins over the module's own.
			story.setTemplateId(template == null ? module.getTemplateId() : template.getId());
			stories.add(story);
		}
		feedInfo.setStories(stories);
		return feedInfo;
	}
}
