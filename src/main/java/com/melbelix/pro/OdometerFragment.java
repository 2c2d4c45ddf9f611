/*
 * Displays odometer readings pushed in from outside: updateControls takes the odometer service's
 * status (the distance of odometer index 1, speed, running state and direction), and update takes
 * a calculator's current delta. The toolbar menu starts or pauses OdometerService through intents,
 * reverses counting through the bound service held by MainActivity, collapses or expands the
 * detail panel, and opens a numeric field whose corrected distance is passed to
 * MainActivity.setOdometer. Only the panel's expanded state is saved to the Bundle.
 */
package com.melbelix.pro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OdometerFragment extends Fragment implements Toolbar.OnMenuItemClickListener {
    LinearLayout ll_parent;
    private TextView tv_innerOdometerDistance;
    private TextView tv_odometerDelta;
    private TextView tv_speed;
    OdometerService.Status lastStatus;
    Toolbar mToolbar;
    private MenuItem mi_start;
    private MenuItem mi_pause;
    private MenuItem mi_reverse;
    private MenuItem mi_correct;
    private SearchView sv_correct;
    private MenuItem miExpand;
    private MenuItem miCollapse;
    /**
     * Set only when the host is a MainActivity. The menu handlers and listeners below use it
     * directly, so they require such a host.
     */
    MainActivity mContext;

    static final String STATE_ODOMETER_EXPANDED = "odometerExpanded";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mContext = (MainActivity) activity;
        } catch (ClassCastException e) {
            ;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_odometer, container, false);
        mToolbar = (Toolbar) v.findViewById(R.id.odometer_toolbar);
        if (mToolbar != null) {
            // The toolbar owns this menu, so clicks arrive in onMenuItemClick. The items are
            // looked up once and cached for updateControls and adjustVisibility.
            mToolbar.inflateMenu(R.menu.fragment_odometer);
            Menu menu = mToolbar.getMenu();
            mi_start = menu.findItem(R.id.action_start);
            mi_pause = menu.findItem(R.id.action_pause);
            mi_reverse = menu.findItem(R.id.action_reverse);
            mi_correct = menu.findItem(R.id.action_correct);
            if (mi_correct != null) {
                sv_correct = (SearchView) MenuItemCompat.getActionView(mi_correct);
                sv_correct.setSubmitButtonEnabled(true);
                sv_correct.setIconifiedByDefault(true);
                sv_correct.setImeOptions(EditorInfo.IME_ACTION_GO);
                TextView searchText = (TextView) sv_correct.findViewById(R.id.search_src_text);
                if (searchText != null) {
                    // Limits input to digits, '.' and ','. The comma is allowed because
                    // onQueryTextSubmit turns it into a dot before parsing.
                    searchText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    searchText.setKeyListener(DigitsKeyListener.getInstance("1234567890.,"));
                    searchText.setHint(R.string.action_correct);
                    searchText.setImeActionLabel(getResources().getString(R.string.action_correct), EditorInfo.IME_ACTION_GO);
                }
                ImageView searchMagIcon = (ImageView) sv_correct.findViewById(R.id.search_mag_icon);
                if (searchMagIcon != null) {
                    searchMagIcon.setImageResource(R.drawable.ic_action_correct);
                }
                // Tapping the icon prefills the current distance, and submitting the text applies
                // the correction.
                sv_correct.setOnSearchClickListener(new OnCorrectClickListener());
                sv_correct.setOnQueryTextListener(new OnCorrectQueryListener());
            }
            miExpand = menu.findItem(R.id.action_expand);
            miCollapse = menu.findItem(R.id.action_collapse);
            mToolbar.setOnMenuItemClickListener(this);
        }
        ll_parent = (LinearLayout) v.findViewById(R.id.odometer_parent);
        tv_innerOdometerDistance = (TextView) v.findViewById(R.id.innerOdometerDistance);
        tv_odometerDelta = (TextView) v.findViewById(R.id.odometerDelta);
        tv_speed = (TextView) v.findViewById(R.id.speed);
        // The panel starts collapsed unless saved state says it was expanded. This runs after the
        // menu items are cached, so their visibility is set as well.
        if (savedInstanceState != null)
            adjustVisibility(savedInstanceState.getBoolean(STATE_ODOMETER_EXPANDED, false));
        else
            adjustVisibility(false);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (ll_parent != null)
            savedInstanceState.putBoolean(STATE_ODOMETER_EXPANDED, ll_parent.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Keeps the panel and the two toggle items in step: when both items exist, exactly one is
     * visible, and the panel is VISIBLE only while collapse is offered.
     */
    private void adjustVisibility(boolean isExpanded) {
        if (isExpanded) {
            if (ll_parent != null) ll_parent.setVisibility(View.VISIBLE);
            if (miCollapse != null) miCollapse.setVisible(true);
            if (miExpand != null) miExpand.setVisible(false);
        } else {
            if (ll_parent != null) ll_parent.setVisibility(View.GONE);
            if (miCollapse != null) miCollapse.setVisible(false);
            if (miExpand != null) miExpand.setVisible(true);
        }
    }


    /**
     * Reads the odometer at index 1, so the status list must hold at least two entries. Start and
     * pause are shown alternately by the active flag.
     */
    public void updateControls(OdometerService.Status s) {
        lastStatus = s;
        if (tv_innerOdometerDistance != null)
            tv_innerOdometerDistance.setText(String.format("%.2f", s.odometers.get(1).distance));
        if (tv_speed != null)
            tv_speed.setText(String.format(getString(R.string.kph_format), s.speed));
        if (s.active) {
            if (mi_start != null) mi_start.setVisible(false);
            if (mi_pause != null) mi_pause.setVisible(true);
        } else {
            if (mi_start != null) mi_start.setVisible(true);
            if (mi_pause != null) mi_pause.setVisible(false);
        }
        if (mi_reverse != null) {
            if  (s.odometers.get(1).countForward) {
                mi_reverse.setIcon(R.drawable.ic_action_back);
            } else {
                mi_reverse.setIcon(R.drawable.ic_action_forward);
            }
        }
    }

    public void update(Calculator.Status s) {
        if (tv_odometerDelta != null)
            tv_odometerDelta.setText(String.format("%+.2f", s.currentDelta));
    }

///////////////////// Обрабатываемые события в фрагменте //////////////////////////////////////////

    // Обрабатываем нажатия на пункты меню и кнопки тулбара
    @Override
    public boolean onMenuItemClick(MenuItem mi) {
        // Start and pause go through startService intents, so they work whether or not the service
        // is bound. Reverse needs the bound service and does nothing otherwise.
        if (mi == mi_start) {
            Intent i = new Intent(mContext, OdometerService.class);
            i.setAction(OdometerService.ACTION_START);
            mContext.startService(i);
        } else if (mi == mi_pause) {
            Intent i = new Intent(mContext, OdometerService.class);
            i.setAction(OdometerService.ACTION_STOP);
            mContext.startService(i);
        } else if (mi == mi_reverse) {
            if (mContext.mOdometerBound) {
                mContext.mOdometerService.reverse(1);
            }
        } else if (mi == miCollapse) {
            adjustVisibility(false);
        } else if (mi == miExpand) {
            adjustVisibility(true);
        }
        return true;
    }

    private class OnCorrectQueryListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            try {
                // Input such as 12,5 becomes 12.5. On success the field collapses; text that fails
                // to parse leaves the field open and changes nothing.
                double dist = Double.parseDouble(query.replace(',', '.')); // '.' is accepted in any locale
                mContext.setOdometer(dist);
                mi_correct.collapseActionView();
            } catch (NumberFormatException e) {
                ;
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    private class OnCorrectClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Prefills the current distance at two decimals without submitting, so the user edits
            // a starting value.
            if (sv_correct != null)
                sv_correct.setQuery(String.format("%.2f", mContext.currentInnerDistance), false);
        }
    }
}
