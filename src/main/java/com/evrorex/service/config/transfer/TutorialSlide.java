package com.evrorex.service.config.transfer;

/**
 * One tutorial slide. Title and description may hold {{key}} templates; the images name support
 * files.
 */
public class TutorialSlide {

	private String title;
	private String description;
	private String fgImage;
	private String bgImage;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getFgImage() {
		return fgImage;
	}

	public String getBgImage() {
		return bgImage;
	}
}
