/*
 * Runs external commands and waits for them to end.
 */
package com.calrolia;

import com.calrolia.logging.CLSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public final class CLSProcess {

	private static CLSLog log = null;

	private CLSProcess() {
	}

	public static void setLog(CLSLog log) {
		CLSProcess.log = log;
	}

	public static int tryExecAndWait(String[] cmd, List<String> output) {
		return tryExecAndWait(cmd, null, output);
	}

	/**
	 * Runs cmd and waits for it. Its output lines, with standard error merged in, go to output
	 * when it is not null; with a filter, only the lines that hold it.
	 * @return the exit code, or -1 when the command could not be run
	 */
	public static int tryExecAndWait(String[] cmd, String filter, List<String> output) {
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					if (output != null && (filter == null || line.contains(filter)))
						output.add(line);
			}
			return process.waitFor();
		} catch (IOException ex) {
			if (log != null)
				log.logError("Unable to execute " + Arrays.toString(cmd) + ", " + ex.getMessage());
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return -1;
	}

}
