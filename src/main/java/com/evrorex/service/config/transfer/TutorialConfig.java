package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A tutorial: its identifier and its slides in order.
 */
public class TutorialConfig {

	private String identifier;
	private List<TutorialSlide> slides;

	public String getIdentifier() {
		return identifier;
	}

	public List<TutorialSlide> getSlides() {
		return slides;
	}
}
