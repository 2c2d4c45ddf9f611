/*
 * Feeds each odometry source simulated input and checks the distance and speed that reach the
 * service. GPS fixes go through Robolectric's location manager. The wheel sensor and ELM327
 * sources get a bonded device and talk over a shadow Bluetooth socket: the test reads each request
 * from the socket's output and writes a scripted reply into its input. Counting starts before the
 * source is chosen, so each test also switches the source while the service runs.
 */
package com.melbelix.pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The odometry sources, fed through Robolectric's location manager and Bluetooth adapter.
 */
public class ProvidersTest extends AppCase {
    /**
     * Serves both as the bonded device's identifier and as the value stored in the device
     * preference, which is how the provider finds the device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    private void select(String provider) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_odometer", provider).commit();
    }

    /**
     * Sends ACTION_START straight to the service instead of clicking the menu.
     */
    private void startCounting() {
        startMain();
        service.onStartCommand(new Intent(OdometerService.ACTION_START), 0, 0);
    }

    /**
     * The fix's speed is in metres per second.
     */
    private static Location fix(int second, double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // the app asks for a fix a second at most
        l.setElapsedRealtimeNanos(second * 1000000000L);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void gpsFixesCountTheDistanceBetweenThem() throws Exception {
        startCounting();
        select("GPS");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The two fixes are one second and 0.01 degree of latitude apart, and the second fix's 20
        // m/s reads as 20 * 3.6 = 72 km/h.
        shadowOf(lm).simulateLocation(fix(1, 55.75, 37.61, 10));
        runFor(300);
        shadowOf(lm).simulateLocation(fix(2, 55.76, 37.61, 20));
        runFor(400);
        // 0.01 degree of latitude is about 1.11 km
        assertEquals(1.11, innerDistance(), 0.01);
        assertEquals(72.0, service.getStatus().speed, 0.01);
    }

    /**
     * Turns the adapter on with one bonded device stored under the given preference, starts
     * counting, selects the source that matches the provider class, and waits for its first
     * socket.
     */
    private BluetoothSocket pairedSocket(String providerClassPref, Class<?> provider) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(providerClassPref, ADDRESS).commit();
        startCounting();
        select(provider == BTOdometryProvider.class ? "Bluetooth" : "ELM327");
        return nextSocket(provider, null);
    }

    /** Waits for the provider to connect a socket other than the previous one. */
    private static BluetoothSocket nextSocket(Class<?> provider, BluetoothSocket previous) throws Exception {
        Object instance = null;
        BluetoothSocket socket = null;
        // Polls every 50 ms for up to 100 rounds, about five seconds, reading the class's static
        // instance and its mSocket by reflection. It stops at a socket that is set and differs
        // from previous, so after a drop it waits for the new connection.
        for (int i = 0; i < 100 && (socket == null || socket == previous); i++) {
            Thread.sleep(50);
            java.lang.reflect.Field f = provider.getDeclaredField("instance");
            f.setAccessible(true);
            instance = f.get(null);
            socket = (instance != null) ? (BluetoothSocket) field(instance, "mSocket") : null;
        }
        assertNotNull(socket);
        assertTrue(socket != previous);
        return socket;
    }

    /** Waits for the app's request (up to its last byte) and answers it. */
    private static String answer(BluetoothSocket socket, char last, String reply) throws Exception {
        // The sink holds what the app wrote. Bytes are read one at a time up to the last one, then
        // the reply goes into the socket's input and the request is returned for checking. After
        // 30 seconds without that byte, the partial request is reported.
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder request = new StringBuilder();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (sink.available() > 0) {
                char c = (char) sink.read();
                request.append(c);
                if (c == last) {
                    PipedOutputStream feed = shadowOf(socket).getInputStreamFeeder();
                    feed.write(reply.getBytes());
                    feed.flush();
                    return request.toString();
                }
            } else {
                Thread.sleep(20);
            }
        }
        throw new IOException("no request: " + request);
    }

    @Test
    public void wheelSensorTickCountsBecomeDistance() throws Exception {
        // With 1000 in pref_pulses, 50 + 100 ticks give 150 / 1000 = 0.15.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_pulses", "1000").commit();
        BluetoothSocket socket = pairedSocket("pref_bluetoothDevice", BTOdometryProvider.class);
        assertEquals("S", answer(socket, 'S', "0\r\n"));   // the first answer only primes
        answer(socket, 'S', "32\r\n");                    // 0x32 = 50 ticks
        answer(socket, 'S', "64\r\n");                    // 0x64 = 100 ticks
        answer(socket, 'S', "0\r\n");
        runFor(200);
        assertEquals(0.15, innerDistance(), 1e-9);

        // the sensor's link ends: the provider connects again and counts on
        shadowOf(socket).getInputStreamFeeder().close();
        // After the reconnect, another 50 ticks add 0.05, for 0.15 + 0.05 = 0.20.
        socket = nextSocket(BTOdometryProvider.class, socket);
        answer(socket, 'S', "0\r\n");
        answer(socket, 'S', "32\r\n");
        answer(socket, 'S', "0\r\n");
        runFor(200);
        assertEquals(0.20, innerDistance(), 1e-9);
    }

    @Test
    public void elm327SpeedRepliesBecomeDistance() throws Exception {
        BluetoothSocket socket = pairedSocket("pref_ELM327Device", ELMOdometryProvider.class);
        // Two set-up requests come before the polls. Each request ends with a carriage return, and
        // each reply runs up to the prompt; the reply to the first poll has a SEARCHING line
        // before it.
        assertEquals("ATZ\r", answer(socket, '\r', "ELM327 v1.5\r\r>"));
        assertEquals("ATSP0\r", answer(socket, '\r', "OK\r\r>"));
        assertEquals("01 0D\r", answer(socket, '\r', "SEARCHING...\r41 0D 00\r\r>"));
        for (int i = 0; i < 4; i++) {
            answer(socket, '\r', "41 0D 3C\r\r>");         // 0x3C = 60 km/h
        }
        // idle lets the last reply reach the service before the speed is read. At 60 km/h each 300
        // ms adds 0.005 km, so two or three intervals make 0.010 to 0.015.
        idle();
        assertEquals(60.0, service.getStatus().speed, 0);
        // 60 km/h over two or three polls of about 300 ms after the first reading
        assertTrue(innerDistance() > 0.008 && innerDistance() < 0.025);
    }
}
