package de.renlezo.shipnav.commongame.model;

/**
 * A finger on the screen in virtual coordinates: where it went down, where it is now and the
 * difference of the two.
 */
public class GamePointer {
	private GameVector pos;
	private GameVector touchDownPos;
	private GameVector dragDistance;

	public GamePointer(GameVector pos, GameVector touchDownPos, GameVector dragDistance) {
		this.pos = pos;
		this.touchDownPos = touchDownPos;
		this.dragDistance = dragDistance;
	}

	public GameVector getPos() {
		return pos;
	}

	public GameVector getTouchDownPos() {
		return touchDownPos;
	}

	public GameVector getDragDistance() {
		return dragDistance;
	}
}
