/*
 * Exercises the base UiDispatch jobs on plain Java objects, with no UI toolkit involved. Sample
 * and Base give reflection targets: an inherited private field and method, a public field, a
 * getter/setter pair, and a method taking mixed primitive types. Function 1 pings, 16 reports a
 * version, 8 invokes by name (names starting with # are special operations), 15 reads a field and
 * 14 lists members. An unknown id leaves Result null and puts the message in ResultException.
 */
package com.garsavio;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UiDispatchTest {
	/**
	 * Its private members can be reached only through reflection, from a Sample instance.
	 */
	static class Base {
		private String secret = "hidden";

		private String whisper() {
			return secret;
		}
	}

	public static class Sample extends Base {
		public int count = 3;
		String text = "t";

		public String getText() {
			return text;
		}

		public void setText(String t) {
			text = t;
		}

		/**
		 * Taking an int and a long forces invoke to match boxed Integer and Long arguments to
		 * primitive parameters.
		 */
		public long add(int a, long b) {
			return a + b;
		}

		public String describe(Object o) {
			return "is " + o;
		}
	}

	/**
	 * Holder is the object passed to #CLAZZMEMBERNAME, whose field "held" refers to the target.
	 */
	static class Holder {
		Object held;
	}

	static Object[] call(int funcId, Object... args) {
		UiDispatch dispatch = new UiDispatch(funcId, args);
		dispatch.safeInvoke();
		assertNull(dispatch.ResultException);
		return dispatch.Result;
	}

	@Test
	public void pingAndVersion() {
		assertArrayEquals(new Object[] { "Pong" }, call(1));
		assertArrayEquals(new Object[] { "8.2.0" }, call(16));
	}

	@Test
	public void invokeFindsMethodsByBoxedArgumentsAndAnswersNullWhenMissing() {
		Sample s = new Sample();
		// setText returns void, which comes back as a single null.
		assertArrayEquals(new Object[] { null }, call(8, s, "setText", "x"));
		assertArrayEquals(new Object[] { "x" }, call(8, s, "getText"));
		assertArrayEquals(new Object[] { 7L }, call(8, s, "add", 2, 5L));
		// no exact signature: found by name and parameter count
		assertArrayEquals(new Object[] { "is 4" }, call(8, s, "describe", 4));
		// private, declared in the superclass
		assertArrayEquals(new Object[] { "hidden" }, call(8, s, "whisper"));
		// A missing name and a wrong argument count both answer a single null rather than an
		// error.
		assertArrayEquals(new Object[] { null }, call(8, s, "missing"));
		assertArrayEquals(new Object[] { null }, call(8, s, "getText", 1));
	}

	@Test
	public void specials() {
		Sample s = new Sample();
		Holder h = new Holder();
		h.held = s;
		assertArrayEquals(new Object[] { Sample.class.getName() }, call(8, s, "#CLAZZ"));
		// The extra argument is the object to search; the answer is the name of its field that
		// holds s.
		assertArrayEquals(new Object[] { "held" }, call(8, s, "#CLAZZMEMBERNAME", h));
		// #LINEAGE gives the object itself, then its class names from the most derived up to
		// java.lang.Object.
		assertArrayEquals(new Object[] { s, Sample.class.getName(), Base.class.getName(), "java.lang.Object" },
				call(8, s, "#LINEAGE"));
		assertArrayEquals(new Object[] { "a", "b" }, call(8, new String[] { "a", "b" }, "#ARRAYITEMS"));
		assertArrayEquals(new Object[] { "a", "b" }, call(8, Arrays.asList("a", "b"), "#ARRAYITEMS"));
		assertArrayEquals(new Object[] { "b" }, call(8, new String[] { "a", "b" }, "#ARRAYITEM", 1));
		assertArrayEquals(new Object[] { "b" }, call(8, Arrays.asList("a", "b"), "#ARRAYITEM", 1));
		// An index past the end answers null instead of failing.
		assertArrayEquals(new Object[] { null }, call(8, new String[] { "a" }, "#ARRAYITEM", 5));
		// neither array nor list: an ordinary method call that fails
		assertArrayEquals(new Object[] { null }, call(8, s, "#ARRAYITEMS"));
	}

	@Test
	public void getFieldReadsInheritedPrivateFields() {
		assertArrayEquals(new Object[] { "hidden" }, call(15, new Sample(), "secret"));
		assertArrayEquals(new Object[] { null }, call(15, new Sample(), "nothing"));
	}

	@Test
	public void propertyAndMethodNames() {
		// Each entry has the form kind:name:types; with F for a field and its type and G for a
		// getter and its return type. S marks a setter and its parameter type, and M a method with
		// its return type first and then its parameters, as in "M:add:long,int,long;".
		String names = (String) call(14, new Sample())[0];
		assertTrue(names, names.contains("F:count:int;"));
		assertTrue(names, names.contains("F:secret:java.lang.String;"));
		assertTrue(names, names.contains("G:getText:java.lang.String;"));
		assertTrue(names, names.contains("S:setText:java.lang.String;"));
		assertTrue(names, names.contains("M:add:long,int,long;"));
		assertTrue(names, names.contains("G:hashCode:int;"));
		// private methods are left out
		assertFalse(names, names.contains("whisper"));
		// inherited from javax.swing, whose package this JVM does not open
		String buttonNames = (String) call(14, new javax.swing.JButton("b"))[0];
		assertTrue(buttonNames, buttonNames.contains("G:getText:java.lang.String;"));
		assertTrue(buttonNames, buttonNames.contains("F:model:javax.swing.ButtonModel;"));
		// a null target lists java.lang.Object
		String objectNames = (String) call(14, new Object[] { null })[0];
		assertTrue(objectNames, objectNames.contains("M:wait:void,long;"));
	}

	@Test
	public void unknownFunctionIsReported() {
		// 99 matches no function, so the message is checked directly instead of through call.
		UiDispatch dispatch = new UiDispatch(99, new Object[0]);
		dispatch.safeInvoke();
		assertNull(dispatch.Result);
		assertTrue(dispatch.ResultException.getMessage().contains("unknown function 99"));
	}
}
