package com.evrorex.service.config.transfer;

/**
 * How long a fetched feed stays cached: cacheTime seconds under cacheId.
 */
public class CacheSettings {

	private final String cacheId;
	private final int cacheTime;

	public CacheSettings(String cacheId, int cacheTime) {
		this.cacheId = cacheId;
		this.cacheTime = cacheTime;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getCacheTime() {
		return cacheTime;
	}
}
