/*
 * Receives the agent's IPC requests from CLSIPCManager. Each per-user request carries the user
 * name as bytes.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

public abstract class CLSIPCCallback extends CLSLogHolder {

	public CLSIPCCallback(CLSLog log) {
		super(log);
	}

	/**
	 * Ends the process.
	 */
	public void exitApplication() {
		System.exit(0);
	}

	public abstract void updateSettings(byte[] username);

	public abstract void lockSession(byte[] username);

	public abstract void unlockSession(byte[] username);

	public abstract void logoffSession(byte[] username);

}
