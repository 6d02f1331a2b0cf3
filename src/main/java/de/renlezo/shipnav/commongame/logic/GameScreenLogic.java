package de.renlezo.shipnav.commongame.logic;

import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.util.GameMathsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules shared by all screens: listing, animating, colliding and path following of objects.
 */
public class GameScreenLogic {

	/**
	 * Background, player, enemy and foreground objects, then the ui objects if asked for.
	 */
	public List<GameObject> getAllGameObjects(GameScreenModel model, boolean withUi) {
		List<GameObject> result = new ArrayList<>();
		addAll(result, model.getBackgroundObjects());
		addAll(result, model.getPlayerObjects());
		addAll(result, model.getEnemyObjects());
		addAll(result, model.getForegroundObjects());
		if (withUi) {
			addAll(result, model.getUiObjects());
		}
		return result;
	}

	private void addAll(List<GameObject> result, List<GameObject> objects) {
		if (objects != null) {
			result.addAll(objects);
		}
	}

	/**
	 * Steps through the animation frames by their durations; an object without frames is left as
	 * it is.
	 */
	public void animate(GameObject gameObject, double secondsSinceLastUpdate) {
		List<GameAnimationFrame> frames = gameObject.getAnimationFrames();
		if (frames == null || frames.isEmpty()) {
			return;
		}
		double remaining = gameObject.getRemainingSecondsInAnimationFrame() - secondsSinceLastUpdate;
		int index = gameObject.getAnimationFrameIndex();
		while (remaining <= 0) {
			index = (index + 1) % frames.size();
			remaining += frames.get(index).getDurationInSeconds();
		}
		gameObject.setAnimationFrameIndex(index);
		gameObject.setRemainingSecondsInAnimationFrame(remaining);
		gameObject.setImage(frames.get(index).getImage());
	}

	/**
	 * The visible objects among others whose outline overlaps the object's: its collision polygon
	 * where it has one, else its rotated rectangle.
	 */
	public List<GameObject> getAllCollidingObjects(GameObject gameObject, List<GameObject> others) {
		List<GameObject> result = new ArrayList<>();
		if (gameObject == null || others == null) {
			return result;
		}
		List<GameVector> outline = getOutline(gameObject);
		for (GameObject other : others) {
			if (other != gameObject && other.isVisible() && mayTouch(gameObject, other)
					&& overlap(outline, getOutline(other))) {
				result.add(other);
			}
		}
		return result;
	}

	/**
	 * Quick test on the circles around both objects.
	 */
	private boolean mayTouch(GameObject a, GameObject b) {
		double reach = (Math.hypot(a.getSize().getX(), a.getSize().getY()) + Math.hypot(b.getSize().getX(), b.getSize().getY())) / 2;
		return GameMathsUtil.getDistance(a.getPos(), b.getPos()) <= reach;
	}

	private List<GameVector> getOutline(GameObject gameObject) {
		List<GameVector> relativePoints = new ArrayList<>();
		if (gameObject.getCollisionPolygon() != null) {
			relativePoints.addAll(gameObject.getCollisionPolygon().getPoints());
		} else {
			relativePoints.add(new GameVector(0, 0));
			relativePoints.add(new GameVector(1, 0));
			relativePoints.add(new GameVector(1, 1));
			relativePoints.add(new GameVector(0, 1));
		}
		double radians = Math.toRadians(gameObject.getRotation());
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		List<GameVector> result = new ArrayList<>();
		for (GameVector point : relativePoints) {
			double x = (point.getX() - 0.5) * gameObject.getSize().getX();
			double y = (point.getY() - 0.5) * gameObject.getSize().getY();
			result.add(new GameVector(gameObject.getPos().getX() + x * cos - y * sin, gameObject.getPos().getY() + x * sin + y * cos));
		}
		return result;
	}

	/**
	 * Separating axis test for two convex outlines.
	 */
	private boolean overlap(List<GameVector> a, List<GameVector> b) {
		return !hasSeparatingAxis(a, b) && !hasSeparatingAxis(b, a);
	}

	private boolean hasSeparatingAxis(List<GameVector> outline, List<GameVector> other) {
		for (int i = 0; i < outline.size(); i++) {
			GameVector edge = GameMathsUtil.subtract(outline.get((i + 1) % outline.size()), outline.get(i));
			GameVector axis = new GameVector(-edge.getY(), edge.getX());
			if (GameMathsUtil.isZero(axis)) {
				continue;
			}
			double[] range = project(outline, axis);
			double[] otherRange = project(other, axis);
			if (range[1] <= otherRange[0] || otherRange[1] <= range[0]) {
				return true;
			}
		}
		return false;
	}

	private double[] project(List<GameVector> outline, GameVector axis) {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (GameVector point : outline) {
			double value = point.getX() * axis.getX() + point.getY() * axis.getY();
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		return new double[] {min, max};
	}

	/**
	 * Turns the object at most maxRotation degrees toward the next point of its path. Within
	 * reachDistance of that point it heads for the following one, after the last for the first.
	 */
	public void updateGameObjectToFollowPath(GameObject gameObject, double reachDistance, double maxRotation) {
		List<GameVector> path = gameObject.getPath();
		if (path == null || path.isEmpty()) {
			return;
		}
		int index = gameObject.getPathIndex() % path.size();
		if (GameMathsUtil.getDistance(gameObject.getPos(), path.get(index)) < reachDistance) {
			index = (index + 1) % path.size();
		}
		gameObject.setPathIndex(index);
		GameVector direction = GameMathsUtil.subtract(path.get(index), gameObject.getPos());
		double wanted = Math.toDegrees(Math.atan2(direction.getX(), -direction.getY()));
		double turn = GameMathsUtil.rotate(wanted - gameObject.getRotation(), 180.0) - 180.0;
		turn = Math.max(-maxRotation, Math.min(maxRotation, turn));
		gameObject.setRotation(GameMathsUtil.rotate(gameObject.getRotation(), turn));
	}
}
