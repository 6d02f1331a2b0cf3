/*
 * Carries one frame's idle, draw and update times as a value: the constructor sets all three and
 * no member changes them afterwards, so a holder can pass it on unchanged.
 */
package de.renlezo.shipnav.commongame.model;

/**
 * Durations of the last frame in milliseconds.
 */
public class GameRenderStatistics {
	private long idleTime;
	private long drawDuration;
	private long updateDuration;

	public GameRenderStatistics(long idleTime, long drawDuration, long updateDuration) {
		this.idleTime = idleTime;
		this.drawDuration = drawDuration;
		this.updateDuration = updateDuration;
	}

	public long getIdleTime() {
		return idleTime;
	}

	public long getDrawDuration() {
		return drawDuration;
	}

	public long getUpdateDuration() {
		return updateDuration;
	}
}
