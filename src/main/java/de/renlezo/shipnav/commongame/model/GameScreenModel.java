/*
 * Groups a screen's content into five object lists plus a background colour and a name;
 * GameScreenView draws the four world lists behind the ui list and hit-tests them in the reverse
 * order.
 */
package de.renlezo.shipnav.commongame.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything one screen shows. The background, player, enemy and foreground objects live in the
 * world and move with the camera; ui objects stay at their screen positions.
 */
public class GameScreenModel {
	/**
	 * Every list starts empty, not null, so a new model can be drawn at once; the setters may
	 * still put null in, which GameScreenView skips.
	 */
	private List<GameObject> backgroundObjects = new ArrayList<>();
	private List<GameObject> playerObjects = new ArrayList<>();
	private List<GameObject> enemyObjects = new ArrayList<>();
	private List<GameObject> foregroundObjects = new ArrayList<>();
	private List<GameObject> uiObjects = new ArrayList<>();
	/**
	 * Null by default, and GameScreenView then fills no background.
	 */
	private GameColor backgroundColor;
	/**
	 * Lets code tell screens apart; DevTest checks for the name menu.
	 */
	private String modelName;

	/**
	 * Returns the stored list itself, so adding to it changes what the next draw shows.
	 */
	public List<GameObject> getBackgroundObjects() {
		return backgroundObjects;
	}

	public void setBackgroundObjects(List<GameObject> backgroundObjects) {
		this.backgroundObjects = backgroundObjects;
	}

	public List<GameObject> getPlayerObjects() {
		return playerObjects;
	}

	public void setPlayerObjects(List<GameObject> playerObjects) {
		this.playerObjects = playerObjects;
	}

	public List<GameObject> getEnemyObjects() {
		return enemyObjects;
	}

	public void setEnemyObjects(List<GameObject> enemyObjects) {
		this.enemyObjects = enemyObjects;
	}

	public List<GameObject> getForegroundObjects() {
		return foregroundObjects;
	}

	public void setForegroundObjects(List<GameObject> foregroundObjects) {
		this.foregroundObjects = foregroundObjects;
	}

	public List<GameObject> getUiObjects() {
		return uiObjects;
	}

	public void setUiObjects(List<GameObject> uiObjects) {
		this.uiObjects = uiObjects;
	}

	public GameColor getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(GameColor backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
}
