/*
 * Opens a loopback socket to the port that GarsavioAutomation.srv listens on, so the server must
 * be running first. ask sends one request line and blocks until its one reply line arrives.
 */
package com.garsavio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

/** A connection to the agent's socket server, as the host opens one. */
class AgentConnection {
	BufferedReader in;
	Writer out;

	AgentConnection() throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), GarsavioAutomation.srv.port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	String ask(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
		// This is null if the server closed the connection.
		return in.readLine();
	}
}
