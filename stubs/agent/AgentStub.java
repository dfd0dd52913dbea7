/*
 * Stand-in for the local Calrolia agent, a separate service that this repository does not hold.
 * It serves the XML-RPC methods that CLSAgentCommunicator calls, on the agent's local port, and
 * sends the desktop its IPC requests on commands read from standard input:
 *   idle USER SECONDS | message USER TEXT   (then sends UPDATE_SETTINGS)
 *   lock USER | unlock USER | logoff USER | exit USER | quit
 * Run it: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=agent.AgentStub [-Dexec.args=PORT]
 */
package agent;

import com.calrolia.CLSConfig;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentStub {

	public static final int FIRST_IPC_PORT = 34502;

	private final Map<String, Integer> ipcPorts = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Integer> idleTimeouts = new ConcurrentHashMap<String, Integer>();
	private final Map<String, String> messages = new ConcurrentHashMap<String, String>();
	private final int firstIpcPort;
	private final PrintStream out;
	private final WebServer webServer;

	/**
	 * The XML-RPC methods, served under the handler name "desktop".
	 */
	public class Desktop {
		public int register(String user) throws IOException {
			int port = firstIpcPort;
			while (ipcPorts.containsValue(port) || !isFree(port))
				port++;
			ipcPorts.put(user, port);
			out.println("register " + user + " -> IPC port " + port);
			return port;
		}

		public Map<String, Object> getUserSettings(String user) {
			Map<String, Object> settings = new HashMap<String, Object>();
			settings.put("username", user);
			if (idleTimeouts.containsKey(user))
				settings.put("idleTimeout", idleTimeouts.get(user));
			String message = messages.remove(user);
			settings.put("sendMessage", message == null ? "" : message);
			out.println("settings for " + user + ": " + settings);
			return settings;
		}

		public boolean sessionNotification(String user, String notification) {
			out.println("notification " + user + " " + notification);
			return true;
		}

		public boolean unregister(String user) {
			ipcPorts.remove(user);
			out.println("unregister " + user);
			return true;
		}
	}

	public AgentStub(int port, int firstIpcPort, PrintStream out) throws Exception {
		this.firstIpcPort = firstIpcPort;
		this.out = out;
		final Desktop desktop = new Desktop();
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
			@Override
			public RequestProcessorFactory getRequestProcessorFactory(@SuppressWarnings("rawtypes") Class c) {
				return request -> desktop;
			}
		});
		mapping.addHandler("desktop", Desktop.class);
		this.webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		this.webServer.getXmlRpcServer().setHandlerMapping(mapping);
		this.webServer.start();
		out.println("agent stand-in listening on port " + port);
	}

	private static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Carries out one command line.
	 * @return false once the command was quit
	 */
	public boolean command(String line) {
		String[] words = line.trim().split("\\s+", 3);
		String user = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "quit":
				this.webServer.shutdown();
				return false;
			case "idle":
				this.idleTimeouts.put(user, Integer.valueOf(words[2]));
				send(user, "UPDATE_SETTINGS");
				break;
			case "message":
				this.messages.put(user, words.length > 2 ? words[2] : "");
				send(user, "UPDATE_SETTINGS");
				break;
			case "lock": case "unlock": case "logoff": case "exit":
				send(user, words[0].toUpperCase());
				break;
			default:
				this.out.println("unknown command: " + line);
		}
		return true;
	}

	private void send(String user, String request) {
		Integer port = this.ipcPorts.get(user);
		if (port == null) {
			this.out.println(user + " has no registered desktop");
			return;
		}
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			writer.write(request + " " + user + "\n");
			writer.flush();
			this.out.println("sent " + request + " to " + user + " on port " + port);
		} catch (IOException ex) {
			this.out.println("unable to send " + request + " to " + user + ": " + ex.getMessage());
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : new CLSConfig(new File(System.getProperty("user.home"), ".calrolia/leostreamagent.conf")) {
			protected void installDefaults() {
			}

			public String getDescription() {
				return "agent stand-in";
			}
		}.getLocalXmlRpcPort();
		AgentStub agent = new AgentStub(port, FIRST_IPC_PORT, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && agent.command(line); line = in.readLine())
			;
		agent.webServer.shutdown();
	}

}
