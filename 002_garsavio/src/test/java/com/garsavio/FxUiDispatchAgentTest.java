package com.garsavio;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GarsavioHost;

/** 001's JavaFX tests, run against 002's classes in an application the host has attached to. */
public class FxUiDispatchAgentTest extends FxUiDispatchTest {
	@BeforeClass
	public static void attach() throws Exception {
		// Runs after the inherited setup has started JavaFX, so the agent attaches to a running
		// toolkit.
		GarsavioHost.attach();
	}

	@Test
	public void fxPingThroughTheSocketServer() throws Exception {
		// 101 falls in the JavaFX range.
		assertEquals("ok\tsPong", new AgentConnection().ask("101"));
	}
}
