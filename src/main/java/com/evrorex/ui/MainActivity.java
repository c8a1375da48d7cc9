/*
 * Registers itself as the app's main activity and opens the first configured module. When its data
 * URI carries a pollcode query parameter, it builds that poll. The options menu offers find-me and
 * terrain items only while the detail pane holds an EarthmapFragment, and it routes them to that
 * fragment. Pressing Back while a portrait detail is shown alone brings the list back instead of
 * leaving.
 */
package com.evrorex.ui;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evrorex.R;
import com.evrorex.service.util.PollHelper;
import com.evrorex.ui.builder.module.EarthmapBuilder.EarthmapFragment;
import com.evrorex.ui.builder.navigation.ActionBarBuilder;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.helper.HomeRouter;

/**
 * The home screen: module tabs over a list pane and a detail pane. Its data URI may name a poll to
 * open with the query parameter pollcode.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Menu item ids; the handler checks the detail fragment's type before acting on them.
	 */
	private static final int FIND_ME = 1;
	private static final int TERRAIN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ABApplication.setMainActivity(this);
		// Index 0 is the first entry of the configuration's module list.
		HomeRouter.routeToModule(this, 0);
		Uri data = getIntent().getData();
		String pollCode = data == null ? null : data.getQueryParameter("pollcode");
		if (pollCode != null)
			PollHelper.getInstance().buildPoll(this, pollCode);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each prepare, so the map items disappear once another fragment
		// fills the detail pane.
		menu.clear();
		if (ActionBarBuilder.getInstance().getDetailFragment(this) instanceof EarthmapFragment) {
			menu.add(Menu.NONE, FIND_ME, Menu.NONE, R.string.find_me);
			menu.add(Menu.NONE, TERRAIN, Menu.NONE, R.string.terrain);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment detail = ActionBarBuilder.getInstance().getDetailFragment(this);
		if (detail instanceof EarthmapFragment && item.getItemId() == FIND_ME) {
			((EarthmapFragment) detail).findMe();
			return true;
		}
		if (detail instanceof EarthmapFragment && item.getItemId() == TERRAIN) {
			((EarthmapFragment) detail).toggleTerrain();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back from a detail shown alone returns to the list.
	 */
	@Override
	public void onBackPressed() {
		View navigation = findViewById(R.id.navigation);
		// The navigation pane is GONE only when handleOrientation hid it for a portrait detail; a
		// layout without that pane falls through to the default Back.
		if (navigation != null && navigation.getVisibility() == View.GONE)
			ActionBarBuilder.getInstance().handleOrientation(this, false);
		else
			super.onBackPressed();
	}
}
