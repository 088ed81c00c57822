/*
 * Draws a white, filled folder icon centred in the drawable bounds. The icon is a small rounded
 * tab plus a wider rounded body, both scaled from the shorter side of the bounds.
 */
package local.semplice.musica;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class FolderDrawable extends Drawable {
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	public FolderDrawable() {
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas c) {
		Rect b = getBounds();
		// Example: with 100x100 bounds, h=40, w=52 and r=3.2. The tab is 23.4 by 12, and the body
		// starts 6 below the top, so the body covers the lower half of the tab.
		float h = Math.min(b.width(), b.height()) * 0.40f;
		float w = h * 1.3f;
		float left = b.exactCenterX() - w / 2f;
		float top = b.exactCenterY() - h / 2f;
		float r = h * 0.08f;

		// "tab" della cartella → aggiunto col path
		path.reset();
		// The Path is reset and refilled on every draw, so no shape builds up across frames.
		path.addRoundRect(new RectF(left, top, left + w * 0.45f, top + h * 0.30f), r, r,
		                  Path.Direction.CW);
		c.drawPath(path, p);
		// corpo principale
		c.drawRoundRect(new RectF(left, top + h * 0.15f, left + w, top + h), r, r, p);
	}

	@Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
