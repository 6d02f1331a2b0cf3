/*
 * Drives the level chooser and the menu's code entry through GameRun, tapping virtual screen
 * positions and reading back the texts, images and centres of the visible ui objects. Each test
 * starts at the menu and writes progress or flags through SettingsDAO on the activity's platform
 * before tapping "Play". It then checks which level slots are open or locked, and where the pack
 * purchase button and the page arrows sit. Paid cases put a Purchase into IabHelper's static
 * owned-purchases list, which the after-method empties. The slot helpers turn a button index into
 * the virtual centre it is laid out at, so taps and image positions can be compared exactly.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;

import androidutil.aibutil.IabHelper;
import androidutil.aibutil.Purchase;

import de.renlezo.shipnav.android.base.AndroidPlatform;
import de.renlezo.shipnav.android.iab.ShipNavIABUtil;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase;
import de.renlezo.shipnav.commonshipnav.base.Types.ImageResource;
import de.renlezo.shipnav.commonshipnav.dao.LevelDAO;
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO;
import de.renlezo.shipnav.commonshipnav.model.PlayModel;
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants;
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelChoiceTest {
	/**
	 * Labels of the first page's ten level buttons; each label is one more than the stored level
	 * index it starts, since slot 2 (label "3") starts index 2.
	 */
	private static final List<String> PAGE_ONE = List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
	/**
	 * Labels of the second page, which shows once the pack is open.
	 */
	private static final List<String> PAGE_TWO = List.of("11", "12", "13", "14", "15", "16", "17", "18", "19", "20");

	/** The stand-in store account (package-private); the paid tests fill it, this empties it. */
	private static List<Purchase> storeAccount() {
		// Read by reflection; the tests add to and clear this same list object, so it has to be
		// mutable.
		return ReflectionHelpers.getStaticField(IabHelper.class, "ownedPurchases");
	}

	private static void buyPackInStore() {
		// A purchase of ShipNavIABUtil.SKU; a platform built after this call reports the pack as
		// bought.
		storeAccount().add(new Purchase("inapp", ShipNavIABUtil.SKU, "order-1", "de.renlezo.shipnav", 0L, "token-1"));
	}

	@After
	public void emptyStoreAccount() {
		// The list is static, so clearing it after each test keeps a bought pack from reaching a
		// later test.
		storeAccount().clear();
	}

	@Test
	public void chooseLevelOpensOnlyReachedLevels() throws Exception {
		GameRun game = menu();
		// Stored index 2 means levels 1 to 3 are reached: slots 0 to 2 open, and the other seven
		// of the ten on page one are locked.
		new SettingsDAO(game.platform()).setCurrentLevel(2);
		game.tap("Play");
		List<String> texts = game.texts();
		assertTrue(texts.toString(), texts.containsAll(PAGE_ONE) && texts.contains("Choose Level"));
		// Without dev mode there is no Dev Info line, and without the pack no level 11 is shown.
		assertFalse(texts.toString(), texts.contains("11") || texts.stream().anyMatch(t -> t.startsWith("Dev Info")));
		assertEquals(7, where(game, ImageResource.LOCK).size());
		assertTrue(where(game, ImageResource.LOCK).contains(slot(3)));
		assertFalse(where(game, ImageResource.LOCK).contains(slot(2)));
		// Neither the buy button nor the next arrow takes slots 10 and 11 at this level.
		assertTrue(where(game, ImageResource.BUY_LEVEL_PACK).isEmpty() && where(game, ImageResource.MENU_NEXT_ARROW).isEmpty());

		GameScreenPresenter chooser = game.presenter();
		// Tapping a locked slot has to leave the chooser's presenter in place, so no level starts.
		tap(game, slot(3));
		assertSame(chooser, game.presenter());
		game.tap("Menu");
		assertEquals("menu", game.model().getModelName());

		SettingsDAO settings = new SettingsDAO(game.platform());
		// Dev mode together with level names makes each label carry the level's name after its
		// number.
		settings.setDevModeCodeProvided(true);
		settings.setShowLevelNames(true);
		game.tap("Play");
		assertTrue(game.texts().toString(), game.texts().contains("1 (easy curve)"));
		// Slot 2 is the highest reached, so it starts level index 2.
		tap(game, slot(2));
		assertPlaying(game, 2);
	}

	@Test
	public void unpaidPurchaseRecreatesActivityAndKeepsPackLocked() throws Exception {
		GameRun game = menu();
		// Index 10 means all ten free levels are reached; the buy button spans slots 10 and 11,
		// centred at (130, 55).
		new SettingsDAO(game.platform()).setCurrentLevel(10);
		game.tap("Play");
		assertEquals(List.of(slot(10, 11)), where(game, ImageResource.BUY_LEVEL_PACK));
		assertTrue(where(game, ImageResource.MENU_NEXT_ARROW).isEmpty());

		// The store account is empty, so the purchase fails; the 300 ms let the error toast show
		// and the activity be recreated.
		tap(game, slot(10, 11));
		game.run(300);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Error while purchasing"));
		assertTrue(game.activity.isDestroyed());
		assertNotSame(game.activity, game.controller.get());
		// The platform is read from the new activity, because game.platform() still reads the
		// field of the destroyed one.
		AndroidPlatform renewed = ReflectionHelpers.getField(game.controller.get(), "platform");
		assertFalse(renewed.isBought());
		assertFalse(new ShipnavBase(renewed).isLevelPack1Available());
	}

	@Test
	public void boughtPackOpensLevelsElevenToTwenty() throws Exception {
		buyPackInStore();
		GameRun game = menu();
		// The purchase was placed before the GameRun was built, so the platform sees it from the
		// start.
		assertTrue(game.platform().isBought());
		new SettingsDAO(game.platform()).setCurrentLevel(10);
		game.tap("Play");
		// level 11 is reached, so the second page opens first
		assertTrue(game.texts().toString(), game.texts().containsAll(PAGE_TWO) && !game.texts().contains("1"));
		// On page two only level 11 is open; levels 12 to 20 carry locks.
		assertEquals(9, where(game, ImageResource.LOCK).size());

		// slot(0, 1) is the back arrow at (50, 35), spanning the first two slots of page two.
		tap(game, slot(0, 1));
		assertTrue(game.texts().toString(), game.texts().containsAll(PAGE_ONE) && !game.texts().contains("11"));
		// With the pack bought, the next arrow takes the place where the buy button sits when the
		// pack is not bought.
		assertEquals(List.of(slot(10, 11)), where(game, ImageResource.MENU_NEXT_ARROW));
		assertTrue(where(game, ImageResource.BUY_LEVEL_PACK).isEmpty());

		tap(game, slot(10, 11));
		assertEquals(List.of(slot(0, 1)), where(game, ImageResource.MENU_PREV_ARROW));
		assertTrue(game.texts().toString(), game.texts().containsAll(PAGE_TWO));
		// level 11 sits two slots on, after the back arrow
		tap(game, slot(2));
		// Level 11 is stored index 10.
		assertPlaying(game, 10);
	}

	@Test
	public void devInfoFollowsBillingEventsAndNoSettingOpensPack() throws Exception {
		GameRun game = menu();
		SettingsDAO settings = new SettingsDAO(game.platform());
		settings.setDevModeCodeProvided(true);
		settings.setShowLevelNames(true);
		settings.setCurrentLevel(10);
		game.tap("Play");
		// Dev Info reports the pack state and the stored level while the chooser is open.
		assertTrue(game.texts().toString(), game.texts().contains("Dev Info: pack available = false, bought = false, currentLevel = 10"));
		assertEquals(List.of(slot(10, 11)), where(game, ImageResource.BUY_LEVEL_PACK));

		buyPackInStore();
		// No tap follows the broadcast before the text is checked again, so the billing event
		// alone has to refresh the open chooser.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		game.run(200);
		assertTrue(game.texts().toString(), game.texts().contains("Dev Info: pack available = true, bought = true, currentLevel = 10"));
	}

	@Test
	public void devAndUnlockCodesFromTitleTaps() throws Exception {
		GameRun game = menu();
		assertFalse(game.texts().contains("Development"));
		// Nineteen taps on the title open no dialog.
		tapTitle(game, 19);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// One more tap after the pause opens the Code dialog, so the tap count carries across the
		// 100 ms wait.
		tapTitle(game, 1);
		// The plain dev code turns dev mode on, and the menu then shows the Development entry.
		enterCode(game, ShipNavConstants.INSTANCE.getCODE_DEV_MODE());
		assertEquals("Code accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(game.texts().toString(), game.texts().contains("Development"));

		tapTitle(game, 20);
		enterCode(game, ShipNavConstants.INSTANCE.getCODE_UNLOCK_LEVELS());
		new SettingsDAO(game.platform()).setCurrentLevel(10);
		game.tap("Play");
		// The unlock code opens the pack without a purchase, so stored index 10 opens on page two
		// and Dev Info shows the pack available but not bought.
		assertTrue(game.texts().toString(), game.texts().containsAll(PAGE_TWO));
		assertTrue(game.texts().toString(), game.texts().contains("Dev Info: pack available = true, bought = false, currentLevel = 10"));
	}

	@Test
	public void falseCodesRevertAndOtherEntriesChangeNothing() throws Exception {
		GameRun game = new GameRun();
		SettingsDAO settings = new SettingsDAO(game.platform());
		settings.setDevModeCodeProvided(true);
		settings.setLevelPackCodeProvided(true);
		// Both codes start as provided, so the test can check what leaves them on and what turns
		// them off.
		game.run(2300);
		GameScreenPresenter menu = game.presenter();

		tapTitle(game, 20);
		// A code followed by "=true", an empty entry and a cancel are tried; none may change the
		// screen or either flag.
		enterCode(game, ShipNavConstants.INSTANCE.getCODE_UNLOCK_LEVELS() + "=true");
		// After the first twenty taps, a single tap opens the dialog again.
		tapTitle(game, 1);
		enterCode(game, "");
		tapTitle(game, 1);
		enterCode(game, null);
		assertSame(menu, game.presenter());
		assertTrue(settings.isDevModeCodeProvided() && settings.isLevelPackCodeProvided());

		tapTitle(game, 1);
		// The dev code followed by "=false" is accepted and turns dev mode off, which removes
		// Development.
		enterCode(game, ShipNavConstants.INSTANCE.getCODE_DEV_MODE() + "=false");
		assertEquals("Code accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(game.texts().toString(), game.texts().contains("Development"));
		tapTitle(game, 20);
		enterCode(game, ShipNavConstants.INSTANCE.getCODE_UNLOCK_LEVELS() + "=false");
		assertFalse(new ShipnavBase(game.platform()).isLevelPack1Available());
	}

	private static GameRun menu() {
		GameRun game = new GameRun();
		// 2.3 s of frames pass before the menu is used; the tests tap "Play" straight after.
		game.run(2300);
		return game;
	}

	/** Centre of the level button slot i on a page: six per row, 20 apart, from (40, 35). */
	private static GameVector slot(int i) {
		// Example: slot(3) is (100, 35), and slot(10), the fifth of the second row, is (120, 55).
		return new GameVector(40 + 20 * (i % 6), 35 + 20 * (i / 6));
	}

	/** Centre of the navigate button spanning two slots. */
	private static GameVector slot(int i, int j) {
		// Takes the mean x of both slots and the first slot's y, so both slots should share a row.
		return new GameVector((slot(i).getX() + slot(j).getX()) / 2, slot(i).getY());
	}

	private static void tap(GameRun game, GameVector pos) {
		game.tap(pos.getX(), pos.getY());
	}

	/** Taps the menu title, one tap per frame. */
	private static void tapTitle(GameRun game, int taps) {
		for (int i = 0; i < taps; i++) {
			// Down and up at the title's virtual position (90, 10), with one 16 ms frame after
			// each tap.
			game.touch(MotionEvent.ACTION_DOWN, 90, 10);
			game.touch(MotionEvent.ACTION_UP, 90, 10);
			game.run(16);
		}
		// The further 100 ms let a dialog opened by the last tap show.
		game.run(100);
	}

	/** Answers the open "Code" dialog: Ok with the text, or Cancel for null. */
	private static void enterCode(GameRun game, String code) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails at once when no Code dialog is open, so a wrong tap count shows here and not as a
		// later text mismatch.
		assertTrue(dialog.isShowing());
		assertEquals("Code", shadowOf(dialog).getTitle().toString());
		game.answer(code);
	}

	/** Centres of the visible ui objects showing this image. */
	private static List<GameVector> where(GameRun game, ImageResource image) throws Exception {
		List<GameVector> result = new ArrayList<>();
		for (GameObject gameObject : game.model().getUiObjects()) {
			// Images are compared by identity with what the platform returns, so a match needs
			// getImage to hand back the same object the view uses.
			if (gameObject.isVisible() && gameObject.getImage() == game.platform().getImage(image)) {
				result.add(gameObject.getPos());
			}
		}
		return result;
	}

	private static void assertPlaying(GameRun game, int levelIndex) throws Exception {
		assertTrue(game.presenter() instanceof ShipnavPlayPresenter);
		PlayModel playModel = game.playModel();
		assertEquals(levelIndex, playModel.getLevelIndex());
		// The size is compared with a fresh read of the level at that index, which ties the
		// running level to the index.
		assertEquals(new LevelDAO(game.platform()).readLevel(levelIndex).getSize(), playModel.getLevelSize());
	}
}
