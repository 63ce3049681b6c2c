package stubs;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the host, the test-automation runtime that loads the agent into an application: it
 * loads the native library of this module (the host's part of the agent's native methods) and
 * calls com.garsavio.GarsavioAutomation.Init().
 */
public class GarsavioHost {
	/**
	 * Loads the library, found beside this module's classes or at -Dgarsavio.native, then calls
	 * GarsavioAutomation.Init() by name.
	 */
	public static void attach() throws Exception {
		String library = System.getProperty("garsavio.native");
		if (library == null) {
			File classes = new File(GarsavioHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			library = new File(classes.getParentFile(), "libgarsaviohost.so").getPath();
		}
		System.load(library);
		Class.forName("com.garsavio.GarsavioAutomation").getMethod("Init").invoke(null);
	}

	/**
	 * Runs the application whose main class is args[0] with the remaining arguments, and attaches
	 * -Dgarsavio.delay ms (default 2000) later from a thread of the main thread group.
	 */
	public static void main(String[] args) throws Exception {
		final long delay = Long.getLong("garsavio.delay", 2000).longValue();
		new Thread(Thread.currentThread().getThreadGroup(), new Runnable() {
			public void run() {
				try {
					Thread.sleep(delay);
					attach();
				} catch (Exception ex) {
					System.out.println("GarsavioHost: attach failed: " + ex);
				}
			}
		}, "GarsavioHost attach").start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
