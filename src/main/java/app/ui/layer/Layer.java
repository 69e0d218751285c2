/*
 * Describes one screen element, which is a solid fill, a window into an image, a run of text or a
 * custom painter, and paints it onto a Graphics clipped to the canvas. The constructor makes the
 * layer visible for one frame, setBounds supplies its geometry, and paintLayer draws only while it
 * is visible, its content is non-null and its frame budget is nonzero. Fields are reused per type:
 * for text, width holds the colour, anchorX and anchorY the substring offset and length, and
 * height the font size.
 */
package app.ui.layer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layer {
	protected int type;
	public Object content;
	public int anchorX, anchorY;
	protected int width, height, x, y;
	private int flags; // Paint's flags
	protected int order;
	protected boolean visible;
	
	protected int canvasWidth, canvasHeight;
	public final static int TYPE_FILL = 0;
	public final static int TYPE_IMAGE = 1;
	public final static int TYPE_TEXT = 2;
	public final static int TYPE_CUSTOM = 3;
	public final static int FLAG_MIRROR_X = 8192;
	public final static int FLAG_MIRROR_Y = 16384;
	protected Font font = null;
	/**
	 * Remaining paints; 0 stops drawing, and a negative value is never counted down.
	 */
	protected int frames;
	protected String name = null;
	/**
	 * LayerManager.removeInvisible removes only layers with this set, once their frames reach 0.
	 */
	private boolean persistent = false;
	
	public Layer(String name, int type, Object content, int canvasWidth, int canvasHeight, int order, boolean persistent){
		this.name = name;
		this.type = type;
		this.content = content;
		this.order = order;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.flags = 0;
		setActive(true, 1);
		this.persistent = persistent;
	}
	
	/**
	 * Sets the source offset, size, position and paint flags; for text
	 * layers the height selects the font size.
	 * 
	 * @param anchorX
	 * @param anchorY
	 * @param width
	 * @param height
	 * @param x
	 * @param y
	 * @param flags
	 */
	public void setBounds(int anchorX, int anchorY, int width, int height, int x, int y, int flags){
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.flags = flags;
		// Heights 1, 2 and 3 select small, medium and large monospace fonts; any other height
		// keeps the previous font.
		if(type ==TYPE_TEXT){
			if(height==1)
				font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			else if(height==2)
				font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			else if(height==3)
				font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
	}
	
	public void setContent(Image image){
		content = image;
	}
	
	
	public void setActive(boolean active, int frames){
		this.frames = frames;
		this.visible = active;
	}
	
	public boolean isVisible(){
		return visible;
	}
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	public int getOrder(){
		return order;
	}
	
	public void paintLayer(Graphics g){
		if(!visible || frames==0 || content==null) return;
		switch(type){
		case TYPE_FILL:
			/* set color */
			g.setClip(0, 0, canvasWidth, canvasHeight);
			// Fill content must be an Integer colour value.
			g.setColor((Integer) content);
			g.fillRect(x, y, width, height);
			break;
		case TYPE_IMAGE:
		{
			if (flags == 0) {
				// The clip shows only the width-by-height window of the image that starts at
				// (anchorX, anchorY); for example, anchor (16,0), size 16x16 and position (40,40)
				// draws the image at (24,40).
				g.setClip(x, y, width, height);
				g.drawImage((Image) content, x - anchorX, y - anchorY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				DirectGraphics directGraphics = DirectUtils
						.getDirectGraphics(g);
				g.setClip(x, y, width, height);
				if ((flags & FLAG_MIRROR_X) == FLAG_MIRROR_X) {
					// After a horizontal mirror, source column anchorX ends up at
					// imageWidth-anchorX-width, so the image is offset by that amount; a 64-wide
					// image with anchorX 16 and width 16 is offset by 32.
					directGraphics.drawImage((Image) content,x-(((Image)content).getWidth()-anchorX-width), y-anchorY, Graphics.TOP
							| Graphics.LEFT, FLAG_MIRROR_X);
				} else if ((flags & FLAG_MIRROR_Y) == FLAG_MIRROR_Y) {
					directGraphics.drawImage((Image) content, x - anchorX,
							y - (((Image)content).getHeight()-anchorY-height), Graphics.TOP
									| Graphics.LEFT, FLAG_MIRROR_Y);
				} else {
					// Flags without either mirror bit go straight to DirectGraphics as the
					// manipulation value.
					directGraphics.drawImage((Image) content, x - anchorX, y -anchorY, 
							Graphics.TOP | Graphics.LEFT, flags);
				}
				directGraphics = null;
			}
		}
			break;
		case TYPE_TEXT:
			if(font != null){
				g.setFont(font);
			}
			g.setColor(width);
			// Flags 1 and 2 both centre the text on x; any other value puts the text's right edge
			// at x.
			if(flags == 1){
				g.drawSubstring((String)content, anchorX, anchorY, x, y, Graphics.TOP | Graphics.HCENTER);
			}else if(flags == 2){
				g.drawSubstring((String)content, anchorX, anchorY, x, y, Graphics.TOP | Graphics.HCENTER);
			}else
				g.drawSubstring((String)content, anchorX, anchorY, x, y, Graphics.TOP | Graphics.RIGHT);
			break;
		case TYPE_CUSTOM:
			g.setClip(0, 0, canvasWidth, canvasHeight);
			((Drawable)this).paint(g);
			break;
		default:
			break;
		}
		// Only positive budgets count down, so a negative value keeps the layer painting on every
		// call.
		if(frames > 0){
			frames --;
		}
		// Restore the full-canvas clip for whatever is painted next.
		g.setClip(0, 0, canvasWidth, canvasHeight);		
	}

	
	/**
	 * 
	 * @return boolean
	 */
	protected boolean isPersistent(){
		return persistent;
	}
	
	/**
	 * 
	 * @return int
	 */
	public int getFrames(){
		return frames;
	}
	
	public void dispose(){
		// Custom layers first release their own resources through Drawable; content and font are
		// then cleared for every type.
		if(type == TYPE_CUSTOM){
			((Drawable)this).release();
		}else{
			content = null;
			font = null;
		}
		this.content = null;
		this.font = null;
		System.gc();
	}
}
