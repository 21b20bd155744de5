/*
 * Shows the settings screen by putting a PreferencesFragment into the activity's content area. It
 * replaces that fragment with a fresh one whenever the license inventory query completes or the
 * fragment calls onReady, so the settings are rebuilt. When the fragment reports it has attached,
 * a color picker opens: a separate activity on older Android versions, a dialog on newer ones.
 * Purchase results coming back to the activity go to PurchaseHelper, and closing the screen ends
 * the whole process.
 */
package com.belmenix.wallpaper;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.milabex.CompletionListener;
import com.milabex.CustomColorsDialog;
import com.milabex.LicenseManager;
import com.milabex.CrashReporter;
import com.milabex.PreferencesFragment;
import com.milabex.PurchaseHelper;
import com.milabex.RateDialogs;
import com.milabex.SystemBooleanProperties;
import com.milabex.FragmentListener;

/**
 * Preference screen that shows PreferencesFragment in the content area and reacts to FragmentListener
 * callbacks from it.
 */
public class ActivityPreferences extends PreferenceActivity implements FragmentListener{

	/**
	 * Created while the activity is being constructed on the main thread, so runnables posted here
	 * run on the main thread.
	 */
	Handler handler = new Handler();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CrashReporter.getInstance().init(this);
		
		// The first fragment is committed at once so the screen is not empty while the inventory
		// query below runs.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PreferencesFragment()).commit();
		Log.d("n7.ActivityPreferences", "Tunneling enabled - " +SystemBooleanProperties.getSystemBoolean(getApplicationContext(), "tunnel.decode", false));
		
		// The completion callback does no UI work itself; it posts to handler so the fragment
		// transaction runs on the main thread.
		LicenseManager.getInstance().queryInventory(new CompletionListener() {
			
			@Override
			public void onCompleted() {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// isDestroyed() exists from API 17, but is only called above API 17
						if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
							// A destroyed activity is left alone; any other commit failure, such
							// as committing after state was saved, is only printed.
							if (!isDestroyed())
							{
							    try
							    {
							    	getFragmentManager().beginTransaction().replace(android.R.id.content,
							                new PreferencesFragment()).commit();
							    }
							    catch (Exception ex)
							    {
							    	ex.printStackTrace();
							    }
							}
						}
						else {
							// With no isDestroyed check on this branch, the try/catch is the only
							// guard around the commit.
							try 
							{
								getFragmentManager().beginTransaction().replace(android.R.id.content,
						                new PreferencesFragment()).commit();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				});
			}
		});
		
		
		RateDialogs.maybeShow(this);
        RateDialogs.recordAppUse(this);
	}
	
	@Override
    protected void onResume () {
		super.onResume();
	}
	
	 @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    	
        // PurchaseHelper sees every result first, whatever the request code, before the superclass
        // handles it.
        PurchaseHelper.getInstance(base64EncodedPublicKey)
                .handleActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
	 
	@Override
	protected boolean isValidFragment (String fragmentName ) {
	    // PreferenceActivity may instantiate a fragment from its class name; only
	    // PreferencesFragment is allowed, and any other name, including null, is refused.
	    return PreferencesFragment.class.getName().equals(fragmentName);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onFragmentAttached(Fragment fragment) {	
		// Below JELLY_BEAN_MR1 (API 17) the picker is ActivityColorSelector; from API 17 on it is
		// CustomColorsDialog shown with the tag "S".
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Intent intent = new Intent(ActivityPreferences.this, ActivityColorSelector.class);
			startActivity(intent);
		}
		else {
			new CustomColorsDialog().show(getFragmentManager().beginTransaction(), "S");
		}
		
	}
	
	@Override
	public void onReady() {
		// Same replacement as in onCreate, so the fragment's own signal also rebuilds the screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content,
                new PreferencesFragment()).commit();
	}
	
	 @Override
	protected void onDestroy() {
		 super.onDestroy();
		 // Runs after the superclass teardown and ends the process, so every static field starts
		 // from scratch on the next launch.
		 System.exit(0);
	}
}
