/*
 * Checks the bundled levels both in play and as data. The gameplay tests start a level through
 * PlayTest's helpers and place the ship, an enemy or a gate at a chosen spot or state. They then
 * run frames with runFor and compare positions, rotations and states with speeds worked out from
 * the game seconds it returns. Each gameplay test reuses one GameRun across several levels and
 * restarts by level index. The data test reads every level through LevelDAO and walks its tile map
 * breadth-first from the start, to show that the target and every star can be reached.
 */
package de.renlezo.shipnav;

import static de.renlezo.shipnav.PlayTest.assertShows;
import static de.renlezo.shipnav.PlayTest.field;
import static de.renlezo.shipnav.PlayTest.runFor;
import static de.renlezo.shipnav.PlayTest.startLevel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commonshipnav.base.Types;
import de.renlezo.shipnav.commonshipnav.dao.LevelDAO;
import de.renlezo.shipnav.commonshipnav.model.EnemyGameObject;
import de.renlezo.shipnav.commonshipnav.model.GateState;
import de.renlezo.shipnav.commonshipnav.model.IntVector;
import de.renlezo.shipnav.commonshipnav.model.Level;
import de.renlezo.shipnav.commonshipnav.model.TileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The levels in res/raw: what moves in them, what sinks the ship, and that each can be won.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
	/**
	 * Current tiles the ship can sail over; reachable treats these, and cells with no tile, as
	 * open.
	 */
	private static final Set<TileType> CURRENTS = Set.of(TileType.CURRENT_UP, TileType.CURRENT_DOWN, TileType.CURRENT_LEFT, TileType.CURRENT_RIGHT);

	@Test
	public void theWorldMoves() {
		// Currents push the ship along their direction (13 per second), only where they are.
		GameRun game = startLevel(8);
		GameObject ship = game.playModel().getPlayerShip();
		GameVector start = ship.getPos();
		runFor(game, 300);
		assertEquals(start, ship.getPos());
		// At (150, 30) a current lowers x by 13 per game second: runFor(500) returns 0.512, so x
		// drops by about 6.66.
		ship.setPos(new GameVector(150, 30));
		double seconds = runFor(game, 500);
		assertEquals(150 - 13 * seconds, ship.getPos().getX(), 0.01);
		assertEquals(30, ship.getPos().getY(), 0.01);
		// At (310, 100) a current lowers y instead.
		ship.setPos(new GameVector(310, 100));
		seconds = runFor(game, 500);
		assertEquals(100 - 13 * seconds, ship.getPos().getY(), 0.01);

		// Wind (8 from 135 degrees) drifts the ship; its labels show and blink for the first 7 s.
		startLevel(game, 19);
		ship = game.playModel().getPlayerShip();
		ship.setPos(new GameVector(60, 60));
		seconds = runFor(game, 500);
		// Wind 8 scaled by 0.3 is split evenly over x and y: over 0.512 s each axis grows by 8 ×
		// 0.3 × 0.512 / √2 ≈ 0.87.
		double drift = 8 * 0.3 * seconds / Math.sqrt(2);
		assertEquals(ship.getPos().toString(), 60 + drift, ship.getPos().getX(), 0.01);
		assertEquals(60 + drift, ship.getPos().getY(), 0.01);
		assertTrue(game.texts().contains("8"));
		assertEquals(Long.valueOf(500), field(game, "windLabelSymbol").getBlinkingInterval());
		// Remaining time 8 s below the level time puts the clock past the 7 s blinking period:
		// blinking stops but the label stays visible.
		game.playModel().setRemainingTimeInSeconds(game.playModel().getLevelTimeInSeconds() - 8);
		runFor(game, 50);
		assertEquals(null, field(game, "windLabelSymbol").getBlinkingInterval());
		assertTrue(field(game, "windLabelSymbol").isVisible());

		// Gates slide shut (4 per second) after their open time and open again after the closed time.
		startLevel(game, 2);
		EnemyGameObject gate = game.playModel().getEnemies().get(0);
		// Shortening the wait to 0.01 s makes the gate start closing within the next frames.
		gate.getGateDetails().setSecondUntilStateChange(0.01);
		runFor(game, 300);
		assertEquals(GateState.CLOSING, gate.getGateDetails().getState());
		assertTrue(gate.getGameObject().getPos().getX() > 80);
		runFor(game, 2600);
		assertEquals(GateState.CLOSED, gate.getGateDetails().getState());
		// Closing moves the gate from x 80 to 90; 10 units at 4 per second take 2.5 s, within the
		// 2.9 s run.
		assertEquals(new GameVector(90, 80), gate.getGameObject().getPos());
		gate.getGateDetails().setSecondUntilStateChange(0.01);
		// The same shortened wait starts the reopening, which takes another 2.5 s back to x 80.
		runFor(game, 2800);
		assertEquals(GateState.OPEN, gate.getGateDetails().getState());
		assertEquals(new GameVector(80, 80), gate.getGameObject().getPos());

		// An enemy ship sails its path at speed 5 and turns towards the next point.
		startLevel(game, 1);
		GameObject enemy = game.playModel().getEnemies().get(0).getGameObject();
		double x = enemy.getPos().getX();
		seconds = runFor(game, 500);
		assertEquals(x + 5 * seconds, enemy.getPos().getX(), 0.01);
		assertEquals(60, enemy.getPos().getY(), 0.01);
		// Set 0.5 short of x 190; within a second the path index becomes 2 and the rotation ends
		// between 100 and 200.
		enemy.setPos(new GameVector(189.5, 60));
		runFor(game, 1000);
		assertEquals(2, enemy.getPathIndex());
		assertTrue("rotation " + enemy.getRotation(), enemy.getRotation() > 100 && enemy.getRotation() < 200);

		// Stars and vortexes turn.
		startLevel(game, 6);
		GameObject star = game.playModel().getStars().get(0);
		runFor(game, 200);
		assertTrue(star.getRotation() > 0);
		startLevel(game, 14);
		GameObject vortex = game.playModel().getVortexes().get(0);
		double rotation = vortex.getRotation();
		runFor(game, 200);
		// Only a change of rotation is required, not its direction.
		assertNotEquals(rotation, vortex.getRotation(), 1e-3);
	}

	@Test
	public void failingSinksTheShip() {
		// A wall, an enemy ship, a closed gate or a vortex sinks the ship; so does the time running out.
		GameRun game = startLevel(0);
		GameObject ship = game.playModel().getPlayerShip();
		// Placed at (30, 14) with speed 5, the ship sinks within 2 s.
		ship.setPos(new GameVector(30, 14));
		ship.setSpeed(5);
		runFor(game, 2000);
		assertFailed(game, "LEVEL FAILED");
		assertFalse(ship.isVisible());
		game.tap("Restart Level");
		assertFalse(game.texts().contains("LEVEL FAILED"));
		// The ship is fetched again after the restart rather than reused from before.
		ship = game.playModel().getPlayerShip();
		assertTrue(ship.isVisible() && ship.getPos().equals(new GameVector(30, 110)));

		startLevel(game, 1);
		// Putting the ship on the enemy's position makes them collide.
		game.playModel().getPlayerShip().setPos(game.playModel().getEnemies().get(0).getGameObject().getPos());
		runFor(game, 1200);
		assertFailed(game, "LEVEL FAILED");

		// Between the open gates the ship floats.
		startLevel(game, 2);
		// (95, 80) lies between the two gates while they stand open.
		game.playModel().getPlayerShip().setPos(new GameVector(95, 80));
		runFor(game, 500);
		assertFalse(game.playModel().getPlayerShipSinking());
		for (EnemyGameObject gate : game.playModel().getEnemies()) {
			// Both the state and the closed position are set, so the gates block the gap at once
			// instead of sliding shut.
			gate.getGateDetails().setState(GateState.CLOSED);
			gate.getGameObject().setPos(gate.getGateDetails().getClosedPos());
		}
		runFor(game, 1200);
		assertFailed(game, "LEVEL FAILED");

		startLevel(game, 14);
		game.playModel().getPlayerShip().setPos(new GameVector(160, 170));
		runFor(game, 1200);
		assertFailed(game, "LEVEL FAILED");

		startLevel(game, 0);
		// With one second left, the time-out message shows within 2.5 s instead of the wreck
		// message.
		game.playModel().setRemainingTimeInSeconds(1);
		runFor(game, 2500);
		assertFailed(game, "TIME IS UP!");
		game.tap("Menu");
		assertEquals("menu", game.model().getModelName());
	}

	@Test
	public void everyLevelLoadsAndCanBeWon() throws Exception {
		GameRun game = new GameRun();
		// The count comes from the raw resources; twenty levels are expected.
		int count = game.platform().getRawResourceNumberOfElements(Types.RawResource.LEVEL);
		assertEquals(20, count);
		LevelDAO levelDAO = new LevelDAO(game.platform());
		Set<Level> levels = new HashSet<>();
		for (int i = 0; i < count; i++) {
			Level level = levelDAO.readLevel(i);
			String name = "level " + i + " " + game.platform().getRawResourceName(Types.RawResource.LEVEL, i);
			assertTrue(name, level.getGivenTimeInSeconds() > 0);
			// Start and target have to lie inside the map.
			assertTrue(name, inside(level, level.getStartPos()) && inside(level, level.getTargetPos()));
			Set<IntVector> reachable = reachable(level);
			assertTrue(name + ": target not reachable", reachable.contains(level.getTargetPos()));
			for (IntVector star : level.getStarPositions()) {
				assertTrue(name + ": star not reachable " + star, reachable.contains(star));
			}
			levels.add(level);
		}
		// Each index reads its own level, not the fallback to the first.
		assertEquals(count, levels.size());
	}

	private static void assertFailed(GameRun game, String message) {
		// A failed level offers only a restart or the menu, never Resume or Continue.
		assertShows(game, message, "Restart Level", "Menu");
		assertFalse(game.texts().toString(), game.texts().contains("Resume") || game.texts().contains("Continue"));
	}

	private static boolean inside(Level level, IntVector pos) {
		// Cells run from 0 to size − 1 on each axis.
		return pos.getX() >= 0 && pos.getY() >= 0 && pos.getX() < level.getSize().getX() && pos.getY() < level.getSize().getY();
	}

	/**
	 * The cells of the map reachable from the start through water and currents, around vortexes.
	 */
	private static Set<IntVector> reachable(Level level) {
		Set<IntVector> result = new HashSet<>();
		Deque<IntVector> open = new ArrayDeque<>();
		// Breadth-first from the start; if the start cell is itself blocked, the set stays empty
		// and the target check fails.
		open.add(level.getStartPos());
		while (!open.isEmpty()) {
			IntVector cell = open.poll();
			// The tile is looked up before the bounds check; a cell outside the map is still
			// dropped on the next line.
			TileType tile = level.getTiles().get(cell);
			if (!inside(level, cell) || (tile != null && !CURRENTS.contains(tile))
					|| level.getVortexPositions().contains(cell) || !result.add(cell)) {
				continue;
			}
			int x = cell.getX();
			int y = cell.getY();
			// Neighbours are queued unchecked; the checks run when they are polled, so cells off
			// the map are dropped without being expanded and the search stays bounded.
			open.add(new IntVector(x + 1, y));
			open.add(new IntVector(x - 1, y));
			open.add(new IntVector(x, y + 1));
			open.add(new IntVector(x, y - 1));
		}
		return result;
	}
}
