package info.belvilor.BelviLor_ULTRA_Align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;

public class SensorLinkTest extends AppFixture {
	
	@Test
	public void scanFindsTheFirstUltrasonicAndKeepsItsAddress() {
		start(Tablet.PERMISSIONS);
		Tablet.run(1000);
		assertTrue(screen().contains("SEARCHING ULTRASONIC"));
		sensor = new UltrasonicSensor();
		// 150 ms covers at least one advertising round, in which the headset is reported first;
		// the test expects it to be listed but not chosen.
		Tablet.run(150);
		assertFalse(sketch.bleUart.isScanning());
		assertEquals(UltrasonicSensor.ADDRESS, sketch.BLEadr);
		assertTrue(sketch.deviceListText.contains("[HEADSET 12]"));
		assertTrue(sketch.deviceListText.contains("[" + UltrasonicSensor.NAME + "]"));
	}
	
	@Test
	public void connectsToTheKeptAddressAndWritesOneToRxOnce() {
		sensor = new UltrasonicSensor();
		start(Tablet.PERMISSIONS);
		// Waits in 16 ms frames until the app asks for a link, so the times that follow count from
		// that request.
		while (sensor.connections.isEmpty())
			Tablet.run(16);
		assertTrue(screen().contains("CONNECTING\nULTRASONIC\n"));
		Tablet.run(500);
		assertTrue(printed().contains("MTU successfully changed to 517"));
		assertTrue(printed().contains("bleUARTConnected()"));
		assertTrue(screen().contains("ULTRASONIC CONNECTED"));
		Tablet.run(3000);
		assertEquals(Arrays.asList("RX 01"), sensor.writes);
	}
	
	@Test
	public void silentSensorGetsTwoRetriesTenSecondsApartThenAFreshScanWithAutoConnect() {
		sensor = new UltrasonicSensor();
		sensor.silent = true;
		start(Tablet.PERMISSIONS);
		while (sensor.connections.isEmpty())
			Tablet.run(16);
		// 9900 ms and then 200 ms bracket the first retry at about ten seconds after the request;
		// the second retry is bracketed the same way at about twenty.
		Tablet.run(9900);
		assertFalse(printed().contains("BGcnt = 1"));
		Tablet.run(200);
		assertTrue(printed().contains("BGcnt = 1"));
		Tablet.run(9800);
		assertFalse(printed().contains("BGcnt = 2"));
		assertFalse(sketch.BGconnect);
		Tablet.run(200);
		assertTrue(printed().contains("BGcnt = 2\nBGconnect = true"));
		Tablet.run(16);
		assertTrue(sketch.bleUart.isScanning());
	}
	
	@Test
	public void failedConnectStatusIsADisconnectAndTheRetryConnects() {
		sensor = new UltrasonicSensor();
		// The first link is answered with status 133 after 200 ms, so 500 ms is enough to see it
		// treated as a disconnect.
		sensor.failures = 1;
		start(Tablet.PERMISSIONS);
		while (sensor.connections.isEmpty())
			Tablet.run(16);
		Tablet.run(500);
		assertFalse(sketch.bleUart.isConnected());
		assertTrue(printed().contains("bleUARTDisconnected() 1"));
		Tablet.run(10000);
		assertTrue(sketch.bleUart.isConnected());
		// Only the retried, successful link writes, so RX 01 appears once.
		assertEquals(Arrays.asList("RX 01"), sensor.writes);
	}
	
	@Test
	public void lostLinkIsConnectedAgainToTheKeptAddress() {
		connect();
		sensor.drop();
		assertTrue(printed().contains("bleUARTDisconnected() 1"));
		assertTrue(shadowOf(sensor.connections.get(0)).isClosed());
		assertFalse(screen().contains("ULTRASONIC CONNECTED"));
		assertTrue(screen().contains("CONNECTING\nULTRASONIC\n"));
		Tablet.run(500);
		assertTrue(sketch.bleUart.isConnected());
		assertEquals(2, sensor.connections.size());
	}
}
