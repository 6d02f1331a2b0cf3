package de.renlezo.shipnav;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.renlezo.shipnav.android.view.FullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the game for a person to look at: the host's part only. Runs FullscreenActivity in real
 * time, taps the virtual positions of the system property "taps" ("x,y;x,y", waiting "wait"
 * milliseconds after each, 1500 by default), writes a screenshot after each step to
 * target/screenshots and prints the texts on the screen. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {

	@Test
	public void play() throws Exception {
		long wait = Long.parseLong(System.getProperty("wait", "1500"));
		// a first start loads the classes, images and renderer, so the second shows the splash
		Robolectric.buildActivity(FullscreenActivity.class).setup().pause().stop().destroy();
		GameRun game = new GameRun();
		game.run(500);
		show(game, 0, "start");
		game.run(2500);
		show(game, 1, "after the splash screen");
		String taps = System.getProperty("taps", "").trim();
		int step = 2;
		for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
			String[] xy = tap.split(",");
			game.tap(Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim()));
			game.run(wait);
			show(game, step++, "tap at " + tap.trim());
		}
		game.controller.pause().stop().destroy();
	}

	private void show(GameRun game, int step, String title) throws Exception {
		View window = game.activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/step" + step + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== step " + step + ": " + title + " -> " + file.getAbsolutePath());
		System.out.println("   texts: " + game.texts());
	}
}
