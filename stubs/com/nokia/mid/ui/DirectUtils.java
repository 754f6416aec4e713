/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: it hands out a
 * DirectGraphics that draws flipped and rotated images with MIDP 2.0's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image img, int x, int y, int anchor, int manipulation)
			{
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
			}
		};
	}

	/**
	 * A vertical flip is a horizontal flip turned by 180 degrees. The Nokia turn is
	 * counter-clockwise and the Sprite turn clockwise, so the quarter turns count the other way.
	 */
	static int transform(int manipulation)
	{
		boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		int degrees = manipulation & 0x1FF;
		if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0)
		{
			mirror = !mirror;
			degrees += 180;
		}
		int quarters = (4 - degrees / 90 % 4) % 4;
		return mirror ? MIRRORED_TURNS[quarters] : TURNS[quarters];
	}
}
