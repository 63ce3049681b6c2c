/*
 * Looks up methods, fields and constructors by reflection and forces each result to be accessible
 * before returning it. Classes named by string are mostly loaded through a context class loader
 * taken from a thread in the current thread group, and that loader is cached. Most lookup failures
 * print a stack trace and return null. GetMethodSilent prints nothing, so callers can treat null
 * as "not available". SetAccessible writes the AccessibleObject override flag directly through
 * Unsafe, and calls setAccessible instead when the Unsafe class is missing.
 */
package com.garsavio;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.misc.Unsafe;

public class ReflectionAccessor {

    /**
     * Set by the first GetClassLoader call that finds a non-null context loader; while it is null,
     * every call searches the threads again.
     */
    private static ClassLoader classLoader = null;
    
    public static Method GetMethod(String className, String methodName, Class[] parameters) {
	Method result = null;
	try {
	    // Passing true runs the class's static initializers. A missing method returns null without
	    // output, while a missing class prints a trace.
	    Class clazz = Class.forName(className, true, GetClassLoader());
	    result = clazz.getMethod(methodName, parameters);
	    SetAccessible(result);
	} catch (NoSuchMethodException ex) {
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
     * Behaves like GetMethod with the same arguments but prints nothing on any caught failure.
     */
    public static Method GetMethodSilent(String className, String methodName, Class[] parameters) {
	Method result = null;
	try {
	    Class clazz = Class.forName(className, true, GetClassLoader());
	    result = clazz.getMethod(methodName, parameters);
	    SetAccessible(result);
	} catch (NoSuchMethodException ex) {
	} catch (ClassNotFoundException ex) {
	    // ignore
	} catch (SecurityException ex) {
	    // ignore
	} catch (IllegalArgumentException ex) {
	    // ignore
	}

	return result;
    }

    public static Method GetMethod(String className, int index) {
	Method result = null;
	try {
	    Class clazz = Class.forName(className, true, GetClassLoader());
	    // Class.getMethods returns methods in no guaranteed order, and an index outside the array
	    // throws ArrayIndexOutOfBoundsException, which is not caught.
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
     * Only public members, inherited ones included, are found, and NoSuchMethodException goes to
     * the caller.
     */
    public static Method GetMethod(Class clazz, String methodName, Class[] parameters) throws NoSuchMethodException {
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
    
    public static Method GetDeclaredMethod(Class clazz, String methodName, Class[] parameters) throws NoSuchMethodException {
	Method result = null;
	try {
	    // Finds a method of any access level but only one declared on this class itself, not
	    // inherited.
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
	    for (int i = 0; i < result.length; i++)
		SetAccessible(result[i]);	    
	} catch (SecurityException ex) {
	    ex.printStackTrace();
	} catch (IllegalArgumentException ex) {
	    ex.printStackTrace();
	}

	return result;
    }

    public static Field GetField(Class clazz, String fieldName) throws NoSuchFieldException {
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
    
    public static Field GetDeclaredField(Class clazz, String fieldName) throws NoSuchFieldException {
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
	    for (int i = 0; i < result.length; i++)
		SetAccessible(result[i]);	    
	} catch (SecurityException ex) {
	    ex.printStackTrace();
	} catch (IllegalArgumentException ex) {
	    ex.printStackTrace();
	}

	return result;
    }

    public static Constructor GetConstructor(String className, int index) {
	Constructor result = null;
	try {
	    // The one-argument forName uses this class's own loader, not the cached GetClassLoader
	    // result.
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

    private static void SetAccessible(AccessibleObject accessibleObject) {
	try {
	    Class<?> aoClazz = Class.forName("java.lang.reflect.AccessibleObject");
	    // If this field cannot be found, the exception is printed and the object is left
	    // unchanged.
	    Field overrideField = aoClazz.getDeclaredField("override");
	    
	    try {
	    	Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
	    	// theUnsafe is a private static field, so it must be opened before get(null) can read
	    	// it.
	    	theUnsafe.setAccessible(true);
	    	// now we can finally get the Unsafe object instance:
	    	Unsafe u = (Unsafe)theUnsafe.get(null);
	    	// Sets override to true at its raw memory offset, skipping the checks that
	    	// setAccessible performs.
	    	u.putBoolean(accessibleObject, u.objectFieldOffset(overrideField), true);
	    } catch(NoClassDefFoundError e) {
	    	// a missing Unsafe class is reported as NoClassDefFoundError
	    	accessibleObject.setAccessible(true);
	    }
	    
	} catch (ClassNotFoundException ex) {
	    ex.printStackTrace();
	} catch (NoSuchFieldException ex) {
	    ex.printStackTrace();
	} catch (SecurityException ex) {
	    ex.printStackTrace();
	} catch (IllegalArgumentException ex) {
	    ex.printStackTrace();
	} catch (IllegalAccessException ex) {
	    ex.printStackTrace();
	}
    }
    
    public static ClassLoader GetClassLoader() {
	if (classLoader != null) {
	    return classLoader;
	}
	
	ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
	// activeCount is only an estimate, so one extra slot is added. enumerate also includes threads
	// in subgroups and returns how many slots it filled.
	Thread[] threads = new Thread[myGroup.activeCount() + 1];
	int threadCount = myGroup.enumerate(threads);
	for (int i = 0; i < threadCount; i++) {
	    // Takes the first thread in enumeration order with a non-null context loader, which need
	    // not be the calling thread.
	    ClassLoader loader = threads[i].getContextClassLoader();
	    if (loader != null) {
		classLoader = loader;
		break;
	    }
	}
	return classLoader;
    }
 
}
