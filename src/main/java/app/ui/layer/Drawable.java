package app.ui.layer;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

	public void paint(Graphics g);

	int measure(int width, int height);

	void release();

}
