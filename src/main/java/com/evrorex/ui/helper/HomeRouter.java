package com.evrorex.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.ui.MainActivity;
import com.evrorex.ui.builder.module.EarthmapBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.RequestInfo;
import com.evrorex.ui.framework.Session;

/**
 * Opens the home screen and its modules.
 */
public class HomeRouter {

	/**
	 * Starts MainActivity with uri as its data and finishes the caller.
	 */
	public static void routeToHome(Activity activity, Uri uri) {
		activity.startActivity(new Intent(activity, MainActivity.class).setData(uri));
		activity.finish();
	}

	/**
	 * Opens configuration module number navLocation. Notes and map modules share one dual-pane
	 * build: a list of the module's rows beside an empty detail pane.
	 */
	public static void routeToModule(BaseActivity activity, int navLocation) {
		Modules module = Session.getInstance().getConfig().getModules().get(navLocation);
		AnalyticsHelper.logModuledViewEvent(activity, module);
		try {
			EarthmapBuilder.getInstance().build(activity, new RequestInfo(module, navLocation));
		} catch (ABSystemException e) {
			Log.e("routeToModule", "" + e.getMessage(), e);
		}
	}
}
