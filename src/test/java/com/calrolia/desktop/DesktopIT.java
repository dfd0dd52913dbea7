/*
 * Integration tests that start an Xvfb server, copy the built jar into a world-writable temporary
 * directory and launch it in separate processes, each with its own home directory whose config
 * names the port of an AgentStub XML-RPC server. When the tests run as root, the desktop is
 * switched to USER with setpriv, so the shared directories must be open to that user. Test b
 * creates the static main run, tests c to h drive that one desktop through AgentStub commands, and
 * the stopDisplay method stops it, so the methods' name order is part of the test. Each check
 * polls a text source (the desktop log, console.txt, stub-tools.log, AgentStub output or a tool's
 * output) until an expected phrase appears.
 */
package com.calrolia.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agent.AgentStub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the built jar as a normal user on its own Xvfb display against the agent stand-in. The
 * tests share one desktop run, so they go in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopIT {

	private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
	/**
	 * When the tests run as root, this account must exist, because setpriv switches to it by name;
	 * the same name appears in every agent command and expected log line.
	 */
	private static final String USER = ROOT ? "calrolia-test" : System.getProperty("user.name");
	private static Process xvfb;
	private static String display;
	private static Path work;
	private static Path jar;
	/**
	 * Created by test b and reused by tests c to h; stopDisplay stops it if it was ever created.
	 */
	private static Run main;

	/** One desktop with its own home directory, and the agent stand-in it talks to. */
	static class Run {
		final Path home;
		final int port;
		final ByteArrayOutputStream agentOut = new ByteArrayOutputStream();
		AgentStub agent;
		Process process;

		/**
		 * The local port is found by binding port 0 and closing the socket at once, so AgentStub
		 * can bind that number later. The directories are made world-writable so a desktop running
		 * as USER can write its log into a home that root created.
		 */
		Run(String name, String traceLevel) throws Exception {
			this.home = work.resolve(name);
			Files.createDirectories(this.home.resolve(".calrolia"));
			try (ServerSocket socket = new ServerSocket(0)) {
				this.port = socket.getLocalPort();
			}
			Files.write(this.home.resolve(".calrolia/leostreamagent.conf"),
					("local_xmlrpc_port=" + this.port + "\ntrace_level=" + traceLevel + "\n").getBytes(StandardCharsets.UTF_8));
			for (Path path : Arrays.asList(this.home, this.home.resolve(".calrolia")))
				Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxrwxrwx"));
		}

		/**
		 * Must be called after the constructor, which picked port; AgentStub output goes to
		 * agentOut with auto-flush, so agent() sees each line as soon as it is printed.
		 */
		void startAgent(int firstIpcPort) throws Exception {
			this.agent = new AgentStub(this.port, firstIpcPort, new PrintStream(this.agentOut, true));
		}

		/**
		 * Options are placed before -jar, so they become JVM system properties such as
		 * -DCalroliaLogDir. Output is appended, not overwritten, so repeated launches in one Run
		 * accumulate in console.txt. XAUTHORITY is dropped because Xvfb runs with -ac and needs no
		 * auth file; withDisplay false removes DISPLAY to test the headless refusal.
		 */
		Process launch(boolean asUser, boolean withDisplay, String... options) throws Exception {
			List<String> command = commandAs(asUser);
			command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + this.home));
			command.addAll(Arrays.asList(options));
			command.addAll(Arrays.asList("-jar", jar.toString()));
			ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.appendTo(this.home.resolve("console.txt").toFile()));
			builder.environment().put("HOME", this.home.toString());
			builder.environment().remove("XAUTHORITY");
			if (withDisplay)
				builder.environment().put("DISPLAY", display);
			else
				builder.environment().remove("DISPLAY");
			return builder.start();
		}

		void start() throws Exception {
			this.process = launch(true, true);
		}

		String read(String file) throws Exception {
			Path path = this.home.resolve(file);
			// A missing file reads as an empty string, so await keeps polling until the desktop
			// creates it instead of failing.
			return Files.exists(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : "";
		}

		String log() throws Exception {
			return read(".calrolia/leostreamagent.log");
		}

		String tools() throws Exception {
			return read(".calrolia/stub-tools.log");
		}

		String agent() {
			return this.agentOut.toString();
		}

		/**
		 * Either step is skipped when startAgent or start was never called. The quit command shuts
		 * AgentStub's web server down before the desktop is killed.
		 */
		void stop() {
			if (this.agent != null)
				this.agent.command("quit");
			if (this.process != null)
				this.process.destroyForcibly();
		}
	}

	/**
	 * Like a Supplier but allowed to throw, so await can poll file reads and tool runs alike.
	 */
	interface Text {
		String get() throws Exception;
	}

	/** Waits up to seconds for text to hold expected and returns it. */
	private static String await(Text text, String expected, int seconds) throws Exception {
		// The first read happens before the deadline is taken. For seconds 10 the loop rereads
		// every 200 ms for about 10000 ms, and fail then throws with the last text seen. The text
		// that matched is returned so callers can check more phrases in it.
		String value = text.get();
		for (long end = System.currentTimeMillis() + seconds * 1000L; !value.contains(expected); value = text.get()) {
			if (System.currentTimeMillis() > end)
				fail("'" + expected + "' did not come in " + seconds + " s:\n" + value);
			Thread.sleep(200);
		}
		return value;
	}

	private static int count(String text, String part) {
		// Quoting makes the part literal, and limit -1 keeps trailing empty strings so a match at
		// the very end still counts: count("a.b.", ".") splits into "a", "b" and "" and gives 3 -
		// 1 = 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** @return the start of a command: setpriv to the desktop's user when asUser and the tests run as root */
	private static List<String> commandAs(boolean asUser) {
		// A mutable list is returned because launch and tool append the rest of the command to it.
		List<String> command = new ArrayList<String>();
		if (asUser && ROOT)
			command.addAll(Arrays.asList("setpriv", "--reuid=" + USER, "--regid=" + USER, "--init-groups"));
		return command;
	}

	/** Runs a tool on the test display, as the desktop's user when asUser. */
	private static Process tool(boolean asUser, String... command) throws Exception {
		List<String> line = commandAs(asUser);
		line.addAll(Arrays.asList(command));
		ProcessBuilder builder = new ProcessBuilder(line).redirectErrorStream(true);
		builder.environment().put("DISPLAY", display);
		// HOME points at the shared work directory, not a Run home.
		builder.environment().put("HOME", work.toString());
		return builder.start();
	}

	private static String output(String... command) throws Exception {
		Process process = tool(true, command);
		// All output is read before waitFor so the child cannot block on a full pipe.
		String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return text;
	}

	@BeforeClass
	public static void startDisplay() throws Exception {
		// With -displayfd 1, Xvfb picks a free display and writes its number to standard output
		// once it is ready.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-ac", "-screen", "0", "1024x768x24").redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// readLine blocks until Xvfb is ready, so later launches can connect at once.
		display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
		work = Files.createTempDirectory("calrolia-it");
		Files.setPosixFilePermissions(work, PosixFilePermissions.fromString("rwxrwxrwx"));
		// The relative path assumes the project root as working directory and a jar already built.
		// The copy sits in the open work directory so a desktop running as USER can read it.
		jar = Files.copy(Paths.get("target/CalroliaDesktop.jar"), work.resolve("CalroliaDesktop.jar"), StandardCopyOption.REPLACE_EXISTING);
		jar.toFile().setReadable(true, false);
	}

	@AfterClass
	public static void stopDisplay() {
		if (main != null)
			main.stop();
		xvfb.destroy();
	}

	@Test
	public void a_startRefusesNoDisplayAndRoot() throws Exception {
		// Trace level TRACE is needed so the root refusal below reaches the log.
		Run run = new Run("refused", "ERROR,WARN,INFO,TRACE");
		Process headless = run.launch(true, false);
		assertTrue(headless.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, headless.exitValue());
		assertTrue(run.read("console.txt").contains("Calrolia Desktop requires a graphical environment run."));
		if (ROOT) {
			// asUser false skips setpriv so the desktop runs as root. Its log goes to a separate
			// directory because it cannot use USER's home.
			Process root = run.launch(false, true, "-DCalroliaLogDir=" + run.home.resolve("root"));
			assertTrue(root.waitFor(30, TimeUnit.SECONDS));
			assertEquals(1, root.exitValue());
			assertTrue(run.read("root/leostreamagent.log").contains("TRACE: Calrolia Desktop does not support root user, exiting"));
		}
	}

	@Test
	public void b_startLoadsUserConfigRetriesRegistrationAndStartsIpc() throws Exception {
		main = new Run("main", "ERROR,WARN,INFO,TRACE,DIAG,DUMP");
		// No agent is listening yet, so the first registration attempt has to fail, which the next
		// line waits for.
		main.start();
		String log = await(main::log, "Unable to register with agent for(" + USER + ")", 30);
		assertTrue(log.contains("Loaded configuration: " + main.home.resolve(".calrolia/leostreamagent.conf")));
		assertTrue(log.contains("DUMP: User configuration file contents:"));

		// The second launch shares main's home and display and must exit 0 while main is alive;
		// its own log directory keeps its output apart from main's log.
		Process second = main.launch(true, true, "-DCalroliaLogDir=" + main.home.resolve("second"));
		assertTrue(second.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		assertTrue(main.read("second/leostreamagent.log").contains("Calrolia Desktop is already running, exiting"));

		main.startAgent(AgentStub.FIRST_IPC_PORT);
		// 45 seconds allows for the desktop's next registration retry after the agent appears.
		await(main::agent, "register " + USER + " -> IPC port ", 45);
		await(main::log, "Registered with agent, ipc port: ", 10);
		await(main::log, "IPC server listening on port ", 10);
		assertTrue(main.process.isAlive());
	}

	@Test
	public void c_idleTimeoutReportsIdleAndActivityUntilSetToZero() throws Exception {
		// AgentStub stores a 12 second timeout and sends UPDATE_SETTINGS, so the desktop fetches
		// settings that include idleTimeout.
		main.agent.command("idle " + USER + " 12");
		await(main::log, "Starting user(" + USER + ") idle time monitor", 10);
		// The line separator makes the match end at IDLE_TIME, so an IDLE_TIME_CANCEL line cannot
		// satisfy it.
		await(main::agent, "notification " + USER + " IDLE_TIME" + System.lineSeparator(), 40);
		// Two moves to different points create real pointer activity on the display to end the
		// idle state.
		tool(false, "xdotool", "mousemove", "300", "200").waitFor();
		tool(false, "xdotool", "mousemove", "310", "210").waitFor();
		await(main::agent, "notification " + USER + " IDLE_TIME_CANCEL", 30);
		main.agent.command("idle " + USER + " 0");
		await(main::log, "Ending idle time monitor for user(" + USER + ")", 10);
	}

	@Test
	public void d_messagePopsUpADialog() throws Exception {
		// AgentStub splits into at most three words, so the whole remainder becomes the message
		// text.
		main.agent.command("message " + USER + " Your session ends soon");
		await(main::log, "Show message for user (" + USER + "): 'Your session ends soon'", 10);
		// xdotool prints one window id per line, so a newline means at least one window has
		// exactly this title.
		await(() -> output("xdotool", "search", "--name", "^Calrolia Agent$"), "\n", 10);
	}

	@Test
	public void e_lockFallsBackToGnomeAndKeepsIt() throws Exception {
		main.agent.command("lock " + USER);
		await(main::log, "User(" + USER + ") locked", 20);
		main.agent.command("lock " + USER);
		// Two gnome lock commands with one xdg-utils attempt and one gnome selection in the log
		// show that the fallback chosen at the first lock is reused.
		await(main::tools, "gnome-screensaver-command --lock\ngnome-screensaver-command --lock\n", 20);
		String log = main.log();
		assertEquals(1, count(log, "Using 'xdg-utils' to lock desktop"));
		assertEquals(1, count(log, "Using 'gnome' to lock desktop"));
	}

	@Test
	public void f_unlockReportsSessionUnlock() throws Exception {
		main.agent.command("unlock " + USER);
		await(main::agent, "notification " + USER + " SESSION_UNLOCK", 20);
		assertTrue(main.tools().contains("gnome-screensaver-command --deactivate\n"));
	}

	@Test
	public void g_logoffFindsCachesAndRunsTheTool() throws Exception {
		main.agent.command("logoff " + USER);
		main.agent.command("logoff " + USER);
		await(main::tools, "gnome-session-quit --logout --noprompt\ngnome-session-quit --logout --noprompt\n", 20);
		// Two logoff runs with a single detection show that the mechanism is found once and then
		// cached.
		assertEquals(1, count(main.log(), "Detect user logoff mechanism"));
	}

	@Test
	public void h_exitEndsWithoutUnregistering() throws Exception {
		main.agent.command("exit " + USER);
		assertTrue(main.process.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, main.process.exitValue());
		assertTrue(main.log().contains("Calrolia Desktop shutting down"));
		// The desktop must exit with status 0 on exit without calling AgentStub's unregister
		// method.
		assertFalse(main.agent().contains("unregister"));
	}

	@Test
	public void i_ipcPortBelowTheRangeEndsWithStatusOne() throws Exception {
		Run run = new Run("lowport", "ERROR,WARN,INFO,TRACE");
		try {
			// AgentStub hands out 2000, when it is free, as the IPC port; the desktop must reject
			// it and stop with status 1. Tests i and j run after h, so main's desktop has exited
			// and cannot make them exit as already running.
			run.startAgent(2000);
			run.start();
			assertTrue(run.process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(1, run.process.exitValue());
			assertTrue(run.log().contains("Unable to register with agent, invalid IPC port: 2000"));
		} finally {
			run.stop();
		}
	}

	@Test
	public void j_xdgLocksUnderXscreensaverAndSigtermUnregisters() throws Exception {
		Process xscreensaver = tool(true, "xscreensaver", "-no-splash");
		Run run = new Run("xscreensaver", "ERROR,WARN,INFO,TRACE,DIAG");
		try {
			// xscreensaver-command -time prints a line containing screen once the daemon answers,
			// so the lock is not sent too early.
			await(() -> output("xscreensaver-command", "-time"), "screen", 30);
			run.startAgent(AgentStub.FIRST_IPC_PORT);
			run.start();
			await(run::log, "IPC server listening on port ", 30);
			run.agent.command("lock " + USER);
			await(run::log, "User(" + USER + ") locked", 20);
			await(() -> output("xscreensaver-command", "-time"), "locked", 10);
			// An empty tools log shows no gnome command was run, so the xdg-utils lock worked
			// under xscreensaver.
			assertEquals("", run.tools());

			// On Unix, destroy sends SIGTERM, which must make the desktop unregister before it
			// exits.
			run.process.destroy();
			assertTrue(run.process.waitFor(20, TimeUnit.SECONDS));
			await(run::agent, "unregister " + USER, 10);
		} finally {
			run.stop();
			xscreensaver.destroy();
		}
	}

}
