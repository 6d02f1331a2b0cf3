/*
 * Snapshot of one frame's player input. It is filled once through the constructor and has no
 * setters.
 */
package de.renlezo.shipnav.commongame.model;

import java.util.List;
import java.util.Map;

/**
 * What the player did since the last frame. Pointers are in the order their fingers went down.
 */
public class GameInput {
	/**
	 * Keyed by touch number, not by pointer id. The TreeMap that MainActivityPresenter passes
	 * keeps the keys in the order the fingers went down.
	 */
	private Map<Integer, GamePointer> pointers;
	private List<GameObject> touchedObjects;
	private boolean backButtonPressed;
	private boolean billingEventOccurred;
	/**
	 * True if any finger went down since the last frame, even where it hit no touchable object.
	 */
	private boolean wasTouched;

	public GameInput(Map<Integer, GamePointer> pointers, List<GameObject> touchedObjects, boolean backButtonPressed,
			boolean billingEventOccurred, boolean wasTouched) {
		this.pointers = pointers;
		this.touchedObjects = touchedObjects;
		this.backButtonPressed = backButtonPressed;
		this.billingEventOccurred = billingEventOccurred;
		this.wasTouched = wasTouched;
	}

	public Map<Integer, GamePointer> getPointers() {
		return pointers;
	}

	public List<GameObject> getTouchedObjects() {
		return touchedObjects;
	}

	public boolean isBackButtonPressed() {
		return backButtonPressed;
	}

	public boolean isBillingEventOccurred() {
		return billingEventOccurred;
	}

	public boolean isWasTouched() {
		return wasTouched;
	}
}
