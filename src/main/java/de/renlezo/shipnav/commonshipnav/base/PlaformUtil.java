/*
 * Connects the game to the statistics DAO. addStatistics turns runtime measurements and level data
 * into a StatisticsItem and writes it into the outbox under the working directory.
 * createStatisticsSender builds the thread that later sends that outbox and moves sent files to
 * processed. Both paths find the outbox through getStatisticsOutBox.
 */
package de.renlezo.shipnav.commonshipnav.base;

import com.renlezo_it.filesystemfacade.facade.FSFFile;

import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commonstatistics.dao.StatisticsDAO;
import de.renlezo.shipnav.commonstatistics.model.StatisticsItem;

public class PlaformUtil {

	private static final String SERVLET_URL = "http://stats.example/weblogger/WebLoggerServlet";

	/**
	 * Builds a sender that reads from the "outbox" directory and moves sent files to "processed",
	 * creating both under the root if missing. The servlet URL is the system property
	 * shipnav.statisticsUrl, or SERVLET_URL when that is not set.
	 */
	public static StatisticsSender createStatisticsSender(Platform platform,
			FSFFile rootWorkingDir) {
		return new StatisticsSender(platform, System.getProperty("shipnav.statisticsUrl", SERVLET_URL), getStatisticsOutBox(
				rootWorkingDir), createDirIfMissing(rootWorkingDir
				.getChild("processed")));
	}

	/**
	 * Creating the directory here lets both writing and sending work on a fresh working directory.
	 */
	private static FSFFile getStatisticsOutBox(FSFFile rootWorkingDir) {
		return createDirIfMissing(rootWorkingDir.getChild("outbox"));
	}

	private static FSFFile createDirIfMissing(FSFFile file) {
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Nullable strings are replaced by empty strings because the DAO's length check calls length()
	 * on every string field and would throw on null, while the numeric values may stay null.
	 */
	public static void addStatistics(Platform platform,
			FSFFile rootWorkingDir, Double fps, Double idleDuration,
			Double drawDuration, Double updateDuration, Integer levelID,
			String levelPos, Integer levelRemainingSeconds, String levelState) {
		StatisticsItem statisticsItem = new StatisticsItem();
		statisticsItem.setEntryTimestamp(System.currentTimeMillis());
		statisticsItem.setAppID("ShipNav");
		statisticsItem.setAppVersion(platform.getAppVersion());
		statisticsItem.setTitle("");
		statisticsItem.setUserID("");
		// A null levelID becomes an empty string, and any other value is written as its decimal
		// text, e.g. 7 gives "7".
		if (levelID != null) {
			statisticsItem.setLevelID("" + levelID);
		} else {
			statisticsItem.setLevelID("");
		}
		statisticsItem.setLevelPos(nullValue(levelPos, ""));
		statisticsItem.setLevelRemainingSeconds(levelRemainingSeconds);
		statisticsItem.setLevelState(nullValue(levelState, ""));
		statisticsItem.setSystemType(platform.getSystemType());
		statisticsItem.setFps(fps);
		statisticsItem.setUpdateDuration(updateDuration);
		statisticsItem.setDrawDuration(drawDuration);
		statisticsItem.setIdleDuration(idleDuration);
		statisticsItem.setDetails("");

		// Write failures are printed and logged instead of thrown, so a statistics error does not
		// reach the caller.
		try {
			new StatisticsDAO().logStatistics(
					getStatisticsOutBox(rootWorkingDir), statisticsItem);
		} catch (Exception e) {
			e.printStackTrace();
			platform.getLogger().error(e);
		}

	}

	private static String nullValue(String value, String valueIfNull) {
		if (value == null) {
			return valueIfNull;
		} else {
			return value;
		}
	}

}
