package com.evrorex.service.config.transfer;

import com.evrorex.service.util.CompactMap;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The whole app configuration, read from assets/config.json.
 */
public class SLConfigModel {

	private SLSettingsModel settings;
	private List<Modules> modules;
	private CompactMap<String, SLTemplateModel> templates;
	private CompactMap<String, SLPollModel> polls;
	@JsonProperty
	private List<TutorialConfig> tutorials;

	public SLSettingsModel getSettings() {
		return settings;
	}

	public List<Modules> getModules() {
		return modules;
	}

	public CompactMap<String, SLTemplateModel> getTemplates() {
		return templates;
	}

	public CompactMap<String, SLPollModel> getPolls() {
		return polls;
	}

	/**
	 * The tutorial with this identifier, or null when the id is null or unknown.
	 */
	public TutorialConfig findTutorial(String id) {
		if (id != null && tutorials != null) {
			for (TutorialConfig tutorial : tutorials) {
				if (id.equals(tutorial.getIdentifier()))
					return tutorial;
			}
		}
		return null;
	}
}
