package com.garsavio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GarsavioHost;

/** 001's SWT tests, run against 002's classes in an application the host has attached to. */
public class SwtUiDispatchAgentTest extends SwtUiDispatchTest {
	@BeforeClass
	public static void attach() throws Exception {
		GarsavioHost.attach();
	}

	@Test
	public void swtPingThroughTheSocketServer() throws Exception {
		// 201 falls in the SWT range.
		assertEquals("ok\tsPong", new AgentConnection().ask("201"));
	}
}
