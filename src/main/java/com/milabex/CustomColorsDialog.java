/*
 * Shows a dialog titled "Custom colors" whose content view is inflated from dialog_pref. Once that
 * view exists, it places a new CustomColorsFragment into the dialog_root container through the
 * child fragment manager, under the tag customColorsFragment. The cancel path uses the same tag to
 * find and remove that fragment before the base cancel handling runs.
 */
package com.milabex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmenix.visualizer.R;

@SuppressLint("NewApi")
public class CustomColorsDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set here in onCreate, before onCreateDialog builds the Dialog, or the
		// theme is not applied to it.
		setStyle(STYLE_NORMAL, R.style.AppTheme);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog d = super.onCreateDialog(savedInstanceState);
		
		d.setTitle("Custom colors");
		return d;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		// The layout is inflated with no parent, so the container passed in is not used and no
		// layout params come from it.
		return li.inflate(R.layout.dialog_pref, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		 // This runs after onCreateView, so the dialog_root container already exists in the
		 // inflated view when the transaction commits.
		 getChildFragmentManager().beginTransaction().replace(R.id.dialog_root, new CustomColorsFragment(), "customColorsFragment").commit();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d("n7.ActivityPreferences", "OnCancel Dialog Fragment");
		// Uses the tag given in onViewCreated, so the two strings must stay identical.
		Fragment f = getChildFragmentManager().findFragmentByTag("customColorsFragment");
		getChildFragmentManager().beginTransaction().remove(f).commit();
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	@Override
	public void onDestroy() {
		// Disposes the shared LicenseManager whenever this dialog is destroyed.
		LicenseManager.getInstance().dispose();
		super.onDestroy();
	}
}
