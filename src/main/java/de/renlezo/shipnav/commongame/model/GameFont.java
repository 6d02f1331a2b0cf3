package de.renlezo.shipnav.commongame.model;

/**
 * A font of the platform (a Typeface on Android), named by id.
 */
public class GameFont {
	private String id;
	private Object fontObject;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getFontObject() {
		return fontObject;
	}

	public void setFontObject(Object fontObject) {
		this.fontObject = fontObject;
	}
}
