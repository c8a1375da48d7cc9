/*
 * Replaces each {{key}} placeholder with the mapped value's text; a null template gives "" and a
 * null map blanks every placeholder.
 */
package com.evrorex.service.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills {{key}} placeholders from a map; a key the map lacks becomes "".
 */
public class TemplateParser {

	/**
	 * Spaces inside the braces are trimmed: "{{ name }}" looks up "name".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^}]+?)\\s*\\}\\}");
	private static TemplateParser instance = new TemplateParser();

	public static TemplateParser getInstance() {
		return instance;
	}

	public String parse(String template, Map<String, Object> values) {
		if (template == null)
			return "";
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			Object value = values == null ? null : values.get(matcher.group(1));
			// quoteReplacement keeps $ and \ in values literal.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
