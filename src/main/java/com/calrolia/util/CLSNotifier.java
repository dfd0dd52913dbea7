/*
 * An event that one thread signals and another waits for. A signal given before the wait is kept
 * until a waiter takes it; with auto-reset, the waiter that takes it clears it again.
 */
package com.calrolia.util;

public class CLSNotifier {

	private final boolean autoReset;
	private boolean signalled = false;

	public CLSNotifier(boolean autoReset) {
		this.autoReset = autoReset;
	}

	public synchronized void signal() {
		this.signalled = true;
		notifyAll();
	}

	/**
	 * Waits until signalled.
	 */
	public synchronized void waitFor() throws InterruptedException {
		while (!this.signalled)
			wait();
		if (this.autoReset)
			this.signalled = false;
	}

	/**
	 * Waits until signalled or until ms milliseconds have passed.
	 * @return true if signalled
	 */
	public synchronized boolean waitFor(long ms) throws InterruptedException {
		long deadline = System.currentTimeMillis() + ms;
		for (long left = ms; !this.signalled && left > 0; left = deadline - System.currentTimeMillis())
			wait(left);
		boolean result = this.signalled;
		if (this.autoReset)
			this.signalled = false;
		return result;
	}

}
