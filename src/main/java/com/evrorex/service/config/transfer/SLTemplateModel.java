package com.evrorex.service.config.transfer;

/**
 * A display template; its options hold the detail HTML with {{key}} placeholders.
 */
public class SLTemplateModel {

	private String id;
	private Options options;

	public String getId() {
		return id;
	}

	public Options getOptions() {
		return options;
	}

	public static class Options {

		private String detailHtml;

		public String getDetailHtml() {
			return detailHtml;
		}
	}
}
