/*
 * Exercises MLog with Robolectric's ShadowLog and a temporary folder. With the log, file and
 * external-file switches on and the path set to the folder, error lines reach logcat and the day's
 * mctk_yyyyMMdd.log file, while info lines appear only after the level is lowered to 4. The second
 * test shows that creating a JFileStreamHandler removes old files that carry its own prefix and
 * keeps the rest.
 */
package cn.com.talvevo.mctk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.log.handler.JFileStreamHandler;
import cn.com.talvevo.mctk.os.context.PnxContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Flattens captured logcat entries into "priority tag message" lines. Priority 6 is Log.ERROR
	 * and 4 is Log.INFO, which is what the assertions match on.
	 */
	private static String logcat() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			sb.append(item.type).append(' ').append(item.tag).append(' ').append(item.msg).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void writesLogcatByLevelAndTheFileWithTheSwitchOn() throws Exception {
		LogConfig.logSwitch = true;
		LogConfig.fileSwitch = true;
		LogConfig.exteralFileSwitch = true;
		MLog.setLogPath(tmp.getRoot().getPath());
		MLog.init(PnxContext.createPnxContext(RuntimeEnvironment.getApplication()));
		// Cleared after init, so only the lines logged below are matched.
		ShadowLog.clear();
		MLog.e("tagE", "error line", new IllegalStateException("boom"));
		MLog.i("tagI", "info line");
		String logcat = logcat();
		// The throwable's stack trace follows the message on the next line.
		assertTrue(logcat, logcat.contains("6 tagE error line\njava.lang.IllegalStateException: boom"));
		assertFalse(logcat, logcat.contains("info line"));
		LogConfig.setLogLevel(4);
		MLog.i("tagI", "info line");
		assertTrue(logcat().contains("4 tagI info line"));

		// The file name comes from today's date under the path set above.
		File file = new File(tmp.getRoot(), "mctk_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains(" ERROR tagE error line\njava.lang.IllegalStateException: boom"));
		assertFalse(text, text.contains("info line"));

		LogConfig.fileSwitch = false;
		MLog.e("tagE", "not in the file");
		// With fileSwitch off, an error line is no longer appended to the file.
		assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("not in the file"));
		// LogConfig is static, so the level is set to 6 again before the test ends.
		LogConfig.setLogLevel(6);
	}

	@Test
	public void fileHandlerDropsFilesOlderThanTheInterval() throws Exception {
		// This app_ file is dated far in the past. The other_ file has a different prefix, and
		// yesterday's app_ file is recent.
		File old = tmp.newFile("app_20000101.log");
		File other = tmp.newFile("other_20000101.log");
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
		File recent = tmp.newFile("app_" + yesterday + ".log");
		new JFileStreamHandler(new File(tmp.getRoot(), "app").getPath(), 1000, 10, true).close();
		assertFalse(old.exists());
		assertTrue(other.exists());
		assertTrue(recent.exists());
		// Of the three files made, one is gone, so the count of 3 includes one more file that the
		// handler leaves in the folder.
		assertEquals(3, tmp.getRoot().list().length);
	}
}
