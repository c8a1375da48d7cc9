package com.evrorex.ui.framework;

import com.evrorex.service.config.transfer.Modules;

/**
 * The module a screen shows and its index in the configuration.
 */
public class RequestInfo {

	private final Modules module;
	private final int navLocation;

	public RequestInfo(Modules module, int navLocation) {
		this.module = module;
		this.navLocation = navLocation;
	}

	public Modules getModule() {
		return module;
	}

	public int getNavLocation() {
		return navLocation;
	}
}
