/*
 * Tells whether another process of the same user already runs the application. The first
 * process takes a lock on a file in the given directory and holds it until it ends.
 */
package com.calrolia.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class CLSRuntimeInstance {

	private final File lockFile;
	private FileLock lock = null;

	public CLSRuntimeInstance(File dir, String user, String app) {
		this.lockFile = new File(dir, app + "." + user + ".lock");
	}

	/**
	 * Takes the lock on the first call; once taken it is held for the life of the process.
	 * @return true if another process holds the lock
	 */
	public synchronized boolean isRunning() throws IOException {
		if (this.lock != null)
			return false;
		this.lockFile.getParentFile().mkdirs();
		FileChannel channel = new RandomAccessFile(this.lockFile, "rw").getChannel();
		try {
			this.lock = channel.tryLock();
		} catch (OverlappingFileLockException ex) {
			this.lock = null;
		}
		if (this.lock == null)
			channel.close();
		return this.lock == null;
	}

}
