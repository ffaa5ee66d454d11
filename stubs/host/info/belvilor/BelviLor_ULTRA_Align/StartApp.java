/*
 * The start's host driver, a Robolectric class that surefire's default patterns skip. It does the
 * tablet's part and no more: grants the permissions, sends the battery level, lays the tablet flat facing north, builds
 * MainActivity with the ULTRASONIC sensor stand-in in range, lets the app find and connect to it,
 * then plays the wind frames of the file named by -Dframes (one a line: speed m/s, direction,
 * battery %, temperature, roll, pitch, sensor heading; one a second of app time) and saves the
 * screen as target/screen-N.png before the first frame and after each.
 *
 *   mvn -q test -Dtest=StartApp -Dframes=stubs/host/wind.txt
 */
package info.belvilor.BelviLor_ULTRA_Align;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1000dp")
public class StartApp {
	
	@Test
	public void start() throws IOException {
		Tablet tablet = new Tablet();
		tablet.grant(Tablet.PERMISSIONS);
		tablet.battery(64, BatteryManager.BATTERY_STATUS_DISCHARGING);
		UltrasonicSensor sensor = new UltrasonicSensor();
		Activity app = tablet.start().get();
		Tablet.run(7000);
		tablet.lieFlat(0, 1);
		int n = 0;
		save(app, n);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("frames", "stubs/host/wind.txt")))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] v = line.trim().split("\\s+");
			sensor.send(Float.parseFloat(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]), Integer.parseInt(v[5]), Integer.parseInt(v[6]));
			Tablet.run(1000);
			save(app, ++n);
		}
	}
	
	private static void save(Activity app, int n) throws IOException {
		View screen = app.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen-" + n + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/screen-" + n + ".png");
	}
}
