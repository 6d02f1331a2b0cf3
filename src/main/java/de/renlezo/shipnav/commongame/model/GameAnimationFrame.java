package de.renlezo.shipnav.commongame.model;

/**
 * One image of an animation and how long it is shown.
 */
public class GameAnimationFrame {
	private GameImage image;
	private double durationInSeconds;

	public GameAnimationFrame(GameImage image, double durationInSeconds) {
		this.image = image;
		this.durationInSeconds = durationInSeconds;
	}

	public GameImage getImage() {
		return image;
	}

	public double getDurationInSeconds() {
		return durationInSeconds;
	}
}
