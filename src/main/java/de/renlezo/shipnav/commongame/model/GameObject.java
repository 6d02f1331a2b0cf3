/*
 * Holds the mutable state of one shown object: its geometry, text style, image and animation
 * progress, path following, collision outline and blinking. GameScreenLogic reads and changes
 * these fields directly while animating, colliding and steering the object. visible and touchable
 * each have an is form and a get form that return the same field.
 */
package de.renlezo.shipnav.commongame.model;

import java.util.List;

/**
 * Anything the game shows. pos is the centre, size the full width and height, rotation in degrees
 * clockwise with 0 pointing up. A visible touchable object is tapped when a finger goes down on it.
 */
public class GameObject {
	/**
	 * Centre in virtual units. Both the collision outline and centred drawing are built around
	 * this point.
	 */
	private GameVector pos;
	/**
	 * GameScreenLogic scales the unit square or the collision polygon by this size to build the
	 * outline. The diagonal, hypot of width and height, gives the reach used in its quick circle
	 * test.
	 */
	private GameVector size;
	/**
	 * Path following in GameScreenLogic changes this by at most maxRotation per call, always
	 * taking the shorter way round.
	 */
	private double rotation;
	private double speed;
	private boolean visible;
	private boolean touchable;
	private GameAction touchAction;
	/**
	 * Starts empty rather than null.
	 */
	private String text = "";
	private GameColor textColor;
	private GameColor textOutlineColor;
	private double textSize;
	private GameFont textFont;
	private GameColor textShadowColor;
	private GameVector textShadowOffset;
	private GameColor backgroundColor;
	private GameImage image;
	/**
	 * If this is null or empty, animate leaves the image alone. Otherwise animate replaces the
	 * image with the current frame's image.
	 */
	private List<GameAnimationFrame> animationFrames;
	/**
	 * animate wraps this back to 0 after the last frame.
	 */
	private int animationFrameIndex;
	/**
	 * animate lowers this by the elapsed seconds and adds the next frame's duration while it is
	 * zero or below: 0.05 s left, 0.1 s elapsed and 0.2 s frames leave 0.15 s.
	 */
	private double remainingSecondsInAnimationFrame;
	private String id;
	/**
	 * Free tag of the game, e.g. the tile type of a current.
	 */
	private String type;
	/**
	 * Points the object steers toward in turn, going back to the first point after the last.
	 */
	private List<GameVector> path;
	/**
	 * Index in path of the point the object heads for.
	 */
	private int pathIndex;
	private double maximumRotationPerSecond;
	/**
	 * Points given as fractions of the object's size from its top-left corner, since getOutline
	 * subtracts 0.5 from each before scaling. Null means the full rotated rectangle.
	 */
	private GamePolygon collisionPolygon;
	/**
	 * Milliseconds shown, then as many hidden; null for no blinking.
	 */
	private Long blinkingInterval;

	public GameVector getPos() {
		return pos;
	}

	public void setPos(GameVector pos) {
		this.pos = pos;
	}

	public GameVector getSize() {
		return size;
	}

	public void setSize(GameVector size) {
		this.size = size;
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns the same field as isVisible.
	 */
	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isTouchable() {
		return touchable;
	}

	/**
	 * Returns the same field as isTouchable.
	 */
	public boolean getTouchable() {
		return touchable;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public GameAction getTouchAction() {
		return touchAction;
	}

	public void setTouchAction(GameAction touchAction) {
		this.touchAction = touchAction;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public GameColor getTextColor() {
		return textColor;
	}

	public void setTextColor(GameColor textColor) {
		this.textColor = textColor;
	}

	public GameColor getTextOutlineColor() {
		return textOutlineColor;
	}

	public void setTextOutlineColor(GameColor textOutlineColor) {
		this.textOutlineColor = textOutlineColor;
	}

	public double getTextSize() {
		return textSize;
	}

	public void setTextSize(double textSize) {
		this.textSize = textSize;
	}

	public GameFont getTextFont() {
		return textFont;
	}

	public void setTextFont(GameFont textFont) {
		this.textFont = textFont;
	}

	public GameColor getTextShadowColor() {
		return textShadowColor;
	}

	public void setTextShadowColor(GameColor textShadowColor) {
		this.textShadowColor = textShadowColor;
	}

	public GameVector getTextShadowOffset() {
		return textShadowOffset;
	}

	public void setTextShadowOffset(GameVector textShadowOffset) {
		this.textShadowOffset = textShadowOffset;
	}

	public GameColor getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(GameColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public GameImage getImage() {
		return image;
	}

	public void setImage(GameImage image) {
		this.image = image;
	}

	public List<GameAnimationFrame> getAnimationFrames() {
		return animationFrames;
	}

	public void setAnimationFrames(List<GameAnimationFrame> animationFrames) {
		this.animationFrames = animationFrames;
	}

	public int getAnimationFrameIndex() {
		return animationFrameIndex;
	}

	public void setAnimationFrameIndex(int animationFrameIndex) {
		this.animationFrameIndex = animationFrameIndex;
	}

	public double getRemainingSecondsInAnimationFrame() {
		return remainingSecondsInAnimationFrame;
	}

	public void setRemainingSecondsInAnimationFrame(double remainingSecondsInAnimationFrame) {
		this.remainingSecondsInAnimationFrame = remainingSecondsInAnimationFrame;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<GameVector> getPath() {
		return path;
	}

	public void setPath(List<GameVector> path) {
		this.path = path;
	}

	public int getPathIndex() {
		return pathIndex;
	}

	public void setPathIndex(int pathIndex) {
		this.pathIndex = pathIndex;
	}

	public double getMaximumRotationPerSecond() {
		return maximumRotationPerSecond;
	}

	public void setMaximumRotationPerSecond(double maximumRotationPerSecond) {
		this.maximumRotationPerSecond = maximumRotationPerSecond;
	}

	public GamePolygon getCollisionPolygon() {
		return collisionPolygon;
	}

	public void setCollisionPolygon(GamePolygon collisionPolygon) {
		this.collisionPolygon = collisionPolygon;
	}

	public Long getBlinkingInterval() {
		return blinkingInterval;
	}

	public void setBlinkingInterval(Long blinkingInterval) {
		this.blinkingInterval = blinkingInterval;
	}
}
