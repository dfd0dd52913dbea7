/*
 * Constants shared by the Calrolia programs: the running Java version, the oldest supported one,
 * and the fixed Linux directories of the installation and of the agent's logs.
 */
package com.calrolia;

public final class CLSDefines {

	/** Version of the running JRE. */
	public static final CLSVersion JAVA_VERSION = new CLSVersion(System.getProperty("java.version"));

	/** Oldest supported JRE. */
	public static final CLSVersion JAVA_VERSION_1_7 = new CLSVersion("1.7");

	/** Installation directory, holding the shared configuration file. */
	public static final String INSTALLATION_DIRECTORY = "/opt/calrolia";

	/** Directory of the agent's log files. */
	public static final String AGENT_LOG_DIRECTORY = "/var/log/calrolia";

	public static final String LINE_SEPARATOR = System.lineSeparator();

	private CLSDefines() {
	}

}
