package com.garsavio;

import static org.junit.Assert.*;

import java.awt.Rectangle;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.junit.Test;

import stubs.GarsavioHost;

/** JavaFX at an output scale of 2: the scale is cached, so this runs in a JVM of its own. */
public class FxScaleTest {
	static javafx.scene.shape.Rectangle node;

	@Test
	public void rectIsScaledByTheOutputScale() throws Exception {
		// Set before Platform.startup, since the toolkit reads the scale when it starts.
		System.setProperty("glass.gtk.uiScale", "2");
		Platform.startup(new Runnable() {
			public void run() {
				node = new javafx.scene.shape.Rectangle(10, 20, 100, 30);
				Stage stage = new Stage();
				stage.setScene(new Scene(new Group(node), 200, 100));
				stage.show();
			}
		});
		GarsavioHost.attach();
		FxUiDispatch dispatch = new FxUiDispatch(107, new Object[] { node, "rect" });
		dispatch.safeInvoke();
		// 10, 20, 100, 30 doubled gives 20, 40, 200, 60.
		assertEquals(new Rectangle(20, 40, 200, 60), dispatch.Result[0]);
	}
}
