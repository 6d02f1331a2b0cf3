/*
 * Unit checks of engine pieces without the Android screen: direction and angle helpers, collision
 * by a rotated outline, path following with a turn limit, frame animation, copying objects without
 * resource references and rebinding them by id, and drawing and hit-testing relative to the
 * camera. object() builds visible objects, which collision and drawing need; image() gives each
 * image a non-null placeholder object so its removal can be seen.
 */
package de.renlezo.shipnav.commongame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.renlezo.shipnav.commongame.logic.GameScreenLogic;
import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameColor;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GamePolygon;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.util.GameMathsUtil;
import de.renlezo.shipnav.commongame.util.GameUtil;
import de.renlezo.shipnav.commongame.view.GameCanvas;
import de.renlezo.shipnav.commongame.view.GameScreenView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EngineTest {
	private final GameScreenLogic logic = new GameScreenLogic();

	private static GameObject object(double x, double y, double width, double height, double rotation) {
		GameObject result = new GameObject();
		result.setPos(new GameVector(x, y));
		result.setSize(new GameVector(width, height));
		result.setRotation(rotation);
		result.setVisible(true);
		return result;
	}

	private static GameImage image(String id) {
		GameImage result = new GameImage();
		result.setId(id);
		result.setImageObject(new Object());
		return result;
	}

	@Test
	public void directionsAndAngles() {
		// Direction 0 points up to negative y and 90 to the right, here at distance 10.
		GameVector up = GameMathsUtil.moveInDirection(new GameVector(0, 0), 0, 10);
		GameVector right = GameMathsUtil.moveInDirection(new GameVector(0, 0), 90, 10);
		assertEquals(-10, up.getY(), 1e-9);
		assertEquals(0, up.getX(), 1e-9);
		assertEquals(10, right.getX(), 1e-9);
		assertEquals(0, right.getY(), 1e-9);
		// Angles wrap into 0 to 360: 350 + 20 = 370 becomes 10, and 10 - 20 = -10 becomes 350.
		assertEquals(10, GameMathsUtil.rotate(350, 20), 1e-9);
		assertEquals(350, GameMathsUtil.rotate(10, -20), 1e-9);
		// A 30 by 40 area centered at (160, 80) reaches x 175, so 175 is inside and 176 is
		// outside.
		assertTrue(GameMathsUtil.isInCenteredArea(new GameVector(175, 60), new GameVector(160, 80), new GameVector(30, 40)));
		assertTrue(!GameMathsUtil.isInCenteredArea(new GameVector(176, 60), new GameVector(160, 80), new GameVector(30, 40)));
	}

	@Test
	public void collisionsFollowTheRotatedOutline() {
		GameObject ship = object(0, 0, 6, 12, 0);
		GamePolygon bow = new GamePolygon();
		// Points are fractions of the object's size, so the outline narrows to a tip at the top
		// middle (0.5, 0).
		bow.setPoints(List.of(new GameVector(0.5, 0), new GameVector(1, 0.35), new GameVector(0.86, 1),
				new GameVector(0.13, 1), new GameVector(0, 0.35), new GameVector(0.5, 0)));
		ship.setCollisionPolygon(bow);
		GameObject besideBowTip = object(7.5, -7.5, 10, 10, 0);
		GameObject beside = object(7.5, 0, 10, 10, 0);
		GameObject hidden = object(0, 0, 10, 10, 0);
		hidden.setVisible(false);
		// besideBowTip overlaps the ship's 6 by 12 box near the top corner, but not the tapered
		// outline; beside overlaps at mid-height; the invisible one is skipped although it covers
		// the ship.
		assertEquals(List.of(beside), logic.getAllCollidingObjects(ship, List.of(besideBowTip, beside, hidden)));
		GameObject aheadOfTurnedBow = object(8.5, 0, 10, 10, 0);
		// Unturned, the ship reaches only x 3 and this tile starts at 3.5.
		assertEquals(0, logic.getAllCollidingObjects(ship, List.of(aheadOfTurnedBow)).size());
		ship.setRotation(90);
		// Turned 90 degrees, the ship's length lies along x and its bow reaches past 3.5, while
		// the tile above no longer touches it.
		assertEquals("turned to the right, the bow reaches the tile", List.of(aheadOfTurnedBow),
				logic.getAllCollidingObjects(ship, List.of(besideBowTip, aheadOfTurnedBow)));
		// The 2.3 by 10 gate turned 90 degrees lies across, covering x -5 to 5 and y about 18.85
		// to 21.15; the first box overlaps it, the one at y 23 to 25 does not.
		GameObject gate = object(0, 20, 2.3, 10, 90);
		assertEquals(1, logic.getAllCollidingObjects(object(4, 20, 2, 2, 0), List.of(gate)).size());
		assertEquals(0, logic.getAllCollidingObjects(object(0, 24, 2, 2, 0), List.of(gate)).size());
	}

	@Test
	public void pathFollowingTurnsByTheLimitAndLoops() {
		GameObject enemy = object(0, 0, 6, 12, 90);
		enemy.setPath(List.of(new GameVector(0, -50), new GameVector(50, -50)));
		logic.updateGameObjectToFollowPath(enemy, 1, 30);
		// The first point lies straight up (0 degrees) and this call allows 30 degrees, so 90
		// turns only to 60.
		assertEquals(60, enemy.getRotation(), 1e-9);
		enemy.setPos(new GameVector(0, -50));
		logic.updateGameObjectToFollowPath(enemy, 1, 45);
		assertEquals(1, enemy.getPathIndex());
		// At the first point the index moves on; the next point is to the right (90), reached
		// within the 45 degrees allowed.
		assertEquals(90, enemy.getRotation(), 1e-9);
		enemy.setPos(new GameVector(50, -50));
		logic.updateGameObjectToFollowPath(enemy, 1, 360);
		assertEquals("after the last point the first", 0, enemy.getPathIndex());
		// From the last point the index wraps to 0, and the way back to (0, -50) points left, 270,
		// reached in one call with 360 allowed.
		assertEquals(270, enemy.getRotation(), 1e-9);
	}

	@Test
	public void animationStepsByFrameDurations() {
		GameObject water = object(0, 0, 10, 10, 0);
		List<GameAnimationFrame> frames = List.of(new GameAnimationFrame(image("a"), 0.1),
				new GameAnimationFrame(image("b"), 0.2), new GameAnimationFrame(image("c"), 0.1));
		water.setAnimationFrames(frames);
		water.setRemainingSecondsInAnimationFrame(0.05);
		logic.animate(water, 0.04);
		// 0.05 s were left in frame a, so 0.04 s leaves 0.01 s and the index stays 0.
		assertEquals(0, water.getAnimationFrameIndex());
		logic.animate(water, 0.25);
		// 0.25 s ends frame a (0.01), plays all of b (0.2) and goes 0.04 into c.
		assertEquals("c", water.getImage().getId());
		logic.animate(water, 0.1);
		// c has 0.06 s left, so 0.1 s ends it and wraps to a.
		assertEquals("a", water.getImage().getId());
	}

	@Test
	public void storedCopiesKeepIdsAndGetTheirResourcesBack() {
		GameObject ship = object(5, 5, 6, 12, 0);
		ship.setImage(image("i:SHIP"));
		GameFont font = new GameFont();
		font.setId("PLAIN");
		font.setFontObject(new Object());
		ship.setTextFont(font);
		ship.setAnimationFrames(List.of(new GameAnimationFrame(image("a:TARGET:1"), 0.15)));
		ship.setTouchAction(() -> {
		});
		GameObject copy = GameUtil.copyWithoutResourceReferences(ship);
		ship.getPos().setX(99);
		// The copy has its own position, so moving the original leaves it at 5.
		assertEquals(5, copy.getPos().getX(), 1e-9);
		assertNull(copy.getImage().getImageObject());
		assertNull(copy.getTextFont().getFontObject());
		assertNull(copy.getAnimationFrames().get(0).getImage().getImageObject());
		assertNull(copy.getTouchAction());
		// Resources are found by their ids, so the copy gets back the very same image and font
		// instances.
		GameUtil.setResourceReferences(copy, Map.of("i:SHIP", ship.getImage(), "a:TARGET:1", ship.getAnimationFrames().get(0).getImage()),
				Map.of("PLAIN", font));
		assertSame(ship.getImage(), copy.getImage());
		assertSame(font, copy.getTextFont());
		assertSame(ship.getAnimationFrames().get(0).getImage(), copy.getAnimationFrames().get(0).getImage());
	}

	@Test
	public void viewDrawsTheWorldAroundTheCameraAndFindsTouchedObjects() {
		// A 180 by 100 view: the camera position is drawn at its center (90, 50).
		GameScreenView view = new GameScreenView(null, new GameVector(180, 100));
		GameScreenModel model = new GameScreenModel();
		GameObject ship = object(300, 200, 6, 12, 0);
		ship.setImage(image("ship"));
		ship.setTouchable(true);
		GameObject hidden = object(90, 50, 10, 10, 0);
		hidden.setImage(image("hidden"));
		hidden.setVisible(false);
		GameObject button = object(20, 10, 30, 10, 0);
		button.setBackgroundColor(new GameColor(1));
		button.setTouchable(true);
		GameObject blinking = object(90, 90, 10, 10, 0);
		blinking.setImage(image("blinking"));
		blinking.setBlinkingInterval(1L << 40);
		model.setPlayerObjects(List.of(ship, hidden));
		model.setUiObjects(List.of(button, blinking));
		view.setModel(model);
		// The ship at world (300, 200) under the camera is drawn at (90, 50); UI objects keep
		// their own coordinates, and the hidden object is not drawn.
		view.setCameraPos(new GameVector(300, 200));
		List<String> drawn = new ArrayList<>();
		view.draw(new GameCanvas() {
			public void fillRect(GameVector position, GameVector size, GameColor color, boolean fill) {
			}

			public void fillRectCentered(GameVector position, GameVector size, GameColor color, boolean fill) {
				drawn.add("rect at " + position);
			}

			public void drawImageCentered(GameVector position, GameVector size, GameImage image, double rotation, boolean flip) {
				drawn.add(image.getId() + " at " + position);
			}

			public void drawTextCentered(GameVector position, String text, double fontSize, GameColor fillColor, GameColor outlineColor,
					GameFont font, GameVector shadowOffset, GameColor shadowColor, boolean boldText) {
			}
		});
		// Blinking is computed here with the same time and interval, so the expected list holds
		// either way.
		boolean blinkingShown = (System.currentTimeMillis() >> 40) % 2 == 0;
		assertEquals(blinkingShown ? List.of("ship at (90.0, 50.0)", "rect at (20.0, 10.0)", "blinking at (90.0, 90.0)")
				: List.of("ship at (90.0, 50.0)", "rect at (20.0, 10.0)"), drawn);
		// Screen (92, 55) is world (302, 205), inside the ship's 6 by 12 box at (300, 200).
		assertEquals(List.of(ship), view.getTouchedObjects(new GameVector(92, 55)));
		// (34, 14) lies inside the button's area of x 5 to 35 and y 5 to 15.
		assertEquals(List.of(button), view.getTouchedObjects(new GameVector(34, 14)));
	}
}
