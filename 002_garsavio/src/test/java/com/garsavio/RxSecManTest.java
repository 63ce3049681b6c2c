/*
 * Installs a security manager that allows everything and checks that Disable removes it and Enable
 * restores the same instance. It then removes the manager in finally and checks that both calls do
 * nothing with none installed.
 */
package com.garsavio;

import static org.junit.Assert.*;

import java.security.Permission;

import org.junit.Test;

public class RxSecManTest {
	@Test
	public void disableTakesTheManagerOutAndEnableRestoresIt() {
		// Allowing every permission lets the setSecurityManager(null) calls inside Disable and in
		// the finally block succeed.
		SecurityManager permissive = new SecurityManager() {
			public void checkPermission(Permission perm) {
			}
		};
		System.setSecurityManager(permissive);
		try {
			RxSecMan.Disable();
			assertNull(System.getSecurityManager());
			RxSecMan.Enable();
			assertSame(permissive, System.getSecurityManager());
		} finally {
			System.setSecurityManager(null);
		}
		// with none installed both do nothing
		RxSecMan.Disable();
		RxSecMan.Enable();
		assertNull(System.getSecurityManager());
	}
}
