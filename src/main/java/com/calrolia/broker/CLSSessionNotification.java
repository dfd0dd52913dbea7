/*
 * Session events the desktop reports to the agent.
 */
package com.calrolia.broker;

public enum CLSSessionNotification {
	SESSION_UNLOCK,
	IDLE_TIME,
	IDLE_TIME_CANCEL
}
