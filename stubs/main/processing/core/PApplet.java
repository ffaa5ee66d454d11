/*
 * Stand-in for Processing for Android's processing.core.PApplet, which no registry serves here,
 * with only the members that AMpaDULTRASONICalign calls. The host part works for real: PFragment
 * forwards the lifecycle, a main-looper Handler runs settings() and setup() on the first frame and
 * draw() about every 16 ms, and a touch-down sets mouseX/mouseY and calls mousePressed(). The
 * renderer is plain: each drawing call is one call on an android.graphics.Canvas over a Bitmap of
 * the display size, which the sketch's view shows. There is no OpenGL; the renderer name is ignored.
 */
package processing.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Locale;

/**
 * Runs the sketch's callbacks on a main-looper Handler and draws into a Bitmap through an Android
 * Canvas; the notes below mark where this class behaves differently from Processing's own.
 */
public class PApplet {
	
	public static final float PI = (float) Math.PI;
	public static final float HALF_PI = PI / 2;
	public static final int PORTRAIT = 1;
	public static final int BASELINE = 0, CENTER = 3, LEFT = 37, RIGHT = 39, TOP = 101, BOTTOM = 102;
	
	public int displayWidth, displayHeight, width, height;
	public int mouseX, mouseY;
	
	/** The screen the sketch draws on, shown by its view. */
	public Canvas canvas;
	private Bitmap bitmap;
	private View view;
	private Fragment fragment;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean fillOn = true;
	private int alignX = LEFT, alignY = BASELINE;
	private Path shape;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean setupDone;
	private long startMillis;
	
	private final Runnable frame = new Runnable() {
		public void run() {
			if (!setupDone) {
				settings();
				setup();
				setupDone = true;
			}
			canvas.setMatrix(null);
			draw();
			view.invalidate();
			handler.postDelayed(this, 16);
		}
	};
	
	public PApplet() {
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
	}
	
	// --- host: called by PFragment ---
	
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	
	public View getView() {
		return view;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		startMillis = SystemClock.uptimeMillis();
		view = new View(getActivity()) {
			@Override
			protected void onDraw(Canvas screen) {
				if (bitmap != null)
					screen.drawBitmap(bitmap, 0, 0, null);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Only a touch-down updates mouseX and mouseY, unlike Processing, which also
				// tracks them while the finger drags.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					mouseX = (int) event.getX();
					mouseY = (int) event.getY();
					mousePressed();
				}
				return true;
			}
		};
	}
	
	public void onStart() {
	}
	
	public void onResume() {
		resume();
		handler.post(frame);
	}
	
	public void onPause() {
		handler.removeCallbacks(frame);
		pause();
	}
	
	public void onStop() {
	}
	
	public void onDestroy() {
		handler.removeCallbacks(frame);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void startActivityForResult(Intent intent, int requestCode) {
		fragment.startActivityForResult(intent, requestCode);
	}
	
	// --- what the sketch overrides ---
	
	public void settings() {
	}
	
	public void setup() {
	}
	
	public void draw() {
	}
	
	public void mousePressed() {
	}
	
	public void resume() {
	}
	
	public void pause() {
	}
	
	// --- environment ---
	
	public Activity getActivity() {
		return fragment.getActivity();
	}
	
	public Context getContext() {
		return getActivity();
	}
	
	public void fullScreen(String renderer) {
		width = displayWidth;
		height = displayHeight;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}
	
	public void orientation(int which) {
		// The argument is ignored and portrait is always requested, unlike Processing, which also
		// honours LANDSCAPE.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/** Calls the named public method of the sketch with whether the permission is granted. */
	public void requestPermission(String permission, String callback) {
		// Only checks the current grant and calls back at once, unlike Processing, which first
		// asks the user when the permission is missing.
		boolean granted = getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		try {
			getClass().getMethod(callback, boolean.class).invoke(this, granted);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public int millis() {
		return (int) (SystemClock.uptimeMillis() - startMillis);
	}
	
	public void delay(int napTime) {
		SystemClock.sleep(napTime);
	}
	
	public static int hour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
	
	public static int minute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}
	
	public static int second() {
		return Calendar.getInstance().get(Calendar.SECOND);
	}
	
	public static void println(String what) {
		System.out.println(what);
	}
	
	// --- utilities ---
	
	public static String nf(int num, int digits) {
		String s = String.valueOf(Math.abs(num));
		while (s.length() < digits)
			s = "0" + s;
		return num < 0 ? "-" + s : s;
	}
	
	public static String nf(float num, int left, int right) {
		String s = String.format(Locale.US, "%." + right + "f", Math.abs(num));
		for (int digits = right > 0 ? s.indexOf('.') : s.length(); digits < left; digits++)
			s = "0" + s;
		return num < 0 ? "-" + s : s;
	}
	
	public static String str(int x) {
		return String.valueOf(x);
	}
	
	public static String hex(byte value) {
		return String.format("%02X", value & 0xFF);
	}
	
	public static int unhex(String value) {
		return (int) Long.parseLong(value, 16);
	}
	
	public static int parseInt(float what) {
		return (int) what;
	}
	
	public static int round(float n) {
		return Math.round(n);
	}
	
	public static float radians(float degrees) {
		return degrees * PI / 180;
	}
	
	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}
	
	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}
	
	public static void arrayCopy(Object src, Object dst) {
		System.arraycopy(src, 0, dst, 0, Array.getLength(src));
	}
	
	// --- renderer ---
	
	public PFont createFont(String name, float size, boolean smooth) {
		// The size and smooth arguments are ignored, so only textFont sets the text size.
		return new PFont(name);
	}
	
	public void textFont(PFont font, float size) {
		fillPaint.setTypeface(font.typeface);
		fillPaint.setTextSize(size);
	}
	
	public void textAlign(int alignX, int alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
		fillPaint.setTextAlign(alignX == CENTER ? Paint.Align.CENTER : alignX == RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
	}
	
	public void background(float gray) {
		canvas.drawColor(gray(gray, 255));
	}
	
	public void fill(float gray) {
		fill(gray, 255);
	}
	
	public void fill(float gray, float alpha) {
		fillPaint.setColor(gray(gray, alpha));
		fillOn = true;
	}
	
	public void fill(float r, float g, float b) {
		fillPaint.setColor(Color.rgb((int) r, (int) g, (int) b));
		fillOn = true;
	}
	
	public void noFill() {
		fillOn = false;
	}
	
	public void stroke(float gray) {
		strokePaint.setColor(gray(gray, 255));
	}
	
	public void stroke(float r, float g, float b) {
		strokePaint.setColor(Color.rgb((int) r, (int) g, (int) b));
	}
	
	public void strokeWeight(float weight) {
		strokePaint.setStrokeWidth(weight);
	}
	
	private static int gray(float gray, float alpha) {
		return Color.argb((int) alpha, (int) gray, (int) gray, (int) gray);
	}
	
	public void ellipse(float x, float y, float w, float h) {
		RectF oval = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
		if (fillOn)
			canvas.drawOval(oval, fillPaint);
		canvas.drawOval(oval, strokePaint);
	}
	
	public void rect(float x, float y, float w, float h) {
		if (fillOn)
			canvas.drawRect(x, y, x + w, y + h, fillPaint);
		canvas.drawRect(x, y, x + w, y + h, strokePaint);
	}
	
	public void line(float x1, float y1, float x2, float y2) {
		canvas.drawLine(x1, y1, x2, y2, strokePaint);
	}
	
	public void beginShape() {
		shape = new Path();
	}
	
	public void vertex(float x, float y) {
		if (shape.isEmpty())
			shape.moveTo(x, y);
		else
			shape.lineTo(x, y);
	}
	
	public void endShape() {
		if (fillOn)
			canvas.drawPath(shape, fillPaint);
		canvas.drawPath(shape, strokePaint);
	}
	
	/** Draws each line of str; the vertical alignment places the whole block around y. */
	public void text(String str, float x, float y) {
		String[] lines = str.split("\n");
		Paint.FontMetrics metrics = fillPaint.getFontMetrics();
		float leading = (metrics.descent - metrics.ascent) * 1.275f;
		if (alignY == CENTER)
			y += (-metrics.ascent - metrics.descent) / 2 - (lines.length - 1) * leading / 2;
		else if (alignY == TOP)
			y -= metrics.ascent;
		else if (alignY == BOTTOM)
			y -= metrics.descent + (lines.length - 1) * leading;
		for (String line : lines) {
			canvas.drawText(line, x, y, fillPaint);
			y += leading;
		}
	}
	
	/** Draws str in the box, aligned to its sides as textAlign says. */
	public void text(String str, float x, float y, float w, float h) {
		// The text is not wrapped or clipped to the box, unlike Processing, which wraps it to fit
		// within w and h.
		text(str, alignX == CENTER ? x + w / 2 : alignX == RIGHT ? x + w : x, alignY == CENTER ? y + h / 2 : alignY == BOTTOM ? y + h : y);
	}
	
	public void translate(float x, float y) {
		canvas.translate(x, y);
	}
	
	public void rotate(float angle) {
		canvas.rotate((float) Math.toDegrees(angle));
	}
	
	public void scale(float s) {
		canvas.scale(s, s);
	}
	
	public void pushMatrix() {
		canvas.save();
	}
	
	public void popMatrix() {
		canvas.restore();
	}
}
