/*
 * Keeps the odometer category of the preference screen in step with the chosen odometer type.
 * onCreate registers as a listener on the default shared preferences, loads the XML preferences,
 * looks up the three device-specific entries and sets their visibility once. Each later change of
 * pref_odometer runs adjustVisibility again. onDestroy unregisters the listener, and the home
 * button finishes the activity.
 */
package com.melbelix.pro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;

/*
 * This class handles application preferences (both defaulted and set by user).
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	/**
	 * Kept as fields because removePreference detaches these entries from the screen, and
	 * adjustVisibility needs them to add them back.
	 */
	private Preference ELM327Preference;
	private Preference btPreference;
	private Preference pulsesPreference;
	private PreferenceCategory odoGroup;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		addPreferencesFromResource(R.xml.preferences);
	    odoGroup = (PreferenceCategory)getPreferenceScreen().findPreference("prefcat_odometer");
		btPreference = odoGroup.findPreference("pref_bluetoothDevice");
	    pulsesPreference = odoGroup.findPreference("pref_pulses");
	    ELM327Preference = odoGroup.findPreference("pref_ELM327Device");

	    adjustVisibility(prefs.getString("pref_odometer", getResources().getString(R.string.pref_odometer_default)));
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		
		switch(item.getItemId()){
			// The action bar's home button closes the screen.
			case android.R.id.home:
				finish();
				result = true;
				break;
		 		
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
		// Changes to any other key are ignored.
		if(key.compareTo("pref_odometer") == 0){
			adjustVisibility(prefs.getString("pref_odometer", getResources().getString(R.string.pref_odometer_default)));
		}
	}

	// Shows only the preferences that belong to the selected odometer type.
	private void adjustVisibility(String id){
		// If any lookup returned null, the group is left unchanged.
		if (btPreference != null && ELM327Preference != null && pulsesPreference != null){
			// All three entries are removed first, so adding them back never shows one twice.
			odoGroup.removePreference(ELM327Preference);
			odoGroup.removePreference(btPreference);
			odoGroup.removePreference(pulsesPreference);
			
			// ELM327 shows its one entry, and Bluetooth shows the device and pulses entries. Any
			// other value leaves all three hidden.
			if(id.equals("ELM327")){
				odoGroup.addPreference(ELM327Preference);
			}else if(id.equals("Bluetooth")){
			    odoGroup.addPreference(btPreference);
			    odoGroup.addPreference(pulsesPreference);
			}
		}
	}
}
