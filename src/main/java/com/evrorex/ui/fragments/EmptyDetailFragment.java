package com.evrorex.ui.fragments;

import android.app.Fragment;

/**
 * The detail pane before anything is chosen: it shows nothing.
 */
public class EmptyDetailFragment extends Fragment {
}
