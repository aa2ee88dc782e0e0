package com.selvimex.npaper.curl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One leaf of the book: a front (side 1) and a back (side 2), each a texture or a plain color.
 */
public class CurlPage {
	private Bitmap[] textures = new Bitmap[3];
	private int[] colors = {Color.WHITE, Color.WHITE, Color.WHITE};

	public void setTexture(Bitmap texture, int side) {
		textures[side] = texture;
	}

	public void setColor(int color, int side) {
		colors[side] = color;
	}

	void draw(Canvas canvas, Rect bounds, int side) {
		Paint paint = new Paint();
		paint.setColor(colors[side]);
		canvas.drawRect(bounds, paint);
		if (textures[side] != null) {
			canvas.drawBitmap(textures[side], null, bounds, null);
		}
	}
}
