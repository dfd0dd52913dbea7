/*
 * Base for classes that write to a CLSLog; each call does nothing when the log is null.
 */
package com.calrolia.logging;

public class CLSLogHolder {

	private final CLSLog log;

	/**
	 * The log is fixed at construction; subclasses such as CLSIPCManager and CLSAgentCommunicator
	 * pass theirs in through super and call these methods directly.
	 */
	public CLSLogHolder(CLSLog log) {
		this.log = log;
	}

	public void logError(String message) {
		if (this.log != null)
			this.log.logError(message);
	}

	/**
	 * Passes the exception on so that CLSLog appends its stack trace after the message; the entry
	 * is written only when the log's trace level has the ERROR bit.
	 */
	public void logError(Exception ex, String message) {
		if (this.log != null)
			this.log.logError(ex, message);
	}

	public void logWarn(String message) {
		if (this.log != null)
			this.log.logWarn(message);
	}

	public void logInfo(String message) {
		if (this.log != null)
			this.log.logInfo(message);
	}

	public void logTrace(String message) {
		if (this.log != null)
			this.log.logTrace(message);
	}

	public void logDiag(String message) {
		if (this.log != null)
			this.log.logDiag(message);
	}

	public void logDump(String message) {
		if (this.log != null)
			this.log.logDump(message);
	}

}
