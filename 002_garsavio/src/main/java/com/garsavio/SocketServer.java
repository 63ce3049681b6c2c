package com.garsavio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The channel through which the host reaches every job of the agent. Each connection sends one
 * request line and gets one response line, until the peer closes.
 *
 * Request: the function id, then its arguments, tab-separated. Response: "ok" and the Result
 * values, or "error" and the failure's message, tab-separated. A value is one letter and its
 * text: n null, s String, i Integer, j Long, z Boolean, d Double, @ an object of this connection
 * by number (@0 is the owner). In s text, backslash, tab, newline and carriage return are
 * written \\ \t \n \r.
 */
public class SocketServer extends Thread {
	GarsavioAutomation owner;
	ServerSocket server;
	int port;
	/**
	 * Guarded by this object's monitor; set in a finally block, so waiters return even when
	 * listening fails.
	 */
	boolean startupComplete = false;

	public SocketServer(GarsavioAutomation owner) {
		this.owner = owner;
		setName("GarsavioAutomation socket server");
		setDaemon(true);
	}

	/**
	 * Returns once the server listens, or has failed to listen.
	 */
	public synchronized void waitStartupComplete() throws InterruptedException {
		while (!startupComplete)
			wait();
	}

	synchronized void SetStartupComplete() {
		startupComplete = true;
		notifyAll();
	}

	public void run() {
		try {
			// -Dgarsavio.port picks the port, and 0 lets the system choose a free one; binding to
			// loopback accepts local connections only.
			server = new ServerSocket(Integer.getInteger("garsavio.port", 0).intValue(), 50, InetAddress.getLoopbackAddress());
			// Written before SetStartupComplete, so a caller of waitStartupComplete sees the port.
			port = server.getLocalPort();
			System.out.println("GarsavioAutomation: socket server listening on port " + port);
		} catch (Throwable ex) {
			System.out.println("GarsavioAutomation: socket server failed to listen: " + ex);
			return;
		} finally {
			SetStartupComplete();
		}

		while (true) {
			try {
				// One thread per connection; each connection keeps its own object table.
				Thread connection = new Thread(new Connection(server.accept()), "GarsavioAutomation connection");
				connection.setDaemon(true);
				connection.start();
			} catch (Throwable ex) {
				System.out.println("GarsavioAutomation: socket server stopped: " + ex);
				return;
			}
		}
	}

	class Connection implements Runnable {
		Socket client;
		/** The object table of this connection: a number is an index into objects. */
		ArrayList objects = new ArrayList();
		/**
		 * By identity: equal but distinct objects get separate numbers, and the objects' equals
		 * and hashCode are never called.
		 */
		IdentityHashMap numbers = new IdentityHashMap();

		Connection(Socket client) {
			this.client = client;
			// The owner is always @0.
			objects.add(owner);
			numbers.put(owner, new Integer(0));
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
				Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
				String line;
				while ((line = in.readLine()) != null) {
					// One response line per request line; flushing lets the peer's readLine
					// return.
					out.write(Answer(line) + "\n");
					out.flush();
				}
			} catch (Throwable ex) {
				System.out.println("GarsavioAutomation: connection failed: " + ex);
			} finally {
				try {
					client.close();
				} catch (Throwable ex) {
				}
			}
		}

		String Answer(String line) {
			try {
				// A limit of -1 keeps trailing empty fields; an empty field then fails at
				// charAt(0) in Read, and the line is answered with "error".
				String[] parts = line.split("\t", -1);
				int funcId = Integer.parseInt(parts[0]);
				Object[] args = new Object[parts.length - 1];
				for (int i = 1; i < parts.length; i++)
					args[i - 1] = Read(parts[i]);

				UiDispatch dispatch;
				// Ids from FuncFxFirst up to FuncSwtFirst go to JavaFX, from there up to 299 to
				// SWT, and all others to UiDispatch.
				if (funcId >= FxUiDispatch.FuncFxFirst && funcId < SwtUiDispatch.FuncSwtFirst) {
					dispatch = new FxUiDispatch(funcId, args);
				} else if (funcId >= SwtUiDispatch.FuncSwtFirst && funcId < 300) {
					// SWT may start after Init
					SwtUiDispatch.EnsureInit();
					dispatch = new SwtUiDispatch(funcId, args);
				} else {
					dispatch = new UiDispatch(funcId, args);
				}
				dispatch.safeInvoke();
				if (dispatch.ResultException != null)
					return Error(dispatch.ResultException);

				StringBuffer answer = new StringBuffer("ok");
				// A null Result is answered with a bare "ok".
				for (int i = 0; dispatch.Result != null && i < dispatch.Result.length; i++)
					answer.append('\t').append(Write(dispatch.Result[i]));
				return answer.toString();
			} catch (Throwable ex) {
				return Error(ex);
			}
		}

		Object Read(String text) {
			char type = text.charAt(0);
			String value = text.substring(1);
			switch (type) {
			case 'n':
				return null;
			case 's':
				return Unescape(value);
			case 'i':
				return Integer.valueOf(value);
			case 'j':
				return Long.valueOf(value);
			case 'z':
				return Boolean.valueOf(value);
			case 'd':
				return Double.valueOf(value);
			case '@':
				int number = Integer.parseInt(value);
				if (number < 0 || number >= objects.size())
					throw new IllegalArgumentException("unknown object @" + value);
				return objects.get(number);
			default:
				throw new IllegalArgumentException("unknown type letter '" + type + "'");
			}
		}

		String Write(Object value) {
			if (value == null)
				return "n";
			if (value instanceof String)
				return "s" + Escape((String) value);
			if (value instanceof Integer)
				return "i" + value;
			if (value instanceof Long)
				return "j" + value;
			if (value instanceof Boolean)
				return "z" + value;
			if (value instanceof Double)
				return "d" + value;

			// The table only grows, so a written object stays referenced while the connection
			// lives.
			Integer number = (Integer) numbers.get(value);
			if (number == null) {
				// Byte, Short, Float and Character have no letter, so they are numbered like any
				// other object.
				number = new Integer(objects.size());
				objects.add(value);
				numbers.put(value, number);
			}
			return "@" + number;
		}
	}

	static String Error(Throwable ex) {
		// Escaped so that the answer stays one line; a null message falls back to toString.
		return "error\t" + Escape(ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}

	static String Escape(String text) {
		// Backslash goes first, or the backslashes added for tab and the rest would be doubled: a
		// tab becomes \t, not \\t.
		return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	static String Unescape(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A lone trailing backslash is kept as is; an unknown escape gives the character
			// itself, so \x gives x.
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			result.append(c);
		}
		return result.toString();
	}
}
