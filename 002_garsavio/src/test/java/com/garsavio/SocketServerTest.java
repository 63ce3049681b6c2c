/*
 * Calls GarsavioAutomation.Init directly and shares one connection for the whole class. Only @0 is
 * referenced here, so the tests do not depend on each other's object numbers. Bad requests must
 * each get one error line while the connection stays usable.
 */
package com.garsavio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketServerTest {
	static AgentConnection agent;

	@BeforeClass
	public static void init() throws Exception {
		GarsavioAutomation.Init();
		agent = new AgentConnection();
	}

	static String ask(String line) throws Exception {
		return agent.ask(line);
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
		// An unknown id, a non-numeric id, an unknown type letter and an out-of-range object
		// number each answer "error" with the message.
		assertEquals("error\tUiDispatch: unknown function 99", ask("99"));
		assertTrue(ask("ping").startsWith("error\t"));
		assertEquals("error\tunknown type letter 'q'", ask("8\t@0\tq#CLAZZ"));
		assertEquals("error\tunknown object @7", ask("8\t@7\ts#CLAZZ"));
		// A ping after all the errors shows the same connection still answers.
		assertEquals("ok\tsPong", ask("1"));
	}
}
