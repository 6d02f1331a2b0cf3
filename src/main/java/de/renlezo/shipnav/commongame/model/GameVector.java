package de.renlezo.shipnav.commongame.model;

/**
 * A 2D point or size in virtual units. Mutable; equals and hashCode follow x and y, so a vector
 * used as a map key must not be changed afterwards.
 */
public class GameVector {
	private double x;
	private double y;

	public GameVector() {
	}

	public GameVector(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public GameVector(int x, int y) {
		this((double) x, (double) y);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GameVector)) {
			return false;
		}
		GameVector other = (GameVector) o;
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
