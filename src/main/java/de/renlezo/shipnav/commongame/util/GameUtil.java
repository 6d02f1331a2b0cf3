/*
 * Turns game objects into data-only copies and back. copyWithoutResourceReferences builds a fresh
 * object field by field, giving it new vectors, new path and frame lists and id-only images and
 * fonts; setResourceReferences later swaps those placeholders for the platform's loaded images and
 * fonts, changing the objects in place. Both list methods only loop over the single-object
 * versions, so null list entries pass through as null.
 */
package de.renlezo.shipnav.commongame.util;

import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lets game objects be stored as plain data: the copies keep images and fonts by id only, and
 * setResourceReferences puts the platform's images and fonts back by those ids.
 */
public class GameUtil {

	/**
	 * Keeps the input order; the list itself must not be null.
	 */
	public static List<GameObject> copyWithoutResourceReferences(List<GameObject> gameObjects) {
		List<GameObject> result = new ArrayList<>();
		for (GameObject gameObject : gameObjects) {
			result.add(copyWithoutResourceReferences(gameObject));
		}
		return result;
	}

	/**
	 * A copy of the object without its touch action, its images and font reduced to their ids.
	 */
	public static GameObject copyWithoutResourceReferences(GameObject source) {
		if (source == null) {
			return null;
		}
		GameObject result = new GameObject();
		// Positions and sizes are copied through copy, so moving the copy leaves the source's
		// vectors untouched.
		result.setPos(copy(source.getPos()));
		result.setSize(copy(source.getSize()));
		result.setRotation(source.getRotation());
		result.setSpeed(source.getSpeed());
		result.setVisible(source.isVisible());
		result.setTouchable(source.isTouchable());
		result.setText(source.getText());
		result.setTextColor(source.getTextColor());
		result.setTextOutlineColor(source.getTextOutlineColor());
		result.setTextSize(source.getTextSize());
		result.setTextFont(idOnly(source.getTextFont()));
		result.setTextShadowColor(source.getTextShadowColor());
		result.setTextShadowOffset(copy(source.getTextShadowOffset()));
		result.setBackgroundColor(source.getBackgroundColor());
		result.setImage(idOnly(source.getImage()));
		// A null frame list is left unset on the copy; otherwise each frame is rebuilt around an
		// id-only image with the same duration.
		if (source.getAnimationFrames() != null) {
			List<GameAnimationFrame> frames = new ArrayList<>();
			for (GameAnimationFrame frame : source.getAnimationFrames()) {
				frames.add(new GameAnimationFrame(idOnly(frame.getImage()), frame.getDurationInSeconds()));
			}
			result.setAnimationFrames(frames);
		}
		result.setAnimationFrameIndex(source.getAnimationFrameIndex());
		result.setRemainingSecondsInAnimationFrame(source.getRemainingSecondsInAnimationFrame());
		result.setId(source.getId());
		result.setType(source.getType());
		// Path points are copied one by one so the copy's path can be changed without moving the
		// source's.
		if (source.getPath() != null) {
			List<GameVector> path = new ArrayList<>();
			for (GameVector point : source.getPath()) {
				path.add(copy(point));
			}
			result.setPath(path);
		}
		result.setPathIndex(source.getPathIndex());
		result.setMaximumRotationPerSecond(source.getMaximumRotationPerSecond());
		result.setCollisionPolygon(source.getCollisionPolygon());
		result.setBlinkingInterval(source.getBlinkingInterval());
		return result;
	}

	/**
	 * Changes the given objects in place and returns nothing.
	 */
	public static void setResourceReferences(List<GameObject> gameObjects, Map<String, GameImage> idToImageMap,
			Map<String, GameFont> idToFontMap) {
		for (GameObject gameObject : gameObjects) {
			setResourceReferences(gameObject, idToImageMap, idToFontMap);
		}
	}

	/**
	 * Replaces images and the font by the ones with the same id in the maps; unknown ids stay.
	 */
	public static void setResourceReferences(GameObject gameObject, Map<String, GameImage> idToImageMap,
			Map<String, GameFont> idToFontMap) {
		if (gameObject == null) {
			return;
		}
		// Null images and ids missing from the map keep the placeholder, so a partial map only
		// fills in what it knows.
		gameObject.setImage(lookUp(gameObject.getImage(), idToImageMap));
		if (gameObject.getTextFont() != null && idToFontMap.containsKey(gameObject.getTextFont().getId())) {
			gameObject.setTextFont(idToFontMap.get(gameObject.getTextFont().getId()));
		}
		if (gameObject.getAnimationFrames() != null) {
			// The frames go into a new list instead of editing the old one, whose frames still
			// hold the placeholders.
			List<GameAnimationFrame> frames = new ArrayList<>();
			for (GameAnimationFrame frame : gameObject.getAnimationFrames()) {
				frames.add(new GameAnimationFrame(lookUp(frame.getImage(), idToImageMap), frame.getDurationInSeconds()));
			}
			gameObject.setAnimationFrames(frames);
		}
	}

	/**
	 * An image with id 'a' and a map holding 'a' gives the map's image; with an empty map the
	 * argument itself comes back.
	 */
	private static GameImage lookUp(GameImage image, Map<String, GameImage> idToImageMap) {
		if (image == null || !idToImageMap.containsKey(image.getId())) {
			return image;
		}
		return idToImageMap.get(image.getId());
	}

	/**
	 * Keeps the id, a copied size and the alpha flag; nothing else from the source image is
	 * carried over.
	 */
	private static GameImage idOnly(GameImage image) {
		if (image == null) {
			return null;
		}
		GameImage result = new GameImage();
		result.setId(image.getId());
		result.setSize(copy(image.getSize()));
		result.setHasAlpha(image.isHasAlpha());
		return result;
	}

	private static GameFont idOnly(GameFont font) {
		if (font == null) {
			return null;
		}
		GameFont result = new GameFont();
		result.setId(font.getId());
		return result;
	}

	/**
	 * Returns a new vector, never the argument, and null for null.
	 */
	private static GameVector copy(GameVector vector) {
		return vector == null ? null : new GameVector(vector.getX(), vector.getY());
	}
}
