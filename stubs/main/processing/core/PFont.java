/*
 * Stand-in for Processing for Android's processing.core.PFont, which no registry serves here: the
 * typeface that createFont names, drawn by PApplet's plain Canvas renderer.
 */
package processing.core;

import android.graphics.Typeface;

/**
 * Only wraps a Typeface, so an unknown name gives Android's default family rather than an error.
 */
public class PFont {
	
	final Typeface typeface;
	
	PFont(String name) {
		this.typeface = Typeface.create(name, Typeface.NORMAL);
	}
}
