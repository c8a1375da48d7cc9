/*
 * Sets the activity title and rebuilds the tab bar from the configuration's module list, one
 * button per module, with the one at navLocation marked selected. Tapping a tab routes to that
 * module by its index. Layouts without a tabs view get only the title.
 */
package com.evrorex.ui.builder.module;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evrorex.R;
import com.evrorex.service.config.transfer.Modules;
import com.evrorex.ui.framework.BaseActivity;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.helper.HomeRouter;

import java.util.List;

/**
 * The screen's frame: its title and, where the layout has a tab bar, a tab per module.
 */
public class ChromeBuilder {

	private static ChromeBuilder instance = new ChromeBuilder();

	public static ChromeBuilder getInstance() {
		return instance;
	}

	public void build(final BaseActivity activity, Modules module, int navLocation, String title) {
		activity.setTitle(title);
		ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tabs);
		if (tabs != null) {
			// Cleared first because build runs on each module switch; otherwise the tabs would
			// pile up.
			tabs.removeAllViews();
			List<Modules> modules = Session.getInstance().getConfig().getModules();
			for (int i = 0; i < modules.size(); i++) {
				// A final copy of the index, captured by the click listener.
				final int location = i;
				Button tab = new Button(activity);
				tab.setText(modules.get(i).getTabTitle());
				tab.setSelected(i == navLocation);
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HomeRouter.routeToModule(activity, location);
					}
				});
				// Width 0 with weight 1 splits the bar equally, so four modules get a quarter
				// each.
				tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}
	}
}
