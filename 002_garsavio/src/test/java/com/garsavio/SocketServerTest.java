package com.garsavio;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketServerTest {
	static BufferedReader in;
	static Writer out;

	@BeforeClass
	public static void init() throws Exception {
		GarsavioAutomation.Init();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), GarsavioAutomation.srv.port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	static String ask(String line) throws Exception {
		out.write(line + "\n");
		out.flush();
		return in.readLine();
	}

	@Test
	public void pingAndVersionOfThisPart() throws Exception {
		assertEquals("ok\tsPong", ask("1"));
		assertEquals("ok\ts12.7.3", ask("16"));
	}

	@Test
	public void ownerIsObjectZero() throws Exception {
		assertEquals("ok\tscom.garsavio.GarsavioAutomation", ask("8\t@0\ts#CLAZZ"));
		assertEquals("ok\t@0\tscom.garsavio.GarsavioAutomation\tsjava.lang.Object", ask("8\t@0\ts#LINEAGE"));
	}

	@Test
	public void badRequestsAreAnsweredWithErrorAndTheConnectionGoesOn() throws Exception {
		assertEquals("error\tUiDispatch: unknown function 99", ask("99"));
		assertTrue(ask("ping").startsWith("error\t"));
		assertEquals("error\tunknown type letter 'q'", ask("8\t@0\tq#CLAZZ"));
		assertEquals("error\tunknown object @7", ask("8\t@7\ts#CLAZZ"));
		assertEquals("ok\tsPong", ask("1"));
	}
}
