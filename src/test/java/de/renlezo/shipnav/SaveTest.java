/*
 * Drives the whole app through GameRun to check three ways a level is stored. A level left while
 * playing comes back paused on the next start. The stored JSON holds no image or font objects, and
 * going to the menu or starting a level removes it. The development Save and Load buttons store
 * and restore a running level. Each test advances simulated time with run(), taps by button text
 * or by game coordinates, and reads the current PlayModel. drive() holds the speed control so that
 * the ship moves far enough for positions to differ measurably.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.util.GameMathsUtil;
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO;
import de.renlezo.shipnav.commonshipnav.dao.StateDAO;
import de.renlezo.shipnav.commonshipnav.model.EnemyGameObject;
import de.renlezo.shipnav.commonshipnav.model.PlayModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	@Test
	public void levelLeftInPlayComesBackPausedAfterNewStart() {
		GameRun game = new GameRun();
		// level 2 has an enemy ship on its round; a player gets there by finishing level 1
		new SettingsDAO(game.platform()).setCurrentLevel(1);
		// 2300 ms covers the splash screen's own 2 s, so the menu is showing before the first tap.
		game.run(2300);
		game.tap("Play");
		// The tap at (60, 35) hits the level button that the later check finds again as level
		// index 1.
		game.tap(60, 35);
		// Copied, so that later movement of the ship cannot alter the reference point.
		GameVector start = copy(game.playModel().getPlayerShip().getPos());
		drive(game, 1500);
		PlayModel left = game.playModel();
		// Pause, stop and destroy end the activity the way the platform would, and the stored
		// state is what the next run must find.
		game.controller.pause().stop().destroy();
		assertTrue(left.getLevelPaused());
		GameVector shipPos = copy(left.getPlayerShip().getPos());
		int remaining = left.getRemainingTimeInSeconds();
		List<GameVector> enemies = enemyPositions(left);
		assertFalse(enemies.isEmpty());
		// A distance above 3 proves the ship moved, so a restore that fell back to the start
		// position would fail the position checks below.
		assertTrue(GameMathsUtil.getDistance(start, shipPos) > 3);

		// A fresh run gets no Play tap, yet after the splash it shows the stored level in its
		// pause menu instead of the main menu.
		GameRun again = new GameRun();
		again.run(2300);
		PlayModel resumed = again.playModel();
		assertEquals(1, resumed.getLevelIndex());
		assertTrue(resumed.getLevelPaused());
		assertTrue(again.texts().toString(),
				again.texts().containsAll(List.of("Resume", "Restart Level", "Menu", "Exit Game")));
		assertEquals(shipPos.getX(), resumed.getPlayerShip().getPos().getX(), 1e-9);
		assertEquals(shipPos.getY(), resumed.getPlayerShip().getPos().getY(), 1e-9);
		assertEquals(remaining, resumed.getRemainingTimeInSeconds());
		List<GameVector> resumedEnemies = enemyPositions(resumed);
		assertEquals(enemies.size(), resumedEnemies.size());
		// Enemies are compared pairwise in list order, so the restored list must keep the stored
		// order.
		for (int i = 0; i < enemies.size(); i++) {
			assertEquals(0, GameMathsUtil.getDistance(enemies.get(i), resumedEnemies.get(i)), 1e-9);
		}
		// The stored JSON has no image objects, so Bitmaps here show that the images were bound
		// again after loading.
		assertTrue(resumed.getPlayerShip().getImage().getImageObject() instanceof Bitmap);
		assertTrue(resumed.getEnemies().get(0).getGameObject().getImage().getImageObject() instanceof Bitmap);

		again.tap("Resume");
		again.run(1100);
		PlayModel going = again.playModel();
		assertFalse(going.getLevelPaused());
		// the ship sails on from where it was left, the clock runs on from the stored time
		assertTrue(GameMathsUtil.getDistance(start, going.getPlayerShip().getPos())
				> GameMathsUtil.getDistance(start, shipPos));
		int nowRemaining = going.getRemainingTimeInSeconds();
		// After 1100 ms of play the clock must have dropped, but by at most 4 seconds from the
		// stored value rather than restarting from the level's full time.
		assertTrue(nowRemaining + " after " + remaining, nowRemaining < remaining && nowRemaining >= remaining - 4);
	}

	@Test
	public void storedGameHoldsNoAndroidObjectsAndMenuOrLevelStartDeleteIt() throws Exception {
		GameRun game = new GameRun();
		game.run(2300);
		game.tap("Play");
		game.tap(40, 35);
		// Pausing and then resuming leaves the current state file on disk for the checks below.
		game.controller.pause();
		game.controller.resume();
		File state = new File(game.activity.getFilesDir(), "states/currentState.json");
		String json = new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8);
		// The stored ship keeps its "image" entry, but no imageObject or fontObject field is
		// written, so only ids of resources are kept.
		assertTrue(json, json.contains("\"playerShip\"") && json.contains("\"image\""));
		assertFalse(json.contains("imageObject"));
		assertFalse(json.contains("fontObject"));

		game.run(100);
		game.tap("Menu");
		assertEquals("menu", game.model().getModelName());
		// Choosing Menu from the running level deletes the stored state.
		assertFalse(state.exists());

		game.tap("Play");
		// The old JSON is written back before a level is chosen, to show that starting a level
		// deletes it and plays unpaused instead of resuming it.
		Files.write(state.toPath(), json.getBytes(StandardCharsets.UTF_8));
		game.tap(40, 35);
		assertFalse(state.exists());
		assertFalse(game.playModel().getLevelPaused());
	}

	@Test
	public void devSaveStoresTheRunningLevelAndLoadRestoresIt() {
		GameRun game = new GameRun();
		// With the development flag set, the play screen offers the Save and Load buttons that
		// this test taps.
		new SettingsDAO(game.platform()).setDevModeCodeProvided(true);
		game.run(2300);
		game.tap("Play");
		game.tap(40, 35);
		GameVector start = copy(game.playModel().getPlayerShip().getPos());
		drive(game, 1000);
		game.tap("Save");
		// Reads the state straight from storage to check what Save wrote, independent of the
		// running model.
		PlayModel saved = new StateDAO(game.platform()).loadCurrentState();
		assertNotNull(saved);
		GameVector savedPos = saved.getPlayerShip().getPos();
		assertTrue(GameMathsUtil.getDistance(start, savedPos) > 2);

		drive(game, 1500);
		// After another 1500 ms the ship is more than 5 away, so a position near savedPos after
		// Load can only come from the load.
		assertTrue(GameMathsUtil.getDistance(savedPos, game.playModel().getPlayerShip().getPos()) > 5);
		game.tap("Load");
		PlayModel loaded = game.playModel();
		assertFalse(loaded.getLevelPaused());
		// within the 100 ms of frames after the tap the ship moves on by at most 1.2
		assertTrue(GameMathsUtil.getDistance(savedPos, loaded.getPlayerShip().getPos()) < 2);
		assertTrue(loaded.getPlayerShip().getImage().getImageObject() instanceof Bitmap);
	}

	/**
	 * Holds a finger on the top of the speed bar (full ahead) for the given time.
	 */
	private static void drive(GameRun game, long millis) {
		game.touch(MotionEvent.ACTION_DOWN, 160, 62);
		game.run(millis);
		// Running 100 ms after lifting the finger lets the frame loop take the release before the
		// caller reads positions.
		game.touch(MotionEvent.ACTION_UP, 160, 62);
		game.run(100);
	}

	private static GameVector copy(GameVector vector) {
		return new GameVector(vector.getX(), vector.getY());
	}

	/**
	 * Snapshots each enemy position in the model's list order, copied so that later frames cannot
	 * change it.
	 */
	private static List<GameVector> enemyPositions(PlayModel playModel) {
		List<GameVector> result = new ArrayList<>();
		for (EnemyGameObject enemy : playModel.getEnemies()) {
			result.add(copy(enemy.getGameObject().getPos()));
		}
		return result;
	}
}
