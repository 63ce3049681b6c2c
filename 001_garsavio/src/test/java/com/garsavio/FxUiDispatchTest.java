/*
 * Exercises FxUiDispatch's JavaFX jobs against one live stage that showStage builds once for the
 * whole class. showStage starts the toolkit, builds the scene on the FX thread through onFx, and
 * waits for the WebView page to load. It then reads, again on the FX thread, the DOM elements that
 * the web tests compare by identity. The static fields hold those nodes for every test. Each test
 * goes through call, which runs one dispatch, turns a reported failure into an assertion error and
 * returns Result.
 */
package com.garsavio;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Worker;
import javafx.geometry.BoundingBox;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.converter.IntegerStringConverter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The JavaFX jobs on real JavaFX. 002's test extends this one, so it runs against 002's classes.
 */
public class FxUiDispatchTest {
	static Pane root;
	static javafx.scene.shape.Rectangle shown, partly, clippedAway, hidden;
	static Button button;
	static WebView web;
	static Document page;
	static Element div, bold;

	/**
	 * The FutureTask makes the caller block until the FX thread has run the task. get rethrows a
	 * failure of the task as an ExecutionException and gives up after 30 seconds rather than
	 * hanging the run.
	 */
	static void onFx(Runnable task) throws Exception {
		FutureTask<Void> future = new FutureTask<Void>(task, null);
		Platform.runLater(future);
		future.get(30, TimeUnit.SECONDS);
	}

	@BeforeClass
	public static void showStage() throws Exception {
		// The load-state listener counts this down when the page reaches SUCCEEDED. The await on
		// the test thread then waits for it, never the FX thread, which has to stay free to do the
		// loading.
		final CountDownLatch loaded = new CountDownLatch(1);
		// The empty runnable only starts the toolkit; all scene building happens in the onFx call
		// below.
		Platform.startup(new Runnable() {
			public void run() {
			}
		});
		onFx(new Runnable() {
			public void run() {
				shown = new javafx.scene.shape.Rectangle(10, 20, 100, 30);
				// The node is 100 wide but clipped to 50. boundsAndValidity therefore expects
				// 10,20,50,30 for "rect" and the full 100 width for "layoutrect".
				shown.setClip(new javafx.scene.shape.Rectangle(10, 20, 50, 30));
				// a group clipped to 100x100 at (200, 0)
				partly = new javafx.scene.shape.Rectangle(50, 50, 100, 100);
				// partly spans x 50..150 and so crosses the group's 100-wide clip. clippedAway
				// starts at 150,150, wholly beyond the clip, which gives the visibility test one
				// node of each kind.
				clippedAway = new javafx.scene.shape.Rectangle(150, 150, 20, 20);
				Group clipping = new Group(partly, clippedAway);
				clipping.setClip(new javafx.scene.shape.Rectangle(0, 0, 100, 100));
				clipping.setLayoutX(200);
				hidden = new javafx.scene.shape.Rectangle(10, 100, 10, 10);
				hidden.setVisible(false);
				button = new Button("b");
				button.relocate(10, 150);
				web = new WebView();
				web.relocate(0, 300);
				web.setPrefSize(300, 200);
				// The listener is added before loadContent so the SUCCEEDED transition cannot be
				// missed.
				web.getEngine().getLoadWorker().stateProperty().addListener((value, old, state) -> {
					if (state == Worker.State.SUCCEEDED)
						loaded.countDown();
				});
				// The div has attributes in the order id, class, style and one element child, b.
				// webElements expects exactly that order, and "helloworld" as its text.
				web.getEngine().loadContent("<html><body><div id='a' class='c' style='color: rgb(255, 0, 0)'>"
						+ "hello <b>bold</b> world</div></body></html>");
				root = new Pane(shown, clipping, hidden, button, web);
				Stage stage = new Stage();
				stage.setScene(new Scene(root, 400, 500));
				stage.show();
			}
		});
		assertTrue(loaded.await(60, TimeUnit.SECONDS));
		// The DOM of a WebEngine is read on the FX thread, so the lookups go through onFx too.
		onFx(new Runnable() {
			public void run() {
				page = web.getEngine().getDocument();
				div = page.getElementById("a");
				bold = (Element) div.getElementsByTagName("b").item(0);
			}
		});
	}

	/**
	 * Each call builds a new dispatch from a function id and its arguments. A non-null
	 * ResultException fails the test here, so tests only see successful Results.
	 */
	static Object[] call(int funcId, Object... args) {
		FxUiDispatch dispatch = new FxUiDispatch(funcId, args);
		dispatch.safeInvoke();
		assertNull(dispatch.ResultException);
		return dispatch.Result;
	}

	static Object property(Object node, String name) {
		// Function 107 takes a node and a property name; property keeps only the first returned
		// value.
		return call(107, node, name)[0];
	}

	@Test
	public void children() {
		// For the Pane, the result is expected to hold the first child followed by its class names
		// up to java.lang.Object (five entries), then the second child at index 5. A leaf node
		// gives an empty array.
		Object[] children = call(104, root);
		assertEquals(Arrays.asList(shown, "javafx.scene.shape.Rectangle", "javafx.scene.shape.Shape", "javafx.scene.Node",
				"java.lang.Object"), Arrays.asList(children).subList(0, 5));
		assertSame(root.getChildren().get(1), children[5]);
		assertEquals(0, call(104, shown).length);
	}

	@Test
	public void boundsAndValidity() {
		// the first bounds request of this JVM (this test runs first)
		assertEquals(new Rectangle(1, 2, 3, 4), property(new BoundingBox(1.9, 2, 3, 4), "boundsrect"));
		// A live node is valid, and a null target answers false rather than failing.
		assertEquals(Boolean.TRUE, property(shown, "valid"));
		assertEquals(Boolean.FALSE, property(null, "valid"));
		// the bounds take in the clip, the layout bounds do not
		assertEquals(new Rectangle(10, 20, 50, 30), property(shown, "rect"));
		// The layout rectangle ignores the clip, so the width stays 100.
		assertEquals(new Rectangle(10, 20, 100, 30), property(shown, "layoutrect"));
	}

	@Test
	public void visibility() {
		// "visible" returns two booleans. Expected pairs: shown true,true; partly true,false;
		// clippedAway and the invisible hidden false,false.
		assertArrayEquals(new Object[] { true, true }, call(107, shown, "visible"));
		assertArrayEquals(new Object[] { true, false }, call(107, partly, "visible"));
		assertArrayEquals(new Object[] { false, false }, call(107, clippedAway, "visible"));
		assertArrayEquals(new Object[] { false, false }, call(107, hidden, "visible"));
	}

	@Test
	public void styleCellsAndConverters() {
		// A target that is not a node answers null rather than an error.
		assertEquals("button", property(button, "styleclass"));
		assertNull(property("no node", "styleclass"));

		TableView<String[]> table = new TableView<String[]>();
		TableColumn<String[], String> column = new TableColumn<String[], String>();
		String[] item = { "cell" };
		// With no cell value factory both values are null. Once a factory reading item[0] is set,
		// both become "cell".
		assertArrayEquals(new Object[] { null, null }, call(107, column, "cellvaluecallback", table, item, column));
		column.setCellValueFactory(features -> new SimpleStringProperty(features.getValue()[0]));
		assertArrayEquals(new Object[] { "cell", "cell" }, call(107, column, "cellvaluecallback", table, item, column));

		// The converter's toString of 5 is expected as the text "5".
		assertEquals("5", call(107, new IntegerStringConverter(), "tostringconverter", 5)[0]);
	}

	@Test
	public void webElements() throws Exception {
		// Only element children are listed: the text nodes around the b are left out.
		assertArrayEquals(new Object[] { bold }, call(107, div, "webelementchildren"));
		assertArrayEquals(new Object[] { "id", "class", "style" }, call(107, div, "webelementattributes"));
		Object[] bounds = call(107, div, "webelementbounds", page);
		// x and y are 8. The width 284 matches the 300 px view less 8 px on each side; the height
		// only has to be positive.
		assertEquals(Arrays.asList(8, 8, 284), Arrays.asList(bounds).subList(0, 3));
		assertTrue((Integer) bounds[3] > 0);
		assertEquals("helloworld", property(div, "webelementtext"));
		assertEquals("rgb(255, 0, 0)", call(107, div, "webelementstyle", "color", page)[0]);

		// The document is built outside the WebEngine. Against it, bounds come back as four zeros
		// and the style as a single null instead of an error.
		Document other = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		assertArrayEquals(new Object[] { 0, 0, 0, 0 }, call(107, div, "webelementbounds", other));
		assertArrayEquals(new Object[] { null }, call(107, div, "webelementstyle", "color", other));
	}

	@Test
	public void references() {
		// A fresh object is the key. After two addref calls and one releaseref its count in
		// strongMap is 1, and the second release removes the key rather than leaving 0.
		Object element = new Object();
		call(107, element, "#addref");
		call(107, element, "#addref");
		call(107, element, "#releaseref");
		assertEquals(1, FxUiDispatch.strongMap.get(element));
		call(107, element, "#releaseref");
		assertFalse(FxUiDispatch.strongMap.containsKey(element));
	}

	@Test
	public void windowOfAnUnknownHandle() {
		// An unknown window handle answers a single null.
		assertArrayEquals(new Object[] { null }, call(102, 12345));
	}
}
