package com.evrorex.service.exceptions;

/**
 * Raised when a screen cannot be built from the configuration.
 */
public class ABSystemException extends Exception {

	private static final long serialVersionUID = 1L;
}
