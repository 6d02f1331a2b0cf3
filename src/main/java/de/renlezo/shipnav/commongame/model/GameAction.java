package de.renlezo.shipnav.commongame.model;

/**
 * Runs when a touchable object is tapped.
 */
public interface GameAction {
	void onAction();
}
