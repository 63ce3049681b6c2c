/*
 * Talks to the attached agent only over its socket, as the host does, with tab-separated typed
 * values. attach shows a frame before the host attaches, so a window that already existed is found
 * as well. Each test opens its own connection, and the object table is per connection, so the
 * first object a test receives is always @1. Windows are looked up by native handle and polled
 * for, since finding a window that was just shown may lag behind.
 */
package com.garsavio;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GarsavioHost;

public class HostTest {
	static JFrame initial;
	AgentConnection agent;

	/**
	 * Named components sit in the menu bar, the glass pane, a palette-layer panel and the content
	 * pane. childrenOfAFrame expects their names in the order only, bar, glass, ok, south.
	 */
	public static class TestFrame extends JFrame {
		JButton okButton = named(new JButton("OK"), "ok");

		TestFrame() {
			setJMenuBar(named(new JMenuBar(), "bar"));
			JPanel glass = (JPanel) getGlassPane();
			glass.add(named(new JLabel("g"), "glass"));
			glass.setVisible(true);
			JPanel single = new JPanel();
			single.add(named(new JLabel("only"), "only"));
			getLayeredPane().add(single, JLayeredPane.PALETTE_LAYER);
			getContentPane().add(okButton, BorderLayout.NORTH);
			getContentPane().add(named(new JLabel("south"), "south"), BorderLayout.SOUTH);
		}
	}

	static <T extends Component> T named(T comp, String name) {
		comp.setName(name);
		return comp;
	}

	/**
	 * The window is sized and shown on the event dispatch thread, and the caller waits until that
	 * has happened.
	 */
	static <T extends Window> T show(final T window) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window.setSize(300, 200);
				window.setVisible(true);
			}
		});
		return window;
	}

	@BeforeClass
	public static void attach() throws Exception {
		initial = show(new JFrame("initial"));
		GarsavioHost.attach();
	}

	@Before
	public void connect() throws Exception {
		// A new connection per test restarts the object numbering, so the expected @1 and @2 hold
		// in any test order.
		agent = new AgentConnection();
	}

	String ask(String line) throws Exception {
		return agent.ask(line);
	}

	/** Asks until the answer starts with prefix, for at most 10 seconds. */
	String await(String line, String prefix) throws Exception {
		String answer = ask(line);
		for (int i = 0; i < 100 && !answer.startsWith(prefix); i++) {
			Thread.sleep(100);
			answer = ask(line);
		}
		return answer;
	}

	String findWindow(Window window) throws Exception {
		// This asks function 8 to call GetWindow on the owner @0 with the window's handle as an
		// Integer. An "ok\t@" answer means a window object came back.
		return await("8\t@0\tsGetWindow\ti" + GarsavioAutomation.getHandle(window), "ok\t@");
	}

	@Test
	public void windowsAreFoundByHandle() throws Exception {
		assertEquals(ProcessHandle.current().pid(), GarsavioAutomation.getProcessId());
		assertTrue(GarsavioAutomation.getHandle(initial) != 0);
		assertEquals("ok\t@1", findWindow(initial));
		assertEquals("ok\tsinitial", ask("8\t@1\tsgetTitle"));

		JFrame later = show(new JFrame("later"));
		assertEquals("ok\t@2", findWindow(later));
		assertEquals("ok\tslater", ask("8\t@2\tsgetTitle"));
		// Handle 1 belongs to no window, so the answer is null ("n").
		assertEquals("ok\tn", ask("8\t@0\tsGetWindow\ti1"));
	}

	@Test
	public void appletRegistersItsFrame() throws Exception {
		Frame frame = new Frame("applet");
		frame.add(new Applet());
		show(frame);
		assertEquals("ok\t@1", await("8\t@0\tsGetApplet\ti" + GarsavioAutomation.getHandle(frame), "ok\t@"));
		assertEquals("ok\tsapplet", ask("8\t@1\tsgetTitle"));
	}

	@Test
	public void childrenOfAFrame() throws Exception {
		assertEquals("ok\t@1", findWindow(show(new TestFrame())));
		assertEquals("ok\t@2", ask("8\t@0\tsGetChildren\t@1"));
		// GetChildren returned a container as @2, and #ARRAYITEMS lists its elements as @
		// references. substring(4) strips "ok\ts" from each getName reply.
		String[] items = ask("8\t@2\ts#ARRAYITEMS").split("\t");
		ArrayList names = new ArrayList();
		for (int i = 1; i < items.length; i++)
			names.add(ask("8\t" + items[i] + "\tsgetName").substring(4));
		assertEquals(Arrays.asList("only", "bar", "glass", "ok", "south"), names);
	}

	@Test
	public void invokeAndMemberNameOnAFoundFrame() throws Exception {
		TestFrame frame = show(new TestFrame());
		assertEquals("ok\t@1", findWindow(frame));
		// On the wire "sa\tb\\c" decodes to a, tab, b, backslash, c. The frame title shows the
		// decoded text, and getTitle's reply is escaped the same way again.
		assertEquals("ok\tn", ask("8\t@1\tssetTitle\tsa\\tb\\\\c"));
		assertEquals("a\tb\\c", frame.getTitle());
		assertEquals("ok\tsa\\tb\\\\c", ask("8\t@1\tsgetTitle"));
		// Function 15 reads the okButton field of frame @1, returning the button as @2.
		// #CLAZZMEMBERNAME then finds that the frame holds it in "okButton".
		assertEquals("ok\t@2", ask("15\t@1\tsokButton"));
		assertEquals("ok\tsokButton", ask("8\t@2\ts#CLAZZMEMBERNAME\t@1"));
	}
}
