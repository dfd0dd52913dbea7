/*
 * Runs a per-user desktop helper that registers with the local agent and then serves its IPC
 * requests to lock, unlock or log off the current user's session. A main loop applies per-user
 * settings such as the idle timeout and pop-up messages. Static fields are initialized in
 * declaration order, so each can use the ones above it: the file manager, notifier, config, log,
 * screen saver and agent client. The main loop in start blocks on the shared event notifier, which
 * a settings update and shutdown both signal. Shutdown does its work only once, whether the JVM
 * hook or an IPC exit request starts it.
 */
package com.calrolia.desktop;

import com.calrolia.CLSDefines;
import com.calrolia.CLSErrorInfo;
import com.calrolia.CLSProcess;
import com.calrolia.agent.CLSAgentCommunicator;
import com.calrolia.broker.CLSSessionNotification;
import com.calrolia.io.CLSIPCCallback;
import com.calrolia.io.CLSIPCManager;
import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;
import com.calrolia.util.CLSNotifier;
import com.calrolia.util.CLSRefPtr;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Calrolia Desktop application class.  Registers with agent to provide
 * user-desktop interaction support: user logoff and session lock.
 */
public class CLSDesktop extends CLSLogHolder implements Runnable {

	// The product name.
	public static final String PRODUCT_NAME = "Calrolia Desktop";

	// The application name.
	public static final String APPLICATION_NAME = "CalroliaDesktop.jar";

	// The path to the default desktop icon.
	public static final String DEFAULT_ICON_PATH = "/res/CalroliaDesktop32.png";

	// Current username
	public static final String USERNAME = System.getProperty("user.name");

	/**
	 * Declared first among the statics because the config constructor and the log both read paths
	 * from it while the class initializes.
	 */
	public static final CLSFileManager fileManager = new CLSFileManager();

	/**
	 * Shared wake-up signal: start waits on it between registration attempts and between settings
	 * polls, and updateSettings and shutdownApplication signal it.
	 */
	public static CLSNotifier eventNotifier = new CLSNotifier(true);

	/**
	 * Application configuration contents.
	 */
	public static final CLSDesktopConfig config = new CLSDesktopConfig();

	// User specific log off script
	private static String [] logoffScript = null;

	// User specific idle time monitor
	public static Thread userIdleThread = null;

	private static JFrame appFrame = null;

	public static final CLSLog log;
	static {
		// The trace level comes from the configuration, with the process id flag always added.
		log = new CLSLog(fileManager.getLogFilename(), config.getTraceLevel(CLSLog.LSLOG_DEFAULT) | CLSLog.LSLOG_SHOW_PID);
	}

	private static final CLSScreenSaver screenSaver = new CLSScreenSaver(log);

	/**
	 * IPC server manager
	 */
	public final CLSIPCManager ipcManager;

	/**
	 * CLSAgentCommunicator to send/receive events to/from agent.
	 */
	private static final CLSAgentCommunicator localAgent = new CLSAgentCommunicator("localhost", config.getLocalXmlRpcPort(), log);

	/**
	 * Get reference to CLSAgentCommunicator.
	 *
	 * @return CLSAgentCommunicator
	 */
	public static CLSAgentCommunicator getAgent() {
		return localAgent;
	}

	private static CLSDesktop appInstance = null;

	/**
	 * Set only by shutdownApplication; both loops in start test it, and once it is set any later
	 * shutdown call returns at once.
	 */
	private static boolean exiting = false;

	static {
		log.open(PRODUCT_NAME, "5.3.18.0");
	}

	/**
	 * Logs whether the configuration loaded and dumps the user config file if present. It then
	 * builds the IPC manager around this file's callback and registers itself as a JVM shutdown
	 * hook, so run is called on exit.
	 */
	protected CLSDesktop() {
		super(CLSDesktop.log);

		if (config.isLoaded()) {
			logTrace("Loaded configuration: " + config.getConfigurationFile());
		} else {
			// With no loaded configuration, fall back to the default level plus the process id
			// before logging the error.
			log.setTraceLevel(CLSLog.LSLOG_DEFAULT | CLSLog.LSLOG_SHOW_PID);
			logError("Unable to load configuration, " + config.getLastError().toString());
		}

		logInfo("Current user: " + USERNAME);

		// Dump user config file
		if (fileManager.getUserConfigurationFile().exists())
			logDump("User configuration file contents:" + CLSDefines.LINE_SEPARATOR + config.getContent(fileManager.getUserConfigurationFile()));

		// The server is not started here; start starts it once the agent has supplied the port.
		this.ipcManager = new CLSIPCManager(new CLSDesktopIpcCallback(log), log);

		logTrace("Registering shutdown hook");
		Runtime.getRuntime().addShutdownHook(new Thread(this, "CalroliaDesktopShutdownHook"));
	}

	/**
	 * Each per-user handler turns the byte array into a String with the platform default charset.
	 * It ignores the request unless that String equals the user this process runs as.
	 */
	public static class CLSDesktopIpcCallback extends CLSIPCCallback {
		public CLSDesktopIpcCallback(CLSLog log) {
			super(log);
		}

		@Override
		public void exitApplication() {
			// Shutdown runs first without unregistering, because the base call ends the process.
			CLSDesktop.getInstance().shutdownApplication(false);
			// Calls System.exit(0) internally
			super.exitApplication();
		}

		public void updateSettings(byte [] username) {
			String specifiedUsername = new String(username);
			if (!specifiedUsername.contentEquals(USERNAME)) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logWarn("Specified user(" + specifiedUsername + ") does not match current user, ignoring IPC event");
				return;
			}

			// Only wakes the main loop, which then fetches the settings from the agent itself;
			// nothing from the request is applied here.
			CLSDesktop.eventNotifier.signal();
		}

		public void lockSession(byte [] username) {
			String specifiedUsername = new String(username);
			if (!specifiedUsername.contentEquals(USERNAME)) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logWarn("Specified user(" + specifiedUsername + ") does not match current user, ignoring IPC event");
				return;
			}

			// A false result is reported as no locking tool found; a successful lock sends nothing
			// to the agent.
			if (!screenSaver.lockDesktop()) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logError("Unable to lock desktop for user(" + USERNAME + "), no locking tool found");
				return;
			}

			if (CLSDesktop.log != null)
				CLSDesktop.log.logDiag("User(" + USERNAME + ") locked");
		}

		public void unlockSession(byte [] username) {
			String specifiedUsername = new String(username);
			if (!specifiedUsername.contentEquals(USERNAME)) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logWarn("Specified user(" + specifiedUsername + ") does not match current user, ignoring IPC event");
				return;
			}

			if (!screenSaver.unlockDesktop()) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logError("Unable to unlock desktop for user(" + USERNAME + "), no locking tool found");
				return;
			}

			if (CLSDesktop.log != null)
				CLSDesktop.log.logDiag("User(" + USERNAME + ") unlocked, singalling agent");

			CLSErrorInfo errorInfo = new CLSErrorInfo();
			// Unlike lock, a successful unlock is reported back to the agent as SESSION_UNLOCK; a
			// failed notification is only logged.
			if (!localAgent.sessionNotification(USERNAME, CLSSessionNotification.SESSION_UNLOCK, errorInfo)) {
				if (CLSDesktop.log != null)
					logError("Failed to send " + CLSSessionNotification.SESSION_UNLOCK + " to agent for(" + USERNAME + "), " + errorInfo.errorText);
			}
		}

		/**
		 * The logoff command is detected on the first call and cached in logoffScript. A cached
		 * single-element array holding "failed" records that detection found nothing, so later
		 * calls stop without probing again.
		 */
		public void logoffSession(byte [] username) {
			String specifiedUsername = new String(username);
			if (!specifiedUsername.contentEquals(USERNAME)) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logWarn("Specified user(" + specifiedUsername + ") does not match current user, ignoring IPC event");
				return;
			}

			if (logoffScript != null) {
				if (logoffScript[0].contentEquals("failed")) {
					if (CLSDesktop.log != null)
						CLSDesktop.log.logError("Unable to logoff user(" + USERNAME + "), logoff util not found");
					return;
				} else {
					if (CLSDesktop.log != null)
						CLSDesktop.log.logTrace("Using " + logoffScript[0] + " to logoff desktop");
					// The cached tool is checked on each call; if it has since vanished the logoff
					// is skipped and detection is not redone.
					if (!(new File(logoffScript[0])).exists()) {
						if (CLSDesktop.log != null)
							CLSDesktop.log.logDiag("User logoff tool(" + logoffScript[0] + ") is missing");
						return;
					}
				}
			} else {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logTrace("Detect user logoff mechanism");

				CLSProcess.setLog(CLSDesktop.log);

				// Tries gnome-session-save with --force-logout first, then gnome-session-quit with
				// --logout --noprompt; the first binary that exists is cached.
				String logoffUtil = "/usr/bin/gnome-session-save";
				boolean result =  (new File(logoffUtil)).exists();
				if (result) {
					logoffScript = new String [] { logoffUtil, "--force-logout" };
				} else {
					logoffUtil = "/usr/bin/gnome-session-quit";
					result =  (new File(logoffUtil)).exists();
					if (result) {
						logoffScript = new String [] { logoffUtil, "--logout", "--noprompt" };
					}
				}

				if (!result) {
					logoffScript = new String [] { "failed" }; // marks detection as failed
					if (CLSDesktop.log != null)
						CLSDesktop.log.logError("Unable to logoff user(" + USERNAME + "), logoff util not found");
					return;

				} else {
					if (CLSDesktop.log != null)
						CLSDesktop.log.logTrace("Using " + logoffUtil + " to logoff desktop");
				}
			}

			// A nonzero exit code is only logged; the cached command stays in place for the next
			// request.
			int exitCode = CLSProcess.tryExecAndWait(logoffScript, null);
			if (exitCode != 0) {
				if (CLSDesktop.log != null)
					CLSDesktop.log.logError("Unable to execute user logoff(" + logoffScript[0] + "), code: " + exitCode);
			}
		}

	} /* CLSDesktopIpcCallback */

	/**
	 * Get global CLSDesktopConfig object
	 *
	 * @return CLSDesktopConfig
	 */
	public static CLSDesktopConfig getConfig() {
		return config;
	}

	/**
	 * Get the application instance.
	 *
	 * @return CLSDesktop application instance
	 */
	public static CLSDesktop getInstance() {
		if (appInstance == null)
			appInstance = new CLSDesktop();
		return appInstance;
	}

	/**
	 * Blocks for the life of the process. It registers with the agent and starts the IPC server on
	 * the port the agent returns. It then builds the hidden window and polls settings until
	 * exiting is set.
	 */
	protected boolean start() {
		final CLSErrorInfo errorInfo = new CLSErrorInfo();
		CLSRefPtr<Integer> ipcListenPort = new CLSRefPtr<Integer>(0);

		// Keep trying to register with agent
		while (!exiting) {
			// registerDesktop fills ipcListenPort. On failure it waits up to 30 seconds, less if
			// the notifier is signalled, and retries.
			if (!localAgent.registerDesktop(USERNAME, ipcListenPort, errorInfo)) {
				try {
					CLSDesktop.eventNotifier.waitFor(30000L);
				} catch (InterruptedException ex) {
					logError(ex, "Wait for register interrupted");
				}
				continue;
			}

			// A port below 34502 ends the process with status 1; for example 0 or 8080 exits,
			// while 34502 itself is accepted.
			if (ipcListenPort.get() < 34502) {
				logError("Unable to register with agent, invalid IPC port: " + ipcListenPort.get());
				System.exit(1);
			}

			// Successfully registered with agent
			logInfo("Registered with agent, ipc port: " + ipcListenPort.get());
			break;
		}

		// After we registered with agent, start IPC listener
		try {
			// If the server fails to start, the error is only logged; the window and main loop
			// still run.
			ipcManager.startServer(ipcListenPort.get());
			logTrace("Calrolia Desktop startup complete");
		} catch (IOException ex) {
			logError(ex, "Failed to start ipc server");
		}

		// Start the app window
		appFrame = new CLSMainWindow(CLSDesktopLocalization.getString("app.title"));

		// Main loop
		while (!exiting) {
			// Update settings if needed
			CLSAgentCommunicator.CLSUserSettings userSettings = localAgent.getUserSettings(USERNAME, errorInfo);
			// A null result means the call failed and errorInfo holds the reason; the next wake-up
			// tries again.
			if (userSettings != null) {
				// A missing idle timeout leaves any running monitor as it is; any value, including
				// 0, replaces it.
				if (userSettings.idleTimeout != null)
					handleUserIdleTime(userSettings.username, userSettings.idleTimeout);
				else
					logDiag("No settings provided for user(" + USERNAME + ")");

				// There is no check for repeats, so a message is shown again on every pass that
				// returns it.
				if (!userSettings.sendMessage.isEmpty()) {
					logDiag("Show message for user (" + USERNAME + "): '" + userSettings.sendMessage + "'");
					showSendMessage(appFrame, userSettings.sendMessage);
				}

			} else {
				logError("Failed to get user settings for(" + USERNAME + "), " + errorInfo.errorText);
			}

			try {
				// Untimed wait: the loop runs again only when the notifier is signalled, as by
				// updateSettings or shutdownApplication.
				eventNotifier.waitFor();
			} catch (InterruptedException ex) {
				logTrace("Wait for IPC event interrupt: " + ex.getMessage());
			}
		}

		return true;
	}

	/**
	 * invokeLater returns at once, so the main loop goes on waiting while the Swing event thread
	 * shows the dialog over the hidden frame.
	 */
	private void showSendMessage(final JFrame parent, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showMessageDialog(parent, message, "Calrolia Agent", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

    /**
     * Any running monitor thread is interrupted and dropped, then a new CLSIdleTask thread starts
     * unless timeout is 0. The timeout is in seconds, so 600 sends an idle notice after ten idle
     * minutes.
     */
    private void handleUserIdleTime(String username, int timeout) {

    	// Reset existing
    	if (userIdleThread != null) {
    		if (log != null)
				log.logDiag("Ending idle time monitor for user(" + username + ")");
			userIdleThread.interrupt();
			userIdleThread = null;
    	}

    	// Disable idle monitoring
    	if (timeout == 0) return;

		if (log != null)
			log.logDiag("Starting user(" + username + ") idle time monitor");
		userIdleThread = new Thread(new CLSIdleTask(timeout, username, log));
		userIdleThread.start();
		if (log != null)
			log.logTrace("Started user(" + username + ") idle time monitor");

		if (log != null)
			log.logDiag("Setting idle time to " + timeout + " sec for user(" + username + ")");
	}

	@Override
	public void run() {
		shutdownApplication(true); // Invoked by shutdown hook
	}

	/**
	 * Gracefully close application
	 */
	public void shutdownApplication(boolean unregister) {
		// Executed only once
		if (exiting) return;

		// Set before any cleanup, so a second call, such as the hook firing after an IPC exit,
		// returns at once.
		exiting = true;

		logInfo("Calrolia Desktop shutting down");

		// Stop idle time monitor
		if (userIdleThread != null)
			userIdleThread.interrupt();

		// Stop IPC server & close listener socket
		logDiag("Stopping IPC listener");
		ipcManager.stopServer();

		// The IPC exit passes false; the shutdown hook and the window's closeApplication pass
		// true.
		if (unregister) {
			// Unregister client with agent
			localAgent.unregisterDesktop(USERNAME, null);
		}

		// Signal main loop to exit
		logTrace("Exiting Calrolia Desktop");
		// Wakes start's wait so the main loop sees exiting and returns.
		CLSDesktop.eventNotifier.signal();
	}
}
