/*
 * Base of the module panes. init stores the module, index and layout before the view is made.
 * onCreateView inflates that layout and turns on the activity's progress spinner, and
 * onActivityCreated calls the subclass's populate. endProgress turns the spinner off, and an
 * optional OnActivityStateChange receives the fragment's resume and pause.
 */
package com.evrorex.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrorex.service.config.transfer.Modules;
import com.evrorex.service.exceptions.ABSystemException;
import com.evrorex.ui.framework.OnActivityStateChange;

/**
 * A pane that shows one module: it inflates its layout with the activity's inflater, then fills
 * it in populate once the view exists.
 */
public abstract class GenericDetailFragment extends Fragment {

	private Modules module;
	private int navLocation;
	/**
	 * init must set this before the view is created, because onCreateView inflates it.
	 */
	private int layoutId;
	private OnActivityStateChange onActivityStateChange;

	public void init(Modules module, int navLocation, int layoutId) {
		this.module = module;
		this.navLocation = navLocation;
		this.layoutId = layoutId;
	}

	public Modules getModule() {
		return module;
	}

	public int getNavLocation() {
		return navLocation;
	}

	public abstract void populate(Bundle savedInstanceState) throws ABSystemException;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity's inflater puts a <fragment> of the layout into the activity's manager.
		getActivity().setProgressBarIndeterminateVisibility(true);
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return getActivity().getLayoutInflater().inflate(layoutId, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Runs only after the view exists, so populate can find its child views; a failure is
			// logged and endProgress is not called here.
			populate(savedInstanceState);
		} catch (ABSystemException e) {
			Log.e("populate", "" + e.getMessage(), e);
		}
	}

	public void endProgress() {
		// getActivity is null once the fragment is detached, for example when a background load
		// finishes after the user has left.
		if (getActivity() != null)
			getActivity().setProgressBarIndeterminateVisibility(false);
	}

	public void setOnActivityStateChange(OnActivityStateChange onActivityStateChange) {
		this.onActivityStateChange = onActivityStateChange;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (onActivityStateChange != null)
			onActivityStateChange.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (onActivityStateChange != null)
			onActivityStateChange.pause();
	}

	public View getDecorView() {
		return getView();
	}
}
