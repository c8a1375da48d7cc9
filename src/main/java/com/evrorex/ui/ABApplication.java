/*
 * Loads the configuration into the shared Session when the process starts, then registers a Piwik
 * analytics provider when the settings give a URL and a positive site id. Static fields hold the
 * application context and the activity that last called setMainActivity, so helpers without a
 * context of their own can reach them. It also plays raw sound resources by name and releases each
 * player when it finishes.
 */
package com.evrorex.ui;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.service.config.transfer.SLSettingsModel;
import com.evrorex.service.util.AnalyticsHelper;
import com.evrorex.service.util.PiwikProvider;
import com.evrorex.service.util.ConvertHelper;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;

/**
 * The app: loads the configuration into the session at start and keeps the main activity.
 */
public class ABApplication extends Application {

	private static Context context;
	private static BaseActivity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		try {
			Session.getInstance().setConfig(ConfigService.getInstance().loadConfig(this));
		} catch (Exception e) {
			Log.e("ABApplication", "config.json: " + e.getMessage(), e);
			// On a failed load the session config is not set here and no analytics provider is
			// added, so later readers of the config must cope with that.
			return;
		}
		SLSettingsModel settings = Session.getInstance().getConfig().getSettings();
		// Both parts must hold: an empty URL, or a site id of zero or less, skips analytics.
		if (!ConvertHelper.isEmpty(settings.getPiwikUrl()) && settings.getPiwikSiteId() > 0)
			AnalyticsHelper.putProvider(new PiwikProvider(settings.getPiwikUrl(), settings.getPiwikSiteId()));
	}

	public static Context getContext() {
		return context;
	}

	public static BaseActivity getMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(BaseActivity activity) {
		mainActivity = activity;
	}

	/**
	 * Plays the raw sound resource of this name in lower case, when there is one.
	 */
	public void playContextMedia(String name) {
		int id = getResources().getIdentifier(name.toLowerCase(), "raw", getPackageName());
		// getIdentifier returns 0 when no raw resource has that name, so an unknown name plays
		// nothing; create can also return null, which the next check covers.
		MediaPlayer player = id == 0 ? null : MediaPlayer.create(this, id);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Releasing on completion frees the player, since this method keeps no
					// reference to it.
					mp.release();
				}
			});
			player.start();
		}
	}
}
