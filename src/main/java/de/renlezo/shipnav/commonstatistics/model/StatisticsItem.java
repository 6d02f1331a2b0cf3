/*
 * Holds one entry as a plain bean with a getter and setter per field and the default constructor,
 * so an item is filled step by step through the setters. Text fields carry identifiers, position
 * and state; the numeric ones carry frame rate and timings.
 */
package de.renlezo.shipnav.commonstatistics.model;

import java.io.Serializable;

/**
 * One statistics entry: stored as JSON in the outbox and sent serialized to the statistics
 * servlet.
 */
public class StatisticsItem implements Serializable {
	/**
	 * A fixed value keeps Java serialization from deriving one from the class shape, so sender and
	 * receiver agree on it as long as both use this number.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so an unset timestamp reads as 0 rather than null.
	 */
	private long entryTimestamp;
	/**
	 * Every reference field starts as null until its setter runs.
	 */
	private String appID;
	private String appVersion;
	private String title;
	private String userID;
	private String levelID;
	private String levelPos;
	/**
	 * Boxed, like the fps and duration fields below, so a missing value stays null instead of
	 * turning into 0; a caller that unboxes one must check for null first.
	 */
	private Integer levelRemainingSeconds;
	private String levelState;
	private String systemType;
	private Double fps;
	private Double updateDuration;
	private Double drawDuration;
	private Double idleDuration;
	private String details;

	public long getEntryTimestamp() {
		return entryTimestamp;
	}

	public void setEntryTimestamp(long entryTimestamp) {
		this.entryTimestamp = entryTimestamp;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getLevelID() {
		return levelID;
	}

	public void setLevelID(String levelID) {
		this.levelID = levelID;
	}

	public String getLevelPos() {
		return levelPos;
	}

	public void setLevelPos(String levelPos) {
		this.levelPos = levelPos;
	}

	public Integer getLevelRemainingSeconds() {
		return levelRemainingSeconds;
	}

	public void setLevelRemainingSeconds(Integer levelRemainingSeconds) {
		this.levelRemainingSeconds = levelRemainingSeconds;
	}

	public String getLevelState() {
		return levelState;
	}

	public void setLevelState(String levelState) {
		this.levelState = levelState;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public Double getFps() {
		return fps;
	}

	public void setFps(Double fps) {
		this.fps = fps;
	}

	public Double getUpdateDuration() {
		return updateDuration;
	}

	public void setUpdateDuration(Double updateDuration) {
		this.updateDuration = updateDuration;
	}

	public Double getDrawDuration() {
		return drawDuration;
	}

	public void setDrawDuration(Double drawDuration) {
		this.drawDuration = drawDuration;
	}

	public Double getIdleDuration() {
		return idleDuration;
	}

	public void setIdleDuration(Double idleDuration) {
		this.idleDuration = idleDuration;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
