/*
 * Holds one survey question as a mutable, serializable bean: an id, its text, an integer type code
 * taken from the constants below, required and disabled flags, the list of allowed answers,
 * default answers, a key and a display filter. Jackson maps the required flag to the JSON name
 * "isRequired" through the annotated getter and setter. No setter validates its input.
 */
package com.evrorex.service.config.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class SLSurveyQuestionModel implements Serializable{
	
	/**
	 * Type codes for questionType. Values 1 to 10 are contiguous and Password stands apart at 100.
	 * setQuestionType accepts any int without checking it against these.
	 */
	public static final int SLSurveyQuestionType_Unknown = 0;
	public static final int SLSurveyQuestionType_LongAnswer = 1;
	public static final int SLSurveyQuestionType_Stars = 2;
	public static final int SLSurveyQuestionType_Slider = 3;
	public static final int SLSurveyQuestionType_ShortAnswer = 4;
	public static final int SLSurveyQuestionType_DropDownList = 5;
	public static final int SLSurveyQuestionType_Switch = 6;
	public static final int SLSurveyQuestionType_DateTimePicker = 7;
	public static final int SLSurveyQuestionType_NumberAnswer = 8;
	public static final int SLSurveyQuestionType_MultipleChoice = 9;
	public static final int SLSurveyQuestionType_MultipleAnswer = 10;
	public static final int SLSurveyQuestionType_Password = 100;
	
	private String questionId;
	private String text;
	/**
	 * Starts at 0, which matches SLSurveyQuestionType_Unknown until a type is set.
	 */
	private int questionType;
	private boolean required;
	private boolean disabled;
	/**
	 * Starts as an empty list, so getValidAnswers returns non-null unless null is passed to
	 * setValidAnswers. The getter hands out this same list, so a caller's changes alter the model.
	 */
	private ArrayList<String> validAnswers = new ArrayList<>();
	private String defaultAnswer;
	private String currentDefaultAnswer;
	private String questionKey;
	private String displayFilter;

	/**
	 * Fixed serialization id. Changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -8172192913515993133L;

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getQuestionType() {
		return questionType;
	}

	public void setQuestionType(int questionType) {
		this.questionType = questionType;
	}

    /**
     * Getter and setter carry the same JSON name, so the property is read and written as
     * "isRequired" rather than the bean-derived "required".
     */
    @JsonProperty("isRequired")
	public boolean isRequired() {
		return required;
	}

    @JsonProperty("isRequired")
	public void setRequired(boolean isRequired) {
		this.required = isRequired;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public ArrayList<String> getValidAnswers() {
		return validAnswers;
	}

	public void setValidAnswers(ArrayList<String> validAnswers) {
		this.validAnswers = validAnswers;
	}

	public String getDefaultAnswer() {
		return defaultAnswer;
	}

	public void setDefaultAnswer(String defaultAnswer) {
		this.defaultAnswer = defaultAnswer;
	}
	
	public String getQuestionKey() {
		return questionKey;
	}

	public void setQuestionKey(String questionKey) {
		this.questionKey = questionKey;
	}

	public String getCurrentDefaultAnswer() {
		return currentDefaultAnswer;
	}

	public void setCurrentDefaultAnswer(String currentDefaultAnswer) {
		this.currentDefaultAnswer = currentDefaultAnswer;
	}

	public String getDisplayFilter() {
		return displayFilter;
	}

	public void setDisplayFilter(String displayFilter) {
		this.displayFilter = displayFilter;
	}
}
