package com.evrorex.service.config.transfer;

import java.util.List;

/**
 * A poll. startTime and stopTime are seconds since the epoch; answer types 3 and 9 are multiple
 * choice.
 */
public class SLPollModel {

	private String pollId;
	private String pollCode;
	private String questionText;
	private int answerType;
	private List<SLPollAnswerModel> pollAnswers;
	private long startTime;
	private long stopTime;

	public String getPollId() {
		return pollId;
	}

	public String getPollCode() {
		return pollCode;
	}

	public String getQuestionText() {
		return questionText;
	}

	public int getAnswerType() {
		return answerType;
	}

	public List<SLPollAnswerModel> getPollAnswers() {
		return pollAnswers;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}
}
