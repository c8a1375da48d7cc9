package com.evrorex.service.config.transfer.enums;

/**
 * The module types the app can open.
 */
public enum SLModuleType {
	notes,
	earthmap
}
