/*
 * Facts about the user the program runs as.
 */
package com.calrolia.env;

import com.sun.security.auth.module.UnixSystem;

public class CLSSystemEnvironment {

	private static final CLSSystemEnvironment environment = new CLSSystemEnvironment();

	public static CLSSystemEnvironment getSystemEnvironment() {
		return environment;
	}

	/**
	 * @return true when the process runs as root
	 */
	public boolean isAdministrator() {
		return new UnixSystem().getUid() == 0;
	}

}
