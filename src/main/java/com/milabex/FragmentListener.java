/*
 * Callback interface for a fragment attaching and for a ready signal.
 */
package com.milabex;

import android.app.Fragment;

public interface FragmentListener {

	
	void onFragmentAttached(Fragment fragment);
	
	void onReady();

}
