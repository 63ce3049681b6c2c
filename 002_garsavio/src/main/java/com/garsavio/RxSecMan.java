package com.garsavio;

/**
 * Relaxes the security manager for the span in which the agent works: Disable takes an installed
 * security manager out and remembers it, Enable puts the remembered one back. With none installed
 * both do nothing.
 */
public class RxSecMan {
	/**
	 * Set only between Disable and Enable; a second Disable finds none installed and keeps the
	 * first.
	 */
	static SecurityManager saved;

	public static void Disable() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			saved = sm;
			System.setSecurityManager(null);
		}
	}

	public static void Enable() {
		if (saved != null) {
			System.setSecurityManager(saved);
			saved = null;
		}
	}
}
