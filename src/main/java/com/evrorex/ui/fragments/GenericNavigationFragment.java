package com.evrorex.ui.fragments;

import android.os.Bundle;

import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.service.util.MultiTypedMap;
import com.evrorex.ui.builder.module.FragmentFactory;

/**
 * The navigation pane of a module: its populate runs the OnPopulate it was made with.
 */
public class GenericNavigationFragment extends GenericDetailFragment {

	private FragmentFactory.OnPopulate<GenericDetailFragment> onPopulate;
	private MultiTypedMap params;

	public void setOnPopulate(FragmentFactory.OnPopulate<GenericDetailFragment> onPopulate, MultiTypedMap params) {
		this.onPopulate = onPopulate;
		this.params = params;
	}

	@Override
	public void populate(Bundle savedInstanceState) throws ABSystemException {
		onPopulate.populate(this, params);
	}
}
