/*
 * Drives the desktop's static log and its IPC callback from outside: request lines sent over a
 * real loopback CLSIPCManager, agent calls made to a port with nothing listening, and the logoff
 * path run against a temporary shell script. Results are read back from the shared log file, but
 * only from the part written since the test began, so earlier tests and runs do not leak in. Tests
 * that touch static state put it back in a finally block.
 */
package com.calrolia.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrolia.CLSErrorInfo;
import com.calrolia.agent.CLSAgentCommunicator;
import com.calrolia.io.CLSIPCManager;
import com.calrolia.logging.CLSLog;
import com.calrolia.util.CLSRefPtr;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLSDesktopTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One callback built on the desktop's own log, so its warnings land in the same file that
	 * logAwait reads.
	 */
	private final CLSDesktop.CLSDesktopIpcCallback callback = new CLSDesktop.CLSDesktopIpcCallback(CLSDesktop.log);
	private long logStart;

	@Before
	public void logEverything() {
		// DIAG makes dispatch write an "IPC request" line for every request, and SHOW_PID adds the
		// process id to each line.
		CLSDesktop.log.setTraceLevel(CLSLog.LSLOG_DEFAULT | CLSLog.LSLOG_DIAG | CLSLog.LSLOG_SHOW_PID);
		// The current length is the offset where this test's output starts; logAwait decodes only
		// the bytes after it.
		this.logStart = new File(CLSDesktop.fileManager.getLogFilename()).length();
	}

	/** @return what the log got since the test began, once it holds expected or after 5 s */
	private String logAwait(String expected) throws Exception {
		String text = "";
		// Polls up to 50 times at 100 ms, because the IPC server thread writes its lines while the
		// test goes on.
		for (int i = 0; i < 50 && !text.contains(expected); i++) {
			byte[] log = Files.readAllBytes(Paths.get(CLSDesktop.fileManager.getLogFilename()));
			text = new String(log, (int) this.logStart, log.length - (int) this.logStart, StandardCharsets.UTF_8);
			Thread.sleep(100);
		}
		return text;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed again before the number is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void ipcRequestsReachTheCallbackOnlyForThisUser() throws Exception {
		CLSIPCManager manager = new CLSIPCManager(callback, CLSDesktop.log);
		int port = freePort();
		manager.startServer(port);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			OutputStream out = socket.getOutputStream();
			// Three requests in one connection: a LOCK for another user, an unknown command, and
			// UPDATE_SETTINGS for the running user, whose handling the test expects to signal
			// eventNotifier.
			out.write(("LOCK someone-else\nBOGUS request\nUPDATE_SETTINGS " + CLSDesktop.USERNAME + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			// Waiting before stopServer gives the server thread time to dispatch all three lines
			// before the listener closes.
			assertTrue(CLSDesktop.eventNotifier.waitFor(5000));
		} finally {
			manager.stopServer();
		}
		String log = logAwait("Unknown IPC request");
		assertTrue(log.contains("WARN: Specified user(someone-else) does not match current user, ignoring IPC event"));
		assertTrue(log.contains("WARN: Unknown IPC request: BOGUS request"));
		// No "lock desktop" line shows that the LOCK naming another user had no effect.
		assertFalse(log.contains("lock desktop"));
	}

	@Test
	public void failedAgentCallsFillTheErrorText() throws Exception {
		// Nothing listens on the port, so every call fails with a connection error.
		CLSAgentCommunicator agent = new CLSAgentCommunicator("localhost", freePort(), CLSDesktop.log);
		CLSErrorInfo errorInfo = new CLSErrorInfo();
		CLSRefPtr<Integer> port = new CLSRefPtr<Integer>(0);
		assertFalse(agent.registerDesktop("alice", port, errorInfo));
		// registerDesktop only sets ipcPort on an Integer reply, so the 0 put in beforehand stays.
		assertEquals(Integer.valueOf(0), port.get());
		assertTrue(errorInfo.errorText.startsWith("desktop.register failed: "));
		assertTrue(logAwait("Unable to register").contains("Unable to register with agent for(alice), desktop.register failed"));
		assertNull(agent.getUserSettings("alice", errorInfo));
		assertTrue(errorInfo.errorText.startsWith("desktop.getUserSettings failed: "));
		// A null errorInfo is accepted; call then just leaves the failure text unset.
		assertFalse(agent.unregisterDesktop("alice", null));
	}

	@Test
	public void logoffRunsTheCachedToolUntilItVanishesAndStopsAtTheFailedMarker() throws Exception {
		// The private static logoffScript is swapped by reflection, and the finally block sets it
		// back to null.
		Field script = CLSDesktop.class.getDeclaredField("logoffScript");
		script.setAccessible(true);
		File marker = new File(folder.getRoot(), "asked");
		File tool = folder.newFile("logoff-tool");
		// The script appends its arguments to the marker file, so every run adds one line, here
		// "--now".
		Files.write(tool.toPath(), ("#!/bin/sh\necho \"$@\" >> " + marker + "\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(tool.setExecutable(true));
		byte[] user = CLSDesktop.USERNAME.getBytes();
		try {
			script.set(null, new String[] { tool.getPath(), "--now" });
			callback.logoffSession(user);
			assertEquals("--now\n", new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));

			assertTrue(tool.delete());
			callback.logoffSession(user);
			assertTrue(logAwait("is missing").contains("User logoff tool(" + tool.getPath() + ") is missing"));
			// After the tool is deleted the marker still holds a single line, so the missing tool
			// was not run again.
			assertEquals("--now\n", new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));

			// Setting the script to just "failed" is expected to give the "logoff util not found"
			// error.
			script.set(null, new String[] { "failed" });
			callback.logoffSession(user);
			assertTrue(logAwait("util not found").contains("Unable to logoff user(" + CLSDesktop.USERNAME + "), logoff util not found"));
		} finally {
			script.set(null, null);
		}
	}

}
