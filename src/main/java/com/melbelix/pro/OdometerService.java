/*
 * Runs an Android service that pulls distance and speed packets from a selectable odometry
 * provider on a background thread, scales them by a calibration coefficient and adds them to two
 * odometers while counting is active. Start and stop intents switch counting and foreground mode
 * on and off, and bound clients read state through getStatus and change odometers, direction or
 * provider through the public methods. Calibration and provider preference changes are applied
 * while running through the shared-preference listener. Each worker update, reversal, distance
 * change and start command sends a local broadcast so clients know to re-read the status.
 */
package com.melbelix.pro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

public class OdometerService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Intent actions recognised by onStartCommand; any other action only triggers a broadcast.
     */
    public static final String ACTION_START = "com.melbelix.pro.OdometerService.startOdometer";
    public static final String ACTION_STOP = "com.melbelix.pro.OdometerService.stopOdometer";
    /**
     * Action of the local broadcast, which carries no extras, so receivers must call getStatus to
     * get the values.
     */
    public static final String UPDATE_ODOMETRY = "com.melbelix.pro.OdometerService.broadcastOdometry";

    //=================================
    // Runtime variables
    //=================================
    private Thread runner;
    /**
     * Cleared only in onDestroy; it is the worker loop's exit condition.
     */
    private volatile boolean running = true;

    /**
     * Volatile because select replaces it on the calling thread while the worker thread reads it
     * on every pass.
     */
    volatile IOdometryProvider op;

    /**
     * Last calibrated speed, written by update on the worker thread and read by getStatus.
     */
    private volatile double speed = 0.0;

    /**
     * One odometer: distance accumulates calibrated distance, and countForward chooses whether
     * packets add to it or subtract from it.
     */
    public class OdometerParams
    {
        double distance;
        boolean countForward;
    }

    ArrayList<OdometerParams> odometers = new ArrayList<OdometerParams>();
    /**
     * Gates distance accumulation; set by start, cleared by stop, including the stop that
     * getStatus makes when the licence is no longer valid.
     */
    boolean active = false;

    // Licensing
    private Licence licence;

    /**
     * Multiplies both distance and speed; with 1.02 a packet of 100 adds 102 to each forward
     * odometer.
     */
    private volatile double calibrationCoeff = 1.0;

    public interface IOdometryProvider
    {
        class OdometryData
        {
            double distance;
            double speed; 
        }

        // method should block until single odometry data-pack is ready
        OdometryData waitForOdometryData() throws InterruptedException;

        // method should stop and release resources
        void stop();
    }

    private class OdometerWorker implements Runnable
    {
		@Override
		public void run()
		{
			// The loop runs until the service is destroyed; a provider switch only interrupts a
			// single wait, which gives a null data pack that is skipped.
			while(running)
			{
				IOdometryProvider.OdometryData data = null;
				try 
				{
					// op is read anew on every pass, so a provider swapped by select is used from
					// the next iteration on.
					data = op.waitForOdometryData();
				} 
				catch (InterruptedException e) 
				{
				}
				if(data!=null)
				{
					update(data.distance, data.speed);
					notifyAboutUpdate();
				}
			}
		}
    }

    //=================================
    // Binder
    //=================================
    private final IBinder mBinder = new OdometerBinder();    
    public class OdometerBinder extends Binder 
    {
    	OdometerService getService()
        {        
            return OdometerService.this;
        }
    }


    
	@Override
	public void onCreate() 
	{
		licence = Licence.getInstance(this);
		
		// read preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Paired with the unregister call in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);

		try {
			// The preference is stored as a string; an unparsable value such as "abc" falls back
			// to 1.0.
			calibrationCoeff = Double.parseDouble(prefs.getString("pref_calibration", "1.0"));
		}
		catch(NumberFormatException ex) {
			calibrationCoeff = 1.0;
		}

		// construct and run odometer data provider thread
		String defaultProvider = getResources().getString(R.string.pref_odometer_default);
		String providerID = prefs.getString("pref_odometer", defaultProvider);
		// The provider must exist before the worker starts, since the worker calls op straight
		// away.
		op = getProvider(providerID);
		// The worker may deliver packets before the odometers are added below; update skips the
		// list then because active is still false.
		runner = new Thread(new OdometerWorker());
		runner.start();

		// odometers
		OdometerParams carOdometer = new OdometerParams();
		carOdometer.distance = 0.0;
		carOdometer.countForward = true;

		OdometerParams mainOdometer = new OdometerParams();
		mainOdometer.distance = 0.0;
		mainOdometer.countForward = true;

		// Insertion order fixes the indexes used by reverse and setDistance: carOdometer is 0,
		// mainOdometer is 1.
		odometers.add(carOdometer);
		odometers.add(mainOdometer);
	}




	@Override
    public IBinder onBind(Intent intent) 
	{
        return mBinder;        
    }



    @Override
    public void onDestroy()
    {    
        // Mileage is written before the worker and provider are stopped.
        licence.writeMileage();
        // running is cleared before the interrupt so that the woken worker fails its loop check
        // and exits.
        running = false;
        runner.interrupt();
        op.stop();
        // should be valid SharedPreferences already
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = null;
        // Intent can be null when the system restarts a START_STICKY service.
        if(intent != null)
            action = intent.getAction();

        if(action != null)
        {
            if(action.equals(ACTION_START))
               start();
            else if(action.equals(ACTION_STOP))
                stop();
        }

        // Sent whatever the action, so clients refresh even after a repeated or unknown command.
        notifyAboutUpdate();

        return START_STICKY;
    }  

    
    

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{		
		if(key.equals("pref_calibration"))
		{
			try {
				calibrationCoeff = Double.parseDouble(prefs.getString("pref_calibration", "1.0"));
			}
			catch(NumberFormatException ex) {
				calibrationCoeff = 1.0;
			}
		}
		else if(key.equals("pref_odometer"))
		{
			String defaultProvider = getResources().getString(R.string.pref_odometer_default);
			// Stops the current provider and swaps in the one named by the new preference.
			select ( prefs.getString("pref_odometer", defaultProvider) );
		}
	}
    
    
    

    
    
    private void start()
    {
    	// Guarded so a repeated start intent does not post the notification again or repeat the
    	// licence notice.
    	if(!active)
    	{
    		active = true;
    		
    		// starting service in the foreground
        	Intent notificationIntent = new Intent(this, MainActivity.class);
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        	NotificationCompat.Builder mBuilder =
        	        new NotificationCompat.Builder(this)
        	        .setSmallIcon(R.drawable.ic_notification_odometer)
        	        .setContentTitle(getText(R.string.notification_odometer))
        	        .setContentText(getText(R.string.notification_odometer))
        	        .setContentIntent(pendingIntent);

        	// Notification id 1; stopForeground(true) in stop removes it.
        	startForeground(1, mBuilder.build());
        	
        	// notify about mileage limits for non-registered version
        	if (!licence.isRegistered())
        	{
        		licence.notifyMileageLimits();
        	}
    	}
    }


    private void stop()
    {
    	// Counting is stopped and mileage written only on the first stop after a start.
    	if(active)
    	{
    		active = false;
    		licence.writeMileage();
    		
    		// unregister our service from the foreground
    		stopForeground(true);
    	}
    }

    
    public void select(String id) // switch odometry source by name
    {
        // Interrupting after the switch wakes the worker if it is blocked in the old provider's
        // wait; the exception is swallowed, data stays null, and the next pass of the loop waits
        // on the new provider.
        op.stop();
        op = getProvider(id);
        runner.interrupt();
    }

    public void reverse(int index) // change count direction
    {
        // An index outside 0..size-1 throws, the exception is swallowed and nothing is broadcast.
        try{
            odometers.get(index).countForward = !odometers.get(index).countForward;
            notifyAboutUpdate();
        }
        catch(Exception ex){}
    }
    
    /**
     * Synchronized on the same monitor as update, so a new distance is not interleaved with the
     * worker adding a packet.
     */
    public synchronized void setDistance(int index, double distance)
    {
    	try
    	{
            odometers.get(index).distance = distance;
            notifyAboutUpdate();
        }
        catch(Exception ex){}
    }

    public boolean increaseSpeed()
    {
        boolean result = false;
        // Only the demo provider accepts manual speed changes; for any other provider nothing
        // happens and false is returned.
        if(op instanceof DemoOdometryProvider)
        {
            ((DemoOdometryProvider)op).increaseSpeed();
            result = true;
        }
        return result;
    }

    public boolean decreaseSpeed()
    {
        boolean result = false;
        if(op instanceof DemoOdometryProvider)
        {
            ((DemoOdometryProvider)op).decreaseSpeed();
            result = true;
        }
        return result;
    }
    

    public class Status
    {
        /**
         * Status.odometers refers to the service's live list, not a copy, so later updates show
         * through it.
         */
        boolean active;
        double speed;
        ArrayList<OdometerParams> odometers;
    }
    
    public Status getStatus()
    {
        Status status = new Status();
        
        // The licence limit is checked only when a client polls, so counting continues until the
        // next getStatus call.
        if(active)
        {
        	// is mileage limit exceeded?
        	if(!licence.isValid())
        	{
        		licence.notifyMileageLimits(); 
        		stop();
        	}
        }
        
        // was licence revoked?
        if(licence.wasRevoked())
        {
        	licence.notifyLicenceRevoked();
        }
        
        status.speed = speed;
        status.active = this.active;
        status.odometers = odometers;
        return status;
    }

    
    /**
     * m and s are one packet's raw distance and speed. With coefficient 1.1 and m = 50, a forward
     * odometer at 0 goes to 55 and a reversed one to -55, while the licence mileage grows by the
     * uncalibrated 50.
     */
    private synchronized void update(double m, double s)
    {
		// update odometers
		if (active)
		{
			for (int i = 0; i < odometers.size(); i++)
			{
				double calibration = calibrationCoeff;

				OdometerParams p = odometers.get(i);
				if (p.countForward)
					p.distance += calibration * m;
				else
					p.distance -= calibration * m;
			}
			// update mileage... only if active
			licence.addMileage(m);
		}

		// Speed is updated even while inactive, so clients see live speed without counting.
		speed = calibrationCoeff * s;
    }

    
    private void notifyAboutUpdate()
    {
    	Intent localIntent = new Intent(OdometerService.UPDATE_ODOMETRY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    
    /**
     * Any id other than GPS, Bluetooth and ELM327, including an unknown one, maps to the demo
     * provider.
     */
    private IOdometryProvider getProvider(String id)
    {
        return  (id.equals("GPS")) ? GPSOdometryProvider.getInstance(this) :
                (id.equals("Bluetooth")) ? BTOdometryProvider.getInstance(this) :
                (id.equals("ELM327")) ? ELMOdometryProvider.getInstance(this) :
                (id.equals("Demo")) ? DemoOdometryProvider.getInstance(this) :
                DemoOdometryProvider.getInstance(this); // just in case 
    }   
}
