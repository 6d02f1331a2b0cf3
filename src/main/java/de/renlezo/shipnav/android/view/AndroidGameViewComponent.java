/*
 * Runs the game loop on the main looper. resume posts runFrame, which builds the GameInput, fires
 * the tapped objects' actions, updates the screen presenter, requests a redraw and reposts itself
 * until pause. onDraw scales the canvas from view pixels to the virtual size and hands it to the
 * GameScreenView. The presenter and the virtual size are used without null checks, so they must be
 * set before resume and before the first draw.
 */
package de.renlezo.shipnav.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import de.renlezo.shipnav.android.presenter.MainActivityPresenter;
import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commongame.model.GameInput;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameRenderStatistics;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commongame.view.GameScreenView;

/**
 * The game's view and frame loop. Each frame, on the main looper, takes the input gathered by the
 * MainActivityPresenter, runs the touch actions of the tapped objects, updates the current screen
 * presenter and draws the GameScreenView. Touches are left to the activity.
 */
public class AndroidGameViewComponent extends View {
	private static final long FRAME_MILLIS = 16;

	/**
	 * Running frames on the main looper puts them on the same thread that draws the view.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frameRunnable = this::runFrame;
	private GameVector virtualSize;
	private Platform platform;
	private MainActivityPresenter presenter;
	private GameScreenView gameView;
	private GameScreenPresenter gameScreenPresenter;

	private boolean running;
	private long lastFrameTime;
	/**
	 * Duration of the last frame in milliseconds, passed on to the presenter as render statistics
	 * together with the other two.
	 */
	private long idleTime;
	private long drawDuration;
	private long updateDuration;

	public AndroidGameViewComponent(Context context) {
		super(context);
	}

	public void setVirtualSize(GameVector virtualSize) {
		this.virtualSize = virtualSize;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public void setPresenter(MainActivityPresenter presenter) {
		this.presenter = presenter;
	}

	public void setGameView(GameScreenView gameView) {
		this.gameView = gameView;
	}

	/**
	 * The next frame goes to this presenter; the previous one is not closed.
	 */
	public void setGameScreenPresenter(GameScreenPresenter gameScreenPresenter) {
		this.gameScreenPresenter = gameScreenPresenter;
	}

	public GameVector getSizeAsVector() {
		return new GameVector(getWidth(), getHeight());
	}

	public void resume() {
		// Stops a second runnable from being posted, which would run two loops at once.
		if (running) {
			return;
		}
		running = true;
		// Resets the clock so the first frame after a pause does not count the paused time as
		// elapsed.
		lastFrameTime = SystemClock.uptimeMillis();
		handler.post(frameRunnable);
	}

	/**
	 * Stops the loop and closes the current presenter.
	 */
	public void pause() {
		running = false;
		handler.removeCallbacks(frameRunnable);
		if (gameScreenPresenter != null) {
			gameScreenPresenter.onClose();
		}
	}

	private void runFrame() {
		// A frame already queued when pause ran still stops here.
		if (!running) {
			return;
		}
		long start = SystemClock.uptimeMillis();
		long millisSinceLastUpdate = start - lastFrameTime;
		// Idle time is the time not spent updating or drawing: 20 ms since the last frame with a 5
		// ms update and an 8 ms draw gives 7 ms.
		idleTime = Math.max(0, millisSinceLastUpdate - updateDuration - drawDuration);
		lastFrameTime = start;
		try {
			GameInput gameInput = presenter.createGameInput();
			// Touch actions run before update, so the presenter already sees their effects.
			for (GameObject touchedObject : gameInput.getTouchedObjects()) {
				if (touchedObject.getTouchAction() != null) {
					touchedObject.getTouchAction().onAction();
				}
			}
			if (gameScreenPresenter != null) {
				gameScreenPresenter.update(gameInput, millisSinceLastUpdate,
						new GameRenderStatistics(idleTime, drawDuration, updateDuration));
			}
		} catch (Exception e) {
			// The error is logged and the loop carries on with the next frame.
			platform.getLogger().error(e);
		}
		updateDuration = SystemClock.uptimeMillis() - start;
		invalidate();
		// Waits for what is left of the 16 ms budget, but at least 1 ms: a 10 ms update gives a 6
		// ms delay, and a 20 ms update gives 1 ms.
		handler.postDelayed(frameRunnable, Math.max(1, FRAME_MILLIS - updateDuration));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until layout has given the view a size.
		if (gameView == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		long start = SystemClock.uptimeMillis();
		canvas.save();
		// A view 720 pixels wide with a virtual width of 180 is scaled by 4.
		canvas.scale((float) (getWidth() / virtualSize.getX()), (float) (getHeight() / virtualSize.getY()));
		gameView.draw(new AndroidGameCanvas(canvas));
		canvas.restore();
		drawDuration = SystemClock.uptimeMillis() - start;
	}
}
