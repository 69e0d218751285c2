/*
 * Callbacks a custom layer must implement; Layer casts itself to this type to paint and release.
 */
package app.ui.layer;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

	public void paint(Graphics g);

	int handleInput(int key, int action);

	void release();

}
