/*
 * Checks the splash screen's content and its single statistics entry, the path for a device that
 * draws too slowly, the main menu buttons, and the About screen with its feedback mail intent.
 * Tests advance simulated time with GameRun and tap buttons by their text. entries() first waits
 * for the platform's statistics sender to finish, then collects the finished entry files from the
 * statistics folders.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.renlezo.shipnav.commongame.model.GameInput;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameRenderStatistics;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commonshipnav.base.Types;
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void splashShowsShipsAndWaterAndRecordsOneStatisticsEntry() throws Exception {
		GameRun game = new GameRun();
		GameScreenModel splash = game.model();
		assertTrue(game.texts().contains("Ship Navigator"));
		// Image ids from the platform are the reference for what each splash object must show.
		String ship = game.platform().getImage(Types.ImageResource.SHIP).getId();
		String enemy = game.platform().getImage(Types.ImageResource.ENEMY_SHIP).getId();
		String water = game.platform().getImage(Types.ImageResource.WATER_A).getId();
		assertEquals(1, splash.getPlayerObjects().size());
		assertEquals(ship, splash.getPlayerObjects().get(0).getImage().getId());
		assertFalse(splash.getEnemyObjects().isEmpty());
		for (GameObject gameObject : splash.getEnemyObjects()) {
			assertEquals(enemy, gameObject.getImage().getId());
		}
		assertFalse(splash.getBackgroundObjects().isEmpty());
		for (GameObject gameObject : splash.getBackgroundObjects()) {
			assertEquals(water, gameObject.getImage().getId());
		}
		// No entry exists while the splash is showing; it appears only once the splash gives way
		// to the menu.
		assertEquals(0, entries(game).size());

		game.run(2300);
		assertEquals("menu", game.model().getModelName());
		List<String> entries = entries(game);
		assertEquals(entries.toString(), 1, entries.size());
		assertTrue(entries.get(0), entries.get(0).contains("\"levelState\":\"splash\""));
		// the sender was created: it makes its processed folder
		assertTrue(new File(game.activity.getFilesDir(), "statistics/processed").isDirectory());
	}

	@Test
	public void slowDeviceGetsOnlyCloseWhichEndsTheActivity() throws Exception {
		GameRun game = new GameRun();
		GameScreenPresenter splash = game.presenter();
		// the mean draw time over the last 60 frames becomes 161 ms, just above the 160 ms allowed
		for (int i = 0; i < 60; i++) {
			splash.update(noInput(), 16, new GameRenderStatistics(0, 161, 0));
		}
		Thread.sleep(2100); // the splash screen's own 2 s, without frames of the real loop
		// One more frame after the sleep lets the splash presenter see its time is up while the
		// mean draw time is still 161 ms.
		splash.update(noInput(), 16, new GameRenderStatistics(0, 161, 0));
		game.run(100);
		assertTrue(game.texts().toString(),
				game.texts().containsAll(List.of("Your device is too slow to play the game :-(", "CLOSE")));
		// The presenter stays the same, so the splash itself shows the message and no menu is
		// opened.
		assertSame(splash, game.presenter());
		// The splash statistics entry is still written once on this path.
		assertEquals(1, entries(game).size());
		assertFalse(game.activity.isFinishing());
		game.tap("CLOSE");
		// Only the CLOSE tap finishes the activity; showing the message alone does not.
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void menuButtons() {
		GameRun game = new GameRun();
		game.run(2300);
		// Without the development flag the menu has no Development button.
		assertFalse(game.texts().toString(), game.texts().contains("Development"));
		game.tap("Play");
		assertTrue(game.texts().toString(), game.texts().contains("Choose Level"));
		game.tap("Menu");
		assertEquals("menu", game.model().getModelName());
		assertFalse(game.activity.isFinishing());
		game.tap("Exit Game");
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void aboutShowsCreditsSendsMailAndGoesBack() {
		GameRun game = new GameRun();
		game.run(2300);
		game.tap("About");
		assertTrue(game.texts().toString(), game.texts().containsAll(List.of("About Ship Navigator", "Created 2018",
				"Concept & Development: Alex Miller", "Graphics: Sam Carter")));

		game.tap("send e-mail");
		// Robolectric records the intent the app tried to start, so the mail can be checked
		// without a mail app.
		Intent mail = shadowOf(game.activity).getNextStartedActivity();
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + ShipNavConstants.INSTANCE.getE_MAIL_ADDRESS(), mail.getDataString());
		assertEquals(Arrays.asList(ShipNavConstants.INSTANCE.getE_MAIL_ADDRESS()),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Feedback: Ship Navigator", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body starts with system details for the feedback mail.
		assertTrue(body, body.startsWith("System:\n   OS version: "));
		String[] parts = {"Device: ", "Screen: ", "App version: ", "My personal rating", "What I like",
				"What I do NOT like", "What I don't understand", "Feature(s)/function(s)", "Other topics"};
		// Each part must be found after the one before: last starts at -1, so a missing first part
		// (index -1) fails, and for later parts a missing or out-of-order one gives an index not
		// above the previous.
		int last = -1;
		for (String part : parts) {
			int index = body.indexOf(part);
			assertTrue(part + " in " + body, index > last);
			last = index;
		}

		game.tap("OK");
		assertEquals("menu", game.model().getModelName());
	}

	/**
	 * An input with an empty pointer map, no touched objects and all three flags false, standing
	 * for a frame without any user action.
	 */
	private static GameInput noInput() {
		return new GameInput(new HashMap<>(), new ArrayList<>(), false, false, false);
	}

	/**
	 * The statistics entries once the sender is done: ready ones in the outbox and any a server took.
	 */
	private static List<String> entries(GameRun game) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, so at most about 5 s, while the platform's
		// private statisticsSender field, read by reflection, is still set.
		for (int i = 0; i < 500 && ReflectionHelpers.getField(game.platform(), "statisticsSender") != null; i++) {
			Thread.sleep(10);
		}
		File statistics = new File(game.activity.getFilesDir(), "statistics");
		List<String> result = new ArrayList<>();
		for (String folder : List.of("outbox", "processed")) {
			File[] files = new File(statistics, folder).listFiles();
			// listFiles returns null for a folder that does not exist yet, which is treated as
			// empty.
			for (File file : files == null ? new File[0] : files) {
				String name = file.getName();
				// An outbox file counts only with its .ready marker beside it, e.g. stat_5.json
				// needs stat_5.ready; every stat_*.json in processed counts.
				if (name.startsWith("stat_") && name.endsWith(".json") && (folder.equals("processed")
						|| new File(file.getParentFile(), name.replace(".json", ".ready")).exists())) {
					result.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}
}
