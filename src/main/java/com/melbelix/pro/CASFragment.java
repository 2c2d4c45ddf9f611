/*
 * Drives a collapsible control panel: a grid of preset speed buttons, a radio group of
 * percentages, a free-entry speed field and three action buttons, all forwarding to the hosting
 * MainActivity. Speeds and percentages come from the "pref_speeds" and "pref_percent" preferences,
 * and the buttons are rebuilt whenever those preferences change. update receives calculator status
 * and shows the late time, the set speed and a toolbar colour, and it enables the SF and finish
 * buttons only while status.onDS is true. The expanded or collapsed state survives recreation
 * through the saved instance state.
 */
package com.melbelix.pro;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbelix.pro.views.EditDouble;
import com.melbelix.pro.views.MultiLineRadioGroup;

import java.util.ArrayList;

public class CASFragment
	extends Fragment
	implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Toolbar.OnMenuItemClickListener {
	
	/**
	 * Sends the speed typed into et_speed with a fixed 100 percent and the last onDS flag stored
	 * by update.
	 */
	private class OnCASButtonClickListener
		implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Double speed = null;
			
			if (et_speed != null) {
				// Re-reads the typed text first so getValue reflects what is on screen; a null
				// value sends nothing.
				et_speed.updateValueFromText();
				speed = et_speed.getValue();
			}
			if ((speed != null) && (buttonsListener != null)) {
				buttonsListener.handleCAS(speed, 100, m_onDS);
			}
		}
	}
	
	private class OnSFClickListener
		implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (buttonsListener != null) {
				buttonsListener.handleSF();
			}
		}
	}
	
	private class OnFinishClickListener
		implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (buttonsListener != null) {
				buttonsListener.handleFinish();
			}
		}
	}
	
	/**
	 * One instance per preset button, each holding that button's speed.
	 */
	private class OnSpeedButtonClickListener
		implements View.OnClickListener {
		int mSpeed = 0;
		
		OnSpeedButtonClickListener(int speed) {
			mSpeed = speed;
		}
		
		@Override
		public void onClick(View v) {
			Integer percent;
			
			if (rg_percent != null) {
				// The tag is the Integer set in populateWithPercent; with no radio button checked
				// it is null and nothing is sent.
				percent = (Integer) rg_percent.getCheckedRadioButtonTag();
			} else {
				percent = 100;
			}
			if ((percent != null) && (buttonsListener != null)) {
				buttonsListener.handleCAS(mSpeed, percent, m_onDS);
			}
		}
	}
	
	static final String STATE_CAS_EXPANDED = "casExpanded";
	
	EditDouble et_speed;
	LinearLayout ll_buttons;
	MultiLineRadioGroup rg_percent;
	Button b_cas;
	Button b_sf;
	Button b_finish;
	TextView tv_set_speed;
	TextView tv_header_late_time;
	LinearLayout ll_parent;
	Toolbar mToolbar;
	MenuItem miExpand;
	MenuItem miCollapse;
	
	/**
	 * Stays null when the hosting activity is not a MainActivity; each click handler checks for
	 * that.
	 */
	MainActivity buttonsListener;
	/**
	 * Copy of the latest status.onDS, passed with every handleCAS call.
	 */
	boolean m_onDS;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

      try {
          buttonsListener = (MainActivity) activity;
      } catch (ClassCastException e) {
    	  ;
      }
  }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SharedPreferences prefs;
		View v;
		String s;
		Integer[] speeds;
		Integer[] percent;
		Calculator.Status tmpStatus;
		
		super.onCreateView(inflater, container, savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.registerOnSharedPreferenceChangeListener(this);
		v = inflater.inflate(R.layout.fragment_cas, container, false);
		mToolbar = (Toolbar) v.findViewById(R.id.cas_toolbar);
		if (mToolbar != null) {
			mToolbar.setTitle(R.string.cas_caption);
			mToolbar.inflateMenu(R.menu.fragment_toolbar);
			Menu menu = mToolbar.getMenu();
			miExpand = menu.findItem(R.id.action_expand);
			miCollapse = menu.findItem(R.id.action_collapse);
			mToolbar.setOnMenuItemClickListener(this);
		}
		ll_parent = (LinearLayout) v.findViewById(R.id.cas_parent);
		if (ll_parent != null) {
			// Starts collapsed; adjustVisibility below sets the final state.
			ll_parent.setVisibility(View.GONE);
		}
		ll_buttons = (LinearLayout) v.findViewById(R.id.ll_cas_buttons);
		if (ll_buttons != null) {
			s = prefs.getString("pref_speeds", getResources().getString(R.string.pref_speeds_default));
			speeds = parseSpeed(s);
			if (speeds.length == 0) {
				// An empty or fully unparsable preference falls back to the default list.
				speeds = parseSpeed(getResources().getString(R.string.pref_speeds_default));
			}
			populateWithCAS(ll_buttons, speeds);
		}
		rg_percent = (MultiLineRadioGroup) v.findViewById(R.id.rg_cas_percentage);
		if (rg_percent != null) {
			s = prefs.getString("pref_percent", getResources().getString(R.string.pref_percent_default));
			percent = parseSpeed(s);
			if (percent.length == 0) {
				percent = parseSpeed(getResources().getString(R.string.pref_percent_default));
			}
			populateWithPercent(rg_percent, percent);
		}
		b_cas = (Button) v.findViewById(R.id.b_cas);
		if (b_cas != null) {
			b_cas.setOnClickListener(new OnCASButtonClickListener());
		}
		b_sf = (Button) v.findViewById(R.id.b_sf);
		if (b_sf != null) {
			b_sf.setOnClickListener(new OnSFClickListener());
		}
		b_finish = (Button) v.findViewById(R.id.b_finish);
		if (b_finish != null) {
			b_finish.setOnClickListener(new OnFinishClickListener());
		}
		et_speed = (EditDouble) v.findViewById(R.id.et_cas_speed);
		if (et_speed != null) {
			if (savedInstanceState == null) {
				// The 85.0 default applies only on first creation, not when the fragment is
				// rebuilt from saved state.
				et_speed.setValue(85.0);
			}
		}
		tv_header_late_time = (TextView) v.findViewById(R.id.cas_header_late_time);
		tv_set_speed = (TextView) v.findViewById(R.id.cas_set_speed);
		if (savedInstanceState != null) {
			adjustVisibility(savedInstanceState.getBoolean(STATE_CAS_EXPANDED, false));
		} else {
			adjustVisibility(false);
		}
		// Shows the SF and finish buttons in the right enabled state before the first update
		// arrives.
		tmpStatus = buttonsListener.getLastCalculatorStatus();
		if (tmpStatus != null) {
			setFinishAvailable(tmpStatus.onDS);
		}
		return v;
	}
	
	@Override
	public void onDestroy() {
		SharedPreferences prefs;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Undoes the registration made in onCreateView.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		String s;
		Integer[] percent;
		Integer[] speeds;
		
		if (key.equals("pref_speeds")) {
			if (ll_buttons != null) {
				s = prefs.getString("pref_speeds", getResources().getString(R.string.pref_speeds_default));
				speeds = parseSpeed(s);
				if (speeds.length == 0) {
					speeds = parseSpeed(getResources().getString(R.string.pref_speeds_default));
				}
				populateWithCAS(ll_buttons, speeds);
			}
		} else if (key.equals("pref_percent")) {
			if (rg_percent != null) {
				s = prefs.getString("pref_percent", getResources().getString(R.string.pref_percent_default));
				percent = parseSpeed(s);
				if (percent.length == 0) {
					percent = parseSpeed(getResources().getString(R.string.pref_percent_default));
				}
				populateWithPercent(rg_percent, percent);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (ll_parent != null) {
			// Stored only while the body view exists; onCreateView reads it back, defaulting to
			// collapsed.
			savedInstanceState.putBoolean(STATE_CAS_EXPANDED, ll_parent.getVisibility() == View.VISIBLE);
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Shows the body and the collapse item when expanded, or hides the body and shows the expand
	 * item, so exactly one of the two menu items is visible.
	 */
	private void adjustVisibility(boolean isExpanded) {
		if (isExpanded) {
			if (ll_parent != null) {
				ll_parent.setVisibility(View.VISIBLE);
			}
			if (miCollapse != null) {
				miCollapse.setVisible(true);
			}
			if (miExpand != null) {
				miExpand.setVisible(false);
			}
		} else {
			if (ll_parent != null) {
				ll_parent.setVisibility(View.GONE);
			}
			if (miCollapse != null) {
				miCollapse.setVisible(false);
			}
			if (miExpand != null) {
				miExpand.setVisible(true);
			}
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem mi) {
		if (mi == miCollapse) {
			adjustVisibility(false);
		} else if (mi == miExpand) {
			adjustVisibility(true);
		}
		return true;
	}
	
	void setFinishAvailable(boolean onDS) {
		if (b_sf != null) {
			b_sf.setEnabled(onDS);
		}
		if (b_finish != null) {
			b_finish.setEnabled(onDS);
		}
	}
	
	void update(Calculator.Status status) {
		int DSLatesbg;
		int color;
		
		m_onDS = status.onDS;
		if (status.onDS) {
			if (tv_header_late_time != null) {
				// The late time is in seconds; for example -125 gives minutes 2 and seconds 5,
				// shown as "-02:05".
				int minutesLate = Math.abs(status.hms_DSlateTime) / 60;
				int secondsLate = Math.abs(status.hms_DSlateTime) % 60;

				// An hour or more either way is shown as "+99:99"; a late time of exactly 0 is
				// shown as "-00:00".
				if (minutesLate > 59) {
					tv_header_late_time.setText("+99:99");
				} else if (status.hms_DSlateTime > 0) {
					tv_header_late_time.setText(
							String.format("+%02d:%02d", minutesLate, secondsLate));
				} else if (status.hms_DSlateTime <= 0) {
					tv_header_late_time.setText(
							String.format("-%02d:%02d", minutesLate, secondsLate));
				}
			}
			if (tv_set_speed != null) {
				tv_set_speed.setText(String.format(getString(R.string.cas_format), status.setSpeed));
			}
			// DSstatus FAST, GOOD and LATE map to their colours. Any other value gets the neutral
			// colour.
			switch (status.DSstatus) {
				case Calculator.STATUS_FAST:
					DSLatesbg = getResources().getColor(R.color.color_fast);
					break;
				case Calculator.STATUS_GOOD:
					DSLatesbg = getResources().getColor(R.color.color_good);
					break;
				case Calculator.STATUS_LATE:
					DSLatesbg = getResources().getColor(R.color.color_late);
					break;
				default:
					DSLatesbg = getResources().getColor(R.color.color_neutral);
				break;
			}
			if (mToolbar != null) {
				mToolbar.setBackgroundColor(DSLatesbg);
			}
		} else {
			if (tv_header_late_time != null) {
				tv_header_late_time.setText("");
			}
			if (tv_set_speed != null) {
				tv_set_speed.setText("");
			}
			color = getResources().getColor(R.color.color_neutral);
			if (mToolbar != null) {
				mToolbar.setBackgroundColor(color);
			}
		}
		setFinishAvailable(m_onDS);
	}
	
	Integer[] parseSpeed(String speeds) {
		ArrayList<Integer> parsed = new ArrayList<Integer>();
		// Entries are separated by ';' and trimmed, and any that is not an integer is skipped, so
		// "60; 80;x;100" gives [60, 80, 100] and "" gives an empty array.
		String lines[] = speeds.split(";");
		Integer result[] = {};
		int i, speed;
		
		for (i = 0; i < lines.length; i++) {
			try {
				speed = Integer.parseInt(lines[i].trim());
				parsed.add(speed);
			} catch (NumberFormatException e) {
				;
			}
		}
		return parsed.toArray(result);
	}
	
	void populateWithPercent(MultiLineRadioGroup group, Integer[] percent) {
		// Each radio button gets width 0 with weight 1, so the buttons share the row width
		// equally.
		LinearLayout.LayoutParams rowParams = new RadioGroup.LayoutParams(0, 
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		
		group.removeAllButtons();
		for (int i = 0; i < percent.length; i++) {
			AppCompatRadioButton b = new AppCompatRadioButton(getActivity());
			
			b.setText(Integer.toString(percent[i]) + "%");
			// setTextSize takes scaled pixels, so the pixel dimension is divided by scaledDensity.
			b.setTextSize(getResources().getDimensionPixelSize(R.dimen.casRadioButtonTextSize) /
					getResources().getDisplayMetrics().scaledDensity);
			b.setTag(percent[i]);
			if (i == 0) {
				// The first percentage starts checked, so a preset press works without picking one
				// first.
				b.toggle();
			}
			group.addView(b, rowParams);
		}
	}
	
	void populateWithCAS(LinearLayout ll_buttons, Integer[] speed) {
		int cols;
		int rows;
		LinearLayout row;
		LinearLayout.LayoutParams rowParams;
		LinearLayout.LayoutParams cellParams;
		
		// Lay the buttons out in a roughly square grid
		cols = (int) Math.sqrt(speed.length);
		// This is the ceiling of length / cols, so 7 / 2 gives 3 plus 1 for the remainder.
		rows = (speed.length / cols) + ((speed.length % cols == 0) ? 0 : 1);
		ll_buttons.removeAllViews();
		for (int i = 0; i < rows; i++) {
			row = new LinearLayout(getActivity());
			rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									0, 1.0f);
			for (int j = 0; j < cols; j++) {
				int currentN = i * cols + j;
				AppCompatButton b;
				TextView t;
				
				cellParams = new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				if (currentN < speed.length) {
					b = new AppCompatButton(getActivity());
					b.setText(Integer.toString(speed[currentN]));
					b.setTextSize(getResources().getDimensionPixelSize(R.dimen.casButtonTextSize) /
							getResources().getDisplayMetrics().scaledDensity);
					b.setOnClickListener(new OnSpeedButtonClickListener(speed[currentN]));
					row.addView(b, cellParams);
				} else {
					// Empty cells are padded with blank views so every column keeps the same
					// weighted width; with seven speeds the eighth cell is blank.
					t = new TextView(getActivity());
					row.addView(t, cellParams);
				}
			}
			ll_buttons.addView(row, rowParams);
		}
	}	
}
