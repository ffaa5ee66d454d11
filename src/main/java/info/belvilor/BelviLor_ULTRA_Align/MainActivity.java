/*
 * Starts the app by giving a fresh AMpaDULTRASONICalign sketch an empty frame, which PFragment
 * then fills with the sketch's view.
 */
package info.belvilor.BelviLor_ULTRA_Align;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import processing.android.PFragment;

public class MainActivity extends Activity {
	
	AMpaDULTRASONICalign sketch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// setView replaces the frame through a fragment transaction keyed on this id, so without
		// an id there is nothing to replace.
		frame.setId(View.generateViewId());
		setContentView(frame);
		sketch = new AMpaDULTRASONICalign();
		new PFragment(sketch).setView(frame, this);
	}
}
