/*
 * Feeds synthetic multi-finger MotionEvents to MainActivityPresenter and checks the GameInput
 * built from them by createGameInput: game positions scaled from pixels, touched visible objects,
 * pointers in the order fingers went down, and drag distances. It also checks that the back button
 * and billing flags are reported once and then cleared. Each entry in fingers is {id, x, y} in
 * pixels, in the order the event lists the fingers.
 */
package de.renlezo.shipnav.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.view.MotionEvent;

import de.renlezo.shipnav.android.model.MainActivityModel;
import de.renlezo.shipnav.android.presenter.MainActivityPresenter;
import de.renlezo.shipnav.commongame.model.GameInput;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GamePointer;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.view.GameScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	private final MainActivityModel model = new MainActivityModel();
	private final MainActivityPresenter presenter = new MainActivityPresenter(model);
	/**
	 * Game area of 180 by 100 against a 360 by 200 pixel view, so pixel coordinates are halved.
	 */
	private final GameScreenView view = new GameScreenView(null, new GameVector(180, 100));
	private final GameVector viewSize = new GameVector(360, 200);
	private final List<float[]> fingers = new ArrayList<>();

	/**
	 * Sends an event for the fingers in pixels; index is the finger the action is about.
	 */
	private void send(int action, int index) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.size()];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.size()];
		for (int i = 0; i < fingers.size(); i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) fingers.get(i)[0];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers.get(i)[1];
			coords[i].y = fingers.get(i)[2];
		}
		// The finger index is shifted into the action bits so that POINTER_DOWN and POINTER_UP
		// name the finger they are about.
		MotionEvent event = MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers.size(),
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		presenter.onTouchEvent(event, view, viewSize);
		// The event goes back to the pool once the presenter has handled it.
		event.recycle();
	}

	private static GameObject button(boolean visible) {
		GameObject result = new GameObject();
		// Centered at (20, 10) with size 30 by 10, so it covers x 5 to 35 and y 5 to 15.
		result.setPos(new GameVector(20, 10));
		result.setSize(new GameVector(30, 10));
		result.setVisible(visible);
		result.setTouchable(true);
		return result;
	}

	@Test
	public void fingersTapsBackAndBillingBecomeGameInput() {
		// The presenter fills these pointer maps, so they must start empty.
		model.setActivePointers(new SparseArray<>());
		model.setActiveGamePointers(new HashMap<>());
		GameObject button = button(true);
		GameScreenModel screen = new GameScreenModel();
		// The hidden button lies in the same place; only the visible one may be reported.
		screen.setUiObjects(List.of(button, button(false)));
		view.setModel(screen);

		// Finger 7 at pixel (40, 20) lands on the button's center, game (20, 10).
		fingers.add(new float[] {7, 40, 20});
		send(MotionEvent.ACTION_DOWN, 0);
		// Finger 3 goes in at event index 0, so event order differs from the order the fingers
		// went down.
		fingers.add(0, new float[] {3, 300, 160});
		send(MotionEvent.ACTION_POINTER_DOWN, 0);
		// Finger 3 moves from y 160 to 120 pixels, a drag of (0, -20) in game units; finger 7
		// moves from x 40 to 60, a drag of (10, 0).
		fingers.get(0)[2] = 120;
		fingers.get(1)[1] = 60;
		send(MotionEvent.ACTION_MOVE, 0);

		GameInput input = presenter.createGameInput();
		assertEquals(List.of(button), input.getTouchedObjects());
		assertTrue(input.isWasTouched());
		List<GamePointer> pointers = new ArrayList<>(input.getPointers().values());
		assertEquals("in the order the fingers went down", new GameVector(30, 10), pointers.get(0).getPos());
		assertEquals(new GameVector(20, 10), pointers.get(0).getTouchDownPos());
		assertEquals(new GameVector(10, 0), pointers.get(0).getDragDistance());
		assertEquals(new GameVector(150, 60), pointers.get(1).getPos());
		assertEquals(new GameVector(0, -20), pointers.get(1).getDragDistance());

		model.setBackButtonPressed(true);
		model.setNewBillingEvent(true);
		// Index 1 is now finger 7, so only finger 3 stays, at game (150, 60).
		send(MotionEvent.ACTION_POINTER_UP, 1);
		input = presenter.createGameInput();
		assertTrue(input.getTouchedObjects().isEmpty());
		assertTrue(input.isBackButtonPressed() && input.isBillingEventOccurred());
		assertEquals(1, input.getPointers().size());
		assertEquals(new GameVector(150, 60), input.getPointers().values().iterator().next().getPos());
		// A second read with no new events has every flag cleared.
		input = presenter.createGameInput();
		assertFalse(input.isBackButtonPressed() || input.isBillingEventOccurred() || input.isWasTouched());
	}
}
