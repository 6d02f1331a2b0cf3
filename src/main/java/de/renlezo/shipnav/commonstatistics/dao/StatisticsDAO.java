/*
 * Stores game statistics items as files in an outbox directory and later sends them in one batch
 * to a servlet. logStatistics writes each item as a data file plus an empty ready marker.
 * getItemsToSend pairs markers with data files. sendStatisticItems reads those items, posts them
 * through sendActions and, only after the server answers with an empty string, moves the data
 * files to the processed directory, trims it and deletes the markers. The response is read with an
 * ObjectInputStream limited to String.
 */
package de.renlezo.shipnav.commonstatistics.dao;

import com.renlezo_it.filesystemfacade.facade.FSFFile;

import de.renlezo.shipnav.commonstatistics.exception.StatisticsCommunicationException;
import de.renlezo.shipnav.commonstatistics.exception.StatisticsSenderException;
import de.renlezo.shipnav.commonstatistics.model.StatisticsItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StatisticsDAO {
	/**
	 * An item with timestamp 1700 is stored as stat_1700.json with marker stat_1700.ready; the two
	 * names share prefix and timestamp, so each can be derived from the other.
	 */
	private static String DATA_FILE_ENDING = ".json";
	private static String DATA_FILE_PREFIX = "stat_";
	private static String READY_FILE_ENDING = ".ready";

	private static final int SYSTEM_TYPE_MAX_LENGTH = 100;
	private static final int APP_VERSION_MAX_LENGTH = 100;
	private static final int LEVEL_STATE_MAX_LENGTH = 100;
	private static final int LEVEL_POS_MAX_LENGTH = 100;
	/**
	 * 1 * 1024 * 1024 = 1048576 characters, far above the other limits.
	 */
	private static final int DETAILS_MAX_LENGTH = 1 * 1024 * 1024;
	private static final int TITLE_MAX_LENGTH = 200;
	private static final int USER_ID_MAX_LENGTH = 100;
	private static final int LEVEL_ID_MAX_LENGTH = 100;
	private static final int APP_ID_MAX_LENGTH = 100;

	private static final int MAXIMUM_NUMBER_OF_KEPT_PROCESSED_FILES = 10;

	public StatisticsDAO() {
	}

	/**
	 * Uses the current time as the starting file timestamp. The lock is on this DAO instance, so
	 * it only orders calls made through the same object.
	 */
	public synchronized void logStatistics(FSFFile outboxDir,
			StatisticsItem item) throws Exception {
		logStatistics(outboxDir, item, System.currentTimeMillis());
	}

	public synchronized void logStatistics(FSFFile outboxDir,
			StatisticsItem item, long timeStamp) throws Exception {
		// Works on a truncated copy, so the caller's item is left unchanged; any null string field
		// makes maxLength throw.
		StatisticsItem itemToWrite = applyMaximumLengthToFields(item);
		FSFFile dataFile = getDataFile(outboxDir, timeStamp);
		// If the data file name is taken, the timestamp is raised by one until a free name is
		// found, e.g. 1700 taken gives 1701, so two items logged in the same millisecond do not
		// overwrite each other.
		while (dataFile.exists()) {
			timeStamp++;
			dataFile = getDataFile(outboxDir, timeStamp);
		}
		FSFFile readyFile = getReadyFile(outboxDir, timeStamp);
		// The data file is written before the ready marker because getItemsToSend only picks data
		// files whose marker exists, so an item whose write did not finish is not sent.
		dataFile.writeObject(itemToWrite);
		readyFile.writeObject("");
	}

	private StatisticsItem applyMaximumLengthToFields(StatisticsItem item) {
		StatisticsItem result = new StatisticsItem();
		result.setEntryTimestamp(item.getEntryTimestamp());
		result.setAppID(maxLength(item.getAppID(), APP_ID_MAX_LENGTH));
		result.setAppVersion(maxLength(item.getAppVersion(),
				APP_VERSION_MAX_LENGTH));
		result.setTitle(maxLength(item.getTitle(), TITLE_MAX_LENGTH));
		result.setUserID(maxLength(item.getUserID(), USER_ID_MAX_LENGTH));
		result.setLevelID(maxLength(item.getLevelID(), LEVEL_ID_MAX_LENGTH));
		result.setLevelPos(maxLength(item.getLevelPos(), LEVEL_POS_MAX_LENGTH));
		result.setLevelRemainingSeconds(item.getLevelRemainingSeconds());
		result.setLevelState(maxLength(item.getLevelState(),
				LEVEL_STATE_MAX_LENGTH));
		result.setSystemType(maxLength(item.getSystemType(),
				SYSTEM_TYPE_MAX_LENGTH));
		result.setFps(item.getFps());
		result.setUpdateDuration(item.getUpdateDuration());
		result.setDrawDuration(item.getDrawDuration());
		result.setIdleDuration(item.getIdleDuration());
		result.setDetails(maxLength(item.getDetails(), DETAILS_MAX_LENGTH));
		return result;
	}

	private FSFFile getDataFile(FSFFile outboxDir, long timeStamp) {
		return outboxDir.getChild(DATA_FILE_PREFIX + timeStamp
				+ DATA_FILE_ENDING);
	}

	private FSFFile getReadyFile(FSFFile outboxDir, long timeStamp) {
		return outboxDir.getChild(DATA_FILE_PREFIX + timeStamp
				+ READY_FILE_ENDING);
	}

	private String maxLength(String input, int maxLength) {
		// Strings shorter than the limit pass unchanged; otherwise the result is limit minus 3
		// characters plus "...", e.g. a 150-character level position becomes 97 characters plus
		// "..." = 100. A string of exactly the limit is also cut this way.
		if (input.length() < maxLength) {
			return input;
		} else {
			return input.substring(0, maxLength - 3) + "...";
		}
	}

	protected static StatisticsItem readItem(FSFFile dataFile) throws Exception {
		return dataFile.readObject(StatisticsItem.class);
	}

	/**
	 * Checks whether there are statistics to send
	 */
	public boolean itemsToSendExist(FSFFile outboxDir) {
		return !getItemsToSend(outboxDir).isEmpty();
	}

	/**
	 * Returns the list of data files for all the ready items
	 */
	private List<FSFFile> getItemsToSend(FSFFile outboxDir) {
		// Starts from the .ready markers rather than the data files: stat_5.ready maps to
		// stat_5.json, and a marker whose data file is missing is skipped.
		List<FSFFile> dataFiles = new ArrayList<FSFFile>();
		List<FSFFile> allFiles = outboxDir.listFiles();
		// A null listing yields an empty list, so itemsToSendExist returns false.
		if (allFiles == null) {
			return dataFiles;
		}
		for (FSFFile oneFile : allFiles) {
			if (oneFile.getName().endsWith(READY_FILE_ENDING)) {
				String dataFileName = oneFile.getName().substring(
						0,
						oneFile.getName().length()
								- READY_FILE_ENDING.length())
						+ DATA_FILE_ENDING;
				FSFFile dataFile = oneFile.getParentFile().getChild(
						dataFileName);
				if (dataFile.exists()) {
					dataFiles.add(dataFile);
				}
			}
		}
		// Sorted by FSFFile's natural ordering, so items are read and sent in that order.
		Collections.sort(dataFiles);
		return dataFiles;
	}

	/**
	 * Sends all statistic items. If importantInfosServletURL == null, no HTTP
	 * request is performed
	 */
	public void sendStatisticItems(String importantInfosServletURL,
			FSFFile outboxDir, FSFFile processedDir)
			throws StatisticsCommunicationException, Exception,
			UnknownHostException {
		// All ready items are read before anything is sent; if reading one fails, the exception
		// propagates and no file is moved or deleted. With no ready items, an empty list is still
		// sent when a URL is given.
		List<StatisticsItem> importantInfos = new ArrayList<StatisticsItem>();
		List<FSFFile> readyFiles = new ArrayList<FSFFile>();
		List<FSFFile> dataFiles = new ArrayList<FSFFile>();
		List<FSFFile> dataFilesOfReadyFiles = getItemsToSend(outboxDir);
		for (FSFFile oneDataFile : dataFilesOfReadyFiles) {
			dataFiles.add(oneDataFile);
			String readyFileName = oneDataFile.getName().substring(
					0,
					oneDataFile.getName().length() - DATA_FILE_ENDING.length())
					+ READY_FILE_ENDING;
			FSFFile readyFile = oneDataFile.getParentFile().getChild(
					readyFileName);
			importantInfos.add(readItem(oneDataFile));
			readyFiles.add(readyFile);
		}

		// With a null URL the items are not sent but are still moved to processed below.
		// UnknownHostException passes through unwrapped so StatisticsSender can log it as offline;
		// other failures become StatisticsCommunicationException.
		if (importantInfosServletURL != null) {
			try {
				sendActions(importantInfosServletURL, importantInfos);
			} catch (UnknownHostException e) {
				throw e;
			} catch (Exception e) {
				throw new StatisticsCommunicationException(e);
			}
		}
		// from here we only get if everything was fine. Otherwise exception was
		// thrown
		for (FSFFile oneFile : dataFiles) {
			oneFile.moveTo(processedDir.getChild(oneFile.getName()));
		}
		// Trimming runs after the move, so the newly moved files count toward the limit of ten.
		deleteExtraFiles(processedDir, MAXIMUM_NUMBER_OF_KEPT_PROCESSED_FILES);
		// Markers are deleted last; if the process stops before this, the leftover markers have no
		// data file in the outbox and getItemsToSend skips them.
		for (FSFFile oneFile : readyFiles) {
			if (oneFile.exists()) {
				oneFile.delete();
			}
		}
	}

	/**
	 * Deletes from the start of the sorted listing until numberOfKeptFiles remain, e.g. 13 files
	 * with a limit of 10 loses the first 3 in sort order; a null listing does nothing.
	 */
	private void deleteExtraFiles(FSFFile dir, int numberOfKeptFiles)
			throws Exception {
		List<FSFFile> allFiles = dir.listFiles();
		if (allFiles == null) {
			return;
		}
		Collections.sort(allFiles);
		while (allFiles.size() > numberOfKeptFiles) {
			FSFFile fileToDelete = allFiles.remove(0);
			fileToDelete.delete();
		}
	}

	/**
	 * The request body is a gzip-compressed, Java-serialized List of items. The response must be a
	 * gzip-compressed serialized String, empty on success and otherwise holding the server's error
	 * text.
	 */
	private static void sendActions(String servletURL,
			List<StatisticsItem> items) throws StatisticsSenderException,
			Exception {
		URL url;
		try {
			url = new URL(servletURL);
		} catch (MalformedURLException e) {
			throw new StatisticsSenderException("Wrong URL: '" + servletURL
					+ "'");
		}
		URLConnection conn = null;
		try {
			conn = url.openConnection();
			// Enabling output lets the connection send a request body; for HTTP, opening the
			// output stream turns the request into a POST.
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			GZIPOutputStream gzOs = new GZIPOutputStream(os);

			ObjectOutputStream objectOut = new ObjectOutputStream(gzOs);

			objectOut.writeObject(items);
			gzOs.finish();
			objectOut.flush();
			objectOut.close();

			InputStream is = conn.getInputStream();
			InputStream gzIs = new GZIPInputStream(is);

			ObjectInputStream objectInputStream = createStringInputStream(gzIs);
			Object resultObject = objectInputStream.readObject();
			objectInputStream.close();

			if (!(resultObject instanceof String)) {
				throw new StatisticsSenderException(
						"Received wrong object type!");
			}
			String result = (String) resultObject;
			if (result.length() != 0) {
				throw new StatisticsSenderException("Error on server: " + result);
			}
		} catch (UnknownHostException e) {
			throw e;
		} catch (StatisticsSenderException e) {
			throw e;
		} catch (Exception e) {
			// UnknownHostException and StatisticsSenderException are rethrown as they are above;
			// any other failure is wrapped once, with the URL in the message.
			throw new StatisticsSenderException("Could not read from URL '"
					+ servletURL + "'", e);
		} finally {
			// Releases the connection and its streams, also when writing or reading failed.
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}

	}

	/**
	 * Returns an ObjectInputStream that resolves only java.lang.String. Any other class or a proxy
	 * class in the stream raises InvalidClassException, which sendActions wraps as a failed send.
	 * A response holding another object type is therefore refused while it is read, before the
	 * instanceof check in sendActions runs.
	 */
	private static ObjectInputStream createStringInputStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in server response");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in server response");
			}
		};
	}

}
