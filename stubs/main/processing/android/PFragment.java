/*
 * Stand-in for Processing for Android's processing.android.PFragment, which no registry serves
 * here: the fragment that hosts a sketch in an activity, shows its view and forwards the lifecycle
 * to it.
 */
package processing.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment extends Fragment {
	
	private PApplet sketch;
	
	public PFragment() {
	}
	
	public PFragment(PApplet sketch) {
		this.sketch = sketch;
		sketch.setFragment(this);
	}
	
	/** Puts the sketch's view in place of the given one, which needs an id. */
	public void setView(View view, Activity activity) {
		activity.getFragmentManager().beginTransaction().replace(view.getId(), this).commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sketch.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return sketch.getView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		sketch.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		sketch.onResume();
	}
	
	@Override
	public void onPause() {
		sketch.onPause();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		sketch.onStop();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		sketch.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		sketch.onActivityResult(requestCode, resultCode, data);
	}
}
