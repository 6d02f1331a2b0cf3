package de.renlezo.shipnav.commongame.presenter;

import de.renlezo.shipnav.commongame.model.GameInput;
import de.renlezo.shipnav.commongame.model.GameRenderStatistics;
import de.renlezo.shipnav.commongame.model.GameVector;

/**
 * Drives one screen: update runs once per frame, onClose when the host pauses or ends.
 */
public interface GameScreenPresenter {

	void update(GameInput gameInput, long millisSinceLastUpdate, GameRenderStatistics renderStatistics);

	void onClose();

	/**
	 * A finger the host tracks, in virtual coordinates.
	 */
	class GamePointerInfo {
		private final GameVector touchDownPos;
		private GameVector pos;

		public GamePointerInfo(GameVector touchDownPos) {
			this.touchDownPos = touchDownPos;
			this.pos = touchDownPos;
		}

		public GameVector getTouchDownPos() {
			return touchDownPos;
		}

		public GameVector getPos() {
			return pos;
		}

		public void setPos(GameVector pos) {
			this.pos = pos;
		}
	}
}
