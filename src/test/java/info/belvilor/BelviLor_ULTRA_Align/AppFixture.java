/*
 * Gives every test one way to bring up the app the way MainActivity does, and to watch it. start
 * grants the chosen permissions, sends System.out into a buffer, builds the activity through
 * Tablet and keeps its sketch. The test then moves app time on with Tablet.run and reads what was
 * printed, the texts of one frame or a pixel, or it touches the screen. Any member that reads
 * sketch needs start or connect first, and restoreOut puts System.out back after each test.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** What the tests share: the tablet, the sensor stand-in, the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
	
	/**
	 * Built with the fixture, so its accelerometer and magnetometer are registered before the
	 * sketch looks for them.
	 */
	final Tablet tablet = new Tablet();
	UltrasonicSensor sensor;
	ActivityController<MainActivity> app;
	AMpaDULTRASONICalign sketch;
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	
	void start(String... permissions) {
		tablet.grant(permissions);
		System.setOut(new PrintStream(printed, true));
		app = tablet.start();
		sketch = app.get().sketch;
	}
	
	/** Starts with every permission and the sensor in range, and runs until connected. */
	void connect() {
		sensor = new UltrasonicSensor();
		start(Tablet.PERMISSIONS);
		Tablet.run(1000);
		assertTrue(sketch.bleUart.isConnected());
	}
	
	@After
	public void restoreOut() {
		System.setOut(out);
	}
	
	String printed() {
		return printed.toString();
	}
	
	/** The texts that the next frame draws, one a line. */
	String screen() {
		ShadowLegacyCanvas canvas = Shadow.extract(sketch.canvas);
		// Clearing first leaves only the texts of the one frame run below, and each call moves app
		// time on by 16 ms.
		canvas.resetCanvasHistory();
		Tablet.run(16);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.append(canvas.getDrawnTextEvent(i).text).append('\n');
		return texts.toString();
	}
	
	/** The colour shown at a point of the 600 x 1000 layout (native graphics only). */
	int pixel(float x, float y) {
		View view = sketch.getView();
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Uses the same mapping as tap: the layout point is scaled by SCaLE, has mX and mY added,
		// and is then cut to whole pixels.
		return shown.getPixel((int) (sketch.mX + sketch.SCaLE * x), (int) (sketch.mY + sketch.SCaLE * y));
	}
	
	/** A touch at a point of the 600 x 1000 layout, then a frame. */
	void tap(float x, float y) {
		// Only a press is sent, with no release, so a test passes only if the sketch acts on the
		// press alone.
		sketch.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sketch.mX + sketch.SCaLE * x, sketch.mY + sketch.SCaLE * y, 0));
		Tablet.run(16);
	}
}
