package info.belvilor.BelviLor_ULTRA_Align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WindTest extends AppFixture {
	
	/** Sends a frame with the given speed, direction and heading, then runs a frame. */
	void wind(float speed, int direction, int heading) {
		sensor.send(speed, direction, 80, 20, 0, 0, heading);
		Tablet.run(16);
	}
	
	@Test
	public void windFrameGivesSpeedDirectionAndSensorValues() {
		connect();
		// 5.27 m/s travels as 527 hundredths and is expected back rounded to 5.3. Battery 70
		// travels as 7 tens, temperature −5 travels as 95, and roll and pitch travel with 90
		// added.
		sensor.send(5.27f, 300, 70, -5, 10, -20, 45);
		Tablet.run(16);
		assertEquals(5.3f, sketch.WindSpeed2, 1e-6);
		assertEquals(300, sketch.WindDirection);
		assertEquals(70, sketch.battery);
		assertEquals(-5, sketch.Temp);
		assertEquals(10, sketch.Roll);
		assertEquals(-20, sketch.Pitch);
		assertEquals(45, sketch.compass);
		// 300 + 45 = 345, which is in quarter 4 and half 2, counting from 1.
		assertEquals(345, sketch.TrueWind);
		assertEquals(4, sketch.quart);
		assertEquals(2, sketch.half);
	}
	
	@Test
	public void trueWindWrapsOnlyAbove360WithItsQuarterAndHalf() {
		connect();
		wind(1, 90, 300);
		// 90 + 300 = 390 wraps to 30, while 90 + 270 = 360 is kept as 360, not 0.
		assertEquals(30, sketch.TrueWind);
		assertEquals(1, sketch.quart);
		assertEquals(1, sketch.half);
		wind(1, 90, 270);
		assertEquals(360, sketch.TrueWind);
		assertEquals(4, sketch.quart);
		assertEquals(2, sketch.half);
		wind(1, 91, 90);
		assertEquals(181, sketch.TrueWind);
		assertEquals(3, sketch.quart);
		assertEquals(2, sketch.half);
	}
	
	@Test
	public void messageOfAnotherLengthHidesTheWindPanels() {
		connect();
		wind(5.2f, 300, 0);
		assertTrue(screen().contains("Windspeed\n5.2\nm/s\nWinddirection\n300\u00ba\n"));
		// Nine bytes instead of ten; the panels are expected to disappear rather than show the
		// last values.
		sensor.send(new byte[9]);
		String screen = screen();
		assertFalse(screen.contains("Windspeed"));
		assertFalse(screen.contains("Winddirection"));
	}
	
	@Test
	public void alignmentAsksToRotateUntilTheSensorPointsNorth() {
		connect();
		wind(5.2f, 300, 45);
		String screen = screen();
		assertTrue(screen.contains("ROTATE ULTRASONIC TO ALIGN WITH NORTH\nULTRASONIC Compass= 045\u00ba\n"));
		assertFalse(screen.contains("Windspeed"));
		wind(5.2f, 300, 5);
		screen = screen();
		assertFalse(screen.contains("ROTATE ULTRASONIC"));
		assertTrue(screen.contains("Windspeed") && screen.contains("Winddirection"));
	}
	
	@Test
	public void alignmentHoldsFrom350To10() {
		connect();
		// Pairs of heading and expected alignment: the window closes at 10 and opens at 350, with
		// both ends included.
		int[][] headings = { { 10, 1 }, { 11, 0 }, { 349, 0 }, { 350, 1 }, { 0, 1 } };
		for (int[] heading : headings) {
			wind(1, 0, heading[0]);
			assertEquals("heading " + heading[0], heading[1] == 1, sketch.allign);
		}
	}
	
	@Test
	public void calibrationWritesRxThenRx3AndSavingWritesRx3ThenTheSingleOne() {
		connect();
		wind(5.2f, 300, 0);
		// (78, 921) is the calibrate button; one tap is expected to write 00 to RX and then 01 to
		// RX3.
		tap(78, 921);
		assertEquals(Arrays.asList("RX 01", "RX 00", "RX3 01"), sensor.writes);
		String screen = screen();
		assertTrue(screen.contains("SAVE\nCALIBRATION\nDATA\n"));
		assertTrue(screen.contains("ROTATE ULTRASONIC 3x\n"));
		tap(78, 921);
		Tablet.run(16);
		assertEquals(Arrays.asList("RX 01", "RX 00", "RX3 01", "RX3 00", "RX 01"), sensor.writes);
		assertTrue(screen().contains("Calibrate\nEcompass\n"));
	}
	
	@Test
	public void tapOutsideTheCalibrateButtonDoesNothing() {
		connect();
		// Points beside the button, far from it and just above it are expected to change nothing.
		tap(519, 921);
		tap(300, 500);
		tap(78, 840);
		Tablet.run(100);
		assertEquals(0, sketch.Ecomp);
		assertEquals(Arrays.asList("RX 01"), sensor.writes);
	}
}
