// Stands in for the maker's shared helper library (sharedhelperutils): detects a shake of the device
// through the accelerometer.
package ols.microsoft.com.sharedhelperutils.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Calls the listener each time the device's acceleration, less gravity, exceeds the threshold
 * (in m/s²). Listens only between start() and stop().
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private final int threshold;
    private SensorManager sensorManager;
    private OnShakeListener listener;

    public ShakeDetector(int threshold) {
        this.threshold = threshold;
    }

    /**
     * A null sensorManager means the context's sensor service.
     */
    public void setup(Context context, SensorManager sensorManager, OnShakeListener listener) {
        this.sensorManager = sensorManager != null ? sensorManager : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        if (acceleration > threshold && listener != null) {
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
