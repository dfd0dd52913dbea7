/*
 * Fixes once, at construction, where the desktop helper's files live: the per-user directory and
 * config file under the home directory, the shared config file in the installation directory, and
 * the log file. Each path is set only in the constructor and read through the getters.
 */
package com.calrolia.desktop;

import com.calrolia.CLSDefines;
import com.calrolia.util.CLSStringUtils;

import java.io.File;
import java.io.IOException;

/**
 * Class that manages directories and file used by the Calrolia Desktop.
 */
public class CLSFileManager {

	private File sharedConfFile = null;

	private final File userDir;
	private final File userConfFile;
	/**
	 * Captured at construction; a user file created later is not seen.
	 */
	private boolean haveUserConfiguration = false;

	private final String logFilename;

	/**
	 * CLSFileManager constructor
	 */
	public CLSFileManager() {
		// Paths are only computed here; the user directory is not created.
		this.userDir = new File(System.getProperty("user.home"), ".calrolia");

		// User config file - "~/.calrolia/leostreamagent.conf"
		this.userConfFile = new File(this.userDir, "leostreamagent.conf");

		// Update configuration flag
		this.haveUserConfiguration = this.userConfFile.exists();

		// Initialize common file paths
		this.sharedConfFile = new File(CLSDefines.INSTALLATION_DIRECTORY, "leostreamagent.conf");

		// If shared configuration from install directory does not exist, then set shared to user
		if (!this.sharedConfFile.exists() && this.haveUserConfiguration)
			this.sharedConfFile = userConfFile;

		// Log file will be found in this order:
		// -DCalroliaLogDir, then agent log directory, then user dir
		String logPath = System.getProperty("CalroliaLogDir", "");
		// With no CalroliaLogDir property, the agent log directory is preferred. The user
		// directory is used instead when that file cannot be written or created.
		if (CLSStringUtils.isStringNullOrEmpty(logPath)) {

			File logFile;
			try {
				logFile = new File(CLSDefines.AGENT_LOG_DIRECTORY, "leostreamagent.log");
				// An existing file is checked for write access. A missing one is created as a test
				// and deleted at once, to show the directory accepts new files.
				if (logFile.exists()) {
					if (!logFile.canWrite())
						logFile = new File(this.userDir, "leostreamagent.log");
				} else {
					// Check that the log file can be created there
					if (logFile.createNewFile()) {
						// Remove empty file
						logFile.delete();
					} else
						logFile = new File(this.userDir, "leostreamagent.log");
				}
			} catch (IOException ex) {
				// An I/O error while probing, such as a missing directory, also falls back to the
				// user directory.
				logFile = new File(this.userDir, "leostreamagent.log");
			}

			this.logFilename = logFile.getAbsolutePath();
		} else
			this.logFilename = new File(logPath, "leostreamagent.log").getAbsolutePath();
	}

	/**
	 * Get the path to leostreamagent.log.
	 * @return an absolute file path
	 */
	public String getLogFilename() {
		return this.logFilename;
	}

	/**
	 * Get the user's profile directory.
	 *
	 * @return user's profile directory.
	 */
	public File getUserDirectory() {
		return this.userDir;
	}

	/**
	 * Get the path to shared leostreamagent.conf file.
	 *
	 * @return shared leostreamagent.conf file
	 */
	public File getSharedConfigurationFile() {
		return this.sharedConfFile;
	}

	/**
	 * Get the path to user's leostreamagent.conf file.
	 *
	 * @return user's leostreamagent.conf file
	 */
	public File getUserConfigurationFile() {
		return this.userConfFile;
	}

	/**
	 * Whether the user's configuration file existed at startup.
	 *
	 * @return true if the user configuration file exists
	 */
	public boolean haveUserConfiguration() {
		return this.haveUserConfiguration;
	}

}
