package com.garsavio;

import static org.junit.Assert.*;

import java.awt.Rectangle;

import org.junit.Test;

public class OutputScaleTest {
	@Test
	public void withoutJavaFxTheAwtScaleApplies() {
		Rectangle r = new Rectangle(10, 20, 30, 40);
		// Scaled in place: the same object comes back.
		assertSame(r, OutputScale.Scale(r));
		// Xvfb's display mode is as large as the screen: a scale of 1
		assertEquals(new Rectangle(10, 20, 30, 40), r);
	}
}
