/*
 * Checks that the app opens on the splash screen with its title and, after 2300 ms that pass the
 * splash's 2 s, shows the menu with Play, About and Exit Game.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashThenMenu() {
		GameRun game = new GameRun();
		assertTrue(game.texts().toString(), game.texts().contains("Ship Navigator"));
		game.run(2300);
		List<String> texts = game.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Play", "About", "Exit Game")));
		assertEquals("menu", game.model().getModelName());
	}
}
