/*
 * Looks up methods, fields and constructors reflectively and marks each result accessible before
 * returning it. Lookups by class name load and initialize the class through GetClassLoader, which
 * caches the first non-null context class loader among the threads of the caller's thread group;
 * GetConstructor uses plain Class.forName instead. SetAccessible writes at the offset of the Field
 * given to SetOverrideField, so that call must come before any lookup. Depending on the method, a
 * failure is printed and answered with null, answered with null silently, or thrown as
 * NoSuchMethodException or NoSuchFieldException.
 */
package com.garsavio;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.misc.Unsafe;

public class ReflectionAccessor {
	/**
	 * Once set it is never searched for again.
	 */
	private static ClassLoader classLoader=null;
	private static Field override;
	
	public static void SetOverrideField(Field overrideField) {
		override=overrideField;
	}
	
	/**
	 * Public methods only, inherited ones included; a missing method yields null silently, while
	 * the other caught errors are printed.
	 */
	public static Method GetMethod(String className, String methodName,
			Class[] parameters) {
		Method result = null;
		try {
			Class clazz = Class.forName(className, true, GetClassLoader());
			result = clazz.getMethod(methodName, parameters);
			SetAccessible(result);
		} catch (NoSuchMethodException e) {
			result = null;
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Like GetMethod, but none of the four caught errors is printed.
	 */
	public static Method GetMethodSilent(String className, String methodName,
			Class[] parameters) {
		Method result = null;
		try {
			Class clazz = Class.forName(className, true, GetClassLoader());
			result = clazz.getMethod(methodName, parameters);
			SetAccessible(result);
		} catch (NoSuchMethodException| ClassNotFoundException | SecurityException | IllegalArgumentException e) {
		}
		return result;
	}
	
	/**
	 * getMethods returns methods in no particular order, so an index is only meaningful for a
	 * known class; an index out of range throws to the caller.
	 */
	public static Method GetMethod(String className, int index) {
		Method result = null;
		try {
			Class clazz = Class.forName(className, true, GetClassLoader());
			result = clazz.getMethods()[index];
			SetAccessible(result);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * A missing method is thrown to the caller rather than turned into null.
	 */
	public static Method GetMethod(Class clazz, String methodName,
			Class[] parameters) throws NoSuchMethodException {
		Method result = null;
		try {
			result = clazz.getMethod(methodName, parameters);
			SetAccessible(result);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Finds methods declared by clazz itself, private ones included, but none inherited.
	 */
	public static Method GetDeclaredMethod(Class clazz, String methodName,
			Class[] parameters) throws NoSuchMethodException {
		Method result = null;
		try {
			result = clazz.getDeclaredMethod(methodName, parameters);
			SetAccessible(result);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static Method[] GetDeclaredMethods(Class clazz) {
		Method[] result = null;
		try {
			result = clazz.getDeclaredMethods();
			for (int i = 0; i < result.length; i++) {
				SetAccessible(result[i]);
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static Field GetField(Class clazz, String fieldName)
			throws NoSuchFieldException {
		Field result = null;
		try {
			result = clazz.getField(fieldName);
			SetAccessible(result);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static Field GetDeclaredField(Class clazz, String fieldName)
			throws NoSuchFieldException {
		Field result = null;
		try {
			result = clazz.getDeclaredField(fieldName);
			SetAccessible(result);
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static Field[] GetDeclaredFields(Class clazz) {
		Field[] result = null;
		try {
			result = clazz.getDeclaredFields();
			for (int i = 0; i < result.length; i++) {
				SetAccessible(result[i]);
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Loads through Class.forName with the caller's loader, not GetClassLoader; an out-of-range
	 * index throws.
	 */
	public static Constructor GetConstructor(String className, int index) {
		Constructor result = null;
		try {
			Class clazz = Class.forName(className);
			result = clazz.getConstructors()[index];
			SetAccessible(result);
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return result;
	}


	/**
	 * Reads Unsafe's singleton from its private theUnsafe field and writes true at the override
	 * field's offset inside the object. setAccessible is called only when Unsafe cannot be loaded;
	 * the other listed exceptions are swallowed, leaving the object unchanged.
	 */
	private static void SetAccessible(AccessibleObject accessibleObject)
	{
		try {
			try {
				// set the override flag directly via Unsafe; fall back to setAccessible if Unsafe is missing
				Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
				theUnsafe.setAccessible(true);
				Unsafe u = (Unsafe) theUnsafe.get(null);
				u.putBoolean(accessibleObject, u.objectFieldOffset(override), true);
			}
			catch(NoClassDefFoundError ex) {
				accessibleObject.setAccessible(true);
			}
		} catch (NoSuchFieldException e) {
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} 
	}


	/**
	 * Returns null when no thread in the group has a context loader; that result is not cached, so
	 * the search repeats on the next call, and Class.forName with a null loader uses the bootstrap
	 * loader.
	 */
	public static ClassLoader GetClassLoader() 
	{
		if(classLoader!=null)
		{
			return classLoader;
		}

		// use the first context class loader found among the threads of this thread group
		ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
		Thread[] threads = new Thread[myGroup.activeCount()+1];
		// Thread enumerate also includes threads of subgroups, so the first loader found may come
		// from one of them.
		int threadCount = myGroup.enumerate(threads);

		for(int i = 0;i<threadCount;i++)
		{
			ClassLoader loader = threads[i].getContextClassLoader ();
			if(loader!=null)
			{
				classLoader=loader;
				break;
			}
		}

		return classLoader;
	}

}
