/*
 * Sits between the activity's input callbacks and the frame loop. onTouchEvent fills the shared
 * MainActivityModel, and createGameInput drains it once per frame into a GameInput. Both methods
 * lock the model object, so a frame never sees a half-applied touch. Positions are converted from
 * view pixels to the GameScreenView's virtual screen size.
 */
package de.renlezo.shipnav.android.presenter;

import android.util.SparseArray;
import android.view.MotionEvent;

import de.renlezo.shipnav.android.model.MainActivityModel;
import de.renlezo.shipnav.commongame.base.GameConstants.TouchType;
import de.renlezo.shipnav.commongame.model.GameInput;
import de.renlezo.shipnav.commongame.model.GamePointer;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter.GamePointerInfo;
import de.renlezo.shipnav.commongame.util.GameMathsUtil;
import de.renlezo.shipnav.commongame.view.GameScreenView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the activity's touch, Back and billing events into one GameInput per frame.
 */
public class MainActivityPresenter {
	private final MainActivityModel model;

	public MainActivityPresenter(MainActivityModel model) {
		this.model = model;
	}

	/**
	 * Actions other than these, such as hover, map to null and are ignored.
	 */
	private static TouchType getTouchType(int action) {
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return TouchType.DOWN;
			case MotionEvent.ACTION_MOVE:
				return TouchType.DRAG;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				return TouchType.UP;
			default:
				return null;
		}
	}

	/**
	 * Tracks every finger in virtual coordinates. A finger going down on visible touchable objects
	 * taps them.
	 */
	public void onTouchEvent(MotionEvent event, GameScreenView gameView, GameVector viewSizeInPixels) {
		TouchType touchType = getTouchType(event.getActionMasked());
		if (touchType == null) {
			return;
		}
		synchronized (model) {
			// For down and up events the action index names the finger that changed. Move events
			// can carry several fingers, so the drag branch loops over all of them.
			int actionIndex = event.getActionIndex();
			int pointerId = event.getPointerId(actionIndex);
			if (touchType == TouchType.DOWN) {
				GameVector pos = toVirtual(event, actionIndex, gameView, viewSizeInPixels);
				// The rising touch number later becomes the TreeMap key in createGameInput, so the
				// pointers come out in the order their fingers went down.
				model.getActivePointers().put(pointerId, model.nextTouchNumber());
				model.getActiveGamePointers().put(pointerId, new GamePointerInfo(pos));
				// Tapped objects pile up until the next createGameInput clears them.
				model.getTouchedObjects().addAll(gameView.getTouchedObjects(pos));
				model.setWasTouched(true);
			} else if (touchType == TouchType.DRAG) {
				for (int i = 0; i < event.getPointerCount(); i++) {
					GamePointerInfo info = model.getActiveGamePointers().get(event.getPointerId(i));
					// Pointers whose down event never reached the model are skipped.
					if (info != null) {
						info.setPos(toVirtual(event, i, gameView, viewSizeInPixels));
					}
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				// A cancel ends every finger at once, not only the one at the action index.
				model.getActivePointers().clear();
				model.getActiveGamePointers().clear();
			} else {
				model.getActivePointers().remove(pointerId);
				model.getActiveGamePointers().remove(pointerId);
			}
		}
	}

	private GameVector toVirtual(MotionEvent event, int index, GameScreenView gameView, GameVector viewSizeInPixels) {
		GameVector pixels = new GameVector(event.getX(index), event.getY(index));
		return GameMathsUtil.multiply(GameMathsUtil.divide(pixels, viewSizeInPixels), gameView.getScreenSize());
	}

	/**
	 * The input since the last call: the fingers down now, ordered by their touch, the objects
	 * tapped, and whether Back was pressed or billing changed. Taps, Back and billing events are
	 * reported once.
	 */
	public GameInput createGameInput() {
		synchronized (model) {
			// Keyed by touch number, so touch numbers 5 and 7 come out in that order whatever
			// their pointer ids are.
			Map<Integer, GamePointer> pointers = new TreeMap<>();
			SparseArray<Integer> activePointers = model.getActivePointers();
			for (int i = 0; i < activePointers.size(); i++) {
				// onTouchEvent always puts and removes entries in both maps together, so each
				// active pointer has its info entry.
				GamePointerInfo info = model.getActiveGamePointers().get(activePointers.keyAt(i));
				pointers.put(activePointers.valueAt(i), new GamePointer(info.getPos(), info.getTouchDownPos(),
						GameMathsUtil.subtract(info.getPos(), info.getTouchDownPos())));
			}
			// The tapped objects are copied because the model's list is cleared right after.
			GameInput result = new GameInput(pointers, new ArrayList<>(model.getTouchedObjects()),
					model.isBackButtonPressed(), model.isNewBillingEvent(), model.isWasTouched());
			// Resetting these one-shot values here reports each tap, Back press and billing event
			// in exactly one GameInput.
			model.getTouchedObjects().clear();
			model.setWasTouched(false);
			model.setBackButtonPressed(false);
			model.setNewBillingEvent(false);
			return result;
		}
	}
}
