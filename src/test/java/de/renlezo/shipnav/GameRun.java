package de.renlezo.shipnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.renlezo.shipnav.android.base.AndroidPlatform;
import de.renlezo.shipnav.android.view.AndroidGameViewComponent;
import de.renlezo.shipnav.android.view.FullscreenActivity;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commongame.view.GameScreenView;
import de.renlezo.shipnav.commonshipnav.model.PlayModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs FullscreenActivity as the host would: started, resumed, with real time passing for the
 * game's clock while Robolectric's looper runs the frames.
 */
public class GameRun {
	public final ActivityController<FullscreenActivity> controller;
	public final FullscreenActivity activity;

	public GameRun() {
		controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		activity = controller.get();
		run(50);
	}

	/**
	 * Lets the given milliseconds pass on both clocks, a frame at a time.
	 */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		} while (System.currentTimeMillis() < end);
	}

	public AndroidPlatform platform() {
		return ReflectionHelpers.getField(activity, "platform");
	}

	public GameScreenPresenter presenter() {
		return ReflectionHelpers.getField(component(), "gameScreenPresenter");
	}

	public PlayModel playModel() {
		return ReflectionHelpers.getField(presenter(), "playModel");
	}

	/**
	 * Answers the latest text dialog: Ok with the text, or Cancel for null; then a few frames.
	 */
	public void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text == null) {
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		} else {
			((EditText) shadowOf(dialog).getView()).setText(text);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		run(100);
	}

	/**
	 * Back, then a few frames.
	 */
	public void back() {
		activity.onBackPressed();
		run(100);
	}

	public AndroidGameViewComponent component() {
		return (AndroidGameViewComponent) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public GameScreenView view() {
		return ReflectionHelpers.getField(activity, "gameView");
	}

	public GameScreenModel model() {
		return view().getModel();
	}

	/**
	 * The texts of the visible ui objects.
	 */
	public List<String> texts() {
		List<String> result = new ArrayList<>();
		for (GameObject gameObject : model().getUiObjects()) {
			if (gameObject.isVisible() && gameObject.getText() != null && !gameObject.getText().isEmpty()) {
				result.add(gameObject.getText());
			}
		}
		return result;
	}

	/**
	 * A virtual screen position in the view's pixels.
	 */
	float[] toPixels(double x, double y) {
		View view = component();
		return new float[] {(float) (x * view.getWidth() / 180.0), (float) (y * view.getHeight() / 100.0)};
	}

	/**
	 * A finger down and up at a virtual position, then a few frames.
	 */
	public void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		run(100);
	}

	public void touch(int action, double x, double y) {
		float[] pixels = toPixels(x, y);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, pixels[0], pixels[1], 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * The visible ui object with this text.
	 */
	public GameObject object(String text) {
		for (GameObject gameObject : model().getUiObjects()) {
			if (gameObject.isVisible() && text.equals(gameObject.getText())) {
				return gameObject;
			}
		}
		throw new AssertionError("No visible '" + text + "' in " + texts());
	}

	/**
	 * Taps the centre of the visible ui object with this text.
	 */
	public void tap(String text) {
		GameObject gameObject = object(text);
		tap(gameObject.getPos().getX(), gameObject.getPos().getY());
	}
}
