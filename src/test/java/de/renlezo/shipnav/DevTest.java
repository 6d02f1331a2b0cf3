/*
 * Drives the Android host under Robolectric through the development menu and checks what each
 * entry stores and shows. Each test starts a GameRun, marks the dev code as provided and runs the
 * game long enough that Development can be tapped, then taps visible texts and reads the results
 * back through SettingsDAO, LevelDAO, the current presenter or model, Robolectric's shadow dialogs
 * and the captured log. Level files are written to and read from the public application directory.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import de.renlezo.shipnav.android.base.AndroidPlatform;
import de.renlezo.shipnav.commonshipnav.dao.LevelDAO;
import de.renlezo.shipnav.commonshipnav.dao.LevelHtmlWriter;
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO;
import de.renlezo.shipnav.commonshipnav.model.InputMode;
import de.renlezo.shipnav.commonshipnav.model.Level;
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavChooseLevelPresenter;
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter;
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavSplashPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevTest {

	@Test
	public void inputModeOneFingerSteersNextLevel() {
		GameRun game = devMenu();
		// The label changes with each tap: tapping the 2 Fingers text stores SINGLE_POINTER,
		// tapping the 1 Finger text stores MULTI_POINTER, and the third tap leaves SINGLE_POINTER
		// for the level.
		game.tap("Input Mode: 2 Fingers");
		assertEquals(InputMode.SINGLE_POINTER, new SettingsDAO(game.platform()).getInputMode());
		game.tap("Input Mode: 1 Finger");
		assertEquals(InputMode.MULTI_POINTER, new SettingsDAO(game.platform()).getInputMode());
		game.tap("Input Mode: 2 Fingers");
		game.tap("Main Menu");
		game.tap("Play");
		game.tap("1");
		// One pointer goes down at (90, 50) and moves to (100, 30); the 100 ms run lets the play
		// presenter read it.
		game.touch(MotionEvent.ACTION_DOWN, 90, 50);
		game.touch(MotionEvent.ACTION_MOVE, 100, 30);
		game.run(100);
		// drag (10, -20): steering 10 * 3, speed 20 / 3
		assertEquals(30.0, game.playModel().getSteeringRotation(), 0.1);
		assertEquals(20.0 / 3, game.playModel().getAccelerationSpeed(), 0.05);
	}

	@Test
	public void setCurrentLevelUnlocksLevels() {
		GameRun game = devMenu();
		game.tap("Dev: set current level");
		// The input dialog must be open with its title before answer types into it.
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Set current level", shadowOf(input).getTitle().toString());
		game.answer("3");
		assertDialog("Current level updated", "Current level set to 3");
		assertEquals(3, new SettingsDAO(game.platform()).getCurrentLevel());
		game.tap("Main Menu");
		game.tap("Play");
		// With current level 3, label 5 stays on the level chooser while label 4 opens play with
		// index 3, labels counting from 1 and indexes from 0.
		game.tap("5");
		assertTrue(game.presenter() instanceof ShipnavChooseLevelPresenter);
		game.tap("4");
		assertEquals(3, ((ShipnavPlayPresenter) game.presenter()).getLevelIndex());
	}

	@Test
	public void setCurrentLevelRejectsWrongValuesAndCancel() {
		GameRun game = new GameRun();
		new SettingsDAO(game.platform()).setCurrentLevel(2);
		devMenu(game);
		game.tap("Dev: set current level");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is prefilled with the stored level.
		assertEquals("2", ((EditText) shadowOf(input).getView()).getText().toString());
		game.answer("abc");
		assertDialog("Wrong value", "Could not read int value from 'abc'");
		game.tap("Dev: set current level");
		game.answer("-1");
		assertDialog("Wrong value", "Current level value must be >= 0");
		game.tap("Dev: set current level");
		input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("7");
		// Typing 7 and answering null opens no new dialog and leaves 2 stored.
		game.answer(null);
		assertSame(input, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(2, new SettingsDAO(game.platform()).getCurrentLevel());
	}

	@Test
	public void externalImagesToggles() {
		GameRun game = devMenu();
		game.tap("External images: No");
		// The text shows the stored value before the tap, so tapping No turns the setting on and
		// the text then reads Yes.
		assertTrue(new SettingsDAO(game.platform()).getReadImagesFromExternalDir());
		game.tap("External images: Yes");
		assertFalse(new SettingsDAO(game.platform()).getReadImagesFromExternalDir());
		assertTrue(game.texts().toString(), game.texts().contains("External images: No"));
	}

	@Test
	public void playsLevelFromExternalDir() throws Exception {
		GameRun game = devMenu();
		grantStoragePermission();
		// Seven cells per row give width 7 and the time line gives 77 seconds; no dialog
		// afterwards means the level loaded without error.
		writeExternalLevel(game, "SNL-v1\nw5,w5,w5,w5,w5,w5,w5\nw5,,,,,,w5\nw5,b,,,,t,w5\nw5,,,,,,w5\nw5,w5,w5,w5,w5,w5,w5\ntime=77\n");
		game.tap("Play level in external dir");
		assertEquals(77, game.playModel().getLevelTimeInSeconds());
		assertEquals(7, game.playModel().getLevelSize().getX());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void externalLevelWithoutPermissionFileOrValidData() throws Exception {
		GameRun game = devMenu();
		game.tap("Play level in external dir");
		// Without the permission only the request is made and the menu stays up.
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(game.activity).getLastRequestedPermission().requestedPermissions));
		assertEquals("menu", game.model().getModelName());

		grantStoragePermission();
		game.tap("Play level in external dir");
		// A missing file shows this dialog and then falls back to the first level, read here
		// through LevelDAO for comparison.
		assertDialog("No level data", "File not found: 'level.csv'");
		Level first = new LevelDAO(game.platform()).readLevel(0);
		assertEquals(first.getGivenTimeInSeconds(), game.playModel().getLevelTimeInSeconds());
		assertEquals(first.getSize(), game.playModel().getLevelSize());

		game.back();
		game.tap("Menu");
		// A v2 header is rejected with an error log only, found by substring in the ShadowLog
		// entries.
		writeExternalLevel(game, "SNL-v2\nw5,b,t,w5\ntime=60\n");
		game.tap("Development");
		game.tap("Play level in external dir");
		assertTrue(errorLogs().toString(), errorLogs().stream().anyMatch(
				message -> message.contains("LevelDAOException(type:UNEXPECTED_FILE_VERSION")));
	}

	@Test
	public void levelNamesMainMenuAndSplash() {
		GameRun game = devMenu();
		game.tap("Toggle show level names");
		game.tap("Main Menu");
		List<String> texts = game.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Play", "About", "Exit Game", "Development")));
		assertFalse(texts.toString(), texts.contains("Main Menu"));
		game.tap("Play");
		// With names switched on, the first level's button shows its name after its number.
		assertTrue(game.texts().toString(), game.texts().contains("1 (easy curve)"));
		game.tap("Menu");
		game.tap("Development");
		game.tap("Show Splash Screen");
		assertTrue(game.presenter() instanceof ShipnavSplashPresenter);
		assertTrue(game.texts().toString(), game.texts().contains("Ship Navigator"));
		assertFalse(game.texts().toString(), game.texts().contains("Play"));
	}

	@Test
	public void levelHtmlExport() throws Exception {
		GameRun game = new GameRun();
		new LevelHtmlWriter(game.platform()).writeAllLevels();
		File dir = new File(AndroidPlatform.getPublicApplicationDir(game.activity), "html_levels");
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			expected.add(String.format("level%02d.html", i));
		}
		// File.list gives no fixed order, so the names are sorted before comparing with level00 to
		// level19.
		List<String> names = new ArrayList<>(Arrays.asList(dir.list()));
		names.sort(null);
		assertEquals(expected, names);

		String first = Files.readString(new File(dir, "level00.html").toPath());
		// The first page's back link and the last page's forward link have an empty href.
		assertTrue(first, first.contains(
				"<a href=\"\">&lt;</a> <a href=\"level01.html\">&gt;</a> (1/20) level &quot;easy curve&quot;"));
		Level level = new LevelDAO(game.platform()).readLevel(0);
		int cells = level.getSize().getX() * level.getSize().getY();
		assertEquals(cells, count(first, "<td>"));
		// every cell shows its tile (layer 0) or water (layer 1)
		assertEquals(cells, count(first, "class=\"z0\"") + count(first, "class=\"z1\""));
		// The first page holds exactly one ship image.
		assertEquals(1, count(first, "<img src=\"img/ship.png\""));

		String last = Files.readString(new File(dir, "level19.html").toPath());
		assertTrue(last, last.contains("<a href=\"level18.html\">&lt;</a> <a href=\"\">&gt;</a> (20/20) level &quot;storm&quot;"));
	}

	private GameRun devMenu() {
		return devMenu(new GameRun());
	}

	private GameRun devMenu(GameRun game) {
		new SettingsDAO(game.platform()).setDevModeCodeProvided(true);
		// 2300 ms of game time brings up the screen that offers Development.
		game.run(2300);
		game.tap("Development");
		return game;
	}

	private static void assertDialog(String title, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Closes the dialog through its positive button before the test goes on.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void grantStoragePermission() {
		// Granted on the shadow application, so the next storage tap no longer only requests it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void writeExternalLevel(GameRun game, String content) throws Exception {
		// Written as level.csv in the public application directory, the file the dev entry reads,
		// as its error text shows.
		Files.writeString(new File(AndroidPlatform.getPublicApplicationDir(game.activity), "level.csv").toPath(), content);
	}

	private static List<String> errorLogs() {
		List<String> result = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only ERROR entries are kept, and only their message text.
			if (item.type == Log.ERROR) {
				result.add(item.msg);
			}
		}
		return result;
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so a match at the very end still counts:
		// count('a<td>b<td>', '<td>') splits into a, b and an empty piece, 3 - 1 = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
