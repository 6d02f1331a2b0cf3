/*
 * A thread that sends the statistics outbox once when started: run hands the URL and both
 * directories to StatisticsDAO, which posts the ready items and moves them to the processed
 * directory.
 */
package de.renlezo.shipnav.commonshipnav.base;

import com.renlezo_it.filesystemfacade.facade.FSFFile;

import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commonstatistics.dao.StatisticsDAO;

import java.net.UnknownHostException;

public class StatisticsSender extends Thread {

	private String servletURL;
	private FSFFile statisticsOutboxDir;
	private FSFFile statisticsProcessedDir;
	private Platform platform;

	public StatisticsSender(Platform platform, String servletURL,
			FSFFile statisticsOutboxDir, FSFFile statisticsProcessedDir) {
		this.servletURL = servletURL;
		this.statisticsOutboxDir = statisticsOutboxDir;
		this.statisticsProcessedDir = statisticsProcessedDir;
		this.platform = platform;
	}

	@Override
	public void run() {
		StatisticsDAO statisticsDAO = new StatisticsDAO();
		try {
			statisticsDAO.sendStatisticItems(servletURL, statisticsOutboxDir,
					statisticsProcessedDir);
		} catch (UnknownHostException e) {
			// An unknown host is logged only at debug level, since sending is expected to fail
			// without a network; other exceptions are logged as errors.
			platform.getLogger().debug("Unknown host. Probably offline");
		} catch (Exception e) {
			platform.getLogger().error(e);
			e.printStackTrace();
		} finally {
			// Because this call is in finally, the platform is notified whether sending succeeded
			// or failed.
			platform.statisticsSenderFinished(null);
		}

	}
}
