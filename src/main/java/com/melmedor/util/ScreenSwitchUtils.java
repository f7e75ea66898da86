/*
 * Follows the accelerometer to turn one activity between portrait, landscape and reverse
 * landscape. init keeps a single instance built on the application context. start attaches an
 * activity and registers the listener, and stop unregisters it and drops the activity, so each
 * start should be paired with a stop. The listener derives a tilt angle from each reading and
 * calls setRequestedOrientation only when the chosen orientation differs from the one it last
 * requested.
 */
package com.melmedor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 按重力感应切换横竖屏
 */
public class ScreenSwitchUtils {
    private static ScreenSwitchUtils instance;

    private SensorManager sensorManager;
    private Sensor sensor;
    private Activity activity;
    /**
     * Holds the last orientation the listener requested; start resets it so the first clear
     * reading is always applied to the newly attached activity.
     */
    private int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    private ScreenSwitchUtils(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static ScreenSwitchUtils init(Context context) {
        if (instance == null) {
            // The singleton is built on the application context, so it does not hold on to the
            // first activity passed in.
            instance = new ScreenSwitchUtils(context.getApplicationContext());
        }
        return instance;
    }

    // 开始跟随设备方向设置activity的方向
    public void start(Activity activity) {
        this.activity = activity;
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
        activity = null;
    }

    // 当前activity是否为竖屏
    public boolean isPortrait() {
        // With no activity attached, this reports portrait.
        return activity == null
                || activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = -event.values[0];
            float y = -event.values[1];
            float z = -event.values[2];
            // 接近平放时不判断
            if ((x * x + y * y) * 4 < z * z) {
                // Skips readings where gravity lies mostly along z: with x=1 and y=1, (1+1)*4 = 8,
                // so the reading is skipped only when |z| is above about 2.83.
                return;
            }
            // 0 为竖直，顺时针增加
            int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
            // Example: x=0, y=-9.8 gives atan2(9.8, 0) = 90°, so the angle is 0 and the result is
            // portrait. With x=9.8, y=0 the angle is 90, reverse landscape. With x=-9.8, y=0,
            // atan2 gives 180° and the raw angle is -90; the modulo folds it to 270, landscape.
            angle = (angle % 360 + 360) % 360;
            int orientation;
            if (angle > 45 && angle < 135) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (angle > 225 && angle < 315) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (angle < 45 || angle > 315) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                // Angles of exactly 45, 135, 225 or 315, and the whole band from 135 to 225,
                // change nothing, so the current orientation stays.
                return;
            }
            // 只在方向改变时设置，返回键切回竖屏后不会被立刻改回
            if (activity != null && orientation != requestedOrientation) {
                requestedOrientation = orientation;
                activity.setRequestedOrientation(orientation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
