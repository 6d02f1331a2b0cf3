package de.renlezo.shipnav.commongame.model;

import java.util.List;

/**
 * A convex outline with points in 0..1 relative to an object's size, (0, 0) being its top left
 * corner before rotation.
 */
public class GamePolygon {
	private List<GameVector> points;

	public List<GameVector> getPoints() {
		return points;
	}

	public void setPoints(List<GameVector> points) {
		this.points = points;
	}
}
