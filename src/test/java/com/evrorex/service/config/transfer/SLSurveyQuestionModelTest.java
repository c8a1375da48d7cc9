/*
 * Reads a survey question from JSON with the shared object mapper and checks its fields. It then
 * writes the question back and reads the copy, so the required flag must survive a round trip
 * under the key isRequired.
 */
package com.evrorex.service.config.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrorex.service.util.ParserHelper;

import java.util.Arrays;

import org.junit.Test;

public class SLSurveyQuestionModelTest {

	@Test
	public void readsAndWritesIsRequiredAndKeepsTheOtherFields() throws Exception {
		SLSurveyQuestionModel question = ParserHelper.getObjectMapper().readValue(
			"{\"questionId\":\"q1\",\"text\":\"Team?\",\"isRequired\":true,\"validAnswers\":[\"red\",\"blue\"],\"questionKey\":\"team\"}",
			SLSurveyQuestionModel.class);

		assertTrue(question.isRequired());
		// The JSON gives no question type, and the model reports the Unknown type constant for it.
		assertEquals(SLSurveyQuestionModel.SLSurveyQuestionType_Unknown, question.getQuestionType());
		assertEquals(Arrays.asList("red", "blue"), question.getValidAnswers());
		assertEquals("team", question.getQuestionKey());

		String json = ParserHelper.getObjectMapper().writeValueAsString(question);
		assertTrue(json, json.contains("\"isRequired\":true"));
		// The flag must be written once, under isRequired only, and never under the bean-style
		// name required.
		assertFalse(json, json.contains("\"required\""));
		SLSurveyQuestionModel copy = ParserHelper.getObjectMapper().readValue(json, SLSurveyQuestionModel.class);
		assertTrue(copy.isRequired());
		assertEquals("Team?", copy.getText());
	}
}
