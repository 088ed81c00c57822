/*
 * Draws a white play triangle or two pause bars in one drawable, and setPause chooses which one.
 * The shape is sized from the shorter side of the bounds and centred in them.
 */
package local.semplice.musica;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

//Play / Pausa (stesso drawable, cambia solo l'icona mostrata)
public class PlayPauseDrawable extends Drawable {
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	/**
	 * When this is true draw() shows the pause bars, otherwise the play triangle.
	 */
	private boolean pause;

	public PlayPauseDrawable() {
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
	}

	public void setPause(boolean pause) {
		// The drawable redraws only when the state really changes.
		if (this.pause != pause) { this.pause = pause; invalidateSelf(); }
	}

	@Override
	public void draw(Canvas c) {
		Rect b = getBounds();
		// Example for 100x100 bounds: h=42. The pause bars are 13.44 wide with a gap of 5.88 each
		// side of centre, so they span cx-19.32..cx-5.88 and cx+5.88..cx+19.32.
		float h = Math.min(b.width(), b.height()) * 0.42f;
		float cx = b.exactCenterX(), cy = b.exactCenterY();
		if (pause) {
			float barW = h * 0.32f;
			float spacing = h * 0.28f;
			float r = h * 0.06f;
			float top = cy - h / 2f;
			float bottom = cy + h / 2f;
			float gap = spacing / 2f;
			// Simbolo pausa: due barre arrotondate separate
			c.drawRoundRect(cx - gap - barW, top, cx - gap, bottom, r, r, p);
			c.drawRoundRect(cx + gap, top, cx + gap + barW, bottom, r, r, p);
		} else {
			float w = h * 0.90f;
			// The triangle starts 40% of its width left of centre. For h=42 that is w=37.8, a left
			// edge at cx-15.12 and the tip at cx+22.68, which shifts the shape right to balance it
			// visually.
			float left = cx - w * 0.40f;
			// Simbolo play: triangolo rivolto a destra
			path.reset();
			path.moveTo(left, cy - h / 2f);
			path.lineTo(left + w, cy);
			path.lineTo(left, cy + h / 2f);
			path.close();
			c.drawPath(path, p);
		}
	}

	@Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
	@Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
