/*
 * Reads wheel-tick counts from a paired Bluetooth device and turns them into distance and speed
 * samples for the odometer service. It tries a serial socket link first, polling the device with a
 * one-byte command and parsing a hex reply. If that link fails, it falls back to a BLE GATT
 * connection whose notifications are pushed into a small queue. waitForOdometryData is the single
 * blocking entry point: it reads from whichever link is open, or tries to connect when none is.
 * The GATT callback and its Handler threads share lastFixTime, prevTicks and mGatt with the
 * polling thread.
 */
package com.melbelix.pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public class BTOdometryProvider
implements OdometerService.IOdometryProvider,
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The address of the device to use is read from the "pref_bluetoothDevice" preference and
	 * matched against bonded devices in attemptConnection.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final UUID CSC_SERVICE_UUID = UUID.fromString("00001816-0000-1000-8000-00805F9B34FB");
	private static final UUID CSC_CHAR_UUID = UUID.fromString("00002A5B-0000-1000-8000-00805F9B34FB");
	private static final UUID CSC_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	
	/**
	 * getInstance fills this lazily without locking, so later calls reuse the first provider and
	 * ignore their parent argument.
	 */
	private static BTOdometryProvider instance = null;

	private BluetoothSocket mSocket;
	private InputStream in = null;
	private OutputStream out = null;
	private boolean initialized = false;
	private BluetoothGatt mGatt = null;
	/**
	 * Last cumulative wheel count seen over BLE; null until the first notification, which only
	 * records a baseline.
	 */
	private Integer prevTicks = null;
	/**
	 * Hands samples from the GATT callback thread to waitForOdometryData; offer drops a sample
	 * when all 10 slots are full.
	 */
	private ArrayBlockingQueue<OdometerService.IOdometryProvider.OdometryData> exchange = 
			new ArrayBlockingQueue<OdometryData>(10);
	/**
	 * Time of the previous sample in milliseconds; zero means no sample yet, so the first speed is
	 * reported as 0.
	 */
	private long lastFixTime = 0;
	
	/**
	 * Counts bad serial replies and failed service discoveries; more than 3 forces the serial link
	 * to re-initialize on the next wait call.
	 */
	private int errorsCount = 0;
	
	private Context mContext;
	private Handler mHandler;
	private String mDeviceAddress;
	private SharedPreferences prefs;
	/**
	 * Ticks per distance unit; 0 when the preference does not parse, which makes every distance 0.
	 */
	private volatile int pulses;
	
	public static OdometerService.IOdometryProvider getInstance(OdometerService parent) {
		if (instance == null) {
			instance = new BTOdometryProvider(parent);
		}
		return instance;
	}
	
	public BTOdometryProvider(OdometerService parent) {
		mContext = parent;
		// The Handler binds to the looper of the constructing thread; the GATT callback posts its
		// delayed steps there.
		mHandler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		prefs.registerOnSharedPreferenceChangeListener(this);
		mDeviceAddress = prefs.getString("pref_bluetoothDevice", "");
		try {
			pulses = Integer.parseInt(prefs.getString("pref_pulses", parent.getResources().getString(R.string.pref_pulses_default)));
		} catch (NumberFormatException e) {
			pulses = 0;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_bluetoothDevice")) {
			// Closes the current links so the next wait call reconnects to the newly chosen
			// address, and the cleared flag makes that link start over with a discarded first
			// reply.
			stop();
			mDeviceAddress = prefs.getString("pref_bluetoothDevice", "");
			initialized = false;
		} else if (key.equals("pref_pulses")) {
			try {
				pulses = Integer.parseInt(prefs.getString("pref_pulses", mContext.getResources().getString(R.string.pref_pulses_default)));
			} catch (NumberFormatException e) {
				pulses = 0;
			}
		}
	}
	
	@Override
	protected void finalize() {
		stop();
	}
	
	@Override
	public void stop() {
		if (mSocket != null) {
			try {
				mSocket.close();
				in = null;
				out	= null;
			} catch (IOException e) {
				;
			}
		}
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
	}
	
	@Override
	public OdometryData waitForOdometryData() throws InterruptedException {
		OdometryData od = null;
		
		// Once errorsCount reaches 4, this round takes the initializing branch below, which zeroes
		// the count and discards one reply.
		if (errorsCount > 3) {
			initialized = false;
		}
		if (in != null && out != null) {
			String r;
			
			try {
				if (initialized) {
					r = executeReadCommand(out, in, 300);
					od = createOdometryData(extractTicks(r));
				} else {
					// The first reply after connecting is read only to sync the exchange and is
					// thrown away, so this round returns no data from the serial link.
					errorsCount = 0;
					r = executeReadCommand(out, in, 300);
					initialized  = true;
				}
			} catch (IOException e) {
				// Any I/O failure drops the serial link; with no GATT link either, the block below
				// starts a new connection attempt on this same call.
				try {
					mSocket.close();
				} catch (IOException e1) {
				}
				in = null;
				out = null;
				initialized = false;
			}
		}
		// Polls the BLE queue every 100 ms until a sample arrives or the disconnect callback
		// clears mGatt.
		while((mGatt != null) && (od == null)) {
			Thread.sleep(100);
			if (exchange.peek() != null) {
				od = exchange.take();
				break;
			}
		}
		// With no link at all, tries to connect and returns a zero sample after a one-second pause
		// so callers keep getting data at a steady rate.
		if ((mGatt == null) && (in == null)) {
			attemptConnection();
			Thread.sleep(1000);
			od = new OdometryData();
			od.distance = 0;
			od.speed = 0;
		}
		return od;
	}

	private OdometryData createOdometryData(int ticks) {
		OdometryData od = new OdometryData();
		long currentTime;
		
		currentTime = System.currentTimeMillis();
		if (pulses != 0) {
			// Example: pulses 1000 and ticks 50 give distance 0.05.
			od.distance = ((double)ticks) / pulses;
		} else {
			od.distance = 0;
		}
		if (lastFixTime > 0) {
			if (currentTime - lastFixTime != 0) {
				// Scales distance per millisecond to distance per hour; 0.05 over 2000 ms gives
				// 0.05 * 3,600,000 / 2000 = 90.
				od.speed = od.distance * 3600 * 1000 / (currentTime - lastFixTime);
			}
		} else {
			od.speed = 0;
		}
		lastFixTime = currentTime;
		return od;
	}

	private int extractTicks(String r) {
		int result = 0;
		
		try {
			// The reply is a hex count, so "1F4" parses to 500; an unparsable reply yields 0 ticks
			// and counts as an error.
			result = Integer.parseInt(r, 16); 
		} catch (NumberFormatException e) {
			errorsCount++;
		} catch (IndexOutOfBoundsException e) {
			errorsCount++;
		}
		return result;
	}
	
	private String executeReadCommand(OutputStream out, InputStream in,
			int delay) throws IOException, InterruptedException {

		// Discards unread bytes so the reply read next belongs to this command.
		in.skip(in.available());
		out.write('S');
		out.flush();
		// Gives the device time to answer before getResponse starts blocking on reads.
		Thread.sleep(delay);
		return getResponse(in);
	}

	private String getResponse(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte current;
		int read;

		for (;;) {
			// Blocks until a byte arrives; a reply ends only at '\n'.
			read = in.read();
			if (read == -1) {
				// end of stream: the newline will never arrive
				throw new IOException("End of stream");
			}
			current = (byte) read;
			if (current == '\n') {
				break;
			}
			if ((current == '\r') || (current == '\n')) {
				continue;
			}
			sb.append((char) current);
		}
		return sb.toString();
	}

	private boolean attemptConnection() {
		BluetoothAdapter mBluetoothAdapter;
		boolean success = false;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled()) {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				BluetoothDevice elm = null;

				if (pairedDevices.size() > 0) {
					// Picks the bonded device whose address equals the saved one; with no match
					// nothing is opened and false is returned.
					for (BluetoothDevice device : pairedDevices) {
						if (device.getAddress().equals(mDeviceAddress)) {
							elm = device;
						}
					}
				}
				if (elm != null) {
					// Discovery is cancelled because a running Bluetooth scan slows down
					// connection setup.
					mBluetoothAdapter.cancelDiscovery();
					try {
						mSocket = elm.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
						mSocket.connect();
						in = mSocket.getInputStream();
						out = mSocket.getOutputStream();
						success = true;
					} catch (IOException e) {
						// Classic serial link failed, fall back to BLE
						try {
							if (mSocket != null) {
								mSocket.close();
							}
							// autoConnect is false, so the GATT connection is attempted directly,
							// and progress is reported through bleTripCallback.
							mGatt = elm.connectGatt(mContext, false, bleTripCallback);
							if (mGatt != null) {
								success = true;
							}
						} catch (IOException e1) {
							;
						}
					}
				}
			}
		}
		return success;
	}
	
	private final BluetoothGattCallback bleTripCallback =
			new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(
				final BluetoothGatt gatt, int	status, int	newState) {
			// Waits 500 ms on the Handler before raising the connection priority (API 21 and up)
			// and discovering services.
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				final BluetoothGatt saveGatt = gatt;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							saveGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
						}
						saveGatt.discoverServices();
					}
				}, 500);
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				// Clearing the shared mGatt ends the polling loop in waitForOdometryData, so that
				// call falls through to a new connection attempt.
				mGatt.close();
				mGatt = null;
			}
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService service = gatt.getService(CSC_SERVICE_UUID);
				if (service != null) {
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(CSC_CHAR_UUID);
					if (characteristic != null) {
						// Notifications are enabled locally here, and the device is told to send
						// them by writing the descriptor half a second later.
						gatt.setCharacteristicNotification(characteristic, true);
						final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CSC_DESC_UUID);
						final BluetoothGatt saveGatt = gatt;
						if (descriptor != null) {
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									saveGatt.writeDescriptor(descriptor);
								}
							}, 500);
						}
					}
				}
			} else {
				errorsCount++;
			}
		}
		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (CSC_CHAR_UUID.equals(characteristic.getUuid())) {
				// Reads a 32-bit unsigned count starting after the first byte of the notification
				// value.
				int wheelTicks = characteristic.getIntValue(
						BluetoothGattCharacteristic.FORMAT_UINT32, 1);
				if (prevTicks != null) {
					OdometryData od;
					// Counter went backwards (wrap or reset): count from zero
					if (wheelTicks < prevTicks) {
						// Example: prevTicks 100 and a new count of 5 give a delta of 5, not -95.
						prevTicks = 0;
					}
					od = createOdometryData(wheelTicks - prevTicks);
					exchange.offer(od);
				}
				prevTicks = wheelTicks;
			}
		}
	};
}
