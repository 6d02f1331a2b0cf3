/*
 * Implements the game's drawing calls on an Android Canvas that AndroidGameViewComponent has
 * scaled to virtual units. One shared Paint is set up again by each call before it draws. Images
 * and fonts come from the platform objects held inside GameImage and GameFont.
 */
package de.renlezo.shipnav.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import de.renlezo.shipnav.commongame.model.GameColor;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.view.GameCanvas;

/**
 * GameCanvas on an Android Canvas that is already scaled to virtual units. Font sizes are pixels
 * of a screen 720 pixels wide, i.e. four per virtual unit.
 */
public class AndroidGameCanvas implements GameCanvas {
	/**
	 * A font size of 40 becomes a text size of 10 on the scaled canvas.
	 */
	private static final float FONT_SIZE_PER_VIRTUAL_UNIT = 4f;

	private final Canvas canvas;
	/**
	 * Reused by every call, so each method sets the style, colour and text settings it relies on.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public AndroidGameCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public void fillRect(GameVector position, GameVector size, GameColor color, boolean fill) {
		// With fill false, only the outline is drawn.
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setColor(color.getAsInt());
		canvas.drawRect((float) position.getX(), (float) position.getY(), (float) (position.getX() + size.getX()),
				(float) (position.getY() + size.getY()), paint);
	}

	@Override
	public void fillRectCentered(GameVector position, GameVector size, GameColor color, boolean fill) {
		// Shifts by half the size so that position becomes the centre: centre (50, 20) with size
		// (10, 4) draws from (45, 18).
		fillRect(new GameVector(position.getX() - size.getX() / 2, position.getY() - size.getY() / 2), size, color, fill);
	}

	/**
	 * Scales the image to the size and rotates it about its centre, clockwise in degrees.
	 */
	@Override
	public void drawImageCentered(GameVector position, GameVector size, GameImage image, double rotation, boolean flip) {
		// Images whose platform object is not a Bitmap are skipped without error.
		if (!(image.getImageObject() instanceof Bitmap)) {
			return;
		}
		float halfWidth = (float) size.getX() / 2;
		float halfHeight = (float) size.getY() / 2;
		// save and restore keep the translation, rotation and mirroring out of later draws.
		canvas.save();
		canvas.translate((float) position.getX(), (float) position.getY());
		canvas.rotate((float) rotation);
		if (flip) {
			// Mirrors after rotating, so the flip happens along the image's own axes.
			canvas.scale(-1, 1);
		}
		// A null source rectangle draws the whole bitmap, stretched into a rectangle centred on
		// the translated origin.
		canvas.drawBitmap((Bitmap) image.getImageObject(), null, new RectF(-halfWidth, -halfHeight, halfWidth, halfHeight), paint);
		canvas.restore();
	}

	/**
	 * Draws the shadow, if it has a colour, then the outline, if it has a colour, then the text.
	 */
	@Override
	public void drawTextCentered(GameVector position, String text, double fontSize, GameColor fillColor,
			GameColor outlineColor, GameFont font, GameVector shadowOffset, GameColor shadowColor, boolean boldText) {
		// Falls back to the default typeface when the font is missing or holds no Typeface.
		paint.setTypeface(font != null && font.getFontObject() instanceof Typeface ? (Typeface) font.getFontObject() : Typeface.DEFAULT);
		paint.setTextSize((float) fontSize / FONT_SIZE_PER_VIRTUAL_UNIT);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(boldText);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float x = (float) position.getX();
		// Ascent is negative, so subtracting half of ascent plus descent lowers the baseline and
		// centres the text vertically on position.
		float y = (float) position.getY() - (metrics.ascent + metrics.descent) / 2;
		if (shadowColor != null && shadowOffset != null) {
			drawText(text, x + (float) shadowOffset.getX(), y + (float) shadowOffset.getY(), shadowColor, Paint.Style.FILL);
		}
		if (outlineColor != null) {
			paint.setStrokeWidth(paint.getTextSize() / 8);
			drawText(text, x, y, outlineColor, Paint.Style.STROKE);
		}
		// The fill is drawn last so it lies on top of the shadow and the outline.
		drawText(text, x, y, fillColor, Paint.Style.FILL);
	}

	private void drawText(String text, float x, float y, GameColor color, Paint.Style style) {
		paint.setStyle(style);
		paint.setColor(color.getAsInt());
		canvas.drawText(text, x, y, paint);
	}
}
