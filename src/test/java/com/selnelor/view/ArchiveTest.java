/*
 * Downloads archives from the in-process recorder through Archive and judges the result by status
 * lines. "UpdateArchiveProgress 100" means done, while -1, -2 and -3 come with a refused
 * registration, an empty range and a file that cannot be written. A download runs on after its
 * constructor returns, so most tests note the size of the status list first and look only at lines
 * added after that point. Output files go to one temporary folder made for the class.
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.net.Archive;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class ArchiveTest extends HostTestBase {

	/**
	 * The month argument counts from 0: PlaybackAndLogTest shows 2026, 0, 15 coming back as
	 * 2026-01-15. So this is the first of June, in seconds.
	 */
	private static final int START = (int) DeviceInfo.componentTimeToTimestamp(2026, 5, 1, 12, 0);
	private static File folder;

	@BeforeClass
	public static void start() throws Exception {
		startHost();
		folder = Files.createTempDirectory("archive").toFile();
	}

	/**
	 * cameras is a bit mask with bit n for channel n + 1. So 3 picks two channels and 1 << 16
	 * picks channel 17. The range runs from START to end.
	 */
	private static Archive archive(long cameras, int end, String path) {
		return new Archive(view(), view().deviceInfo.serverIP, view().deviceInfo.serverPort, cameras, START, end, 0, 0, path, 0, 0);
	}

	/**
	 * Holds the list's lock while taking and searching the sublist, because the list's own lock
	 * covers only single calls and the applet may append meanwhile.
	 */
	private static boolean statusSince(int from, String line) {
		synchronized (host.statusLines) {
			return host.statusLines.subList(from, host.statusLines.size()).contains(line);
		}
	}

	@Test
	public void twoChannelsOverAMinuteMakeAnAvrFile() throws Exception {
		File file = new File(folder, "two.avr");
		int from = host.statusLines.size();
		// 3 sets bits 0 and 1, so two channels over the 60 seconds from START to START + 60.
		archive(3, START + 60, file.getPath());
		waitFor("the whole download", () -> statusSince(from, "UpdateArchiveProgress 100"));
		assertTrue(host.statusLines.contains("UpdateArchivePath " + file.getAbsolutePath()));
		// one 16 MB block, the 128 mini headers and the file header
		assertEquals(16 * 1024 * 1024 + 128 * 16 + 512, file.length());
		try (RandomAccessFile avr = new RandomAccessFile(file, "r")) {
			// RandomAccessFile.readInt reads big-endian. These seeks land at offsets 112 and 176
			// of the trailing 512-byte header. The expected END value, START + 59, is the last
			// whole second of the 60-second range.
			avr.seek(file.length() - 512 + 112);
			assertEquals(1, avr.readInt());
			avr.seek(file.length() - 512 + 176);
			assertEquals(START, avr.readInt());
			assertEquals(START + 59, avr.readInt());
		}
	}

	@Test
	public void theMultipleChannelFormWritesIntoItsFolder() throws Exception {
		int from = host.statusLines.size();
		MultiView.multipleArchivePath = folder.getPath();
		MultiView.multipleArchiveChannel = 2;
		// The extra last argument selects the form that writes into MultiView.multipleArchivePath,
		// so the path argument is null. The expected name is "main_ch2_", then the start and end
		// times in yyMMdd-HHmmss (in the JVM's default time zone), then ".avr".
		new Archive(view(), view().deviceInfo.serverIP, view().deviceInfo.serverPort, 2, START, START + 10, 0, 0, null, 0, 0, 2);
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd-HHmmss");
		File file = new File(folder, "main_ch2_" + format.format(new Date(START * 1000L)) + "_"
				+ format.format(new Date((START + 10) * 1000L)) + ".avr");
		waitFor("the whole download", () -> statusSince(from, "UpdateArchiveProgress 100"));
		assertTrue(host.statusLines.contains("UpdateArchivePath " + file.getAbsolutePath()));
		assertTrue(file.length() > 16 * 1024 * 1024);
	}

	@Test
	public void refusedRegistrationEmptyRangeAndCancel() throws Exception {
		String password = view().deviceInfo.serverPass;
		view().deviceInfo.serverPass = "wrong";
		// The request count is taken before the archive starts, so only this archive's
		// registrations are counted.
		int registered = dvr.requests().size();
		archive(1, START + 10, new File(folder, "refused.avr").getPath());
		view().deviceInfo.serverPass = password;
		waitFor("the refused registration", () -> host.statusLines.contains("UpdateArchiveProgress -1"));
		// five tries, each sent twice: first unanswered, then with the challenge's credentials
		assertEquals(10, requests(registered, "Archive\\.cgi\\?cmd=register_stream").size());

		// channel 17 with nothing in its range
		archive(1 << 16, START, new File(folder, "empty.avr").getPath());
		waitFor("the empty range", () -> host.statusLines.contains("UpdateArchiveProgress -2"));

		File file = new File(folder, "cancelled.avr");
		int from = dvr.requests().size();
		Archive archive = archive(1, START + 600, file.getPath());
		// Waits until progress reaches 5 so that the cancel lands on a download that is under way.
		waitFor("the download to run", () -> host.statusLines.contains("UpdateArchiveProgress 5"));
		archive.CancelArchive();
		// The pattern requires a cancel request that ends with a 32-character stream id.
		waitForRequest(from, "cmd=archive_ctrl&action=cancel&stream_id=\\w{32}$");
		waitFor("the unfinished file to go", () -> !file.exists());

		// what the archives before left behind does not spoil a channel 1 archive
		int done = host.statusLines.size();
		archive(1, START + 2, new File(folder, "after.avr").getPath());
		waitFor("the whole download", () -> statusSince(done, "UpdateArchiveProgress 100"));
	}

	@Test
	public void aFileThatCannotBeWrittenIsNotReportedDone() throws Exception {
		File notAFolder = new File(folder, "plain");
		notAFolder.createNewFile();
		int from = host.statusLines.size();
		// The parent of this path is a plain file, so the .avr cannot be created and progress -3
		// is expected.
		archive(1, START + 2, new File(notAFolder, "unwritable.avr").getPath());
		waitFor("the failed download", () -> statusSince(from, "UpdateArchiveProgress -3"));
		// The one-second sleep gives a late "UpdateArchiveProgress 100" time to show up before the
		// test checks that it never came.
		Thread.sleep(1000);
		assertFalse(statusSince(from, "UpdateArchiveProgress 100"));
	}
}
