/*
 * Key/value settings read from a file of "key=value" lines; lines starting with '#' are comments.
 * Defaults are installed first, and each file loaded puts its values on top.
 */
package com.calrolia;

import com.calrolia.logging.CLSLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public abstract class CLSConfig {

	/** Settings key of the agent's local XML-RPC port. */
	public static final String LOCAL_XMLRPC_PORT = "local_xmlrpc_port";
	public static final int DEFAULT_LOCAL_XMLRPC_PORT = 34501;

	private final File configurationFile;
	private final Map<String, String> values = new TreeMap<String, String>();
	private final CLSErrorInfo lastError = new CLSErrorInfo();
	private final boolean loaded;

	public CLSConfig(File configurationFile) {
		this.configurationFile = configurationFile;
		installDefaults();
		this.loaded = load();
	}

	protected abstract void installDefaults();

	/**
	 * @return the first line written by save
	 */
	public abstract String getDescription();

	protected void setDefault(String key, String value) {
		this.values.put(key, value);
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public File getConfigurationFile() {
		return this.configurationFile;
	}

	public CLSErrorInfo getLastError() {
		return this.lastError;
	}

	public boolean load() {
		return load(this.configurationFile);
	}

	public boolean load(File file) {
		String content = getContent(file);
		if (content == null)
			return false;
		for (String line : content.split("\\R")) {
			line = line.trim();
			int equals = line.indexOf('=');
			if (line.startsWith("#") || equals < 0)
				continue;
			this.values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
		}
		return true;
	}

	public boolean save() {
		return save(this.configurationFile, false);
	}

	/**
	 * Writes every setting to file; with createDirectory, its missing parent directory is made.
	 */
	public boolean save(File file, boolean createDirectory) {
		if (createDirectory)
			file.getAbsoluteFile().getParentFile().mkdirs();
		StringBuilder content = new StringBuilder("# " + getDescription() + CLSDefines.LINE_SEPARATOR);
		for (Map.Entry<String, String> entry : this.values.entrySet())
			content.append(entry.getKey()).append('=').append(entry.getValue()).append(CLSDefines.LINE_SEPARATOR);
		try {
			Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException ex) {
			this.lastError.errorText = "unable to save " + file + ": " + ex;
			return false;
		}
	}

	/**
	 * @return the text of file, or null when it cannot be read (the reason goes to getLastError)
	 */
	public String getContent(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			this.lastError.errorText = "unable to read " + file + ": " + ex;
			return null;
		}
	}

	/**
	 * Turns the comma-separated level names of trace_level (ERROR, WARN, INFO, TRACE, DIAG, DUMP)
	 * into CLSLog bits; unknown names are skipped.
	 * @return the bits, or defaultLevel when trace_level is empty
	 */
	public int getTraceLevel(int defaultLevel) {
		String names = this.values.getOrDefault("trace_level", "");
		if (names.isEmpty())
			return defaultLevel;
		int level = 0;
		for (String name : names.split(",")) {
			switch (name.trim().toUpperCase()) {
				case "ERROR": level |= CLSLog.LSLOG_ERROR; break;
				case "WARN": level |= CLSLog.LSLOG_WARN; break;
				case "INFO": level |= CLSLog.LSLOG_INFO; break;
				case "TRACE": level |= CLSLog.LSLOG_TRACE; break;
				case "DIAG": level |= CLSLog.LSLOG_DIAG; break;
				case "DUMP": level |= CLSLog.LSLOG_DUMP; break;
				default: break;
			}
		}
		return level;
	}

	/**
	 * @return the agent's local XML-RPC port, from local_xmlrpc_port (default 34501)
	 */
	public int getLocalXmlRpcPort() {
		try {
			return Integer.parseInt(this.values.getOrDefault(LOCAL_XMLRPC_PORT, ""));
		} catch (NumberFormatException ex) {
			return DEFAULT_LOCAL_XMLRPC_PORT;
		}
	}

}
