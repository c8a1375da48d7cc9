package com.evrorex.service.config.transfer;

/**
 * The poll status server's answer: success is "true" or "false", results the current poll.
 */
public class PollStatusModel {

	private String success;
	private SLPollModel results;

	public String getSuccess() {
		return success;
	}

	public SLPollModel getResults() {
		return results;
	}
}
