package com.evrorex.service.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Small conversions between text, numbers, colours and screen units.
 */
public class ConvertHelper {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static int pixelsFromDip(int dip, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static int stringToInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static double stringToDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * "#RRGGBB" or "#AARRGGBB" to a colour int; six digits are fully opaque.
	 */
	public static int hexToDecimal(String hex) {
		return Color.parseColor(hex);
	}
}
