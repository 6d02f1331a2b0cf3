package de.renlezo.shipnav.commongame.model;

/**
 * An image of the platform. imageObject holds the platform's own image (a Bitmap on Android); the
 * id names it, so a stored object can get its image back from the platform's id map.
 */
public class GameImage {
	private String id;
	private GameVector size;
	private Object imageObject;
	private boolean hasAlpha;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public GameVector getSize() {
		return size;
	}

	public void setSize(GameVector size) {
		this.size = size;
	}

	public Object getImageObject() {
		return imageObject;
	}

	public void setImageObject(Object imageObject) {
		this.imageObject = imageObject;
	}

	public boolean isHasAlpha() {
		return hasAlpha;
	}

	public void setHasAlpha(boolean hasAlpha) {
		this.hasAlpha = hasAlpha;
	}
}
