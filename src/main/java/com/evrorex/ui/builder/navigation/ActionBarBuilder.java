package com.evrorex.ui.builder.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.evrorex.R;
import com.evrorex.service.config.transfer.enums.SLModuleType;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.fragments.EmptyDetailFragment;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.framework.RequestInfo;

/**
 * Puts module fragments into the navigation and detail panes. An activity without a detail pane
 * takes the detail fragment as its whole content.
 */
public class ActionBarBuilder {

	private static ActionBarBuilder instance = new ActionBarBuilder();

	public static ActionBarBuilder getInstance() {
		return instance;
	}

	/**
	 * Whether the framework has fragments and the action bar (API 11 and up).
	 */
	public boolean isHolo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private int detailPane(Activity activity) {
		return activity.findViewById(R.id.detail) != null ? R.id.detail : android.R.id.content;
	}

	public Fragment getNavigationFragment(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.navigation);
	}

	public Fragment getDetailFragment(Activity activity) {
		return activity.getFragmentManager().findFragmentById(detailPane(activity));
	}

	public void addNavigationFragment(Activity activity, Fragment navigation, Fragment detail) {
		activity.getFragmentManager().beginTransaction().replace(R.id.navigation, navigation).replace(R.id.detail, detail).commit();
		handleOrientation(activity, false);
	}

	public void addDetailFragment(Activity activity, Fragment fragment, RequestInfo info) {
		activity.getFragmentManager().beginTransaction().replace(detailPane(activity), fragment).commit();
		activity.invalidateOptionsMenu();
		handleOrientation(activity, true);
	}

	/**
	 * Empties the detail pane; with emptyOnly it removes only an EmptyDetailFragment, so a pane that
	 * shows something keeps it.
	 */
	public void removeDetailFragment(Activity activity, boolean emptyOnly) {
		Fragment detail = getDetailFragment(activity);
		if (detail != null && (!emptyOnly || detail instanceof EmptyDetailFragment))
			activity.getFragmentManager().beginTransaction().remove(detail).commit();
	}

	/**
	 * In portrait one pane shows at a time: the detail pane while detailShown, else the list.
	 */
	public void handleOrientation(Activity activity, boolean detailShown) {
		View navigation = activity.findViewById(R.id.navigation);
		View detail = activity.findViewById(R.id.detail);
		if (navigation != null && detail != null) {
			boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			navigation.setVisibility(portrait && detailShown ? View.GONE : View.VISIBLE);
			detail.setVisibility(portrait && !detailShown ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Fills a notes list shown in the activity's navigation pane again.
	 */
	public void refreshBookmarkFragments(Activity activity) {
		Fragment navigation = activity == null ? null : getNavigationFragment(activity);
		if (navigation instanceof GenericDetailFragment && navigation.getView() != null
				&& SLModuleType.notes.toString().equalsIgnoreCase(((GenericDetailFragment) navigation).getModule().getModuleType())) {
			try {
				((GenericDetailFragment) navigation).populate(null);
			} catch (ABSystemException e) {
				Log.e("refreshBookmarks", "" + e.getMessage(), e);
			}
		}
	}
}
