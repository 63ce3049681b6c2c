/*
 * Works out how much the primary screen is scaled on each axis and applies those factors to
 * rectangles. Each axis is worked out once, on first use. It tries the JavaFX Screen API, reached
 * by reflection through ReflectionAccessor, then the ratio of the AWT display mode to the toolkit
 * screen size, and then falls back to 1.0. The result is kept in a static field, where zero means
 * "not yet computed". Scale changes the given rectangle in place using both cached factors.
 */
package com.garsavio;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *  This class is used to get the current scale of the primary screen.
 */
public class OutputScale {
	/**
	 * Zero marks the X factor as unresolved, so the next GetScaleX call runs the lookup chain
	 * again.
	 */
	private static double scaleX = 0;
	private static double scaleY = 0;
	
	/**
	 * Changes and returns the same Rectangle; a null argument throws NullPointerException. Each
	 * product is truncated toward zero by the int cast, so x=15 with scale 1.5 becomes 22.
	 */
	public static Rectangle Scale(Rectangle r) {
		double scaleX = GetScaleX();
		double scaleY = GetScaleY();
		
		r.x = (int) (r.x * scaleX);
		r.width = (int) (r.width * scaleX);
		r.y = (int) (r.y * scaleY);
		r.height = (int) (r.height * scaleY);
		
		return r;
	}
	
	public static double GetScaleX() {
		// A lookup that returns 0 hands over to the next source, so only a non-zero factor is
		// kept.
		if (scaleX == 0) {
			scaleX = GetFXScaleX();
			if (scaleX == 0) {
				scaleX = GetAWTScaleX();
				if (scaleX == 0) {
					scaleX = 1.0;
				}
			}
		}
		
		return scaleX;
	}
	
	private static double GetFXScaleX() {
		try {

			// A null result means the JavaFX Screen class or method could not be found, and 0
			// sends GetScaleX to the AWT fallback.
			Method getPrimary = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getPrimary", new Class[] {});
			if (getPrimary == null) {
				return 0;
			}
			Object primaryScreen = getPrimary.invoke(null, new Object[] {});
			
			Method getOutputScaleX = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getOutputScaleX", new Class[] {});
			// getPrimary can return null, and then the method falls through to return 0.
			if (getOutputScaleX != null && primaryScreen != null) {
				Object outputScaleObj = getOutputScaleX.invoke(primaryScreen);
				return ((Number) outputScaleObj).doubleValue();
			}
		} catch (IllegalAccessException e1) {
		} catch (IllegalArgumentException e1) {
		} catch (InvocationTargetException e1) {
		} catch (ExceptionInInitializerError e1) {
		} catch (NoClassDefFoundError e1) {
		}
		
		return 0;
	}
	
	private static double GetAWTScaleX() {
		try {
			DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			
			// The int width is divided as a double, so a 2880-pixel mode over a 1440-wide toolkit
			// size gives 2.0.
			return (mode.getWidth() / dim.getWidth());
		} catch (NoSuchMethodError e) {
		}
		
		// Reached only when NoSuchMethodError is caught.
		return 1.0;
	}
	
	public static double GetScaleY(){
		if (scaleY == 0) {
			scaleY = GetFXScaleY();
			if (scaleY == 0) {
				scaleY = GetAWTScaleY();
				if (scaleY == 0) {
					scaleY = 1.0;
				}
			}
		}
		
		return scaleY;
	}
	
	private static double GetFXScaleY() {
		try {
			
			Method getPrimary = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getPrimary", new Class[] {});
			if (getPrimary == null) {
				return 0;
			}
			Object primaryScreen = getPrimary.invoke(null, new Object[] {});
			
			Method getOutputScaleY = ReflectionAccessor.GetMethodSilent("javafx.stage.Screen", "getOutputScaleY", new Class[] {});
			if (getOutputScaleY != null && primaryScreen != null) {
				Object outputScaleObj = getOutputScaleY.invoke(primaryScreen);
				return ((Number) outputScaleObj).doubleValue();
			}
		} catch (IllegalAccessException e1) {
		} catch (IllegalArgumentException e1) {
		} catch (InvocationTargetException e1) {
		} catch (ExceptionInInitializerError e1) {
		} catch (NoClassDefFoundError e1) {
		}
		
		return 0;
	}
	
	private static double GetAWTScaleY() {
		try {
			DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			
			return (mode.getHeight() / dim.getHeight());
		} catch (NoSuchMethodError e) {
		}
		
		return 1.0;
	}
}
