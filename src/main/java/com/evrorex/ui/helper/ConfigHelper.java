package com.evrorex.ui.helper;

import android.content.Context;

import com.evrorex.ui.ABApplication;

/**
 * Text of the app's string resources by name.
 */
public class ConfigHelper {

	/**
	 * The string resource of this name, or the name itself when there is none.
	 */
	public static String localize(String name) {
		Context context = ABApplication.getContext();
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}
}
