package de.renlezo.shipnav.commongame.view;

import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commongame.model.GameObject;
import de.renlezo.shipnav.commongame.model.GameScreenModel;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.util.GameMathsUtil;
import de.renlezo.shipnav.commonshipnav.base.ShipNavUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a GameScreenModel on a screen of the virtual size. The camera position is the world point
 * shown at the screen's centre; ui objects keep their screen positions.
 */
public class GameScreenView {
	private final GameVector screenSize;
	private GameScreenModel model = new GameScreenModel();
	private GameVector cameraPos;

	/**
	 * The platform is not needed for drawing; the virtual size is the screen size.
	 */
	public GameScreenView(Platform platform, GameVector virtualSize) {
		this.screenSize = virtualSize;
		cameraPosToCenter();
	}

	public GameScreenModel getModel() {
		return model;
	}

	public void setModel(GameScreenModel model) {
		this.model = model;
	}

	public GameVector getScreenSize() {
		return screenSize;
	}

	public GameVector getCameraPos() {
		return cameraPos;
	}

	public void setCameraPos(GameVector cameraPos) {
		this.cameraPos = cameraPos;
	}

	/**
	 * Puts the camera on the screen's centre, so world positions equal screen positions.
	 */
	public void cameraPosToCenter() {
		cameraPos = GameMathsUtil.multiply(screenSize, 0.5);
	}

	private GameVector toScreen(GameVector worldPos) {
		return GameMathsUtil.subtract(worldPos, GameMathsUtil.subtract(cameraPos, GameMathsUtil.multiply(screenSize, 0.5)));
	}

	private List<GameObject> getWorldObjects() {
		List<GameObject> result = new ArrayList<>();
		for (List<GameObject> objects : List.of(model.getBackgroundObjects(), model.getEnemyObjects(),
				model.getPlayerObjects(), model.getForegroundObjects())) {
			if (objects != null) {
				result.addAll(objects);
			}
		}
		return result;
	}

	/**
	 * Draws the background colour, the world objects (background, enemy, player, foreground) and
	 * then the ui objects on top. Hidden objects and blinking ones in their off phase are left out.
	 */
	public void draw(GameCanvas canvas) {
		if (model.getBackgroundColor() != null) {
			canvas.fillRect(new GameVector(0, 0), screenSize, model.getBackgroundColor(), true);
		}
		long now = System.currentTimeMillis();
		for (GameObject gameObject : getWorldObjects()) {
			draw(canvas, gameObject, toScreen(gameObject.getPos()), now);
		}
		if (model.getUiObjects() != null) {
			for (GameObject gameObject : model.getUiObjects()) {
				draw(canvas, gameObject, gameObject.getPos(), now);
			}
		}
	}

	private void draw(GameCanvas canvas, GameObject gameObject, GameVector pos, long now) {
		if (!isShown(gameObject, now)) {
			return;
		}
		if (gameObject.getBackgroundColor() != null) {
			canvas.fillRectCentered(pos, gameObject.getSize(), gameObject.getBackgroundColor(), true);
		}
		if (gameObject.getImage() != null) {
			canvas.drawImageCentered(pos, gameObject.getSize(), gameObject.getImage(), gameObject.getRotation(), false);
		}
		if (gameObject.getText() != null && !gameObject.getText().isEmpty() && gameObject.getTextColor() != null) {
			canvas.drawTextCentered(pos, gameObject.getText(), gameObject.getTextSize(), gameObject.getTextColor(),
					gameObject.getTextOutlineColor(), gameObject.getTextFont(), gameObject.getTextShadowOffset(),
					gameObject.getTextShadowColor(), false);
		}
	}

	private boolean isShown(GameObject gameObject, long now) {
		Long interval = gameObject.getBlinkingInterval();
		return gameObject.isVisible() && (interval == null || interval <= 0 || (now / interval) % 2 == 0);
	}

	/**
	 * The visible touchable objects under a screen position, ui objects first, topmost first.
	 */
	public List<GameObject> getTouchedObjects(GameVector screenPos) {
		List<GameObject> result = new ArrayList<>();
		List<GameObject> uiObjects = model.getUiObjects() != null ? model.getUiObjects() : List.of();
		for (int i = uiObjects.size() - 1; i >= 0; i--) {
			addIfTouched(result, uiObjects.get(i), uiObjects.get(i).getPos(), screenPos);
		}
		GameVector worldPos = ShipNavUtil.INSTANCE.applyCameraPos(screenPos, screenSize, this);
		List<GameObject> worldObjects = getWorldObjects();
		for (int i = worldObjects.size() - 1; i >= 0; i--) {
			addIfTouched(result, worldObjects.get(i), worldObjects.get(i).getPos(), worldPos);
		}
		return result;
	}

	private void addIfTouched(List<GameObject> result, GameObject gameObject, GameVector pos, GameVector touchPos) {
		if (gameObject.isVisible() && gameObject.isTouchable()
				&& GameMathsUtil.isInCenteredArea(touchPos, pos, gameObject.getSize())) {
			result.add(gameObject);
		}
	}
}
