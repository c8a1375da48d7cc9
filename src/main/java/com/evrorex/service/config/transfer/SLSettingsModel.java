package com.evrorex.service.config.transfer;

import java.util.Map;

/**
 * App-wide settings: analytics keys and the generic dictionary that templates and features read.
 */
public class SLSettingsModel {

	private String flurryKey;
	private String piwikUrl;
	private int piwikSiteId;
	private Map<String, Object> genericDictionary;

	public String getFlurryKey() {
		return flurryKey;
	}

	public String getPiwikUrl() {
		return piwikUrl;
	}

	public int getPiwikSiteId() {
		return piwikSiteId;
	}

	public Map<String, Object> getGenericDictionary() {
		return genericDictionary;
	}
}
