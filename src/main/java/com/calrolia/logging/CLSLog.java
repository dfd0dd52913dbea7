/*
 * Appends timestamped lines to a log file, creating its directory when needed. Each line has a
 * level, and a line whose level bit is not set in the trace level is not written. With
 * LSLOG_SHOW_PID set, each line also carries the process id.
 */
package com.calrolia.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CLSLog {

	public static final int LSLOG_ERROR = 0x01;
	public static final int LSLOG_WARN = 0x02;
	public static final int LSLOG_INFO = 0x04;
	public static final int LSLOG_TRACE = 0x08;
	public static final int LSLOG_DIAG = 0x10;
	public static final int LSLOG_DUMP = 0x20;
	public static final int LSLOG_SHOW_PID = 0x100;
	public static final int LSLOG_DEFAULT = LSLOG_ERROR | LSLOG_WARN | LSLOG_INFO | LSLOG_TRACE;

	private final File file;
	private volatile int traceLevel;

	public CLSLog(String filename, int traceLevel) {
		this.file = new File(filename);
		this.traceLevel = traceLevel;
	}

	/**
	 * Starts a run in the log with a line naming the product and its version.
	 */
	public void open(String product, String version) {
		write("START", product + " v" + version + ", log level 0x" + Integer.toHexString(this.traceLevel));
	}

	public void setTraceLevel(int traceLevel) {
		this.traceLevel = traceLevel;
	}

	public void logError(String message) {
		log(LSLOG_ERROR, "ERROR", message);
	}

	public void logError(Exception ex, String message) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		log(LSLOG_ERROR, "ERROR", message + System.lineSeparator() + trace);
	}

	public void logWarn(String message) {
		log(LSLOG_WARN, "WARN", message);
	}

	public void logInfo(String message) {
		log(LSLOG_INFO, "INFO", message);
	}

	public void logTrace(String message) {
		log(LSLOG_TRACE, "TRACE", message);
	}

	public void logDiag(String message) {
		log(LSLOG_DIAG, "DIAG", message);
	}

	public void logDump(String message) {
		log(LSLOG_DUMP, "DUMP", message);
	}

	private void log(int level, String name, String message) {
		if ((this.traceLevel & level) != 0)
			write(name, message);
	}

	private synchronized void write(String name, String message) {
		StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		if ((this.traceLevel & LSLOG_SHOW_PID) != 0)
			line.append(" [").append(ProcessHandle.current().pid()).append(']');
		line.append(' ').append(name).append(": ").append(message).append(System.lineSeparator());
		File dir = this.file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		try (FileWriter writer = new FileWriter(this.file, true)) {
			writer.write(line.toString());
		} catch (IOException ex) {
			System.err.print(line);
		}
	}

}
