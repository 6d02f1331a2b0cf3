/*
 * Declares the drawing operations the game's views use: plain and centered rectangles, centered
 * images with rotation and flip, and centered text with fill and outline colors, font, shadow
 * offset and color, and a bold flag.
 */
package de.renlezo.shipnav.commongame.view;

import de.renlezo.shipnav.commongame.model.GameColor;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameVector;

public interface GameCanvas {

	void fillRect(GameVector position, GameVector size,
			GameColor color, boolean fill);

	void fillRectCentered(GameVector position, GameVector size,
			GameColor color, boolean fill);

	void drawImageCentered(GameVector position, GameVector size,
			GameImage image, double rotation, boolean flip);

	void drawTextCentered(GameVector position, String text, double fontSize,
			GameColor fillColor, GameColor outlineColor, GameFont font,
			GameVector shadowOffset, GameColor shadowColor, boolean boldText);

}
