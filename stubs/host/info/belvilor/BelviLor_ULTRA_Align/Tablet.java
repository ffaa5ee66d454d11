/*
 * The tablet's part, under Robolectric, for the start's driver and the tests: grants permissions as
 * a user would, gives the tablet an accelerometer and a magnetometer and sends their readings,
 * sends the battery broadcast, builds MainActivity and runs its frames.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

class Tablet {
	
	static final String[] PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION };
	
	final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	final Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
	final Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
	
	private Sensor add(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors).addSensor(sensor);
		return sensor;
	}
	
	void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}
	
	void read(Sensor sensor, int accuracy, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setAccuracy(accuracy).setTimestamp(System.nanoTime()).build(), sensor);
	}
	
	/** Gravity straight down; the earth's field points north and down, at the top of the screen. */
	void lieFlat(float northX, float northY) {
		read(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0, 0, 9.81f);
		read(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 20 * northX, 20 * northY, -40);
	}
	
	/** The battery broadcast, sticky as the system sends it. */
	void battery(int level, int status) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
	}
	
	/** Builds MainActivity with the manifest's theme, which Robolectric does not read. */
	ActivityController<MainActivity> start() {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		app.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		return app.setup();
	}
	
	static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
