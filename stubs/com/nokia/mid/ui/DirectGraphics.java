package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the drawing is handed on to
 * MIDP 2.0 drawRegion, translucent colours to the AWT graphics under
 * MicroEmulator's J2SEDisplayGraphics (elsewhere plain RGB).
 */
public class DirectGraphics {

    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        if (g instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
        } else {
            g.setColor(argb & 0xFFFFFF);
        }
    }

    // manipulation: 8192 水平翻转, 16384 垂直翻转, 90 逆时针旋转90度
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 8192) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 16384) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
