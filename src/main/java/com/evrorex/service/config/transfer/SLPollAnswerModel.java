package com.evrorex.service.config.transfer;

/**
 * One answer of a poll.
 */
public class SLPollAnswerModel {

	private String answerId;
	private String text;

	public String getAnswerId() {
		return answerId;
	}

	public String getText() {
		return text;
	}
}
