/*
 * IPC server for the agent's requests. It listens on the loopback address, on its own thread,
 * and reads UTF-8 text lines, one request a line: EXIT, or UPDATE_SETTINGS, LOCK, UNLOCK or
 * LOGOFF followed by a space and the user name. Each request goes to the callback in turn.
 */
package com.calrolia.io;

import com.calrolia.logging.CLSLog;
import com.calrolia.logging.CLSLogHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CLSIPCManager extends CLSLogHolder {

	private final CLSIPCCallback callback;
	private ServerSocket server = null;

	public CLSIPCManager(CLSIPCCallback callback, CLSLog log) {
		super(log);
		this.callback = callback;
	}

	public synchronized void startServer(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.server = server;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
						for (String line = reader.readLine(); line != null; line = reader.readLine())
							dispatch(line);
					} catch (IOException ex) {
						if (!server.isClosed())
							logError(ex, "IPC connection failed");
					}
				}
			}
		}, "CalroliaDesktopIPC");
		thread.setDaemon(true);
		thread.start();
		logTrace("IPC server listening on port " + port);
	}

	public synchronized void stopServer() {
		try {
			if (this.server != null)
				this.server.close();
		} catch (IOException ex) {
			logError(ex, "Failed to close IPC listener");
		}
	}

	/**
	 * Hands one request line to the callback.
	 */
	void dispatch(String line) {
		String[] request = line.trim().split(" ", 2);
		byte[] username = request.length > 1 ? request[1].getBytes() : new byte[0];
		logDiag("IPC request: " + line);
		switch (request[0]) {
			case "EXIT": this.callback.exitApplication(); break;
			case "UPDATE_SETTINGS": this.callback.updateSettings(username); break;
			case "LOCK": this.callback.lockSession(username); break;
			case "UNLOCK": this.callback.unlockSession(username); break;
			case "LOGOFF": this.callback.logoffSession(username); break;
			default: logWarn("Unknown IPC request: " + line); break;
		}
	}

}
