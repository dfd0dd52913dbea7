/*
 * Polls the user's input idle time every ten seconds on its own thread and tells the agent when
 * the user crosses the idle timeout in either direction. IDLE_TIME is sent once when idle time
 * reaches the timeout and IDLE_TIME_CANCEL once when activity resumes. A flag holds the current
 * state so repeated polls send nothing new, and the thread runs until interrupted.
 */
package com.calrolia.desktop;

import com.calrolia.CLSErrorInfo;
import com.calrolia.CLSOperatingSystem;
import com.calrolia.broker.CLSSessionNotification;
import com.calrolia.logging.CLSLog;

/**
 * User specific idle time monitor
 */
class CLSIdleTask implements Runnable {

	private static final int WAIT_TIME_MILLISEC = 10000;

	private final CLSLinuxIdleTime idleTime;
	/**
	 * Static, so the idle state is shared by every task; a replacement monitor starts from the
	 * state the previous one left.
	 */
	private static boolean isUserIdle = false;

	private int idleTimeoutSec = 0;
	private final String username;
	public final CLSLog log;

	/**
	 * Constructs a CLSIdleTask.
	 */
	CLSIdleTask(int idleTimeoutSec, String username, CLSLog log) {
		this.idleTimeoutSec = idleTimeoutSec;
		this.username = username;
		this.log = log;

		// macOS uses the subclass that asks the system framework; other systems query the X11
		// screen saver extension.
		if(CLSOperatingSystem.getOS().isMacOS())
			this.idleTime = new CLSMacOSIdleTime();
		else
			this.idleTime = new CLSLinuxIdleTime();
	}

	/**
	 * Periodically checks for user activity until interrupted.
	 */
	@Override
	public void run() {
		CLSErrorInfo errorInfo = new CLSErrorInfo();
		while (!Thread.currentThread().isInterrupted()) {
			try {

				// Milliseconds are truncated to whole seconds, so 59999 ms counts as 59 s.
				int idleTimeSec = (int) (this.idleTime.getIdleTimeMillis(this.log) / 1000);

				// When idle, any reading below the timeout, e.g. 5 s against 300 s, clears the
				// flag and notifies the agent.
				if (isUserIdle) {
					// Check whether the user became active again
					if (idleTimeSec < this.idleTimeoutSec) {

						isUserIdle = false;

						this.log.logDiag("User(" + this.username + ") is no longer idle");
						if (!CLSDesktop.getAgent().sessionNotification(this.username, CLSSessionNotification.IDLE_TIME_CANCEL, errorInfo)) {
							if (this.log != null)
								this.log.logError("Failed to send " + CLSSessionNotification.IDLE_TIME_CANCEL + " to agent for(" + this.username + "), " + errorInfo.errorText);
						}

					} /* No change */

				} else {

					// When active, with a 300 s timeout a reading of 300 s or more sets the flag.
					if (idleTimeSec >= this.idleTimeoutSec) {

						isUserIdle = true;

						this.log.logDiag("User(" + this.username + ") is idle(" + idleTimeSec + " sec)");
						if (!CLSDesktop.getAgent().sessionNotification(this.username, CLSSessionNotification.IDLE_TIME, errorInfo)) {
							if (this.log != null)
								this.log.logError("Failed to send " + CLSSessionNotification.IDLE_TIME + " to agent for(" + this.username + "), " + errorInfo.errorText);
						}

					} /* User is not idle yet */
				} /* not idle */

				// A change can therefore be noticed up to ten seconds after it happens.
				Thread.sleep(WAIT_TIME_MILLISEC);

            } catch (InterruptedException ex) {
            	// Interruption during the sleep ends the thread; handleUserIdleTime and shutdown
            	// stop it this way.
            	this.log.logDiag("Idle time monitor thread interrupted, " + ex.getMessage());
            	return;
            } catch (Exception ex) {
            	// Any other failure, such as no display, is logged and polling continues.
            	this.log.logError(ex, "Failed to get idle time: " + ex.getMessage());
            }
		} /* while */
	}

}
