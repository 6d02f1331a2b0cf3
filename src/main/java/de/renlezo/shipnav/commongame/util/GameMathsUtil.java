package de.renlezo.shipnav.commongame.util;

import de.renlezo.shipnav.commongame.model.GameVector;

/**
 * Vector helpers; every method returns a new vector. Angles are degrees, clockwise on the screen,
 * 0 pointing up (-y).
 */
public class GameMathsUtil {

	public static GameVector add(GameVector a, GameVector b) {
		return new GameVector(a.getX() + b.getX(), a.getY() + b.getY());
	}

	public static GameVector add(GameVector a, double value) {
		return add(a, value, value);
	}

	public static GameVector add(GameVector a, double x, double y) {
		return new GameVector(a.getX() + x, a.getY() + y);
	}

	public static GameVector subtract(GameVector a, GameVector b) {
		return new GameVector(a.getX() - b.getX(), a.getY() - b.getY());
	}

	public static GameVector multiply(GameVector a, double factor) {
		return new GameVector(a.getX() * factor, a.getY() * factor);
	}

	public static GameVector multiply(GameVector a, GameVector b) {
		return new GameVector(a.getX() * b.getX(), a.getY() * b.getY());
	}

	public static GameVector divide(GameVector a, double divisor) {
		return new GameVector(a.getX() / divisor, a.getY() / divisor);
	}

	public static GameVector divide(GameVector a, GameVector b) {
		return new GameVector(a.getX() / b.getX(), a.getY() / b.getY());
	}

	public static GameVector average(GameVector a, GameVector b) {
		return divide(add(a, b), 2.0);
	}

	public static double getDistance(GameVector a, GameVector b) {
		return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
	}

	/**
	 * True when the point lies in the area of the given size centred on center, borders included.
	 */
	public static boolean isInCenteredArea(GameVector point, GameVector center, GameVector size) {
		return Math.abs(point.getX() - center.getX()) <= size.getX() / 2
				&& Math.abs(point.getY() - center.getY()) <= size.getY() / 2;
	}

	public static boolean isZero(GameVector a) {
		return a.getX() == 0 && a.getY() == 0;
	}

	/**
	 * Rotation 90 and distance 10 move (0, 0) to (10, 0); rotation 0 moves up, to (0, -10).
	 */
	public static GameVector moveInDirection(GameVector pos, double rotation, double distance) {
		double radians = Math.toRadians(rotation);
		return new GameVector(pos.getX() + Math.sin(radians) * distance, pos.getY() - Math.cos(radians) * distance);
	}

	/**
	 * The sum as an angle in 0 up to, but excluding, 360: rotate(350, 20) gives 10.
	 */
	public static double rotate(double rotation, double degrees) {
		double result = (rotation + degrees) % 360.0;
		return result < 0 ? result + 360.0 : result;
	}
}
