/*
 * Plays levels through the real activity with simulated touches, covering steering, speed, stars,
 * pause, the tutorial and the dev controls. A test starts a level either by tapping through the
 * menu or through startLevel, which calls ShipnavBase.startLevel directly after 2.3 s of frames.
 * The tests then read the presenter's private objects through field and drive time with runFor.
 * Touches use GameRun's 180 × 100 virtual screen, and fingers builds two-pointer events so the
 * wheel on the left and the speed bar on the right can be held at once. LevelsTest reuses
 * startLevel, field, runFor and assertShows.
 */
package de.renlezo.shipnav;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase;
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO;
import de.renlezo.shipnav.commonshipnav.model.PlayModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/**
	 * Pointer-down for the second pointer: index 1 goes above ACTION_POINTER_INDEX_SHIFT (8),
	 * giving 5 | 256 = 261.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	/**
	 * The same for lifting the second pointer: 6 | 256 = 262.
	 */
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final double E = 1e-3;

	@Test
	public void playTheTutorialFromTheLauncher() {
		GameRun game = new GameRun();
		game.run(2300);
		game.tap("Play");
		// Label "1" starts level index 0, the tutorial.
		game.tap("1");
		PlayModel play = game.playModel();
		GameObject ship = play.getPlayerShip();
		GameVector start = ship.getPos();
		GameVector dot = field(game, "posOnMapGameObject").getPos();
		// This level has no stars, so the counter reads 0/0.
		assertShows(game, "0/0");
		assertFalse(game.texts().contains("Dev"));

		game.touch(ACTION_DOWN, 160, 62);
		// The first finger holds the top of the speed bar; the second joins on the wheel, right of
		// its neutral x 20, in one event carrying both pointers.
		fingers(game, SECOND_DOWN, 160, 62, 36, 80);
		runFor(game, 2200);
		assertTrue("speed " + ship.getSpeed(), ship.getSpeed() > 3);
		assertTrue("rotation " + ship.getRotation(), ship.getRotation() > 5 && ship.getRotation() < 90);
		assertTrue("pos " + ship.getPos(), ship.getPos().getY() < start.getY() - 3 && ship.getPos().getX() > start.getX());
		// The camera follows the ship exactly.
		assertEquals(ship.getPos(), game.view().getCameraPos());
		assertTrue(field(game, "posOnMapGameObject").getPos().getY() < dot.getY());
		int seconds = play.getRemainingTimeInSeconds();
		assertTrue("time " + seconds, seconds <= 198);
		// The timer shows minutes and zero-padded seconds: 198 shows as 3:18.
		assertShows(game, seconds / 60 + ":" + String.format("%02d", seconds % 60));

		// The second finger is lifted first, then the first, in the reverse of the order they went
		// down.
		fingers(game, SECOND_UP, 160, 62, 36, 80);
		game.touch(ACTION_UP, 160, 62);
		ship.setPos(new GameVector(150, 30));
		runFor(game, 500);
		// Finishing is flagged within 500 ms, but the complete screen shows only within the next 2
		// s.
		assertTrue(play.getLevelFinished());
		assertFalse(game.texts().contains("LEVEL COMPLETE"));
		runFor(game, 2000);
		assertShows(game, "LEVEL COMPLETE", "Continue", "Restart Level", "Menu");
		// Winning level index 0 stores level 1.
		assertEquals(1, new SettingsDAO(game.platform()).getCurrentLevel());
		game.tap("Continue");
		assertShows(game, "Choose Level");
	}

	@Test
	public void steeringWithTwoFingers() {
		GameRun game = startLevel(0);
		PlayModel play = game.playModel();
		GameObject ship = play.getPlayerShip();
		// A finger put down outside both areas does nothing, even dragged into one.
		game.touch(ACTION_DOWN, 90, 50);
		// The finger lands at (90, 50), outside both areas, and is dragged onto the speed bar;
		// speed and steering stay at 0, so the area is fixed at touch-down.
		game.touch(ACTION_MOVE, 160, 62);
		runFor(game, 200);
		assertEquals(0.0, play.getAccelerationSpeed(), E);
		assertEquals(0.0, play.getSteeringRotation(), E);
		game.touch(ACTION_UP, 160, 62);

		// The wheel turns by the offset, up to 90; without speed the ship does not turn.
		game.touch(ACTION_DOWN, 36, 80);
		runFor(game, 300);
		assertEquals(90.0, play.getSteeringRotation(), E);
		assertEquals(90.0, field(game, "steeringWheel").getRotation(), E);
		// The wheel object turns with the steering value, while the ship's heading stays 0 at
		// speed 0.
		assertEquals(0.0, ship.getRotation(), E);
		game.touch(ACTION_MOVE, 12, 80);
		runFor(game, 50);
		// Full speed with the wheel at x 20 leaves the heading at 0 below; from that point 8 units
		// left give −45 here, and 16 units right reach the 90 cap.
		assertEquals(-45.0, play.getSteeringRotation(), E);

		// Top of the speed bar: full ahead, up to the top speed; the middle gives 3.
		game.touch(ACTION_MOVE, 20, 80);
		fingers(game, SECOND_DOWN, 20, 80, 160, 62);
		runFor(game, 2500);
		assertEquals(12.0, play.getAccelerationSpeed(), E);
		assertEquals(12.0, ship.getSpeed(), E);
		assertEquals(0.0, ship.getRotation(), E);
		// Both pointers move in one event; y 62 gives 12, y 80 gives 3 and y 98 gives −6, which is
		// 0.5 speed per unit down the bar.
		fingers(game, ACTION_MOVE, 20, 80, 160, 80);
		runFor(game, 20);
		assertEquals(3.0, play.getAccelerationSpeed(), E);

		// Water friction slows the ship by 0.5 per second.
		fingers(game, SECOND_UP, 20, 80, 160, 80);
		double speed = ship.getSpeed();
		double seconds = runFor(game, 1000);
		// With the bar released only friction acts: runFor(1000) returns 1.008, so the speed drops
		// by about 0.504, within 0.02.
		assertEquals(speed - 0.5 * seconds, ship.getSpeed(), 0.02);

		// Bottom: reverse, down to -6; reversing with the wheel right turns the ship left.
		ship.setSpeed(0);
		double y = ship.getPos().getY();
		game.touch(ACTION_MOVE, 36, 80);
		fingers(game, SECOND_DOWN, 36, 80, 160, 98);
		runFor(game, 1000);
		assertEquals(-6.0, play.getAccelerationSpeed(), E);
		assertTrue("speed " + ship.getSpeed(), ship.getSpeed() < -1 && ship.getSpeed() >= -6);
		// Reversing moves the ship down the screen, so y grows.
		assertTrue(ship.getPos().getY() > y && ship.getRotation() > 270);
	}

	@Test
	public void winningNeedsAllStars() {
		GameRun game = startLevel(6);
		// The stored level is set above this level's index for the check after winning.
		new SettingsDAO(game.platform()).setCurrentLevel(10);
		PlayModel play = game.playModel();
		GameObject ship = play.getPlayerShip();
		GameObject message = field(game, "collectAllStarsFirstMessageObject");
		// (70, 170) is the target; without the stars it shows the message and leaves the level
		// unfinished.
		ship.setPos(new GameVector(70, 170));
		runFor(game, 300);
		assertTrue(message.isVisible());
		assertFalse(play.getLevelFinished());
		// Once off the target, the message is still visible 3.5 s later and gone 2 s after that.
		ship.setPos(new GameVector(30, 170));
		game.run(3500);
		assertTrue(message.isVisible());
		game.run(2000);
		assertFalse(message.isVisible());

		int collected = 0;
		for (GameObject star : play.getStars()) {
			// Placing the ship on a star collects it within 200 ms.
			ship.setPos(star.getPos());
			runFor(game, 200);
			assertEquals(++collected, play.getCollectedStars());
			assertFalse(star.isVisible());
		}
		assertShows(game, "6/6");
		ship.setPos(new GameVector(70, 170));
		runFor(game, 2500);
		assertShows(game, "LEVEL COMPLETE", "Continue", "Restart Level", "Menu");
		// Not the newest level reached: the stored level stays.
		assertEquals(10, new SettingsDAO(game.platform()).getCurrentLevel());
		// Back on the complete screen does not open the pause screen.
		game.back();
		assertFalse(game.texts().contains("LEVEL PAUSED"));

		game.tap("Restart Level");
		assertFalse(game.texts().contains("LEVEL COMPLETE"));
		assertEquals(0, game.playModel().getCollectedStars());
		// Restart clears the collected stars and puts the ship at the start, (30, 170).
		assertEquals(new GameVector(30, 170), game.playModel().getPlayerShip().getPos());
	}

	@Test
	public void pauseAndTutorial() {
		GameRun game = startLevel(1);
		// Level 1's ui objects do not include the speed hand; the presenter field is read only for
		// that check.
		assertFalse(game.model().getUiObjects().contains(field(game, "tutorialSpeedHand")));
		startLevel(game, 0);
		PlayModel play = game.playModel();
		GameObject hand = field(game, "tutorialSpeedHand");
		// The arrow list is copied, so adding the hands leaves the presenter's own list unchanged.
		List<GameObject> tutorial = new ArrayList<>(ReflectionHelpers.getField(game.presenter(), "tutorialArrows"));
		tutorial.add(hand);
		tutorial.add(field(game, "tutorialDirectionHand"));
		assertTrue(game.model().getUiObjects().containsAll(tutorial));
		double handY = hand.getPos().getY();
		runFor(game, 300);
		assertNotEquals(handY, hand.getPos().getY(), E);
		// The speed hand moves and stays between y 80 and 92.
		assertTrue(hand.getPos().getY() >= 80 && hand.getPos().getY() <= 92);

		GameObject ship = play.getPlayerShip();
		ship.setSpeed(5);
		// A tap at (143, 7) pauses the level.
		game.tap(143, 7);
		assertShows(game, "LEVEL PAUSED", "Resume", "Restart Level", "Menu", "Exit Game");
		GameVector pos = ship.getPos();
		int seconds = play.getRemainingTimeInSeconds();
		runFor(game, 1500);
		// While paused, neither the ship's position nor the remaining time changes over 1.5 s.
		assertEquals(pos, ship.getPos());
		assertEquals(seconds, play.getRemainingTimeInSeconds());
		// Back on the pause screen resumes; back again while playing pauses.
		game.back();
		assertFalse(game.texts().contains("LEVEL PAUSED"));
		runFor(game, 200);
		assertNotEquals(pos, ship.getPos());
		game.back();
		assertShows(game, "LEVEL PAUSED");
		game.tap("Resume");
		assertFalse(play.getLevelPaused());

		// At 11 passed seconds the arrows and both hands are hidden.
		play.setPassedTimeInSeconds(11);
		runFor(game, 100);
		for (GameObject gameObject : tutorial) {
			assertFalse(gameObject.isVisible());
		}
		game.back();
		game.tap("Exit Game");
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void devModeShowsDevAndScroll() {
		GameRun game = new GameRun();
		game.run(2300);
		// Dev mode is set after the menu shows but before the level starts, so the level's ui
		// includes Dev and Scroll.
		new SettingsDAO(game.platform()).setDevModeCodeProvided(true);
		startLevel(game, 0);
		PlayModel play = game.playModel();
		assertShows(game, "Dev", "Scroll");
		game.tap("Scroll");
		GameVector camera = game.view().getCameraPos();
		game.touch(ACTION_DOWN, 160, 62);
		// With Scroll on, dragging on the speed bar moves the camera up and sets no speed.
		game.touch(ACTION_MOVE, 160, 42);
		runFor(game, 200);
		assertTrue(game.view().getCameraPos().getY() < camera.getY() - 2);
		assertEquals(0.0, play.getAccelerationSpeed(), E);
		game.touch(ACTION_UP, 160, 42);
		game.tap("Scroll");
		game.touch(ACTION_DOWN, 160, 62);
		runFor(game, 100);
		// With Scroll off again, the camera is back on the ship and the top of the bar gives full
		// speed 12.
		assertEquals(play.getPlayerShip().getPos(), game.view().getCameraPos());
		assertEquals(12.0, play.getAccelerationSpeed(), E);
		game.touch(ACTION_UP, 160, 62);

		game.tap("Dev");
		// The Dev button finishes the level at once.
		assertTrue(play.getLevelFinished());
		runFor(game, 2500);
		assertShows(game, "LEVEL COMPLETE");
	}

	static GameRun startLevel(int level) {
		GameRun game = new GameRun();
		// The 2.3 s let the menu show before the level is started.
		game.run(2300);
		startLevel(game, level);
		return game;
	}

	static void startLevel(GameRun game, int level) {
		// Starts the level directly, without tapping through the chooser, then runs 100 ms of
		// frames.
		new ShipnavBase(game.platform()).startLevel(level, game.view());
		game.run(100);
	}

	static GameObject field(GameRun game, String name) {
		return ReflectionHelpers.getField(game.presenter(), name);
	}

	/**
	 * Runs frames until this much game time (the frames' clock) and at least as much real time
	 * have passed; returns the game seconds.
	 */
	static double runFor(GameRun game, long millis) {
		long start = SystemClock.uptimeMillis();
		do {
			// Each run(1) sleeps 16 ms and advances the looper clock by 16 ms, so game time moves
			// in 16 ms steps and overshoots: 500 ms take 32 frames; the do-while runs one frame
			// even for 0.
			game.run(1);
		} while (SystemClock.uptimeMillis() - start < millis);
		return (SystemClock.uptimeMillis() - start) / 1000.0;
	}

	static void assertShows(GameRun game, String... texts) {
		// On failure the message lists every visible text.
		assertTrue(game.texts().toString(), game.texts().containsAll(List.of(texts)));
	}

	/**
	 * One event for two fingers (ids 0 and 1) at virtual positions.
	 */
	private static void fingers(GameRun game, int action, double x0, double y0, double x1, double y1) {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// Pointer ids 0 and 1 match the pointer index in SECOND_DOWN and SECOND_UP; ids[0] keeps
		// the default 0.
		ids[1].id = 1;
		float[] first = game.toPixels(x0, y0);
		float[] second = game.toPixels(x1, y1);
		coords[0].setAxisValue(MotionEvent.AXIS_X, first[0]);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, first[1]);
		coords[1].setAxisValue(MotionEvent.AXIS_X, second[0]);
		coords[1].setAxisValue(MotionEvent.AXIS_Y, second[1]);
		long now = SystemClock.uptimeMillis();
		// After the coordinates: meta and button state 0, x and y precision 1, then device, edge
		// flags, source and flags 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		game.activity.dispatchTouchEvent(event);
		// The event is dispatched synchronously and not used again, so it goes back to the pool.
		event.recycle();
	}
}
