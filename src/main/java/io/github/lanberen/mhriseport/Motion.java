/*
 * Listens to the default gyroscope and, when one exists, the accelerometer at game rate between
 * start and stop, and passes each gyro sample with the latest accelerometer reading to
 * GameActivity.nativeMotion. Both sensors' x and y are rotated by a cached display rotation before
 * use. Accelerometer samples only update lastAccel, which holds standard gravity on z until the
 * first reading arrives.
 */
package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

/** Feeds gyro and accelerometer samples to native code, rotated to the display's current orientation. */
final class Motion implements SensorEventListener {
    private final Activity activity;
    private final SensorManager manager;
    private final Sensor gyro, accel;
    /**
     * Starts as standard gravity on z, so gyro samples that arrive before any accelerometer
     * reading still carry a gravity vector.
     */
    private final float[] lastAccel = { 0f, 0f, SensorManager.GRAVITY_EARTH };
    private int rotation = Surface.ROTATION_0;
    private int samples;
    private boolean listening;

    Motion(Activity activity) {
        this.activity = activity;
        manager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);
        gyro = manager != null ? manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) : null;
        accel = manager != null ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    /**
     * Only the gyroscope is required; without an accelerometer the last reading keeps its initial
     * value.
     */
    boolean available() { return gyro != null; }

    void start() {
        // The listening flag makes repeated starts no-ops, and the rotation is read before the
        // first sample.
        if (listening || gyro == null) return;
        updateRotation();
        manager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        if (accel != null)
            manager.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
        listening = true;
    }

    void stop() {
        if (!listening) return;
        // Unregisters this listener from both sensors at once.
        manager.unregisterListener(this);
        listening = false;
    }

    private void updateRotation() {
        Display display = activity.getDisplay();
        if (display != null) rotation = display.getRotation();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        // The display rotation may change while listening; refresh it every 64 samples.
        if ((++samples & 63) == 0) updateRotation();
        float x = event.values[0], y = event.values[1];
        // ROTATION_90 turns raw (a, b) into (-b, a) and ROTATION_270 into (b, -a); ROTATION_0
        // keeps the raw axes.
        switch (rotation) {
            case Surface.ROTATION_90   -> { x = -event.values[1]; y = event.values[0]; }
            case Surface.ROTATION_180  -> { x = -event.values[0]; y = -event.values[1]; }
            case Surface.ROTATION_270  -> { x = event.values[1]; y = -event.values[0]; }
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // z is stored unrotated because every display rotation is about that axis.
            lastAccel[0] = x; lastAccel[1] = y; lastAccel[2] = event.values[2];
        } else {
            // Sends the gyro event's timestamp along with the stored accelerometer values.
            GameActivity.nativeMotion(x, y, event.values[2],
                    lastAccel[0], lastAccel[1], lastAccel[2], event.timestamp);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
