/*
 * XML-RPC client of the local agent. Each call returns false or null on failure and puts the
 * reason into the given CLSErrorInfo. The agent's methods, all taking the user name first:
 * desktop.register -> int IPC port, desktop.getUserSettings -> struct, desktop.sessionNotification
 * (user, notification name) -> boolean, desktop.unregister -> boolean.
 */
package com.calrolia.agent;

import com.calrolia.CLSErrorInfo;
import com.calrolia.broker.CLSSessionNotification;
import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;
import com.calrolia.util.CLSRefPtr;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class CLSAgentCommunicator extends CLSLogHolder {

	private static final int CONNECT_TIMEOUT_MILLISEC = 5000;
	private static final int REPLY_TIMEOUT_MILLISEC = 30000;

	private final XmlRpcClient client = new XmlRpcClient();

	/**
	 * Settings the agent keeps for a user.
	 */
	public static class CLSUserSettings {
		public String username;
		/** Idle timeout in seconds, null when the agent has none. */
		public Integer idleTimeout;
		/** Message to show the user, "" when none. */
		public String sendMessage;
	}

	public CLSAgentCommunicator(String host, int port, CLSLog log) {
		super(log);
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL("http", host, port, "/RPC2"));
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException(ex);
		}
		config.setConnectionTimeout(CONNECT_TIMEOUT_MILLISEC);
		config.setReplyTimeout(REPLY_TIMEOUT_MILLISEC);
		this.client.setConfig(config);
	}

	/**
	 * Registers the user's desktop; ipcPort receives the port the agent assigns.
	 */
	public boolean registerDesktop(String username, CLSRefPtr<Integer> ipcPort, CLSErrorInfo errorInfo) {
		Object port = call("desktop.register", errorInfo, username);
		if (!(port instanceof Integer)) {
			logError("Unable to register with agent for(" + username + "), " + errorInfo.errorText);
			return false;
		}
		ipcPort.set((Integer) port);
		return true;
	}

	public CLSUserSettings getUserSettings(String username, CLSErrorInfo errorInfo) {
		Object reply = call("desktop.getUserSettings", errorInfo, username);
		if (!(reply instanceof Map))
			return null;
		Map<?, ?> map = (Map<?, ?>) reply;
		CLSUserSettings settings = new CLSUserSettings();
		settings.username = (String) map.get("username");
		settings.idleTimeout = (Integer) map.get("idleTimeout");
		settings.sendMessage = map.get("sendMessage") == null ? "" : (String) map.get("sendMessage");
		return settings;
	}

	public boolean sessionNotification(String username, CLSSessionNotification notification, CLSErrorInfo errorInfo) {
		return Boolean.TRUE.equals(call("desktop.sessionNotification", errorInfo, username, notification.name()));
	}

	public boolean unregisterDesktop(String username, CLSErrorInfo errorInfo) {
		return Boolean.TRUE.equals(call("desktop.unregister", errorInfo, username));
	}

	/**
	 * @return the reply, or null when the call failed
	 */
	private Object call(String method, CLSErrorInfo errorInfo, Object... params) {
		try {
			Object reply = this.client.execute(method, params);
			if (reply == null && errorInfo != null)
				errorInfo.errorText = method + " returned nothing";
			return reply;
		} catch (Exception ex) {
			if (errorInfo != null)
				errorInfo.errorText = method + " failed: " + ex.getMessage();
			return null;
		}
	}

}
