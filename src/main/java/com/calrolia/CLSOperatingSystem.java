/*
 * Tells which operating system the program runs on.
 */
package com.calrolia;

public class CLSOperatingSystem {

	/**
	 * Built once at class load from os.name; getOS always returns it.
	 */
	private static final CLSOperatingSystem os = new CLSOperatingSystem(System.getProperty("os.name"));

	private final String name;

	private CLSOperatingSystem(String name) {
		// Lowercased, so "Mac OS X" matches the "mac" prefix in isMacOS.
		this.name = name.toLowerCase();
	}

	public static CLSOperatingSystem getOS() {
		return os;
	}

	public boolean isMacOS() {
		return this.name.startsWith("mac");
	}

}
