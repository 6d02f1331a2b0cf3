package de.renlezo.shipnav.commongame.model;

/**
 * A colour as one ARGB int.
 */
public class GameColor {
	private int color;

	public GameColor(int color) {
		this.color = color;
	}

	public int getAsInt() {
		return color;
	}
}
