/*
 * Forwards the phone's accelerometer readings to a single listener. Setting the listener registers
 * for the default accelerometer at game rate, and unRegisterSensorListener stops updates and drops
 * the listener.
 */
package com.pelraren.gmsdkplugin.samescreen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelraren.gmsdkplugin.utils.LogUtil;

/**
 * 重力感应: 手机的加速度传感器读数交给监听, 直到 unRegisterSensorListener.
 */
public class GravitySense implements SensorEventListener {
    private final SensorManager mSensorManager;
    private GravitySensorListener mListener;

    public interface GravitySensorListener {
        /** 三个轴上的重力加速度 (m/s²) */
        void onGravityChanged(float x, float y, float z);
    }

    public GravitySense(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setGravitySensorListener(GravitySensorListener listener) {
        mListener = listener;
        // Without an accelerometer, the listener is stored but never called.
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            LogUtil.w("GravitySense", "没有加速度传感器");
            return;
        }
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegisterSensorListener() {
        // Clearing mListener as well turns any late event into a no-op.
        mSensorManager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The length check guards the three-index read against shorter value arrays.
        if (mListener != null && event.values.length >= 3) {
            mListener.onGravityChanged(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
