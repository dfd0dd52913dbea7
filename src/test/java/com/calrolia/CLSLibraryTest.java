/*
 * Checks the shared library classes without any server or user interface: version ordering,
 * settings loaded over defaults and saved again, the parsing of trace_level, the two waits of
 * CLSNotifier, and the per-user lock file of CLSRuntimeInstance. Each settings case builds an
 * anonymous CLSConfig whose only default is trace_level=ERROR, so a file that is missing or silent
 * on that key yields the ERROR bit alone. Files live in a TemporaryFolder that JUnit removes after
 * each test.
 */
package com.calrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSNotifier;
import com.calrolia.util.CLSRuntimeInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLSLibraryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Loading starts in the constructor, so installDefaults runs first and anything read from the
	 * file overrides it.
	 */
	private static CLSConfig config(File file) {
		return new CLSConfig(file) {
			protected void installDefaults() {
				setDefault("trace_level", "ERROR");
			}

			public String getDescription() {
				return "test settings";
			}
		};
	}

	@Test
	public void versionsOrderNumerically() {
		assertTrue(new CLSVersion("1.8.0_392").compareTo(new CLSVersion("1.7")) > 0);
		assertTrue(new CLSVersion("17.0.9").compareTo(new CLSVersion("1.7")) > 0);
		// Numbers compare as integers: 10 > 9, where a plain string comparison would put "1.10"
		// first.
		assertTrue(new CLSVersion("1.10").compareTo(new CLSVersion("1.9")) > 0);
		// "1.6.0_45" splits into 1, 6, 0, 45 and loses to 1, 7 at the second number, 6 < 7.
		assertTrue(new CLSVersion("1.6.0_45").compareTo(new CLSVersion("1.7")) < 0);
		assertEquals(0, new CLSVersion("1.7").compareTo(new CLSVersion("1.7")));
	}

	@Test
	public void configLoadsOverDefaultsAndSavesWhatItHolds() throws Exception {
		CLSConfig missing = config(new File(folder.getRoot(), "missing.conf"));
		assertFalse(missing.isLoaded());
		assertTrue(missing.getLastError().toString().contains("missing.conf"));
		// The unreadable file leaves the default "ERROR" in place, so the result is 0x01 and not
		// the LSLOG_DEFAULT passed in.
		assertEquals(CLSLog.LSLOG_ERROR, missing.getTraceLevel(CLSLog.LSLOG_DEFAULT));
		assertEquals(CLSConfig.DEFAULT_LOCAL_XMLRPC_PORT, missing.getLocalXmlRpcPort());

		File file = folder.newFile("agent.conf");
		Files.write(file.toPath(), "# comment=1\ntrace_level = warn, bogus ,DIAG\nlocal_xmlrpc_port=4000\n".getBytes(StandardCharsets.UTF_8));
		CLSConfig loaded = config(file);
		assertTrue(loaded.isLoaded());
		// "warn, bogus ,DIAG" is trimmed and uppercased per name and the unknown name is skipped:
		// 0x02 | 0x10 = 0x12.
		assertEquals(CLSLog.LSLOG_WARN | CLSLog.LSLOG_DIAG, loaded.getTraceLevel(CLSLog.LSLOG_DEFAULT));
		assertEquals(4000, loaded.getLocalXmlRpcPort());

		File saved = new File(folder.getRoot(), "new/dir/saved.conf");
		assertTrue(loaded.save(saved, true));
		assertTrue(loaded.getContent(saved).startsWith("# test settings"));
		CLSConfig reloaded = config(saved);
		assertEquals(CLSLog.LSLOG_WARN | CLSLog.LSLOG_DIAG, reloaded.getTraceLevel(0));
		assertEquals(4000, reloaded.getLocalXmlRpcPort());
		// The "# comment=1" line was skipped on load, so it never became a setting and save cannot
		// write it back.
		assertFalse(reloaded.getContent(saved).contains("comment"));
	}

	@Test
	public void emptyTraceLevelGivesTheDefault() throws Exception {
		File file = folder.newFile("empty.conf");
		Files.write(file.toPath(), "trace_level=\n".getBytes(StandardCharsets.UTF_8));
		// The value after '=' trims to "", which makes getTraceLevel fall back to its argument.
		assertEquals(CLSLog.LSLOG_DEFAULT, config(file).getTraceLevel(CLSLog.LSLOG_DEFAULT));
	}

	@Test
	public void notifierKeepsAnEarlySignalAndAutoResets() throws Exception {
		CLSNotifier notifier = new CLSNotifier(true);
		notifier.signal();
		assertTrue(notifier.waitFor(1000));
		long start = System.currentTimeMillis();
		// Auto-reset cleared the first signal, so this wait has to run out the full 200 ms and
		// report false.
		assertFalse(notifier.waitFor(200));
		assertTrue(System.currentTimeMillis() - start >= 200);

		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				return;
			}
			notifier.signal();
		}).start();
		notifier.waitFor();

		CLSNotifier manual = new CLSNotifier(false);
		manual.signal();
		manual.waitFor();
		// Without auto-reset the signal outlives the previous waitFor, so this one returns true at
		// once.
		assertTrue(manual.waitFor(10));
	}

	@Test
	public void secondInstanceOfTheSameUserFindsTheLockTaken() throws Exception {
		File dir = new File(folder.getRoot(), "created");
		CLSRuntimeInstance first = new CLSRuntimeInstance(dir, "alice", "App.jar");
		assertFalse(first.isRunning());
		// A second call on the instance that already holds the lock returns early instead of
		// locking again.
		assertFalse(first.isRunning());
		// In this JVM tryLock throws OverlappingFileLockException, which isRunning reads as the
		// lock being held elsewhere.
		assertTrue(new CLSRuntimeInstance(dir, "alice", "App.jar").isRunning());
		// Another user name gives another file, App.jar.bob.lock, which is still free.
		assertFalse(new CLSRuntimeInstance(dir, "bob", "App.jar").isRunning());
	}

}
