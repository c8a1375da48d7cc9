package com.evrorex.ui.framework;

/**
 * Told when its activity or fragment resumes and pauses.
 */
public interface OnActivityStateChange {

	void resume();

	void pause();
}
