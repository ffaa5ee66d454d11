/*
 * Checks what the sketch takes from the tablet itself: the compass heading from accelerometer and
 * magnetometer readings, the dropping of low-accuracy readings, and the header's clock, battery
 * text and colour band.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class TabletTest extends AppFixture {
	
	/**
	 * The heading when the tablet's top faces east, since lieFlat(-1, 0) puts magnetic north along
	 * −x.
	 */
	static final float EAST = (float) Math.PI / 2;
	
	@Test
	public void compassEasesTowardsTheTabletHeading() {
		start(Tablet.PERMISSIONS);
		Tablet.run(100);
		tablet.lieFlat(-1, 0);
		assertEquals(0.05f * EAST, sketch.azimuth, 1e-3);
		// Each reading moves the azimuth 5% of the remaining way, so 200 more leave 0.95^200 ≈
		// 3.5e-5 of π/2, well inside 1e-3.
		for (int i = 0; i < 200; i++)
			tablet.lieFlat(-1, 0);
		assertEquals(EAST, sketch.azimuth, 1e-3);
		assertEquals(0, sketch.pitch, 1e-3);
		assertEquals(0, sketch.roll, 1e-3);
	}
	
	@Test
	public void lowAccuracyReadingsAreDropped() {
		start(Tablet.PERMISSIONS);
		Tablet.run(100);
		tablet.read(tablet.accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, 0, 0, 9.81f);
		tablet.read(tablet.magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW, -20, 0, -40);
		assertEquals(0, sketch.azimuth, 0);
		// The low magnetometer reading was dropped, so a medium accelerometer reading alone is not
		// yet enough to move the azimuth.
		tablet.read(tablet.accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0, 0, 9.81f);
		assertEquals(0, sketch.azimuth, 0);
		tablet.read(tablet.magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, -20, 0, -40);
		assertEquals(0.05f * EAST, sketch.azimuth, 1e-3);
	}
	
	@Test
	public void headerShowsClockBatteryAndSensor() {
		tablet.battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		start(Tablet.PERMISSIONS);
		String screen = screen();
		assertTrue(screen, screen.matches("(?s).*\\n\\d\\d:\\d\\d:\\d\\d\\n.*"));
		assertTrue(screen.contains("\nBattery 80%\n"));
		assertTrue(screen.contains("\nULTRASONIC\n"));
		tablet.battery(39, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(screen().contains("\nCharging 39%\n"));
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void batteryBandIsGreenFrom75OrangeFrom40RedBelow() {
		start(Tablet.PERMISSIONS);
		// Each threshold is tested on both sides: 75 and 74, 40 and 39.
		int[][] bands = { { 75, Color.rgb(0, 255, 0) }, { 74, Color.rgb(255, 100, 0) }, { 40, Color.rgb(255, 100, 0) }, { 39, Color.rgb(255, 0, 0) } };
		for (int[] band : bands) {
			tablet.battery(band[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
			Tablet.run(16);
			// (565, 34) is a layout point inside the band, and pixel needs the native graphics
			// mode set above.
			assertEquals("level " + band[0], band[1], pixel(565, 34));
		}
	}
}
