/*
 * Checks the app's start and lifecycle on the tablet. It covers a keep-on window at full
 * brightness, Bluetooth switched on and Wi-Fi switched off, and Bluetooth LE set up only after the
 * location grant. It also covers scanning, sensor listeners and the link stopping on leaving and
 * coming back on return, the classic Bluetooth server with its enable request, and the parsing of
 * an OSC message received over that server.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppFixture {
	
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	
	@Test
	public void startBringsUpTheSketchFullScreenAndInitialisesBleOnLocationGrant() {
		// Wi-Fi is on at this point so the test can see start switch it off.
		assertTrue(wifi.isWifiEnabled());
		start(Tablet.PERMISSIONS);
		Tablet.run(1000);
		WindowManager.LayoutParams window = app.get().getWindow().getAttributes();
		assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(1f, window.screenBrightness, 0);
		assertTrue(adapter.isEnabled());
		assertFalse(wifi.isWifiEnabled());
		assertEquals(sketch.displayWidth, sketch.width);
		assertEquals(sketch.displayHeight, sketch.height);
		assertTrue(printed().contains("Hooray! I can now read from the local file system!\nHooray! I can now write to the local file system!\nHooray! initLocation!"));
		assertTrue(sketch.bleUart.isInitialized());
		assertTrue(sketch.bleUart.isScanning());
	}
	
	@Test
	public void refusedLocationStartsNoScanAndShowsRefreshing() {
		// Storage permissions only; without ACCESS_FINE_LOCATION the test expects no Bluetooth LE
		// setup and no active scan.
		start(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Tablet.run(3000);
		assertTrue(printed().contains("Oh no! initLocation =("));
		assertFalse(sketch.bleUart.isInitialized());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
		assertTrue(screen().contains("REFRESHING"));
	}
	
	@Test
	public void wifiThatWasOffStaysOff() {
		// Wi-Fi is off before start, so the app is expected to leave it off even when it is
		// destroyed.
		wifi.setWifiEnabled(false);
		start(Tablet.PERMISSIONS);
		Tablet.run(100);
		app.pause().stop().destroy();
		assertFalse(wifi.isWifiEnabled());
	}
	
	@Test
	public void leavingStopsScanLinkServerAndCompassAndComingBackResumes() {
		start(Tablet.PERMISSIONS);
		Tablet.run(1000);
		assertTrue(sketch.bleUart.isScanning());
		app.pause();
		assertFalse(sketch.bleUart.isScanning());
		// Pausing is expected to turn Wi-Fi back on while the app is away.
		assertTrue(wifi.isWifiEnabled());
		assertFalse(shadowOf(tablet.sensors).hasListener(sketch.listener));
		app.resume();
		assertTrue(shadowOf(tablet.sensors).hasListener(sketch.listener, tablet.accelerometer));
		assertTrue(shadowOf(tablet.sensors).hasListener(sketch.listener, tablet.magnetometer));
		
		// The sensor appears only after resume, so this connection comes from the resumed scan.
		sensor = new UltrasonicSensor();
		Tablet.run(1000);
		assertTrue(sketch.bleUart.isConnected());
		sketch.StartBT();
		app.pause().stop();
		assertFalse(sketch.bleUart.isConnected());
		assertFalse(sketch.bt.isStarted());
		app.restart().start().resume();
		// 6000 ms gives the restarted app time to scan and connect again.
		Tablet.run(6000);
		assertTrue(sketch.bleUart.isConnected());
		app.pause().stop().destroy();
		assertTrue(printed().contains("onPause\n") && printed().contains("onStop\n") && printed().contains("onDestroy\n"));
	}
	
	@Test
	public void classicBluetoothServerRunsAndReportsAndEnableRequestReachesIt() {
		start(Tablet.PERMISSIONS);
		Tablet.run(1000);
		sketch.StartBT();
		assertTrue(sketch.getBluetoothInformation().startsWith("Server Running: true\n"));
		sketch.StopBT();
		assertTrue(sketch.getBluetoothInformation().startsWith("Server Running: false\n"));
		
		adapter.disable();
		sketch.StartBT();
		ShadowActivity.IntentForResult request = shadowOf(app.get()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertFalse(sketch.bt.isStarted());
		adapter.enable();
		// The result arrives after the adapter is on, as when the user accepts, and
		// KetaiBluetooth.onActivityResult answers RESULT_OK by calling start again.
		shadowOf(app.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(sketch.bt.isStarted());
	}
	
	@Test
	public void oscConnectMessageIsParsedOnlyWhenNotConfiguring() {
		start(Tablet.PERMISSIONS);
		// Builds an OSC message of 20 bytes: the address /Connect/ padded with three NULs to 12,
		// the type tag ,i padded to 4, then the int 7 in 4 big-endian bytes.
		byte[] message = ByteBuffer.allocate(20).put("/Connect/\0\0\0,i\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(7).array();
		sketch.onBluetoothDataEvent("phone", message);
		// The first message is expected to leave ConVal at 0 because isConfiguring is still set
		// after start.
		assertEquals(0, sketch.ConVal);
		sketch.isConfiguring = false;
		sketch.onBluetoothDataEvent("phone", message);
		assertEquals(7, sketch.ConVal);
	}
}
