/*
 * A single shared instance builds navigation panes. Each pane gets its module, index and layout,
 * plus a callback and params that it runs later, once its view exists.
 */
package com.evrorex.ui.builder.module;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.fragments.GenericDetailFragment;
import com.evrorex.ui.fragments.GenericNavigationFragment;

/**
 * Makes the panes of a module.
 */
public class FragmentFactory {

	/**
	 * Fills a pane once its view exists.
	 */
	public interface OnPopulate<T> {
		/**
		 * me is the pane being filled, so the callback can reach its view and module.
		 */
		void populate(T me, MultiTypedMap params) throws ABSystemException;
	}

	private static FragmentFactory instance = new FragmentFactory();

	public static FragmentFactory getInstance() {
		return instance;
	}

	public GenericNavigationFragment createNavigationFragment(Modules module, int navLocation, int layoutId,
			MultiTypedMap params, OnPopulate<GenericDetailFragment> onPopulate) {
		GenericNavigationFragment fragment = new GenericNavigationFragment();
		fragment.init(module, navLocation, layoutId);
		// Stored, not run: the fragment calls it from populate after its view is made.
		fragment.setOnPopulate(onPopulate, params);
		return fragment;
	}
}
