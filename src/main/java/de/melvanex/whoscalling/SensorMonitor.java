/*
 * Turns the orientation sensor into a face-down gesture. Reset(ms) arms it, and keeping the device
 * face down for longer than ms calls the listener's interrupt once, then disarms it until the next
 * Reset.
 */
package de.melvanex.whoscalling;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import de.melvanex.whoscalling.messenger.Messenger;

public class SensorMonitor implements SensorEventListener {
    boolean active;
    boolean firstSensorEvent;
    private int millisecs;
    private long start;
    private Messenger.OnMessageListener callback;

    public SensorMonitor(Messenger.OnMessageListener callback) {
        this.callback = callback;
    }

    /**
     * The timer starts only after the device is seen not face down, so a device already lying face
     * down at Reset never triggers until it is lifted.
     */
    public void Reset(int millisecs) {
        this.millisecs = millisecs;
        firstSensorEvent = true;
        active = true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long deltaT;

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            if (!active) {
                Log.d("Sensor","not active. Exit.");
                return;
            }

            // device lies face down
            if ((Math.abs(event.values[1]) > 160) && (Math.abs(event.values[2]) < 20)) {
                if (firstSensorEvent) {
                    Log.d("Sensor","Not Silence. First sensor event");
                    return;
                }
                deltaT = System.currentTimeMillis() - start;
                Log.d("Sensor","Silence in " + (millisecs - deltaT) + " ms");
                if (deltaT > millisecs) {
                    active = false;
                    callback.interrupt("millisecs exceeded. Silence now!");
                }
            } else {
                // Every event that is not face down restarts the timer.
                start = System.currentTimeMillis();
                firstSensorEvent = false;
            }
        }
  }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
