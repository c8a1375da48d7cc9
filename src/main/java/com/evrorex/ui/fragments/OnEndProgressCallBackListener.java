package com.evrorex.ui.fragments;

/**
 * Told when a screen has finished loading.
 */
public interface OnEndProgressCallBackListener {

	void onProgressEnd();
}
