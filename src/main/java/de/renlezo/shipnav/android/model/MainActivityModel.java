package de.renlezo.shipnav.android.model;

import android.util.SparseArray;

import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Input gathered by the activity between two frames. Guarded by its own lock, since billing
 * events may arrive on another thread.
 */
public class MainActivityModel {
	/**
	 * Pointer id to the number of its touch, counting up, so pointers can be ordered by the time
	 * their finger went down.
	 */
	private SparseArray<Integer> activePointers;
	private Map<Integer, GameScreenPresenter.GamePointerInfo> activeGamePointers;
	private int touchCount;
	private final List<GameObject> touchedObjects = new ArrayList<>();
	private boolean wasTouched;
	private boolean backButtonPressed;
	private boolean newBillingEvent;

	public SparseArray<Integer> getActivePointers() {
		return activePointers;
	}

	public void setActivePointers(SparseArray<Integer> activePointers) {
		this.activePointers = activePointers;
	}

	public Map<Integer, GameScreenPresenter.GamePointerInfo> getActiveGamePointers() {
		return activeGamePointers;
	}

	public void setActiveGamePointers(Map<Integer, GameScreenPresenter.GamePointerInfo> activeGamePointers) {
		this.activeGamePointers = activeGamePointers;
	}

	public int nextTouchNumber() {
		return touchCount++;
	}

	/**
	 * Objects tapped since the last frame.
	 */
	public List<GameObject> getTouchedObjects() {
		return touchedObjects;
	}

	public boolean isWasTouched() {
		return wasTouched;
	}

	public void setWasTouched(boolean wasTouched) {
		this.wasTouched = wasTouched;
	}

	public boolean isBackButtonPressed() {
		return backButtonPressed;
	}

	public void setBackButtonPressed(boolean backButtonPressed) {
		this.backButtonPressed = backButtonPressed;
	}

	public boolean isNewBillingEvent() {
		return newBillingEvent;
	}

	public void setNewBillingEvent(boolean newBillingEvent) {
		this.newBillingEvent = newBillingEvent;
	}
}
