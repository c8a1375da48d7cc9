package com.evrorex.service.util;

import java.util.HashMap;

/**
 * Named parameters of any type handed to a fragment's populate callback.
 */
public class MultiTypedMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
