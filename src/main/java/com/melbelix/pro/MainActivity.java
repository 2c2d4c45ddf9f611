/*
 * Main screen of a roadbook app: it shows a Roadbook's positions in a list through a
 * PositionAdapter and adds, edits, deletes, saves and loads them through dialogs whose callbacks
 * come back here. OdometerService is bound in onResume and unbound in onPause, and each odometry
 * broadcast pulls the service status into the odometer fragment, the SoundNotifier and a roadbook
 * recalculation. A one-second timer also recalculates the roadbook while the activity is resumed.
 * onLateTimeChanged takes each new Calculator.Status and passes it on the UI thread to the visible
 * fragments, the adapter and the notifier. editedIndex and currentLocation carry state from the
 * moment a dialog opens to its callback, and both survive recreation through the saved instance
 * state.
 */
package com.melbelix.pro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.melbelix.pro.dialogs.FileSelectorDialog;
import com.melbelix.pro.dialogs.NewFolderDialog;
import com.melbelix.pro.dialogs.PositionDialog;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
    PositionDialog.PositionDialogListener, FileSelectorDialog.FileSelectorDialogListener, NewFolderDialog.NewFolderDialogListener {

    private ActionBar actionBar;

    private FloatingActionButton fab;

    /**
     * Current roadbook; replaced on new or load, and the adapter must then be rebuilt with
     * initRoadbookAdapter because the adapter is built around one roadbook instance.
     */
    private Roadbook roadbook;

    private PositionAdapter posAdapter;
    private ListView lv_Stages;

    /**
     * Both are recreated in each onResume, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private TimerTask calculatorTask;
    private Timer calculatorTimer;

    private static final String STATE_FILE_LOCATION = "fileLocation";
    private static final String STATE_EDITED_INDEX = "editedIndex";

    /**
     * Folder path kept across the file selector, new-folder dialog and file selector round trip,
     * so the selector reopens in the folder the user was in.
     */
    private String currentLocation;

    /**
     * Row index stored when a position dialog opens and read back by the OK or delete callback,
     * since the dialog itself does not return the index.
     */
    private int editedIndex;

    /**
     * Time in milliseconds of the previous back press; static, so it is kept across activity
     * instances in the same process.
     */
    private static long back_pressed;

    /**
     * Distance of odometer 1, used as the distance of every position added by the handle methods.
     */
    public double currentInnerDistance = 0.0;

    private Context mContext;

    private SoundNotifier mSn;

    OdometerService mOdometerService;
    boolean mOdometerBound = false;

    /**
     * Most recent status given to onLateTimeChanged; null until the first call.
     */
    private Calculator.Status lastStatus = null;

    private OdometryReceiver mOdometryReceiver;

    private ServiceConnection mOdometerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to OdometerService, get the service instance from the binder
            OdometerService.OdometerBinder binder = (OdometerService.OdometerBinder) service;
            mOdometerService = binder.getService();
            mOdometerBound = true;
            // Refreshes at once so controls and the notifier show the service state without
            // waiting for the next broadcast.
            updateOdometerStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the stale service reference is left but no code path uses
            // it while the flag is false.
            mOdometerBound = false;
        }
    };

    private class OdometryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; the check keeps the receiver to odometry
            // updates if it is ever registered more widely.
            if (intent.getAction().equals(OdometerService.UPDATE_ODOMETRY)) {
                updateOdometerStatus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the listener and receiver registrations made in onCreate, so the activity is not
        // kept alive by them after destruction.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mOdometryReceiver);
        mSn.cleanup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mContext = getApplicationContext();
        // Registered for the whole create-to-destroy lifetime, but updates only act while the
        // service is bound, that is between onResume and onPause.
        IntentFilter mOdometryIntentFilter =
                new IntentFilter(OdometerService.UPDATE_ODOMETRY);
        mOdometryReceiver = new OdometryReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mOdometryReceiver, mOdometryIntentFilter);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Built before any updateOdometerStatus call, which may hand it the service status; the
        // saved state lets it carry its own state across recreation.
        mSn = new SoundNotifier(mContext, savedInstanceState);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        if (mainToolbar != null) {
            setSupportActionBar(mainToolbar);
        }

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the custom action bar view and hides the title; the mask lists both flags so
            // the title flag is actively cleared.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }

        lv_Stages = (ListView) findViewById(R.id.lv_stages);

        // A saved roadbook that cannot be rebuilt falls back to an empty roadbook instead of
        // failing the whole screen.
        if (savedInstanceState != null) {
            try {
                roadbook = new Roadbook(this, savedInstanceState);
            } catch (Exception e) {
                roadbook = new Roadbook(this);
            }
        } else {
            roadbook = new Roadbook(this);
        }

        initRoadbookAdapter();

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new OnFABClickListener());
        }

        // The service is not bound yet at this point, so this does nothing until
        // onServiceConnected calls it again.
        updateOdometerStatus();

        // Restores the dialog bookkeeping so a dialog that survived recreation still targets the
        // same row or folder.
        if (savedInstanceState != null) {
            currentLocation = savedInstanceState.getString(STATE_FILE_LOCATION);
            editedIndex = savedInstanceState.getInt(STATE_EDITED_INDEX);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putString(STATE_FILE_LOCATION, currentLocation);
        savedInstanceState.putInt(STATE_EDITED_INDEX, editedIndex);

        // The roadbook and the notifier write their own keys into the same bundle that onCreate
        // hands back to their constructors.
        roadbook.saveInstanceState(savedInstanceState);
        mSn.saveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, OdometerService.class);
        // Starting the service as well as binding to it keeps it running after onPause unbinds, so
        // odometry continues in the background.
        bindService(intent, mOdometerConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

        calculatorTimer = new Timer();
        calculatorTask = new CalculatorTask();
        // First run is immediate, then every 1000 ms; each run recalculates on the timer thread,
        // not the UI thread.
        calculatorTimer.scheduleAtFixedRate(calculatorTask, 0, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding only when bound avoids an IllegalArgumentException from unbindService when the
        // connection never completed.
        if (mOdometerBound) {
            unbindService(mOdometerConnection);
            mOdometerBound = false;
        }

        // The task and timer are stopped so no recalculation runs while the activity is paused.
        calculatorTask.cancel();
        calculatorTimer.purge();
        calculatorTimer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        Intent i;

        switch (item.getItemId()) {
            case R.id.action_undo:
                posAdapter.undo();
                break;
            case R.id.action_save:
                showFileSelector(0, null);
                break;
            case R.id.action_load:
                showFileSelector(1, null);
                break;
            // Starts an empty roadbook, resets the sound notifier and rebuilds the list adapter so
            // the view shows the new roadbook.
            case R.id.action_new:
                mSn.reset();
                roadbook = new Roadbook(this);
                initRoadbookAdapter();
                break;
            case R.id.action_pilotDisplay:
                i = new Intent(this, PilotDisplayActivity.class);
                startActivity(i);
                break;
            case R.id.action_settings:
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.action_help:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.help_uri)));
                startActivity(i);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled = false;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        // Volume keys change the service speed instead of the media volume; only ACTION_DOWN acts,
        // and the key-up is consumed so the system volume never changes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    // With the service unbound the key-down returns false without calling super,
                    // so the volume is still left unchanged.
                    if (mOdometerBound) {
                        handled = mOdometerService.increaseSpeed();
                    }
                } else {
                    handled = true;
                }
                return handled;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (mOdometerBound) {
                        handled = mOdometerService.decreaseSpeed();
                    }
                } else {
                    handled = true;
                }
                return handled;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Exits only when the previous press was under 2000 ms ago; e.g. presses at t and t+1500
        // exit because t+2000 > t+1500, while a press at t+2500 only shows the toast again.
        if (back_pressed + 2000 > System.currentTimeMillis()) super.onBackPressed();
        else Toast.makeText(this, R.string.press_once_again_to_exit,
                Toast.LENGTH_SHORT).show();
        // Updated on every press, so each toast press restarts the two-second window.
        back_pressed = System.currentTimeMillis();
    }

    /**
     * The final true marks edit mode, whose callbacks are onPositionEditOK and
     * onPositionEditDelete; showPositionEnterDialog passes false and gets onPositionEnterOK.
     */
    public void showPositionEditDialog(int index, Position edited, boolean isDS) {

        editedIndex = index;
        PositionDialog dialog = PositionDialog.newInstance(edited, isDS, true);
        dialog.show(getFragmentManager(), "positionEditDialog");
    }

    @Override
    public void onPositionEditOK(PositionDialog dialog) {
        posAdapter.update(editedIndex, dialog.getEnteredPosition());
    }

    @Override
    public void onPositionEditDelete(PositionDialog dialog) {
        posAdapter.delete(editedIndex);
    }

    @Override
    public void onPositionEditCancel(PositionDialog dialog) {}

    public void showPositionEnterDialog(int index, Position edited, boolean isDS) {

        editedIndex = index;
        PositionDialog dialog = PositionDialog.newInstance(edited, isDS, false);
        dialog.show(getFragmentManager(), "positionEnterDialog");
    }

    @Override
    public void onPositionEnterOK(PositionDialog dialog) {
        // Inserts at the index recorded when the dialog opened.
        posAdapter.insert(editedIndex, dialog.getEnteredPosition());
    }

    @Override
    public void onPositionEnterCancel(PositionDialog dialog) {}

    //================== File-save-load stuff ===================
    // operation: 0 = save, 1 = load
    private void showFileSelector(int operation, String path) {

        // The first filter selects roadbook files, and the second lets all files be listed.
        String[] fileFilters = {".rbk", "*.*"};

        FileSelectorDialog dialog = FileSelectorDialog.newInstance(path, operation, fileFilters);
        dialog.show(getFragmentManager(), "fileSelectorDialog");
    }

    @Override
    public void onFileSelectorOK(FileSelectorDialog dialog) {
        // Operation 1 loads, anything else saves, matching the codes passed to showFileSelector.
        if (dialog.getOperation() == 1) {
            mSn.reset();
            try {
                // If loading throws, the previous roadbook and adapter stay in place, and only a
                // toast reports the failure.
                roadbook = new Roadbook(this,
                        dialog.getCurrentLocation(), dialog.getSelectedFileName());
                initRoadbookAdapter();
            } catch (IOException e) {
                Toast.makeText(mContext, R.string.access_denied, Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                Toast.makeText(mContext, R.string.error_loading_roadbook, Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                roadbook.saveToFile(dialog.getCurrentLocation(), dialog.getSelectedFileName());
            } catch (IOException e) {
                Toast.makeText(mContext, R.string.access_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onFileSelectorNewFolder(FileSelectorDialog dialog) {
        // Remembered here because the new-folder dialog does not know the selector's folder;
        // onNewFolderOK and onNewFolderCancel reopen the selector there.
        currentLocation = dialog.getCurrentLocation().getAbsolutePath();
        showNewFolderDialog();
    }

    @Override
    public void onFileSelectorCancel(FileSelectorDialog dialog) {}

    private void showNewFolderDialog() {
        NewFolderDialog dialog = NewFolderDialog.newInstance();
        dialog.show(getFragmentManager(), "newFolderDialog");
    }

    @Override
    public void onNewFolderOK(NewFolderDialog dialog) {
        currentLocation = createNewFolder(currentLocation, dialog.getEnteredText());
        // Reopens in save mode, whether or not the folder was created.
        showFileSelector(0, currentLocation);
    }

    @Override
    public void onNewFolderCancel(NewFolderDialog dialog) {
        showFileSelector(0, currentLocation);
    }

    private String createNewFolder(String parent, String name) {
        // mkdir creates a single level only, so a name with a missing parent folder fails with the
        // toast.
        File file = new File(parent + File.separator + name);
        if (file.mkdir()) {
            parent = file.getAbsolutePath();
        } else {
            Toast.makeText(this, R.string.cant_create_folder, Toast.LENGTH_SHORT).show();
        }
        // Returns the new folder's path on success, otherwise the parent unchanged, so the
        // selector reopens in the new folder or where it was.
        return parent;
    }

    //========================== Broadcast stuff ========================
    public Calculator.Status getLastCalculatorStatus() {
        return lastStatus;
    }

    private void updateOdometerControls(OdometerService.Status status) {

        // Index 1 is the same odometer that setOdometer writes to, so the inner distance and the
        // service stay in step; the status must list at least two odometers.
        currentInnerDistance = status.odometers.get(1).distance;

        OdometerFragment odof = (OdometerFragment) getFragmentManager().findFragmentByTag("fr_odo");
        // Only a visible fragment is updated, so a hidden or removed one is skipped without error.
        if (odof != null && odof.isVisible()) {
            odof.updateControls(status);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

    }

    public void setOdometer(double distance) {
        currentInnerDistance = distance;
        if (mOdometerBound) {
            // Without a bound service only the local value changes, and the next status update
            // from the service overwrites it.
            mOdometerService.setDistance(1, distance);
        }
    }

    //======================= Adapter management ================
    private void updateOdometerStatus() {

        // Does nothing until the service is bound.
        if (mOdometerBound) {
            OdometerService.Status status = mOdometerService.getStatus();
            updateOdometerControls(status);
            if (mSn != null) {
                mSn.update(status);
            }
            roadbook.recalculate();
        }
    }

    private void initRoadbookAdapter() {
        posAdapter = new PositionAdapter(this, roadbook);
        if (lv_Stages != null) {
            // The list view may be absent from the layout, in which case the adapter exists but is
            // not shown.
            lv_Stages.setAdapter(posAdapter);
        }
    }

    public void onLateTimeChanged(final Calculator.Status s) {
        // May be called from a non-UI thread, such as the timer thread; all view and adapter
        // updates are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored on the UI thread, so getLastCalculatorStatus returns the status last
                // handed to the views.
                lastStatus = s;
                OdometerFragment odof = (OdometerFragment) getFragmentManager().findFragmentByTag("fr_odo");
                if (odof != null && odof.isVisible()) {
                    odof.update(s);
                }

                TCFragment tcf = (TCFragment) getFragmentManager().findFragmentByTag("fr_tc");
                if (tcf != null && tcf.isVisible()) {
                    tcf.update(s);
                }

                CASFragment casf = (CASFragment) getFragmentManager().findFragmentByTag("fr_cas");
                if (casf != null && casf.isVisible()) {
                    casf.update(s);
                }

                if (posAdapter != null) {
                    posAdapter.update(s);
                }

                if (mSn != null) {
                    mSn.update(s);
                }
            }
        });

    }

    //==================== Calculator task =======================
    private class CalculatorTask extends TimerTask {

        @Override
        public void run() {

            roadbook.recalculate();
        }
    }

    public void updateDistance(double d, int index) {

        // A negative index means no row, and is ignored.
        if (index >= 0) {
            // A copy is changed, so the undo snapshot keeps the position as it was.
            Position p = new Position(posAdapter.getItem(index).toString());
            p.distance = d;
            posAdapter.update(index, p);
        }
    }

    public void updateTime(int hms_t, int index) {

        if (index >= 0) {
            Position p = new Position(posAdapter.getItem(index).toString());
            p.hms_passTime = hms_t;
            posAdapter.update(index, p);
        }

        // A change to the first row's time also triggers a licence check keyed on its hours and
        // minutes; e.g. hms_t 3725 s gives hours 1, remainder 125, minutes 2, so the key is
        // "start0102".
        if (index == 0) {
            Licence l = Licence.getInstance(this);
            int hours = hms_t / 3600;
            int ms = hms_t % 3600;
            int minutes = ms / 60;
            l.forceLicenceCheck(String.format("start%02d%02d", hours, minutes));
        }
    }

    //==================== Position adder handlers ====================
    public void handleCAS(double vDS, int percent, boolean onDS) {
        // Current time as seconds since midnight; e.g. 14:05:30 gives 30 + 5*60 + 14*3600 = 50730.
        Calendar c = Calendar.getInstance();
        int hms_currentTime = c.get(Calendar.SECOND)+
                c.get(Calendar.MINUTE)*60+
                c.get(Calendar.HOUR_OF_DAY)*3600;

        String adesc;
        // Off a section, the new position gets the section-start caption, and the !onDS flag marks
        // it as a start.
        if (onDS) {
            adesc = "";
        } else {
            adesc = getResources().getString(R.string.caption_ds_start);
        }

        Position p = new Position(adesc, currentInnerDistance, null,
                vDS, percent, null, hms_currentTime, false, !onDS, false);
        // New positions go in at the adapter's current position, not at the end of the list.
        posAdapter.insert(posAdapter.getCurrentPosition(), p);
    }

    public void handleSF() {
        Calendar c = Calendar.getInstance();
        int hms_currentTime = c.get(Calendar.SECOND)+
                c.get(Calendar.MINUTE)*60+
                c.get(Calendar.HOUR_OF_DAY)*3600;

        String adesc = getResources().getString(R.string.caption_ds_sf);

        // Keeps the current section speed and percent from the adapter, so the new row continues
        // the running section.
        Position p = new Position(adesc, currentInnerDistance, null,
                posAdapter.getCurrent_vDS(), posAdapter.getCurrentPercent(), null, hms_currentTime, false, true, true);
        posAdapter.insert(posAdapter.getCurrentPosition(), p);

        // Resets the notifier's section state after the insert.
        if (mSn != null) {
            mSn.resetDS();
        }
    }

    public void handleFinish() {
        Calendar c = Calendar.getInstance();
        int hms_currentTime = c.get(Calendar.SECOND)+
                c.get(Calendar.MINUTE)*60+
                c.get(Calendar.HOUR_OF_DAY)*3600;

        String adesc = getResources().getString(R.string.caption_ds_finish);

        // No speed or percent is given, so this row ends the section instead of carrying its
        // values on.
        Position p = new Position(adesc, currentInnerDistance, null,
                null, null, null, hms_currentTime, false, false, true);
        posAdapter.insert(posAdapter.getCurrentPosition(), p);
    }

    public void handleFAB() {
        Calendar c = Calendar.getInstance();
        int hms_currentTime = c.get(Calendar.SECOND)+
                c.get(Calendar.MINUTE)*60+
                c.get(Calendar.HOUR_OF_DAY)*3600;

        // A bare position with only the current distance and time, and no caption or section data.
        Position p = new Position(null, currentInnerDistance, null,
                null, null, null, hms_currentTime, false, false, false);
        posAdapter.insert(posAdapter.getCurrentPosition(), p);
    }

    //===================== FAB management ========================
    private class OnFABClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handleFAB();
        }
    }

    /**
     * A null check is needed because the layout may have no button, and onCreate then leaves fab
     * null.
     */
    public void hideFAB() {
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    public void showFAB() {
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }
}
