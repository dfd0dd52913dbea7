/*
 * Holds the application settings. They load from the shared file the file manager chose, and for
 * non-administrators a user file is loaded on top. Saving goes to the shared file for
 * administrators and to the per-user file otherwise.
 */
package com.calrolia.desktop;

import com.calrolia.CLSConfig;
import com.calrolia.CLSVersion;
import com.calrolia.env.CLSSystemEnvironment;

import java.io.File;

/**
 * Main application configuration object.
 */
public class CLSDesktopConfig extends CLSConfig {

	private final CLSVersion version = new CLSVersion("5.3.18.0");

	/**
	 * Default constructor
	 */
	public CLSDesktopConfig() {
		// Reads CLSDesktop.fileManager, which is already built because it is the first static
		// field CLSDesktop initializes.
		super(CLSDesktop.fileManager.getSharedConfigurationFile());
	}

	/**
	 * Install default configuration values
	 */
	protected void installDefaults() {
		// Trace level
		setDefault("trace_level", "INFO,TRACE,ERROR,WARN");
	}

	/**
	 * Saves configuration file.<br>
	 * Non-administrators save to the user configuration file.
	 * @return true if configuration was saved successfully
	 */
	@Override
	public boolean save() {
		// The true flag passed with the user file is part of the base save call.
		if (CLSSystemEnvironment.getSystemEnvironment().isAdministrator())
			return super.save();
		else
			// Save configuration in a user dir.
			return super.save(CLSDesktop.fileManager.getUserConfigurationFile(), true);
	}

	/**
	 * Load configuration file
	 *
	 * @return true if file was loaded and parsed sucessfully
	 */
	@Override
	public boolean load() {
		boolean result = super.load();
		// For non-administrators, a user file that existed at startup is loaded after the shared
		// one, and its result replaces the shared result. It is skipped when it is the same file,
		// as when the file manager used it as the shared file.
		if (!CLSSystemEnvironment.getSystemEnvironment().isAdministrator() && CLSDesktop.fileManager.haveUserConfiguration()) {
			File userConfigFile = CLSDesktop.fileManager.getUserConfigurationFile();
			if (!userConfigFile.equals(getConfigurationFile()) && userConfigFile.exists())
				result = super.load(userConfigFile);
		}
		return result;
	}

	/**
	 * Gets this configuration's descriptive name.
	 */
	public String getDescription() {
		return "Calrolia Desktop v5.3.18.0 Configuration";
	}

	/**
	 * Gets this configuration file's version.
	 *
	 * @return version
	 */
	public CLSVersion getVersion() {
		return this.version;
	}

}
