/*
 * Exercises SwtUiDispatch's SWT jobs against a real shell. Its Display lives on a daemon thread
 * that builds the widget tree, records where the text field sits on screen, releases the latch and
 * then keeps the event loop running. The test thread waits for that latch before calling
 * EnsureInit, so every widget exists by the time any test runs. The small data classes are
 * attached to widgets with setData; the name, member-name and item-id jobs read their fields and
 * getters.
 */
package com.garsavio;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SWT jobs on real SWT, with a Display running on its own thread. 002's test extends this
 * one, so it runs against 002's classes.
 */
public class SwtUiDispatchTest {
	/**
	 * These are written on the display thread before the latch opens and only read by tests
	 * afterwards.
	 */
	static Display display;
	static Shell shell;
	static Panel panel;
	static Label loose, hidden;
	static Text text;
	static Point textOnScreen;

	/**
	 * The okButton field lets "membername" report "okButton" for the button held by this panel.
	 */
	public static class Panel extends Composite {
		Button okButton;

		Panel(Composite parent) {
			super(parent, SWT.NONE);
			setLayout(new FillLayout());
			okButton = new Button(this, SWT.PUSH);
		}

		protected void checkSubclass() {
		}
	}

	/** What an application hands to its shell as "rx-window" data. */
	public static class AppWindow {
		/**
		 * The initializer runs when the shell's data is created on the display thread, after loose
		 * exists. title therefore holds loose, and loose's member name comes out as "title".
		 */
		Label title = loose;
	}

	/**
	 * The button's data is a Contribution whose action gives "action.definition", and loose's data
	 * is an Item giving "item.id". The "itemid" property reads these, and text, with neither, gets
	 * null.
	 */
	public static class Action {
		public String getActionDefinitionId() {
			return "action.definition";
		}
	}

	public static class Contribution {
		public Action getAction() {
			return new Action();
		}
	}

	public static class Item {
		public String getId() {
			return "item.id";
		}
	}

	@BeforeClass
	public static void runDisplay() throws Exception {
		final CountDownLatch ready = new CountDownLatch(1);
		// The thread that creates the Display becomes its UI thread, so all widgets must be made
		// in this run method.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				display = new Display();
				shell = new Shell(display);
				shell.setLayout(new FillLayout());
				panel = new Panel(shell);
				// The button carries both an rx-name and a CSS id, and "name" answers "ok". loose
				// has only a CSS id, so its name falls back to "css-loose".
				panel.okButton.setData("rx-name", "ok");
				panel.okButton.setData("org.eclipse.e4.ui.css.id", "css-ok");
				panel.okButton.setData(new Contribution());
				// The button is disabled so that "enabled" is false for it and true for loose.
				panel.okButton.setEnabled(false);
				loose = new Label(panel, SWT.NONE);
				loose.setData("org.eclipse.e4.ui.css.id", "css-loose");
				loose.setData(new Item());
				shell.setData("rx-window", new AppWindow());
				text = new Text(panel, SWT.BORDER);
				hidden = new Label(panel, SWT.NONE);
				hidden.setVisible(false);
				shell.setBounds(30, 40, 300, 200);
				shell.open();
				// forceFocus makes "hasfocus" true for text. textOnScreen is taken after open, and
				// the "rect" test compares it with the first two values.
				text.forceFocus();
				textOnScreen = text.toDisplay(0, 0);
				// The latch is released before the loop because the loop only ends when the
				// display is disposed.
				ready.countDown();
				while (!display.isDisposed()) {
					if (!display.readAndDispatch())
						display.sleep();
				}
			}
		});
		// As a daemon the UI thread does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		ready.await();
		SwtUiDispatch.EnsureInit();
	}

	static Object[] call(int funcId, Object... args) {
		SwtUiDispatch dispatch = new SwtUiDispatch(funcId, args);
		dispatch.safeInvoke();
		assertNull(dispatch.ResultException);
		return dispatch.Result;
	}

	static Object property(int funcId, Object widget, String name) {
		return call(funcId, widget, name)[0];
	}

	@Test
	public void windowByHandle() {
		// Function 202 maps the shell's native handle back to the Shell, followed by its class
		// names.
		Object[] window = call(202, shell.handle);
		assertSame(shell, window[0]);
		assertEquals(Arrays.asList("org.eclipse.swt.widgets.Shell", "org.eclipse.swt.widgets.Decorations"),
				Arrays.asList(window).subList(1, 3));
		// GTK reads any other handle as a widget pointer
		assertArrayEquals(new Object[] { null }, call(202, 0L));
	}

	@Test
	public void children() {
		// The children come back as each widget followed by class names, so index 1 is the
		// button's class. The widgets are filtered out and compared in creation order. A leaf such
		// as loose gives null rather than an empty array.
		Object[] children = call(204, panel);
		assertEquals("org.eclipse.swt.widgets.Button", children[1]);
		ArrayList widgets = new ArrayList();
		for (Object entry : children)
			if (!(entry instanceof String))
				widgets.add(entry);
		assertEquals(Arrays.asList(panel.okButton, loose, text, hidden), widgets);
		assertNull(call(204, loose));
	}

	@Test
	public void properties() {
		assertEquals("ok", property(205, panel.okButton, "name"));
		assertEquals("css-loose", property(205, loose, "name"));
		assertNull(property(205, text, "name"));
		// "membername" is the name of the field holding the widget: okButton in Panel, title in
		// the AppWindow stored as the shell's "rx-window" data; text is held by no field.
		assertEquals("okButton", property(205, panel.okButton, "membername"));
		assertEquals("title", property(205, loose, "membername"));
		assertNull(property(205, text, "membername"));
		assertEquals("action.definition", property(205, panel.okButton, "itemid"));
		assertEquals("item.id", property(205, loose, "itemid"));
		assertNull(property(205, text, "itemid"));
	}

	@Test
	public void specialProperties() {
		// Function 207 reads the special properties, each answered as a Boolean or Integer in the
		// first value.
		assertEquals(false, property(207, panel.okButton, "enabled"));
		assertEquals(true, property(207, loose, "enabled"));
		assertEquals(true, property(207, text, "hasfocus"));
		assertEquals(false, property(207, loose, "hasfocus"));
		assertEquals(true, property(207, loose, "valid"));
		assertEquals(true, property(207, text, "visible"));
		assertEquals(false, property(207, hidden, "visible"));
		Object[] rect = call(207, text, "rect");
		assertEquals(Arrays.asList(textOnScreen.x, textOnScreen.y), Arrays.asList(rect).subList(0, 2));
		assertTrue((Integer) rect[2] > 0 && (Integer) rect[3] > 0);
		// The handle is expected as an int, so the shell's handle is narrowed to int for the
		// comparison.
		assertEquals((int) shell.handle, property(207, shell, "handle"));
	}
}
