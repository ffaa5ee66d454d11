/*
 * Connects over Bluetooth LE to a device whose advertised name contains "ULTRASONIC", decodes its
 * 10-character notification packets into wind speed, wind direction, compass heading, battery,
 * temperature, roll and pitch, and draws a compass dial that guides the user to turn the device
 * toward north. Each frame, draw() runs the ConnectBLE scan-and-connect sequence and the
 * calibration sequence through shared flags (BLE, BleOn, Foundadr, BGconCount, BGcnt, Ecomp,
 * Calcomp). BleUART fills a device map from scan results, and its BleUARTGatt callback moves
 * through CONNECTING, CONFIGURING and READY. Events reach the sketch through public methods looked
 * up by name. The phone's own heading comes from a smoothed accelerometer and magnetometer
 * listener, and bleUart.init() runs only once fine location permission is granted.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ketai.net.KetaiOSCMessage;
import ketai.net.bluetooth.KetaiBluetooth;
import ketai.ui.KetaiList;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Processing sketch whose fields are state shared by draw(), the touch handler, the Android
 * lifecycle callbacks and the Bluetooth callbacks, which call back into it through reflection.
 */
public class AMpaDULTRASONICalign extends PApplet {
	
	// Align ULTRASONIC to North.
	// Align ULTRASONIC to the Apparent Wind Direction indicator
	
	// --- orientation sensor for determine ECompass ---
	Context context;
	/**
	 * Accelerometer and magnetometer readings are fused by SensorListener into azimuth, pitch and
	 * roll, and draw() uses azimuth to turn the outer dial.
	 */
	SensorManager manager; // For SW Compass
	SensorListener listener; // For SW Compass
	Sensor accelerometer; // For SW Compass
	Sensor magnetometer; // For SW Compass
	/**
	 * In radians, within plus or minus pi, as returned by SensorManager.getOrientation, and eased
	 * toward each new reading rather than set to it.
	 */
	float azimuth; // For SW Compass
	float pitch; // For SW Compass
	float roll; // For SW Compass
	/**
	 * Each sensor update moves the value 5% of the remaining gap. Example: azimuth 0 with a steady
	 * reading of 1.0 rad gives 0.05 after one update and 0.0975 after two.
	 */
	float easing = 0.05f; // For SW Compass
	
	// Bluetooth Low Energy
	BleUART bleUart;
	
	// Tablet Battery
	int level = 0;
	/**
	 * Filled by mBatInfoReceiver from the sticky battery broadcast; a missing int extra reads as
	 * 0.
	 */
	int voltage;
	String tech;
	int temp;
	/**
	 * Raw BatteryManager status; draw() shows "Charging" when it equals 2, which is
	 * BATTERY_STATUS_CHARGING.
	 */
	int charging;
	
	// graphical elements
	float SCaLE = 1;
	/**
	 * The layout is drawn on a virtual 600 by 1000 canvas. setup() sets SCaLE and the scaled
	 * canvas size DispWc by DispHc, and draw() centres that canvas in the display.
	 */
	float DispW, DispH, DispWc, DispHc, DispR = 0.5f;
	
	/**
	 * Centre and radius of the dial in canvas units. draw() translates to this centre before
	 * drawing the dial and back afterwards.
	 */
	float cx = 300, cy = 550;
	float radius = 250;
	
	PFont f;
	
	// Variables
	int compass, Temp, Roll, Pitch, quart, half;
	/**
	 * Twelve labels 30 degrees apart, placed around the dial one twelfth of a turn each.
	 */
	int[] Grd = { 0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 330 };
	/**
	 * Device battery in percent: the fifth packet byte times 10.
	 */
	int battery;
	int batteryULTRA;
	/**
	 * True while the device compass is within 10 degrees of north. It is recomputed at the end of
	 * each draw() while connected and not calibrating, and it picks which dial is drawn.
	 */
	boolean allign = false;
	int allignStat = 0;
	
	// Variables for BLE
	int CONNECT_LIST = 0;
	int DISCONNECT_LIST = 1;
	int listState = CONNECT_LIST;
	/**
	 * Raw bytes of the latest Tx notification, written on the GATT callback thread just before
	 * bleUARTMessageReceived is invoked.
	 */
	byte[] data;
	byte[] dataADA;
	String info_2 = "";
	ArrayList<String> devicesDiscovered = new ArrayList<String>();
	/**
	 * While true, onBluetoothDataEvent returns without parsing anything.
	 */
	boolean isConfiguring = true;
	/**
	 * Screen-pixel offset of the letterboxed canvas, set in draw() so mousePressed can turn canvas
	 * coordinates into touch coordinates.
	 */
	int mX, mY;
	float WhRs;
	float theta;
	
	/**
	 * Set by onCharacteristicChanged on every Tx notification.
	 */
	boolean dataReceived = false;
	
	/**
	 * Text describing the last ConnectBLE step taken.
	 */
	String BleMess;
	
	/**
	 * Full screen with the 2D OpenGL renderer; the virtual canvas is scaled into it in draw().
	 */
	public void settings() {
		fullScreen("processing.opengl.PGraphics2D");
	}
	
	/**
	 * Fits the 600 by 1000 canvas to a portrait display, registers the orientation sensors, and
	 * asks for the permissions whose callbacks start BLE.
	 */
	public void setup() {
		orientation(PORTRAIT);
		
		DispW = displayWidth;
		DispH = displayHeight;
		
		// Only a portrait display sets the scale. Otherwise SCaLE keeps its value of 1 and DispWc
		// and DispHc stay 0.
		if (DispW < DispH) {
			DispR = DispW / DispH;
			// A display wider than 0.6 of its height is limited by its height. Example: 1200 by
			// 1920 gives a ratio of 0.625, so SCaLE is 1.92, the canvas is 1152 by 1920, and
			// draw() adds a 24-pixel side margin.
			if (DispR > 0.6f) {
				SCaLE = DispH / 1000;
				DispWc = SCaLE * 600;
				DispHc = SCaLE * 1000;
			} else {
				// A narrower display is limited by its width. Example: 1080 by 1920 gives SCaLE
				// 1.8 and a 1080 by 1800 canvas, so draw() shifts it down by 60 pixels.
				SCaLE = DispW / 600;
				DispWc = SCaLE * 600;
				DispHc = SCaLE * 1000;
			}
		}
		// A single large font is created once, and textFont picks the size at each use.
		f = createFont("Arial", 200, true);
		
		// orientation sensor
		context = getContext();
		listener = new SensorListener();
		manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		manager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
		
		// Dereferences bleUart, so onCreate must already have constructed it before setup runs.
		bleUart.setVerbose(true);
		
		// Processing calls back the method with the given name, passing whether the permission was
		// granted. Only initLocation does real work.
		requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "initRead");
		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, "initWrite");
		requestPermission(permissionFineLocation, "initLocation");
	}
	
	static final String permissionFineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
	
	/**
	 * Location permission is needed before BLE scanning. bleUart.init() is called only here, and
	 * until it runs startScanning returns at once because isInit is false.
	 */
	public void initLocation(boolean granted) {
		if (granted) {
			println("Hooray! initLocation!");
			bleUart.init();
		} else {
			println("Oh no! initLocation =(");
		}
	}
	
	public void initRead(boolean granted) {
		if (granted) {
			println("Hooray! I can now read from the local file system!");
		} else {
			println("Oh no! I was not granted read from the local file =(");
		}
	}
	
	public void initWrite(boolean granted) {
		if (granted) {
			println("Hooray! I can now write to the local file system!");
		} else {
			println("Oh no! I was not granted write permission =(");
		}
	}
	
	// --- orientation sensor listener for ECompass ---
	class SensorListener implements SensorEventListener {
		
		/**
		 * gravity and geomagnetic hold the last reading of each sensor, so an event from either
		 * one recomputes the orientation from both.
		 */
		float[] gravity = new float[3];
		float[] geomagnetic = new float[3];
		float[] I = new float[16];
		float[] R = new float[16];
		float[] orientation = new float[3];
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		public void onSensorChanged(SensorEvent event) {
			// Readings flagged with low accuracy are dropped entirely, so neither vector nor the
			// angles change.
			if (event.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
					arrayCopy(event.values, geomagnetic);
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
					arrayCopy(event.values, gravity);
				// getRotationMatrix returns false when the two vectors give no usable frame, for
				// example while gravity is still all zeros before the first accelerometer event.
				// The angles are left unchanged in that case.
				if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
					// Orientation is azimuth, pitch, roll in radians. Each angle is then eased
					// toward its new value by the easing factor.
					SensorManager.getOrientation(R, orientation);
					// readings are in radians. +/- 180degrees
					azimuth += easing * (orientation[0] - azimuth);
					pitch += easing * (orientation[1] - pitch);
					roll += easing * (orientation[2] - roll);
				}
			}
		}
	}
	
	// Configure Wifi 
	WifiManager wifi;
	boolean wifiStat = false;
	
	// Configure KetaiBluetooth 
	KetaiBluetooth bt;
	boolean startBT = false;
	/**
	 * Set to 2 each time ConnectBLE decodes a packet.
	 */
	int SendState = 0;
	/**
	 * Used by ConnectBLE to switch the adapter off and on before the first scan, and by onCreate
	 * to turn it on.
	 */
	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	String appText = "";
	String deviceListText = "";
	String messageSent = "";
	String messageReceived = "";
	String devAdr = "";
	boolean FoundDev = false;
	boolean StartCon = true;
	
	KetaiList klist;
	
	String ADAmess, UIText;
	
	// variables for UI display
	
	float WndSp, WndSpLim, WndVf, WndHsv, WndLsv, WndSpsv;
	float WindSpeed, WindSpeed2, WndDir, WndNu;
	int TrueWind = 0, WndLim = 70, WindDirection, ConVal;
	float[] WndX;
	float[] WndY;
	float MaxWndSaving;
	float MaxWndSavingBefore;
	float MaxWndSavingAfter;
	float MaxWndSavingA;
	float MaxWndSavingA1;
	float MaxWndSavingA2;
	float MaxWndSavingA3;
	float MaxWndSavingA4;
	float MaxWndSavingA5;
	float MaxWndSavingB1;
	float MaxWndSavingB2;
	float MaxWndSavingB3;
	float MaxWndSavingB4;
	float MaxWndSavingB5;
	int MaxGrdSaving;
	int MaxGrdSavingBefore;
	int MaxGrdSavingAfter;
	int MaxGrdSavingA;
	int MaxGrdSavingA1;
	int MaxGrdSavingA2;
	int MaxGrdSavingA3;
	int MaxGrdSavingA4;
	int MaxGrdSavingA5;
	int MaxGrdSavingB1;
	int MaxGrdSavingB2;
	int MaxGrdSavingB3;
	int MaxGrdSavingB4;
	int MaxGrdSavingB5;
	int OAT, WindSpeedraw, MaxWnd = 70, CntDwnMW = 0, CntDwnWD = 0;
	float WindSpeedSav;
	int WindDirectionSav, WindDirectionS1, WindDirectionS2, WindDirectionS3, WindDirectionS4, WindDirectionS5;
	float WindSpeedS1, WindSpeedS2, WindSpeedS3, WindSpeedS4, WindSpeedS5;
	float[] WndMax15Afl;
	float[] WndMax30Bfl;
	int[] WndGrd;
	int[] WndGrdMax15Bfl;
	int[] WndGrdMax30Afl;
	int[] WndGrdTab11;
	int[] WndGrdTab2;
	int[] WndGrdTab3;
	int[] WndGrdTab4;
	int[] WndGrdTab41;
	int[] WndGrdTab22;
	int[] WndGrdTab33;
	int[] WndGrdTab44;
	int[] WndGrdTab111;
	int[] WndGrdTab222;
	boolean MaxWnd1 = true, MaxGrd1 = true;
	boolean MaxWnd2 = true, MaxGrd2 = true;
	boolean MaxWnd3 = true, MaxGrd3 = true;
	boolean MaxWnd4 = true, MaxGrd4 = true;
	boolean MaxWnd5 = true, MaxGrd5 = true;
	
	String WdSpd = "";
	String WdDir = "";
	
	/**
	 * dataBool is true when the last notification string had 10 characters, the packet size
	 * ConnectBLE decodes. dataBoolADA is the same test for 12 characters.
	 */
	boolean dataBool = false;
	boolean dataBoolADA = false;
	
	boolean StartTr = false, StopTr = false, BGconfirst = false, BGconnect = false, TRsetR = false;
	
	long TbleConn;
	/**
	 * Foundadr becomes true once a scanned device name contains ULTRASONIC, and BLEadr keeps its
	 * address for connecting and reconnecting.
	 */
	boolean Foundadr = false, ConULTRA = false, BLEon = false;
	String BLEadr;
	
	/**
	 * BGconCount: 0 means the first connect is still to be issued, 1 means it was issued, 2 means
	 * the retry timer is running. BGcnt counts the timed retries.
	 */
	byte BGconCount = 0, BGcnt = 0;
	
	/**
	 * While false and connected, draw() writes byte 1 to the first characteristic once and then
	 * sets it to true.
	 */
	boolean Calcomp = true;
	/**
	 * Calibration stage: 0 idle, 1 start requested by a tap, 2 calibrating, 3 save requested by a
	 * tap.
	 */
	byte Ecomp = 0;
	
	boolean ConADA = false;
	
	byte screen = 1;
	
	/**
	 * Runs each frame. It draws the dial matching the alignment and connection state, the header
	 * and panels, advances ConnectBLE, and moves the calibration state along.
	 */
	public void draw() {
		
		// If the scaled canvas spans the full display width, the spare space is vertical, so it is
		// centred vertically; otherwise it is centred horizontally. The offset is applied before
		// scale(), so it is in screen pixels, and mX and mY keep it for touch tests.
		if (DispWc == DispW) {
			translate(0, parseInt((DispH - DispHc) / 2));
			mX = 0;
			mY = parseInt((DispH - DispHc) / 2);
		} else {
			translate(parseInt((DispW - DispWc) / 2), 0);
			mX = parseInt((DispW - DispWc) / 2);
			mY = 0;
		}
		
		scale(SCaLE);
		background(0);
		fill(255);
		
		// From here until the matching translate back, the dial centre is the origin.
		translate(cx, cy);
		
		// Aligned view: an outer label ring turned by the phone heading, a fixed yellow ring, the
		// device compass tick and the wind direction arrow.
		if (allign && bleUart.isConnected() && Ecomp == 0) {
			
			// compass
			noFill();
			stroke(255, 255, 0);
			ellipse(0, 0, 500, 500);
			
			// Each label advances pos by 20 plus 110.899704, which is 130.899704. Divided by the
			// radius of 250, that is about 0.5236 rad, one twelfth of 2 pi. Starting at -20 puts
			// the first label at 0.
			float pos = -20;
			fill(0);
			textFont(f, 40);
			textAlign(CENTER, CENTER);
			for (int i = 0; i < Grd.length; i++) {
				pos += 20;
				
				// -PI/2 is the top of the screen because y points down. Subtracting azimuth turns
				// the ring against the phone's heading, so label 0 stays toward magnetic north.
				theta = -azimuth - (PI / 2) + pos / 250;
				
				pushMatrix();
				
				// Moves to radius 230 on the label's angle, then rotates by theta plus a quarter
				// turn so the text lies along the circle and reads upright at the top.
				translate(230 * cos(theta), 230 * sin(theta));
				rotate(theta);
				fill(0, 100);
				
				rotate(HALF_PI);
				fill(255);
				textFont(f, 30);
				textAlign(CENTER, CENTER);
				text(nf(Grd[i], 0, 0), 0, 0);
				
				popMatrix();
				// rest of one twelfth of the circle
				pos += 110.899704f;
			}
			
			// pos is not reset. After twelve steps it has moved 12 × 130.899704 ≈ 1570.8, which is
			// exactly 2 pi once divided by 250, so the fixed ring also starts its label 0 at the
			// top.
			for (int i = 0; i < Grd.length; i++) {
				pos += 20;
				theta = 3 * PI / 2 + pos / 250;
				
				pushMatrix();
				
				// The fixed ring sits at radius 275, outside the rotating one, and ignores
				// azimuth.
				translate(275 * cos(theta), 275 * sin(theta));
				
				rotate(theta);
				
				rotate(HALF_PI);
				
				fill(255, 255, 0);
				textFont(f, 25);
				textAlign(CENTER, CENTER);
				text(nf(Grd[i], 0, 0), 0, 0);
				
				popMatrix();
				
				pos += 110.899704f;
				
			}
			
			// Rotating by compass minus pi turns the +y line so that compass 0 points to the top.
			// Example: compass 90 places the tick on the right. The opposite rotate undoes it for
			// the arrow.
			rotate(radians(compass) - PI);
			stroke(255, 0, 0);
			strokeWeight(2);
			line(0, radius, 0, radius + 50);
			strokeWeight(1);
			rotate(-(radians(compass) - PI));
			
			// The arrow angle uses the same minus pi, so WindDirection 0 points up, and it
			// subtracts azimuth to turn with the label ring.
			pushMatrix();
			// Draw arrow //
			rotate(radians(WindDirection) - PI - azimuth);
			
			// The arrow head is five stacked trapezoids, alternating red and white, each h/5 tall,
			// tapering from 100 wide at the centre to 50 at the tip, drawn toward negative y. The
			// white shaft runs the other way to h.
			float h = radius;
			
			stroke(255);
			line(0, 0, 0, h);
			
			stroke(0);
			fill(192, 0, 0);
			beginShape();
			vertex(-50, 0);
			vertex(50, 0);
			vertex(45, -h / 5);
			vertex(-45, -h / 5);
			vertex(-50, 0);
			endShape();
			
			fill(255);
			beginShape();
			vertex(-45, -h / 5);
			vertex(45, -h / 5);
			vertex(40, -h / 5 * 2);
			vertex(-40, -h / 5 * 2);
			vertex(-45, -h / 5);
			endShape();
			
			fill(192, 0, 0);
			beginShape();
			vertex(-40, -h / 5 * 2);
			vertex(40, -h / 5 * 2);
			vertex(35, -h / 5 * 3);
			vertex(-35, -h / 5 * 3);
			vertex(-40, -h / 5 * 2);
			endShape();
			
			fill(255);
			beginShape();
			vertex(-35, -h / 5 * 3);
			vertex(35, -h / 5 * 3);
			vertex(30, -h / 5 * 4);
			vertex(-30, -h / 5 * 4);
			vertex(-35, -h / 5 * 3);
			endShape();
			
			fill(192, 0, 0);
			beginShape();
			vertex(-30, -h / 5 * 4);
			vertex(30, -h / 5 * 4);
			vertex(25, -h);
			vertex(-25, -h);
			vertex(-30, -h / 5 * 4);
			endShape();
			
			popMatrix();
			
		} else if (!allign && bleUart.isConnected()) {
			
			// North-alignment view: the fixed label ring, inner discs, a grey block turned by
			// compass+80 degrees and a green needle at the device compass heading.
			background(0);
			fill(255);
			
			stroke(255, 255, 0);
			ellipse(0, 0, 500, 500);
			
			// Same spacing as the aligned view but with a fixed base of 3 pi/2, the top, so the
			// labels do not turn with the phone.
			float add2 = -20; // start offset
			
			// numbers for northing
			for (int i = 0; i < Grd.length; i++) {
				add2 += 20;
				theta = 3 * PI / 2 + add2 / 250;
				
				pushMatrix();
				
				translate(230 * cos(theta), 230 * sin(theta));
				rotate(theta);
				
				rotate(HALF_PI);
				fill(0);
				textFont(f, 30);
				textAlign(CENTER, CENTER);
				text(nf(Grd[i], 0, 0), 0, 0);
				
				popMatrix();
				
				add2 += 110.899704f;
				
				fill(60);
				ellipse(0, 0, 300, 300);
				
				fill(0);
				ellipse(0, 0, 250, 250);
				
				// Each rotate is paired with its inverse or a push/pop, so the loop leaves the
				// transform as it found it for the next label.
				rotate(radians(compass + 80) - PI);
				
				fill(40);
				rect(-90, -60, 180, 120);
				
				rotate(-(radians(compass + 80) - PI));
				
				pushMatrix();
				
				rotate(radians(compass) - PI);
				strokeWeight(8);
				stroke(0);
				line(0, 125, 0, 150);
				
				strokeWeight(4);
				stroke(0, 255, 0);
				line(0, 150, 0, radius);
				
				strokeWeight(1);
				stroke(0);
				
				popMatrix();
				
			}
			
		} else {
			
			// Not connected: only the rotating ring, turned by the phone heading, is shown behind
			// the status text.
			noFill();
			stroke(255, 255, 0);
			ellipse(0, 0, 500, 500);
			
			float pos = -20;
			
			for (int i = 0; i < Grd.length; i++) {
				pos += 20;
				
				theta = -azimuth - (PI / 2) + pos / 250;
				
				pushMatrix();
				
				translate(230 * cos(theta), 230 * sin(theta));
				rotate(theta);
				fill(0, 100);
				
				rotate(HALF_PI);
				fill(255);
				textFont(f, 30);
				textAlign(CENTER, CENTER);
				text(nf(Grd[i], 0, 0), 0, 0);
				
				popMatrix();
				pos += 110.899704f;
			}
		}
		
		// Returns to the canvas origin for the header box, clock and battery indicator.
		translate(-cx, -cy);
		
		noFill();
		strokeWeight(1);
		stroke(255, 255, 0);
		rect(10, 10, 580, 150);
		
		ellipse(265, 80, 80, 80);
		
		fill(255, 255, 0);
		
		ellipse(265, 80, 5, 5);
		line(250, 35, 250, 125);
		line(215, 91, 315, 91);
		
		textAlign(CENTER, CENTER);
		textFont(f, 11);
		text("NORDA", 273, 101);
		
		fill(255);
		textFont(f, 30);
		
		textAlign(LEFT, TOP);
		// Device local time, each part padded to two digits, for example 09:05:03.
		text(nf(hour(), 2) + ":" + nf(minute(), 2) + ":" + nf(second(), 2), 50, 70);
		
		textFont(f, 20);
		
		// Tablet battery colour: 75 and above green, 40 to 74 orange, below 40 red.
		if (level >= 75) {
			stroke(0, 255, 0);
			fill(0, 255, 0);
			
		} else if (level >= 40 && level < 75) {
			stroke(255, 100, 0);
			fill(255, 100, 0);
			
		} else if (level < 40) {
			stroke(255, 0, 0);
			fill(255, 0, 0);
			
		}
		
		rect(555, 24, 20, 20);
		
		fill(255);
		textAlign(RIGHT, CENTER);
		
		if (charging == 2) {
			text("Charging " + level + "%", 545, 34);
		} else {
			text("Battery " + level + "%", 545, 34);
		}
		
		// On the first frame after launch, unless onStart has already done it, this sets the same
		// start flags as onStart: connection handling on, an adapter reset pending, and the start
		// byte due once connected.
		if (BLE == 0) {
			BLE = 1;
			ConULTRA = true;
			Calcomp = false;
			BleOn = 2;
		}
		
		// While not connected, the status text shows which of idle, scanning or connecting BleUART
		// is in.
		if (!bleUart.isConnected()) {
			if (!bleUart.isScanning() && !bleUart.isConnecting()) {
				textAlign(CENTER, CENTER);
				textFont(f, 30);
				fill(255, 255, 0);
				text("REFRESHING", 300, 500);
			}
			if (bleUart.isScanning() && !bleUart.isConnecting()) {
				// Set the text alignment to CENTER
				textAlign(CENTER, CENTER);
				textFont(f, 30);
				fill(255, 255, 0);
				text("SEARCHING ULTRASONIC", 300, 500);
			}
			if (!bleUart.isScanning() && bleUart.isConnecting()) {
				textAlign(CENTER, CENTER);
				textFont(f, 30);
				fill(255, 255, 0);
				text("CONNECTING\nULTRASONIC", 300, 500);
			}
		}
		
		if (BLE == 1) {
			textFont(f, 20);
			
			if (!bleUart.isConnected()) {
				fill(255);
				textAlign(RIGHT, CENTER);
				text("ULTRASONIC", 545, 126);
				fill(255);
				noFill();
			}
			
			if (bleUart.isConnected()) {
				fill(255);
				textAlign(RIGHT, CENTER);
				text("ULTRASONIC CONNECTED", 545, 126);
				fill(0, 0, 255);
			}
			
		}
		
		stroke(0, 0, 255);
		rect(555, 116, 20, 20);
		
		// Bottom panel while connected. The left box is the calibrate button, and its label
		// follows Ecomp: "Calibrate" when idle, "SAVE" once a calibration is under way.
		if (bleUart.isConnected()) {
			
			fill(0, 80, 0);
			stroke(255, 255, 0);
			rect(10, 853, 137, 137);
			if (Ecomp == 0) {
				textAlign(CENTER, CENTER);
				textFont(f, 20);
				fill(255, 255, 0);
				text("Calibrate\nEcompass", 10, 853, 137, 137);
			} else {
				textAlign(CENTER, CENTER);
				textFont(f, 20);
				fill(255);
				text("SAVE\nCALIBRATION\nDATA", 10, 853, 137, 137);
			}
			
			stroke(255, 255, 0);
			fill(0, 80, 0);
			rect(157, 853, 284, 137);
			fill(255, 255, 0);
			textFont(f, 20);
			textAlign(LEFT, TOP);
			text("BATTERY: \nEcompass: \nPITCH: \nROLL: \nOUTSIDE TEMP: ", 167, 863, 264, 117);
			fill(255);
			textFont(f, 20);
			textAlign(LEFT, TOP);
			// nf pads compass to three digits, so 7 shows as 007.
			text(str(battery) + "%" + "\n" + nf(compass, 3, 0) + "\u00ba" + "\n" + Pitch + "\u00ba" + "\n" + Roll + "\u00ba" + "\n" + Temp + "\u00ba", 360, 863, 110, 117);
			
			fill(0, 80, 0);
			rect(451, 853, 137, 137);
			fill(255);
		}
		
		// The wind boxes appear only in the aligned view and only while the last notification had
		// the 10-character packet length.
		if (allign && bleUart.isConnected()) {
			textAlign(LEFT, CENTER);
			if (dataBool && allign) {
				// windspeed
				stroke(255, 255, 0);
				fill(0, 80, 0);
				rect(10, 170, 137, 115);
				fill(255, 255, 0);
				textFont(f, 20);
				textAlign(CENTER, TOP);
				text("Windspeed", 10, 175, 137, 115);
				fill(255);
				textFont(f, 50);
				textAlign(CENTER, CENTER);
				text(nf(WindSpeed2, 0, 1), 10, 170, 137, 115);
				fill(255, 255, 0);
				textFont(f, 20);
				textAlign(RIGHT, BOTTOM);
				text("m/s", 10, 170, 132, 110);
				// wind direction
				stroke(255, 255, 0);
				fill(0, 80, 0);
				rect(451, 170, 137, 115);
				fill(255, 255, 0);
				textFont(f, 20);
				textAlign(CENTER, TOP);
				text("Winddirection", 451, 175, 137, 115);
				fill(255);
				textFont(f, 50);
				textAlign(CENTER, CENTER);
				text(nf(WindDirection, 3, 0) + "\u00ba", 451, 170, 137, 115);
				
			}
		}
		
		// Instructions for the north-alignment view. During calibration (Ecomp above 0) it asks
		// for three turns of the device instead.
		if (!allign && bleUart.isConnected()) {
			if (Ecomp > 0) {
				fill(255, 0, 0);
				textFont(f, 25);
				textAlign(CENTER, CENTER);
				text("ROTATE ULTRASONIC 3x", 0, 180, 600, 30);
				fill(255);
				text("ULTRASONIC Compass= " + nf(compass, 3, 0) + "\u00ba", 0, 230, 600, 30);
			} else {
				fill(255);
				textFont(f, 25);
				textAlign(CENTER, CENTER);
				text("ROTATE ULTRASONIC TO ALIGN WITH NORTH", 0, 180, 600, 30);
				text("ULTRASONIC Compass= " + nf(compass, 3, 0) + "\u00ba", 0, 230, 600, 30);
			}
		}
		
		// ConnectBLE is called once per frame, so each of its steps advances by at most one stage
		// per frame.
		if (BLE == 1)
			ConnectBLE();
		
		// Calcomp is set to true whatever sendMessage returns, so this start byte is tried once
		// per reset of Calcomp. sendMessage refuses the write when the link is not READY or a
		// previous write is still pending.
		if (Calcomp == false && bleUart.isConnected()) {
			bleUart.sendMessage(new byte[] { 1 });
			Calcomp = true;
		}
		// Calibration start. Byte 0 goes to the first characteristic and byte 1 to the third. The
		// 500 ms pause blocks the draw thread, giving onCharacteristicWrite time to clear
		// isGattBusy; otherwise the second write would be refused.
		if (Ecomp == 1) {
			allign = false;
			bleUart.sendMessage(new byte[] { 0 });
			delay(500);
			
			if (Calcomp) {
				bleUart.sendMessage3(new byte[] { 1 });
			}
			Ecomp = 2;
			
		}
		
		// Save step. Byte 0 goes to the third characteristic. Clearing Calcomp makes the next
		// frame send byte 1 on the first characteristic again, and Ecomp returns to idle.
		if (Ecomp == 3) {
			bleUart.sendMessage3(new byte[] { 0 });
			delay(500);
			Calcomp = false;
			Ecomp = 0;
		}
		
		// Aligned means a compass of 10 or less, or 350 or more. Example: 355 or 4 is aligned; 11
		// is not.
		if (bleUart.isConnected() && Ecomp == 0) {
			if (compass < 350 && compass > 10) {
				allign = false;
			} else {
				allign = true;
			}
		}
		
	}
	
	/**
	 * The calibrate button's canvas rectangle is mapped to screen pixels as canvas value × SCaLE
	 * plus the letterbox offset. Example: SCaLE 1.8 with mY 60 puts its top at 853 × 1.8 + 60 ≈
	 * 1595.
	 */
	public void mousePressed() {
		if (bleUart.isConnected()) {
			// calibrate / save calibration button
			if (overRect1(parseInt(10 * SCaLE + mX), parseInt(SCaLE * 853 + mY), parseInt(SCaLE * 137), parseInt(SCaLE * 137))) {
				if (Ecomp == 0) {
					Ecomp = 1;
				}
				if (Ecomp == 2) {
					Ecomp = 3;
				}
			}
			overRect2(parseInt(451 * SCaLE + mX), parseInt(SCaLE * 853 + mY), parseInt(SCaLE * 137), parseInt(SCaLE * 137));
		}
	}
	
	/**
	 * The hit box is SCaLE × 137 on each side from x and y. The width and height arguments are not
	 * part of the test.
	 */
	public boolean overRect1(int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + SCaLE * 137 && mouseY >= y && mouseY <= y + SCaLE * 137;
	}
	
	public boolean overRect2(int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + SCaLE * 137 && mouseY >= y && mouseY <= y + SCaLE * 137;
	}
	
	// for Config KetaiBluetooth
	public String getBluetoothInformation() {
		// Builds a multi-line status text from the Ketai Bluetooth server state and its connected
		// device names.
		String msg = "Server Running: " + bt.isStarted() + "\n";
		msg += "Discovering: " + bt.isDiscovering() + "\n";
		msg += "Device Discoverable: " + bt.isDiscoverable() + "\n";
		msg += "\nConnected Devices: \n";
		for (String s : bt.getConnectedDeviceNames()) {
			msg += s + "\n";
		}
		
		return msg;
	}
	
	// for Config KetaiBluetooth
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands activity results to KetaiBluetooth unchanged.
		bt.onActivityResult(requestCode, resultCode, data);
	}
	
	// for Config KetaiBluetooth
	public void onBluetoothDataEvent(String who, byte[] data) {
		// Ketai classic Bluetooth data. Only an OSC message with address "/Connect/" and a single
		// int typetag updates ConVal; anything else is ignored.
		if (isConfiguring)
			return;
		
		KetaiOSCMessage m = new KetaiOSCMessage(data);
		
		if (m.isValid()) {
			if (m.checkAddrPattern("/Connect/") && m.checkTypetag("i")) {
				ConVal = m.get(0).intValue();
				
			}
		}
	}
	
	// BleUART callbacks, looked up by name
	public void bleUARTConnected() {
		// This and the following bleUART methods are found by exact name and parameter types in
		// BleUART.getParentCallbacks. Renaming one or changing its parameters leaves its Method
		// null, and that event is then skipped.
		println("bleUARTConnected()");
	}
	
	/**
	 * Called from handleScanResult for each named device seen, so the list text is rebuilt on
	 * every sighting.
	 */
	public void bleUARTDeviceDiscovered(String name, String address) {
		println("bleUARTDeviceDiscovered() <" + name + "> <" + address + ">");
		updateDeviceListText();
	}
	
	public void bleUARTDisconnected() {
		println("bleUARTDisconnected() 1");
	}
	
	/**
	 * Runs on the GATT callback thread with the Tx value decoded as a string. The length tested is
	 * that of the string, not of the byte array. Data takes the same array reference as data,
	 * which the callback set just before this call.
	 */
	public void bleUARTMessageReceived(String messageReceived) {
		this.messageReceived = messageReceived;
		if (messageReceived.length() == 10) {
			dataBool = true;
			Data = data;
		} else {
			dataBool = false;
		}
		if (messageReceived.length() == 12) {
			dataBoolADA = true;
			DataADA = dataADA;
		} else {
			dataBoolADA = false;
		}
	}
	
	public void bleUARTScanningFinished() {
		println("bleUARTScanningFinished()");
		updateDeviceListText();
	}
	
	/**
	 * Rebuilds the text from the current device map, which holds only named devices and is cleared
	 * at each new scan.
	 */
	public void updateDeviceListText() {
		deviceListText = "Device List --------";
		for (BLEDeviceSimple dev : bleUart.getDeviceList()) {
			deviceListText += "\n  [" + dev.getName() + "]\n  " + dev.getAddress();
		}
	}
	
	/**
	 * Advances the BLE link by one step per frame. The first call resets the adapter, then it
	 * scans until a name contains ULTRASONIC, then connects to that address. It retries twice at
	 * 10-second intervals, then disposes and starts over. Once connected it decodes each
	 * 10-character packet.
	 */
	public void ConnectBLE() {
		
		try {
			
			// reset the Bluetooth adapter before the first scan
			if (!bleUart.isConnecting() && BleOn == 2 && !Foundadr) {
				// Adapter reset before the first scan. disable and enable return before the
				// adapter has finished switching, so the 5-second delay, which freezes the draw
				// thread, lets it go fully off before it is enabled again. BleOn 1 stops this from
				// repeating.
				BleMess = "BLe resetting";
				bluetooth.disable();
				
				delay(5000);
				
				bluetooth.enable();
				BleOn = 1;
			} else if (bleUart.isConnected() == false) {
				// While not connected: RgB goes from 1 to 2, and a running classic Bluetooth
				// server (BT 2) is stopped and marked 3, so it can be started again once BLE is
				// connected.
				if (RgB == 1) {
					RgB = 2;
				}
				if (BT == 2) {
					StopBT();
					startBT = false;
					BT = 3;
				}
			}
			
			// BT 3 with a connection attempt in progress sets startBT, so StartBT runs on the
			// first connected frame.
			if (bleUart.isConnecting()) {
				if (BT == 3) {
					startBT = true;
				}
				
			} else if (bleUart.isConnected()) {
				BleMess = "Connected";
				BGconCount = 0;
				BGcnt = 0;
				
				if (startBT)
					StartBT();
				
				// Decoded only when the last notification had 10 characters. Each byte becomes two
				// hex digits, so it is read as 0 to 255, and 16-bit values are the high byte's
				// digits followed by the low byte's.
				if (dataBool) {
					
					// Example: bytes 0 = 0x5B and 1 = 0x01 give "015B", which is 347. So WindSpeed
					// is 347, WndSp is 3.47, WindSpeed2 is round(34.7)/10 = 3.5, and WindSpeedraw
					// is 34700.
					WindDirection = unhex(hex(Data[3]) + hex(Data[2]));
					battery = unhex(hex(Data[4])) * 10;
					WindSpeed = unhex(hex(Data[1]) + hex(Data[0]));
					WindSpeedraw = parseInt(WindSpeed * 100);
					WndSp = WindSpeed / 100;
					WindSpeed2 = round(WindSpeed / 10.0f) / 10.0f;
					// The device value is subtracted from 360, so 90 becomes 270 and 0 becomes
					// 360.
					compass = 360 - unhex(hex(Data[9]) + hex(Data[8]));
					
					// Offsets: temperature byte minus 100 (125 gives 25), roll and pitch bytes
					// minus 90 (90 gives 0).
					Temp = unhex(hex(Data[5])) - 100;
					Roll = unhex(hex(Data[6])) - 90;
					Pitch = unhex(hex(Data[7])) - 90;
					
					TrueWind = compass + WindDirection;
					
					// Sums above 360 wrap by subtracting 360. Example: compass 300 with direction
					// 100 gives 400, then 40, so quart 1 and half 1. A sum of exactly 360 stays
					// 360, which falls in quart 4 and half 2.
					if (TrueWind > 360) {
						TrueWind = compass - (360 - WindDirection);
					}
					// Quart
					if (TrueWind >= 0 && TrueWind <= 90) {
						quart = 1;
					} else if (TrueWind >= 91 && TrueWind <= 180) {
						quart = 2;
					} else if (TrueWind >= 181 && TrueWind <= 270) {
						quart = 3;
					} else if (TrueWind >= 271 && TrueWind <= 360) {
						quart = 4;
					}
					// Half
					if (TrueWind >= 0 && TrueWind <= 180) {
						half = 1;
					} else if (TrueWind >= 181 && TrueWind <= 360) {
						half = 2;
					}
					// for graph
					SendState = 2;
				}
				
			} else if (bleUart.isScanning()) {
				
				// get the first devices
				BleMess = "bleUart.isScanning()";
				// getDeviceList returns only named devices, so contains() never sees a null name.
				// The return skips the remaining steps for this frame.
				for (BLEDeviceSimple dev : bleUart.getDeviceList()) {
					
					if (dev.getName().contains("ULTRASONIC")) {
						// stop scanning
						bleUart.stopScanning();
						Foundadr = true;
						BGconfirst = true;
						// store address of device in case we get disconnected
						BLEadr = dev.getAddress();
						
						return;
					}
				}
				
			}
			
			// The frame after the first connectTo, the retry timer is started.
			if (BGconfirst && BGconCount == 1) {
				TbleConn = millis();
				BGconCount = 2;
			}
			
			// if disconnected and we haven't found BG adr yet
			if (!bleUart.isScanning() && !bleUart.isConnected() && !Foundadr) {
				// startScanning clears the map and schedules a stop. If nothing matches, the scan
				// ends on its timer and the next frame starts a new one.
				BleMess = "Start scanning";
				bleUart.startScanning();
			}
			
			// if disconnected but we found the adr, try to connect
			if (!bleUart.isScanning() && !bleUart.isConnected() && Foundadr) {
				// Until two retries have been made, the address is connected to once, then again
				// every 10 seconds while no attempt is in progress.
				if (BGcnt < 2) {
					if (BGconCount == 0) {
						println("BGconCount == 0");
						BleMess = "Connecting BLEadr";
						bleUart.connectTo(BLEadr);
						BGconCount = 1;
					}
					if (BGconCount == 2) {
						// TbleConn advances by 10000 even when a retry is skipped because a
						// connection is in progress. Example: a stamp at 5000 ms gives checks
						// after 15000 and 25000 ms, and after the second one BGcnt reaches 2.
						if (millis() > TbleConn + 10000) {
							BleMess = BGcnt + " C BLEadr " + TbleConn;
							if (!bleUart.isConnecting()) {
								bleUart.connectTo(BLEadr);
							}
							TbleConn += 10000;
							BGcnt += 1;
							println("BGcnt = " + BGcnt);
						}
					}
					
				} else {
					// After two retries, dispose stops scanning and drops the link, and the
					// found-device flags are cleared so the next frame scans again. BGconnect
					// becomes the autoConnect argument for later connectGatt calls.
					BGconnect = true;
					println("BGconnect = true");
					if (Foundadr) {
						bleUart.dispose();
						BleMess = "Con BLEadr TRUE";
						
						BGconCount = 0;
						BGcnt = 0;
						Foundadr = false;
						BGconfirst = false;
						if (!bleUart.isScanning())
							println("B!bleUart.isScanning()");
						
					}
				}
			}
			
		} catch (Exception e) {
			// Any exception is caught here, and only an on-screen message is drawn. The flags keep
			// the values they had, so the next frame carries on from there.
			textFont(f, 18);
			textAlign(CENTER, CENTER);
			text(" ERROR CONNECTING", 760, 370);
			
		}
		
	}
	
	/**
	 * Starts the Ketai server once: startBT is cleared so ConnectBLE does not call this again, and
	 * BT 2 marks it running.
	 */
	public void StartBT() {
		bt.start();
		startBT = false;
		BT = 2;
	}
	
	/**
	 * BT 3, set by ConnectBLE, is kept so the restart path still sees it. Lower values reset to 0.
	 */
	public void StopBT() {
		bt.stop();
		if (BT < 3) {
			BT = 0;
		}
	}
	
	/**
	 * Sensor listeners are dropped in pause and registered again here. manager is null until setup
	 * runs, hence the checks.
	 */
	public void resume() {
		if (manager != null) {
			manager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			manager.registerListener(listener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void pause() {
		if (manager != null)
			manager.unregisterListener(listener);
	}
	
	// Store volt, temp and charging data
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		// Because the battery broadcast is sticky, registering delivers the current state at once
		// and then each change.
		@Override
		public void onReceive(Context context, Intent intent) {
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			
		}
	};
	
	/**
	 * Keeps the screen on, registers the battery receiver, turns Wi-Fi off while remembering its
	 * state, turns Bluetooth on, and creates the Ketai and BLE objects that setup and draw use.
	 * enable() is tried a second time if the first call returns false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// register battery reciever
		act = this.getActivity();
		mc = act.getApplicationContext();
		mc.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		actWifi = this.getActivity();
		wifi = (WifiManager) actWifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi.isWifiEnabled()) {
			wifiStat = true;
			wifi.setWifiEnabled(false);
		} else {
			wifiStat = false;
		}
		
		if (!bluetooth.enable()) {
			bluetooth.enable();
		}
		
		// create KetaiBluetooth
		bt = new KetaiBluetooth(this);
		
		bleUart = new BleUART(this);
		
	}
	
	/**
	 * Restores Wi-Fi if it was on, disconnects BLE, stops the Ketai server and unregisters the
	 * battery receiver, all before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		println("onDestroy");
		if (wifiStat) {
			wifi.setWifiEnabled(true);
		}
		bleUart.dispose();
		StopBT();
		mc.unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
		
	}
	
	/**
	 * The same Wi-Fi, BLE and classic Bluetooth teardown as onStop. onStart sets the flags so
	 * draw() connects again.
	 */
	@Override
	public void onPause() {
		println("onPause");
		if (wifiStat) {
			wifi.setWifiEnabled(true);
		}
		bleUart.dispose();
		
		StopBT();
		super.onPause();
		
	}
	
	/**
	 * Re-arms the connection: BLE 1 makes draw() call ConnectBLE, BleOn 2 asks for an adapter
	 * reset, and Calcomp false resends the start byte. Foundadr is left as is, so if an address
	 * was already found the reset is skipped and ConnectBLE reconnects to BLEadr.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Act = this.getActivity();
		mC = Act.getApplicationContext();
		setBrightness(1.0f);
		
		BLE = 1;
		ConULTRA = true;
		Calcomp = false;
		BleOn = 2;
		
	}
	
	/**
	 * Same teardown as onPause.
	 */
	@Override
	public void onStop() {
		println("onStop");
		if (wifiStat) {
			wifi.setWifiEnabled(true);
		}
		bleUart.dispose();
		
		StopBT();
		super.onStop();
		
	}
	
	/**
	 * Sets brightness for this window only, from 0 to 1. onStart passes 1.0 for full brightness.
	 */
	public void setBrightness(float screenBrightness) {
		
		WindowManager.LayoutParams layoutParams = Act.getWindow().getAttributes();
		layoutParams.screenBrightness = screenBrightness;
		Act.getWindow().setAttributes(layoutParams);
	}
	
	/**
	 * Simplified Bluetooth device data: name and address.
	 */
	class BLEDeviceSimple {
		
		/**
		 * A name and address copied from a BluetoothDevice when the list is built. The no-argument
		 * constructor gives empty strings.
		 */
		protected String name;
		protected String address;
		
		BLEDeviceSimple() {
			name = "";
			address = "";
		}
		
		BLEDeviceSimple(String name, String address) {
			this.name = name;
			this.address = address;
		}
		
		public String getAddress() {
			return address;
		}
		
		public String getName() {
			return name;
		}
		
	}
	
	/**
	 * A class to handle scanning for, connecting to, and sending and receiving data
	 * with Bluetooth LE devices.
	 */
	class BleUART {
		
		// Class variables and constants
		
		static final String UUID_CHARACT_RX = "0000a003-0000-1000-8000-00805f9b34fb";
		/**
		 * The Rx constants name the three characteristics the app writes to, and Tx names the one
		 * it subscribes to for notifications. All are 16-bit UUIDs expanded onto the Bluetooth
		 * base UUID.
		 */
		static final String UUID_CHARACT_RX_2 = "0000a002-0000-1000-8000-00805f9b34fb";
		static final String UUID_CHARACT_RX_3 = "0000a008-0000-1000-8000-00805f9b34fb";
		static final String UUID_CHARACT_TX = "00002a39-0000-1000-8000-00805f9b34fb";
		static final String UUID_SERVICE_UART = "0000180d-0000-1000-8000-00805f9b34fb";
		
		// method names referenced from the parent using Reflection
		protected static final String methodNameDeviceDiscovered = "bleUARTDeviceDiscovered";
		/**
		 * These must match the public method names on the sketch exactly, as getParentCallbacks
		 * looks them up by name.
		 */
		protected static final String methodNameScanningFinished = "bleUARTScanningFinished";
		protected static final String methodNameConnected = "bleUARTConnected";
		protected static final String methodNameDisconnected = "bleUARTDisconnected";
		protected static final String methodNameMessageReceived = "bleUARTMessageReceived";
		
		/**
		 * A scan stops on its own after this many milliseconds unless stopScanning is called
		 * earlier.
		 */
		static final int DEFAULT_SCAN_TIMEOUT = 10253; // ms
		
		protected boolean isInit = false;
		protected boolean isScanning = false;
		protected boolean isShowAllDevices = true;
		
		/**
		 * Set when connectTo is asked for an address not in the map. handleScanResult connects
		 * when that address shows up and clears it. While it is set, stopScanning does not report
		 * scanning finished.
		 */
		protected String targetMacAddress = null;
		
		protected BleUARTScanCallback scanCallback;
		protected BleUARTGatt uartGatt;
		
		/**
		 * Keyed by address, filled by scan callbacks and read from draw(). A later sighting of the
		 * same address replaces the entry.
		 */
		protected ConcurrentHashMap<String, BluetoothDevice> deviceMap;
		protected BluetoothAdapter bluetoothAdapter;
		protected BluetoothManager bluetoothManager;
		protected BluetoothLeScanner bleScanner;
		
		// callbacks
		protected Method parentMethodDeviceDiscovered;
		protected Method parentMethodScanningFinished;
		protected Method parentMethodConnected;
		protected Method parentMethodDisconnected;
		protected Method parentMethodMessageReceived;
		
		protected Timer stopScanTimer;
		protected boolean verbose = false;
		
		protected PApplet parent;
		
		/**
		 * Handles scanning and a GATT client for one device. The constructor only builds the
		 * callbacks and resolves the sketch methods; the adapter and scanner are obtained later in
		 * init().
		 */
		BleUART(PApplet parent) {
			this.parent = parent;
			deviceMap = new ConcurrentHashMap<String, BluetoothDevice>();
			
			scanCallback = new BleUARTScanCallback();
			uartGatt = new BleUARTGatt(parent);
			
			getParentCallbacks();
		}
		
		public void connectTo(BLEDeviceSimple device) {
			printlnDebug("BleUART.connectTo() " + device.getName() + " " + device.getAddress());
			connectTo(device.getAddress());
		}
		
		/**
		 * A link that is READY, CONNECTING or CONFIGURING makes this return without doing
		 * anything. An unknown address starts a scan and connects when it is found; a known one
		 * opens GATT at once.
		 */
		public void connectTo(String deviceAddress) {
			
			if (uartGatt.state == BleUARTGatt.READY) {
				printlnDebug("BleUART.connectTo(): WARNING gatt is already connected");
				return;
			} else if (uartGatt.state >= BleUARTGatt.CONNECTING) {
				printlnDebug("BleUART.connectTo(): WARNING gatt is already connecting");
				return;
			}
			
			BluetoothDevice device = deviceMap.get(deviceAddress);
			
			if (device == null) {
				printlnDebug("BleUART.connectTo(): device address <" + deviceAddress + "> not in map; starting scan");
				startScanning(DEFAULT_SCAN_TIMEOUT);
				// store the target for when we discover the device during scan
				targetMacAddress = deviceAddress;
				
			} else {
				printlnDebug("BleUART.connectTo(): connecting to <" + deviceAddress + ">");
				uartGatt.init(device);
			}
			
		}
		
		public String deviceMapToFormattedString() {
			String result = "";
			
			for (Map.Entry<String, BluetoothDevice> entry : deviceMap.entrySet()) {
				BluetoothDevice dev = entry.getValue();
				result += "<" + dev.getName() + "> : <" + dev.getAddress() + "> type " + dev.getType() + "\n";
			}
			return result;
		}
		
		/**
		 * Only asks GATT to disconnect. state becomes DISCONNECTED, and the gatt is closed, when
		 * onConnectionStateChange reports it.
		 */
		public void disconnect() {
			if (uartGatt.state >= BleUARTGatt.CONNECTING) {
				printlnDebug("BleUARTGatt.disconnect(): disconnecting");
				
				uartGatt.gatt.disconnect();
			} else {
				printlnDebug("BleUARTGatt.disconnect(): already disconnected");
			}
		}
		
		// cleanup for dispose and quitting
		public int dispose() {
			
			// Stops any scan and drops any link or attempt in progress; it returns 0 in every
			// case.
			if (isScanning) {
				stopScanning();
			}
			
			if (uartGatt.state >= BleUARTGatt.CONNECTING) {
				disconnect();
			}
			
			return 0;
		}
		
		public BluetoothDevice getBluetoothDeviceByAddress(String address) {
			return deviceMap.get(address);
		}
		
		/**
		 * Returns the first map entry, in iteration order, whose name equals the argument, or null
		 * if none does.
		 */
		public BluetoothDevice getBluetoothDeviceByName(String name) {
			
			for (Map.Entry<String, BluetoothDevice> entry : deviceMap.entrySet()) {
				BluetoothDevice dev = entry.getValue();
				if (dev.getName().equals(name)) {
					return dev;
				}
			}
			return null;
		}
		
		// return the cached device
		public BLEDeviceSimple getDevice() {
			
			// Built from the device last handed to GATT, and that field is not cleared when the
			// link drops, so a device can be returned after disconnection.
			BluetoothDevice device = uartGatt.bluetoothDevice;
			
			if (device == null) {
				return null;
			} else {
				return new BLEDeviceSimple(device.getName(), device.getAddress());
			}
			
		}
		
		/**
		 * A fresh list of the named devices in the map, so callers can iterate it while scanning
		 * goes on.
		 */
		public ArrayList<BLEDeviceSimple> getDeviceList() {
			ArrayList<BLEDeviceSimple> devList = new ArrayList<BLEDeviceSimple>();
			
			for (Map.Entry<String, BluetoothDevice> entry : deviceMap.entrySet()) {
				BluetoothDevice dev = entry.getValue();
				if (dev.getName() != null) { // only pass named devices
					devList.add(new BLEDeviceSimple(dev.getName(), dev.getAddress()));
				}
			}
			
			return devList;
		}
		
		// brute force iterate over the map,
		// must be in sync with getScanResult(int)
		protected BluetoothDevice getMapDeviceAtIndex(int index) {
			// Walks the map up to the index. An index means the same device in getScanResult only
			// while the map is unchanged, and ConcurrentHashMap iteration does not follow
			// insertion order.
			int count = 0;
			
			for (Map.Entry<String, BluetoothDevice> entry : deviceMap.entrySet()) {
				if (index == count) {
					return entry.getValue();
				}
				
				count++;
			}
			
			return null;
		}
		
		/**
		 * getMethod finds only public methods with the exact parameter types. A missing method
		 * leaves its field null, and the matching invoke is skipped later.
		 */
		public void getParentCallbacks() {
			Class<?> parentClass = parent.getClass();
			
			// get all the methods we're going to need
			try {
				parentMethodDeviceDiscovered = parentClass.getMethod(methodNameDeviceDiscovered, String.class, String.class);
			} catch (NoSuchMethodException e) {
				printlnDebug("BleUART.getParentCallbacks() no public " + methodNameDeviceDiscovered + "() method in the class " + parentClass.getName());
			}
			try {
				parentMethodScanningFinished = parentClass.getMethod(methodNameScanningFinished);
			} catch (NoSuchMethodException e) {
				printlnDebug("BleUART.getParentCallbacks() no public " + methodNameScanningFinished + "() method in the class " + parentClass.getName());
			}
			try {
				parentMethodConnected = parentClass.getMethod(methodNameConnected);
			} catch (NoSuchMethodException e) {
				printlnDebug("BleUART.getParentCallbacks() no public " + methodNameConnected + "() method in the class " + parentClass.getName());
			}
			try {
				parentMethodDisconnected = parentClass.getMethod(methodNameDisconnected);
			} catch (NoSuchMethodException e) {
				printlnDebug("BleUART.getParentCallbacks() no public " + methodNameDisconnected + "() method in the class " + parentClass.getName());
			}
			try {
				parentMethodMessageReceived = parentClass.getMethod(methodNameMessageReceived, String.class);
			} catch (NoSuchMethodException e) {
				printlnDebug("BleUART.getParentCallbacks() no public " + methodNameMessageReceived + "() method in the class " + parentClass.getName());
			}
			
		}
		
		public int getResultCount() {
			return deviceMap.size();
		}
		
		// return a scan result by index
		public BLEDeviceSimple getScanResult(int index) {
			
			BluetoothDevice dev = getMapDeviceAtIndex(index);
			
			if (dev == null) {
				return null;
			} else {
				return new BLEDeviceSimple(dev.getName(), dev.getAddress());
			}
		}
		
		// handle a scan result
		// this will be called by the scan callback
		protected void handleScanResult(BluetoothDevice device) {
			
			// Devices without a name are ignored entirely, even when their address is the target.
			if (device.getName() != null) {
				
				// put named devices in map
				deviceMap.put(device.getAddress(), device);
				
				// notify parent
				try {
					if (parentMethodDeviceDiscovered != null) {
						parentMethodDeviceDiscovered.invoke(parent, device.getName(), device.getAddress());
					}
				} catch (InvocationTargetException e) {
					printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: InvocationTargetException for method " + parentMethodDeviceDiscovered.getName() + " on parent");
				} catch (IllegalAccessException e) {
					printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: IllegalAccessException for method " + parentMethodDeviceDiscovered.getName() + " on parent");
				}
				
				// target addressed we're trying to connect to; if we found it stop and connect
				if (targetMacAddress != null) {
					// Addresses are compared ignoring case.
					if (targetMacAddress.equalsIgnoreCase(device.getAddress())) {
						printlnDebug("BleUARTScanCallback.handleScanResult(): found the target, stopping scan and connecting");
						// Stopping while targetMacAddress is still set keeps the scanning-finished
						// callback from firing. The address is then cleared, and connectTo finds
						// the device just put in the map.
						stopScanning();
						targetMacAddress = null;
						connectTo(device.getAddress());
					}
				}
			}
			
		}
		
		/**
		 * Has to run before any scan; startScanning and stopScanning check isInit. The sketch
		 * calls it from initLocation.
		 */
		public void init() {
			
			bluetoothManager = (BluetoothManager) parent.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
			bleScanner = bluetoothAdapter.getBluetoothLeScanner();
			
			isInit = true;
			printlnDebug("BleUART.init(): initialized");
			
		}
		
		public boolean isConnected() {
			return uartGatt.state == BleUARTGatt.READY;
		}
		
		/**
		 * Covers both CONNECTING and CONFIGURING, so from connectGatt until the notification
		 * descriptor write succeeds.
		 */
		public boolean isConnecting() {
			return uartGatt.state == BleUARTGatt.CONNECTING || uartGatt.state == BleUARTGatt.CONFIGURING;
		}
		
		public boolean isInitialized() {
			return isInit;
		}
		
		public boolean isScanning() {
			return isScanning;
		}
		
		public void printlnDebug(String message) {
			if (verbose) {
				println(message);
			}
		}
		
		/**
		 * Each of the three wrappers forwards to its own uartGatt method, which writes to
		 * charactRx, charactRx2 and charactRx3 respectively.
		 */
		public boolean sendMessage(byte[] message) {
			return uartGatt.sendMessage(message);
		}
		
		public boolean sendMessage2(byte[] message2) {
			return uartGatt.sendMessage2(message2);
		}
		
		public boolean sendMessage3(byte[] message3) {
			return uartGatt.sendMessage3(message3);
		}
		
		/**
		 * A new Timer is made for each scan. Its stopScanning call runs on the timer thread, so
		 * bleUARTScanningFinished can be invoked from there.
		 */
		protected void setTimerToStopScan(int miliseconds) {
			stopScanTimer = new Timer();
			stopScanTimer.schedule(new TimerTask() {
				public void run() {
					printlnDebug("BleUART.setTimerToStopScan(): timer triggered to stop scan");
					stopScanning();
				}
			}, miliseconds);
			
		}
		
		public void setVerbose(boolean verbose) {
			this.verbose = verbose;
		}
		
		// scan for devices
		public void startScanning() {
			startScanning(DEFAULT_SCAN_TIMEOUT);
		}
		
		// scan for devices
		public void startScanning(int scanInterval) {
			
			// Returns at once until init() has run.
			if (!isInit) {
				printlnDebug("BleUART.scan(): BleUART isn't initialized.");
				return;
			}
			
			// The map is cleared at the start of each scan, so devices from earlier scans
			// disappear from getDeviceList.
			printlnDebug("deviceMap size " + deviceMap.size());
			
			// clear map
			deviceMap.clear();
			
			// start scanning
			bleScanner.startScan(scanCallback);
			// configure timeout
			setTimerToStopScan(scanInterval);
			printlnDebug("scanInterval " + scanInterval);
			
			isScanning = true;
			printlnDebug("BleUART.startScan(): scanning started.");
			
		}
		
		/**
		 * Cancels the timeout, flushes any batched results through onBatchScanResults so they
		 * reach the map, then stops the scan.
		 */
		public void stopScanning() {
			if (isInit) {
				if (isScanning) {
					stopScanTimer.cancel();
					bleScanner.flushPendingScanResults(scanCallback);
					bleScanner.stopScan(scanCallback);
					isScanning = false;
					printlnDebug("BleUART.stopScan(): scanning stopped");
					
					// null means we either stopped searching without
					// finding it, or started with a scan
					// if we stopped scanning for some reason other
					// than finding an intended address to connect to,
					// notify parent
					if (targetMacAddress == null) {
						try {
							if (parentMethodScanningFinished != null) {
								parentMethodScanningFinished.invoke(parent);
							}
						} catch (InvocationTargetException e) {
							printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: InvocationTargetException for method " + parentMethodScanningFinished.getName() + " on parent");
						} catch (IllegalAccessException e) {
							printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: IllegalAccessException for method " + parentMethodScanningFinished.getName() + " on parent");
						}
					}
					
				} else {
					printlnDebug("BleUART.stopScan() scanning was already stopped");
				}
			} else {
				printlnDebug("BleUART.scan() ERROR: BleUART isn't initialized.");
			}
			
		}
		
		/**
		 * Class to handle callbacks when using startScan()
		 */
		class BleUARTScanCallback extends ScanCallback {
			
			/**
			 * Single and batched results both go through handleScanResult. A failed scan is only
			 * logged, and isScanning stays true until the timeout stops it.
			 */
			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				printlnDebug("BleUARTScanCallback.onBatchScanResults(): got " + results.size() + " results");
				
				for (int i = 0; i < results.size(); i++) {
					ScanResult result = results.get(i);
					BluetoothDevice dev = result.getDevice();
					printlnDebug("  [" + i + "]: <" + dev.getName() + "> : <" + dev.getAddress() + "> type " + dev.getType());
					handleScanResult(dev);
				}
				
			}
			
			@Override
			public void onScanFailed(int errorCode) {
				printlnDebug("BleUARTScanCallback.onScanFailed(): ERROR code " + errorCode);
				
			}
			
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice dev = result.getDevice();
				printlnDebug("BleUARTScanCallback.onScanResult(): <" + dev.getName() + "> : <" + dev.getAddress() + "> type " + dev.getType());
				
				handleScanResult(dev);
				
			}
		}
		
		/**
		 * Class to handle callbacks when connecting as a GATT client
		 */
		class BleUARTGatt extends BluetoothGattCallback {
			
			// state constants
			static final short DISCONNECTED = 0;
			/**
			 * The values are ordered, and BleUART compares with >= CONNECTING, so CONNECTING and
			 * CONFIGURING must stay between DISCONNECTED and READY.
			 */
			static final short CONNECTING = 1;
			static final short CONFIGURING = 2;
			static final short READY = 3;
			
			/**
			 * Moves DISCONNECTED, CONNECTING, CONFIGURING, READY through init,
			 * onConnectionStateChange and onDescriptorWrite, and back to DISCONNECTED when a
			 * disconnect or failure is reported.
			 */
			protected short state = DISCONNECTED;
			protected short state2 = DISCONNECTED;
			protected short state3 = DISCONNECTED;
			
			protected BluetoothDevice bluetoothDevice;
			protected BluetoothGatt gatt;
			
			protected BluetoothGattService gattService;
			
			protected BluetoothGattCharacteristic charactRx;
			protected BluetoothGattCharacteristic charactRx2;
			protected BluetoothGattCharacteristic charactRx3;
			protected BluetoothGattCharacteristic charactTx;
			protected BluetoothGattDescriptor descriptorTxClientCharactConfig;
			
			/**
			 * Allows one write at a time across all three characteristics. It is cleared in
			 * onCharacteristicWrite and whenever the link drops.
			 */
			protected boolean isGattBusy = false;
			
			protected PApplet parent;
			
			BleUARTGatt(PApplet parent) {
				this.parent = parent;
			}
			
			/**
			 * autoConnect is BGconnect: false for a direct first connection, and true once
			 * ConnectBLE has given up retrying and started over.
			 */
			public void init(BluetoothDevice bd) {
				bluetoothDevice = bd;
				state = CONNECTING;
				gatt = bd.connectGatt(parent.getContext(), BGconnect, this);
				
			}
			
			/**
			 * data is set before the sketch is notified, so bleUARTMessageReceived can copy the
			 * array that goes with the string it receives.
			 */
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				
				if (characteristic == charactTx) { // it should always be == Tx
					
					dataReceived = true;
					
					String value = charactTx.getStringValue(0);
					
					data = charactTx.getValue();
					
					try {
						if (parentMethodMessageReceived != null) {
							parentMethodMessageReceived.invoke(parent, value);
						}
					} catch (InvocationTargetException e) {
						printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: InvocationTargetException for method " + parentMethodMessageReceived.getName() + " on parent");
					} catch (IllegalAccessException e) {
						printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: IllegalAccessException for method " + parentMethodMessageReceived.getName() + " on parent");
					}
					
				}
				
			}
			
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				printlnDebug("BleUARTGatt.onCharacteristicRead()");
				// not used
				
			}
			
			/**
			 * Success or failure is logged only for the first Rx characteristic, but the busy flag
			 * is released after a write to any characteristic.
			 */
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				
				if (characteristic == charactRx) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						printlnDebug("BleUARTGatt.onCharacteristicWrite() message successfully sent");
					} else {
						printlnDebug("BleUARTGatt.onCharacteristicWrite() ERROR sending message, status: " + status);
					}
				}
				
				isGattBusy = false;
				
			}
			
			/**
			 * A successful connection moves to CONFIGURING and requests a larger MTU. Discovery
			 * continues from onMtuChanged. Every outcome that ends DISCONNECTED closes this gatt
			 * and notifies the sketch, so the next attempt needs a new connectGatt.
			 */
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				
				String stateDesc;
				
				// connected or disconnected
				if (status == BluetoothGatt.GATT_SUCCESS) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						printlnDebug("BleUARTGatt.onConnectionStateChange(): connected");
						
						// don't do anything if the state is already configuring or above
						if (state < CONFIGURING) {
							// A repeated connected report from CONFIGURING or READY is ignored, so
							// the MTU request and discovery are not started twice. 517 is the
							// largest MTU Android allows.
							this.gatt = gatt;
							state = CONFIGURING;
							bluetoothDevice = gatt.getDevice();
							// increase the MTU; services are discovered once it has changed
							gatt.requestMtu(517);
						}
					} else {
						printlnDebug("BleUARTGatt.onConnectionStateChange(): disconnected");
						state = DISCONNECTED;
						isGattBusy = false;
					}
				} else {
					// A non-success status is treated as a disconnect even when the new state
					// reads connected.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						stateDesc = "connected";
						state = DISCONNECTED;
						isGattBusy = false;
					} else { // disconnected
						stateDesc = "disconnected";
						state = DISCONNECTED;
						isGattBusy = false;
						
					}
					printlnDebug("BleUARTGatt.onConnectionStateChange() ERROR: failed to change connection state; current statate is: " + stateDesc);
				}
				
				// notify parent
				if (state == DISCONNECTED) {
					gatt.close();
					try {
						if (parentMethodDisconnected != null) {
							parentMethodDisconnected.invoke(parent);
						}
					} catch (InvocationTargetException e) {
						printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: InvocationTargetException for method " + parentMethodDisconnected.getName() + " on parent");
					} catch (IllegalAccessException e) {
						printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: IllegalAccessException for method " + parentMethodDisconnected.getName() + " on parent");
					}
				}
				
			}
			
			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				printlnDebug("BleUARTGatt onDescriptorRead");
				// not used
				
			}
			
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
				
				if (descriptor == descriptorTxClientCharactConfig) {
					// READY is reached only when writing the Tx notification descriptor succeeds.
					// On failure the state stays CONFIGURING, so isConnecting stays true until the
					// link drops.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						printlnDebug("BleUARTGatt.onDescriptorWrite() success writing characteristic config for Tx");
						// final state
						state = READY;
						// notify parent
						try {
							if (parentMethodConnected != null) {
								parentMethodConnected.invoke(parent);
							}
						} catch (InvocationTargetException e) {
							printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: InvocationTargetException for method " + parentMethodConnected.getName() + " on parent");
						} catch (IllegalAccessException e) {
							printlnDebug("BleUARTGatt.onCharacteristicChanged() ERROR: IllegalAccessException for method " + parentMethodConnected.getName() + " on parent");
						}
					} else {
						printlnDebug("BleUARTGatt.onDescriptorWrite() ERROR writing characteristic config for Tx");
					}
				} else {
					printlnDebug("BleUARTGatt.onDescriptorWrite() status " + status);
				}
				
			}
			
			/**
			 * Services are discovered whether or not the MTU change succeeded, which keeps the
			 * setup sequence moving in both cases.
			 */
			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
				
				if (status == BluetoothGatt.GATT_SUCCESS) {
					printlnDebug("BleUARTGatt.onMtuChanged() MTU successfully changed to " + mtu);
				} else { // failure, keep the current MTU
					printlnDebug("BleUARTGatt.onMtuChanged() WARNING MTU change failed, current mtu " + mtu);
				}
				// start discovering
				gatt.discoverServices();
			}
			
			@Override
			public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
				printlnDebug("BleUARTGatt onPhyRead");
				// not used
				
			}
			
			@Override
			public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
				printlnDebug("BleUARTGatt onPhyUpdate");
				// not used
				
			}
			
			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
				printlnDebug("BleUARTGatt onReadRemoteRssi");
				// not used
				
			}
			
			@Override
			public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
				printlnDebug("BleUARTGatt onReliableWriteCompleted");
				// not used
				
			}
			
			/**
			 * Looks up the service and the four characteristics. A missing Rx characteristic is
			 * only logged, while Tx and its descriptor are needed to reach READY. On failure the
			 * link stays CONFIGURING.
			 */
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				
				if (status == BluetoothGatt.GATT_SUCCESS) {
					printlnDebug("BleUARTGatt.onServicesDiscovered(): success");
				} else {
					printlnDebug("BleUARTGatt.onServicesDiscovered(): ERROR failed discovering services");
					return;
				}
				
				// not trying to handle the possibility of multiple
				// characteristics or the same characteristic,
				// just getting the first
				
				gattService = gatt.getService(UUID.fromString(UUID_SERVICE_UART));
				
				if (gattService != null) {
					printlnDebug("BleUARTGatt.onServicesDiscovered(): got UART service");
					charactRx = gattService.getCharacteristic(UUID.fromString(UUID_CHARACT_RX));
					if (charactRx != null) {
						printlnDebug("BleUARTGatt got characteristic Rx");
					} else {
						printlnDebug("BleUARTGatt ERROR getting characteristic Rx");
					}
					charactRx2 = gattService.getCharacteristic(UUID.fromString(UUID_CHARACT_RX_2));
					if (charactRx2 != null) {
						printlnDebug("BleUARTGatt got characteristic Rx2");
					} else {
						printlnDebug("BleUARTGatt ERROR getting characteristic Rx2");
					}
					charactRx3 = gattService.getCharacteristic(UUID.fromString(UUID_CHARACT_RX_3));
					if (charactRx3 != null) {
						printlnDebug("BleUARTGatt got characteristic Rx3");
					} else {
						printlnDebug("BleUARTGatt ERROR getting characteristic Rx3");
					}
					charactTx = gattService.getCharacteristic(UUID.fromString(UUID_CHARACT_TX));
					
					if (charactTx != null) {
						printlnDebug("BleUARTGatt got characteristic Tx");
						// Notifications need both steps: this enables local delivery, and writing
						// 0x2902, the standard Client Characteristic Configuration descriptor,
						// asks the device to send them.
						gatt.setCharacteristicNotification(charactTx, true);
						printlnDebug("BleUARTGatt getting descriptor");
						
						descriptorTxClientCharactConfig = charactTx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
						if (descriptorTxClientCharactConfig == null) {
							printlnDebug("BleUARTGatt ERROR descriptor for Tx is null");
						} else {
							printlnDebug("BleUARTGatt setting descriptor");
							boolean setDescValue = descriptorTxClientCharactConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
							printlnDebug("BleUARTGatt set descriptor value: " + setDescValue);
							printlnDebug("BleUARTGatt writing descriptor");
							// The write completes asynchronously, and onDescriptorWrite then sets
							// READY.
							setDescValue = gatt.writeDescriptor(descriptorTxClientCharactConfig);
							// report success (eventually)
							// notification comes through BleUARTGatt.onDescriptorWrite
							printlnDebug("BleUARTGatt wrote descriptor: " + setDescValue);
						}
					} else {
						printlnDebug("BleUARTGatt ERROR getting characteristic Tx");
					}
				} else {
					printlnDebug("BleUARTGatt.onServicesDiscovered(): ERROR getting UART service");
				}
			}
			
			/**
			 * Returns true once the write has been handed to gatt. The outcome arrives in
			 * onCharacteristicWrite. It returns false when the link is not READY or a previous
			 * write is still pending.
			 */
			public boolean sendMessage(byte[] message) {
				boolean result = false;
				if (state != READY) {
					printlnDebug("BleUART.sendMessage() ERROR: gatt isn't ready (still connecting or retrieving characteristics)");
				} else {
					printlnDebug("BleUART.sendMessage()");
					printlnDebug("  <" + message + ">");
					// Locking on this callback object makes the busy check and set a single step,
					// so two senders cannot both start a write.
					synchronized (this) {
						// don't send another command while we're still waiting for callback
						if (isGattBusy) {
							printlnDebug("BleUARTGatt.sendClientCommand() WARNING: gatt is still busy sending previous command");
						} else {
							isGattBusy = true;
							printlnDebug("BleUARTGatt.sendClientCommand() writing");
							charactRx.setValue(message);
							gatt.writeCharacteristic(charactRx);
							// only full success will result in true:
							result = true;
							// from here we wait for a callback in onCharacteristicWrite
							
						}
					}
				}
				return result;
			}
			
			/**
			 * Same checks and busy handshake as sendMessage, but writes the second Rx
			 * characteristic.
			 */
			public boolean sendMessage2(byte[] message2) {
				boolean result = false;
				if (state != READY) {
					printlnDebug("BleUART.sendMessage() ERROR: gatt isn't ready (still connecting or retrieving characteristics)");
				} else {
					printlnDebug("BleUART.sendMessage()");
					printlnDebug("  <" + message2 + ">");
					synchronized (this) {
						// don't send another command while we're still waiting for callback
						if (isGattBusy) {
							printlnDebug("BleUARTGatt.sendClientCommand() WARNING: gatt is still busy sending previous command");
						} else {
							isGattBusy = true;
							printlnDebug("BleUARTGatt.sendClientCommand() writing");
							charactRx2.setValue(message2);
							gatt.writeCharacteristic(charactRx2);
							// only full success will result in true:
							result = true;
							// from here we wait for a callback in onCharacteristicWrite
							
						}
					}
				}
				return result;
			}
			
			/**
			 * Same checks and busy handshake as sendMessage, but writes the third Rx
			 * characteristic, which draw() uses for the calibration start and save bytes.
			 */
			public boolean sendMessage3(byte[] message3) {
				boolean result = false;
				if (state != READY) {
					printlnDebug("BleUART.sendMessage() ERROR: gatt isn't ready (still connecting or retrieving characteristics)");
				} else {
					printlnDebug("BleUART.sendMessage()");
					printlnDebug("  <" + message3 + ">");
					synchronized (this) {
						// don't send another command while we're still waiting for callback
						if (isGattBusy) {
							printlnDebug("BleUARTGatt.sendClientCommand() WARNING: gatt is still busy sending previous command");
						} else {
							isGattBusy = true;
							printlnDebug("BleUARTGatt.sendClientCommand() writing");
							charactRx3.setValue(message3);
							gatt.writeCharacteristic(charactRx3);
							// only full success will result in true:
							result = true;
							// from here we wait for a callback in onCharacteristicWrite
							
						}
					}
				}
				return result;
			}
			
		}
		
	}
	
	/**
	 * BLE 1 makes draw() run ConnectBLE. BT: 0 idle, 2 Ketai server started, 3 stopped and waiting
	 * to restart. BleOn 2 requests the adapter reset and becomes 1 after it. RgB only goes from 1
	 * to 2.
	 */
	int BLE = 0, BT = 0, BleOn = 2, RgB = 0;
	
	/**
	 * mc is the application context that holds the battery receiver registration, and onDestroy
	 * unregisters through it. Act and mC are set in onStart, and setBrightness uses Act.
	 */
	Context mc, mcSound, mcSound2, mcSound3, mcUSB, mcWifi;
	Activity act, actS, actS2, actS3, actUSB, actWifi;
	Activity Act;
	Context mC;
	
	/**
	 * Same array reference as the last 10-character notification, read by ConnectBLE on the draw
	 * thread.
	 */
	byte[] Data;
	byte[] DataADA;
}
