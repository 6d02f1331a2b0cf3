/*
 * Exercises statistics recording and sending. The first test runs the game against a local
 * StatisticsServer whose address is handed over by a system property; the others call
 * StatisticsDAO directly on JUnit temporary folders. logStatistics writes a stat_<timestamp>.json
 * entry with a .ready marker into an outbox, and sendStatisticItems sends outbox entries and moves
 * the sent ones to processed. The tests show that a failed send leaves both folders unchanged and
 * that processed keeps only the ten newest entries.
 */
package de.renlezo.shipnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.renlezo_it.filesystemfacade.facade.FSFFile;
import com.renlezo_it.filesystemfacade.nativefs.NativeFS;
import com.sun.net.httpserver.HttpServer;

import de.renlezo.shipnav.android.base.AndroidPlatform;
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO;
import de.renlezo.shipnav.commonstatistics.dao.StatisticsDAO;
import de.renlezo.shipnav.commonstatistics.exception.StatisticsCommunicationException;
import de.renlezo.shipnav.commonstatistics.model.StatisticsItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import statisticsserver.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * The property is set before the game starts and restored in a finally block, so other tests
	 * never see the local server's address.
	 */
	private static final String URL_PROPERTY = "shipnav.statisticsUrl";
	/**
	 * Fixed timestamp for items and file names, so expected names can be built from it.
	 */
	private static final long T = 1700000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void splashAndLevelEndsAreRecordedSentAndMovedToProcessed() throws Exception {
		// Port 0 lets the system pick a free port; getUrl gives the address the game must use.
		StatisticsServer server = new StatisticsServer(0);
		String before = System.getProperty(URL_PROPERTY);
		System.setProperty(URL_PROPERTY, server.getUrl());
		try {
			GameRun game = new GameRun();
			new SettingsDAO(game.platform()).setDevModeCodeProvided(true);
			game.run(2300);
			File statistics = new File(game.activity.getFilesDir(), "statistics");
			// The splash entry is the first one sent.
			awaitSent(game, statistics, 1);

			game.tap("Play");
			game.tap("1");
			game.tap("Dev");
			// Playing level button "1" and tapping Dev yields the second entry, recorded with
			// level ID 0 and state done.
			game.run(2300);
			awaitSent(game, statistics, 2);

			// Grants storage permission so that the app may read the level file written into its
			// public directory.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Files.writeString(new File(AndroidPlatform.getPublicApplicationDir(game.activity), "level.csv").toPath(),
					"SNL-v1\nw5,w5,w5,w5,w5,w5\nw5,,,,,w5\nw5,b,,,t,w5\nw5,,,,,w5\nw5,w5,w5,w5,w5,w5\ntime=0\n");
			game.tap("Menu");
			game.tap("Development");
			game.tap("Play level in external dir");
			game.run(1000);
			awaitSent(game, statistics, 3);

			List<String> received = new ArrayList<>();
			for (StatisticsItem item : server.getReceivedItems()) {
				received.add(item.getLevelID() + " " + item.getLevelState() + " " + item.getAppID());
			}
			// The splash entry has an empty level ID, hence the leading space; the external level
			// from level.csv gives the third entry, with ID -1.
			assertEquals(List.of(" splash ShipNav", "0 done ShipNav", "-1 failed: TIMEOUT ShipNav"), received);
			for (String name : new File(statistics, "processed").list()) {
				// Only stat_<digits>.json names remain in processed; no .ready markers are moved
				// there.
				assertTrue(name, name.matches("stat_\\d+\\.json"));
			}
		} finally {
			restore(before);
			server.stop();
		}
	}

	@Test
	public void failedSendsLeaveEverythingInTheOutbox() throws Exception {
		FSFFile outbox = dir("outbox");
		FSFFile processed = dir("processed");
		new StatisticsDAO().logStatistics(outbox, item("lost"), T);
		List<String> outboxBefore = names(outbox);
		// One log call makes two files, the entry and its .ready marker, both named after T.
		assertEquals(List.of("stat_" + T + ".json", "stat_" + T + ".ready"), outboxBefore);

		try {
			// The host name cannot be resolved, so sending throws before anything is moved.
			new StatisticsDAO().sendStatisticItems("http://stats.invalid/weblogger/WebLoggerServlet", outbox, processed);
			fail("unknown host accepted");
		} catch (UnknownHostException expected) {
		}
		assertEquals(outboxBefore, names(outbox));
		assertEquals(List.of(), names(processed));

		// A loopback server on a free port answers 200 with a gzip-compressed, Java-serialized
		// String, which the DAO reports as a server error with that text in the cause's message.
		HttpServer errorServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		errorServer.createContext("/", exchange -> {
			// The request body is read fully before the response is sent.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 0);
			try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(exchange.getResponseBody()))) {
				out.writeObject("database down");
			}
		});
		errorServer.start();
		try {
			new StatisticsDAO().sendStatisticItems("http://127.0.0.1:" + errorServer.getAddress().getPort() + "/", outbox, processed);
			fail("server error accepted");
		} catch (StatisticsCommunicationException expected) {
			assertEquals("Error on server: database down", expected.getCause().getMessage());
		} finally {
			errorServer.stop(0);
		}
		assertEquals(outboxBefore, names(outbox));
		assertEquals(List.of(), names(processed));
	}

	@Test
	public void onlyTheTenNewestProcessedFilesStay() throws Exception {
		FSFFile outbox = dir("outbox");
		FSFFile processed = dir("processed");
		for (int i = 0; i < 10; i++) {
			// Ten old entries, T to T+9, already fill processed.
			processed.getChild("stat_" + (T + i) + ".json").writeObject(item("old"));
		}
		new StatisticsDAO().logStatistics(outbox, item("new"), T + 10);
		new StatisticsDAO().logStatistics(outbox, item("new"), T + 11);
		StatisticsServer server = new StatisticsServer(0);
		try {
			new StatisticsDAO().sendStatisticItems(server.getUrl(), outbox, processed);
		} finally {
			server.stop();
		}
		assertEquals(2, server.getReceivedItems().size());
		assertEquals(List.of(), names(outbox));
		List<String> expected = new ArrayList<>();
		for (int i = 2; i < 12; i++) {
			expected.add("stat_" + (T + i) + ".json");
		}
		// After two new entries (T+10, T+11) are sent, the two oldest, T and T+1, are deleted and
		// ten remain, T+2 to T+11.
		assertEquals(expected, names(processed));
	}

	@Test
	public void entriesAreCutToMaximumLengthsAndNeverOverwritten() throws Exception {
		FSFFile outbox = dir("outbox");
		StatisticsItem item = item("s".repeat(150));
		item.setLevelPos("p".repeat(99));
		new StatisticsDAO().logStatistics(outbox, item, T);
		new StatisticsDAO().logStatistics(outbox, item("second"), T);

		assertEquals(List.of("stat_" + T + ".json", "stat_" + T + ".ready", "stat_" + (T + 1) + ".json", "stat_" + (T + 1) + ".ready"),
				names(outbox));
		StatisticsItem stored = outbox.getChild("stat_" + T + ".json").readObject(StatisticsItem.class);
		// A 150-character state is cut to 100 characters: the first 97 plus "...".
		assertEquals("s".repeat(97) + "...", stored.getLevelState());
		// The 99-character position is stored whole.
		assertEquals("p".repeat(99), stored.getLevelPos());
		// The second entry with the same timestamp is stored under T+1 instead of overwriting the
		// first.
		assertEquals("second", outbox.getChild("stat_" + (T + 1) + ".json").readObject(StatisticsItem.class).getLevelState());
	}

	/**
	 * Lets the game run until the sender has moved the given number of entries to processed and
	 * emptied the outbox.
	 */
	private static void awaitSent(GameRun game, File statistics, int processedFiles) {
		File outbox = new File(statistics, "outbox");
		File processed = new File(statistics, "processed");
		// The wait is bounded by 10 s of wall-clock time; the game advances in 50 ms steps
		// meanwhile.
		long end = System.currentTimeMillis() + 10000;
		while (count(processed) != processedFiles || count(outbox) != 0) {
			if (System.currentTimeMillis() > end) {
				fail("outbox " + Arrays.toString(outbox.list()) + ", processed " + Arrays.toString(processed.list()));
			}
			game.run(50);
		}
	}

	private static int count(File dir) {
		String[] names = dir.list();
		// A missing folder gives -1, so a missing outbox never counts as empty and a missing
		// processed folder never matches.
		return names == null ? -1 : names.length;
	}

	private FSFFile dir(String name) throws Exception {
		// A new folder under the JUnit temporary folder, wrapped as an FSFFile so StatisticsDAO
		// can use it.
		return new NativeFS().createByPath(folder.newFolder(name).getAbsolutePath());
	}

	private static List<String> names(FSFFile dir) {
		List<String> result = new ArrayList<>();
		for (FSFFile file : dir.listFiles()) {
			result.add(file.getName());
		}
		// Sorted by natural order, so comparisons do not depend on listing order; stat_T.json
		// comes before stat_T.ready.
		result.sort(null);
		return result;
	}

	private static StatisticsItem item(String levelState) {
		StatisticsItem item = new StatisticsItem();
		item.setEntryTimestamp(T);
		item.setAppID("ShipNav");
		item.setAppVersion("test");
		item.setTitle("");
		item.setUserID("");
		item.setLevelID("1");
		item.setLevelPos("");
		item.setLevelState(levelState);
		item.setSystemType("");
		item.setDetails("");
		return item;
	}

	private static void restore(String before) {
		// With no earlier value the property is removed rather than set to null.
		if (before == null) {
			System.clearProperty(URL_PROPERTY);
		} else {
			System.setProperty(URL_PROPERTY, before);
		}
	}
}
