/*
 * Lets the user work out a calibration coefficient by comparing odometer 0 of OdometerService with
 * a distance they type in. The activity binds to the service and listens for its local odometry
 * broadcasts. On each broadcast it reads odometer 0 and odometer 1, switches the start/pause menu
 * items and refreshes the fields. The distance and coefficient fields are kept in step:
 * coefficient = statute distance / odometer 0, and statute distance = odometer 0 * coefficient.
 * The field the user last confirmed decides which of the two is recalculated. The Set button saves
 * the coefficient as the string preference "pref_calibration".
 */
package com.melbelix.pro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CalibrationActivity extends AppCompatActivity {
    MenuItem mi_start;
    MenuItem mi_pause;

    ActionBar actionBar;
    EditText et_statute_distance;       // расстояние в милях или км
    EditText et_coeff;                  // калибровочный коэффициент
    TextView tv_travelled_distance;     // показания дистанции на спидометре автомобиля

    SharedPreferences prefs;
    Context mContext;

    /**
     * Field the user last confirmed with Done. While it is null, updates recalculate the statute
     * distance from the coefficient, not the other way round.
     */
    TextView et_last = null;

    Button b_set;

    /**
     * Copies of odometer 1 and odometer 0 from the latest status. They stay 0 until the first
     * update, so the POS_EPS checks block any recalculation until then.
     */
    double currentInnerDistance = 0;
    double currentCarDistance = 0;

    OdometerService mOdometerService;
    /**
     * True only between onServiceConnected and disconnection or unbinding. It guards every use of
     * mOdometerService.
     */
    boolean mOdometerBound = false;

    OdometryReceiver odometryReceiver;

    private ServiceConnection mOdometerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to OdometerService, cast the IBinder and get OdometerService instance
            OdometerService.OdometerBinder binder = (OdometerService.OdometerBinder) service;
            mOdometerService = binder.getService();
            mOdometerBound = true;
            // Refresh straight away, because updateOdometerStatus does nothing while unbound, so
            // broadcasts received before binding had no effect.
            updateOdometerStatus();
        }

        public void onServiceDisconnected(ComponentName className) {
            mOdometerBound = false;
        }
    };


    private class OnSetClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Saves only a value that parses. An empty or unparsable field leaves the preference
            // unchanged. It is stored as a string, which onCreate reads back with
            // Double.parseDouble.
            Float new_coeff = getFloatValue(et_coeff);
            if (null != new_coeff) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("pref_calibration", new_coeff.toString());
                e.apply();
            }
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.calibration, menu);

        mi_start = menu.findItem(R.id.action_calibration_start);

        mi_pause = menu.findItem(R.id.action_calibration_pause);

        // The menu items exist only after inflation, and earlier updates skip null items, so the
        // controls are refreshed again here.
        updateOdometerStatus();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, and unbinds only if the connection
        // actually completed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(odometryReceiver);

        if (mOdometerBound) {
            unbindService(mOdometerConnection);
            mOdometerBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, OdometerService.class);
        // Binding is asynchronous, so mOdometerBound is still false during onCreate. The
        // updateOdometerStatus call at the end of onCreate therefore normally does nothing, and
        // the first real refresh comes from onServiceConnected.
        bindService(intent, mOdometerConnection, Context.BIND_AUTO_CREATE);

        setContentView(R.layout.activity_calibration);

        EditorListener el_listener = new EditorListener();

        mContext = getApplicationContext();

        // подключаемся к тикам одометра

        IntentFilter odometryIntentFilter = new IntentFilter(OdometerService.UPDATE_ODOMETRY);
        odometryReceiver = new OdometryReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(odometryReceiver, odometryIntentFilter);

        // получаем настройки приложения

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Устанавливаем тулбар для активити
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.calibration_toolbar);
        if (mainToolbar != null) {
            setSupportActionBar(mainToolbar);
        }

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        et_statute_distance = (EditText) findViewById(R.id.calibration_statute_distance);
        if (null != et_statute_distance) {
            et_statute_distance.setOnEditorActionListener(el_listener);
        }

        tv_travelled_distance = (TextView) findViewById(R.id.calibration_travelled_distance);

        // читаем коэффициент из настроек

        et_coeff = (EditText) findViewById(R.id.calibration_coeff);
        if (null != et_coeff) {
            et_coeff.setOnEditorActionListener(el_listener);

            // Loads the saved coefficient only on a fresh start, not when the activity is
            // recreated from saved state.
            if (null == savedInstanceState) {
                double coeff = 1.0;
                try {
                    // Falls back to 1.0 when the stored string cannot be parsed. String.format
                    // uses the default locale, so the text may contain a comma; getFloatValue
                    // handles this.
                    coeff = Double.parseDouble(prefs.getString("pref_calibration", "1.0"));
                } catch (NumberFormatException e) {
                }
                et_coeff.setText(String.format("%.5f", coeff));
            }
        }

        b_set = (Button) findViewById(R.id.b_set);
        if (null != b_set) {
            b_set.setOnClickListener(new OnSetClickListener());
        }

        updateOdometerStatus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.

        switch (item.getItemId()) {
            case R.id.action_calibration_start: {
                Intent i = new Intent(this, OdometerService.class);
                i.setAction(OdometerService.ACTION_START);
                // Start and pause go to the service as command intents. The menu items switch only
                // when a later status update reports whether the service is active.
                startService(i);
                break;
            }

            case R.id.action_calibration_pause: {
                Intent i = new Intent(this, OdometerService.class);
                i.setAction(OdometerService.ACTION_STOP);
                startService(i);
                break;
            }

            case R.id.action_calibration_toZero: {
                if (mOdometerBound) {
                    // Zeroes odometer 0 and sets odometer 1 to the last value received for it.
                    mOdometerService.setDistance(0, 0.0);
                    mOdometerService.setDistance(1, currentInnerDistance);
                }
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class EditorListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // убирать клавиатуру

                if (null != mContext) {
                    InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                // если нажат DONE в поле расстояния в милях, то попробуем пересчитать коэффициент

                if (v == et_statute_distance) {
                    Float new_distance = getFloatValue(et_statute_distance);
                    // Requires odometer 0 to exceed POS_EPS, so the division never uses zero or a
                    // tiny distance. Example: typed 10.5, odometer 10.0, coefficient 1.05000.
                    if (null != new_distance && currentCarDistance > Calculator.POS_EPS) {
                        et_coeff.setText(String.format("%.5f", new_distance / currentCarDistance));
                    }
                } else if (v == et_coeff) {
                    Float new_coeff = getFloatValue(et_coeff);
                    // Rewrites the statute distance only if that field already has text. Example:
                    // odometer 10.0, coefficient 1.05, field set to 10.50.
                    if (null != new_coeff && currentCarDistance > Calculator.POS_EPS && et_statute_distance.length() > 0) {
                        et_statute_distance.setText(String.format("%.2f", currentCarDistance * new_coeff));
                    }
                }
                // Remembered so that later odometry updates recalculate the other field, not this
                // one.
                et_last = v;
                handled = true;
            }

            return handled;
        }
    }

    private static Float getFloatValue(EditText et) {
        Float v = null;

        if (null != et && 0 != et.getText().length()) {
            try {
                // Replacing the comma lets locale-formatted text such as "1,05000" parse. An empty
                // or unparsable field returns null.
                v = Float.parseFloat(et.getText().toString().replace(',', '.'));
            } catch (NumberFormatException ignored) {
            }
        }
        return v;
    }

    private void updateOdometerControls(OdometerService.Status status) {

        // есть данные - показываем их

        currentCarDistance = status.odometers.get(0).distance;
        currentInnerDistance = status.odometers.get(1).distance;

        // кнопки

        if (status.active) {
            if (null != mi_start)
                mi_start.setVisible(false);
            if (null != mi_pause)
                mi_pause.setVisible(true);
        } else {
            if (null != mi_start)
                mi_start.setVisible(true);
            if (null != mi_pause)
                mi_pause.setVisible(false);
        }

        // показания

        if (null != tv_travelled_distance)
            tv_travelled_distance.setText(String.format("%.2f", currentCarDistance));

        Float statute = getFloatValue(et_statute_distance);
        Float coeff = getFloatValue(et_coeff);

        // isInputMethodTarget skips a field that currently has keyboard input, so an update never
        // overwrites text the user is typing.
        if (et_last == et_statute_distance) {
            if (null != et_coeff && !et_coeff.isInputMethodTarget() && null != statute && currentCarDistance > Calculator.POS_EPS)
                et_coeff.setText(String.format("%.5f", statute / currentCarDistance));
        } else {
            if (null != et_statute_distance && !et_statute_distance.isInputMethodTarget() && null != coeff && currentCarDistance > Calculator.POS_EPS)
                et_statute_distance.setText(String.format("%.2f", currentCarDistance * coeff));
        }
    }

    private void updateOdometerStatus() {
        if (mOdometerBound) {
            OdometerService.Status s = mOdometerService.getStatus();
            updateOdometerControls(s);
        }
    }

    private class OdometryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // обновляем данные по дистанциям (только в случае, если они уже отображены)

            if (intent.getAction().equals(OdometerService.UPDATE_ODOMETRY)) {
                updateOdometerStatus();
            }
        }
    }
}
