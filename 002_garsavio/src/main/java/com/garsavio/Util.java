package com.garsavio;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Util {
	/// Attempts to find method in type of object
	public static Method findClassMethod(Object obj, String name, Class[] args)
			throws NoSuchMethodException {
		Class clz = obj.getClass();
		Method me = null;
		String cacheKey = getCacheKey(name, clz, args);
		if (cache.containsKey(cacheKey)) {
			me = (Method) cache.get(cacheKey);
			// This compares the Method object's own class with the target class, so a cached entry
			// is never returned and the lookup always runs again.
			if (!me.getClass().equals(clz))
				me = null;
			else
				return me;
		}
		try {
			me = ReflectionAccessor.GetMethod(clz, name, args);
		} catch (NoSuchMethodException ex) {
			// go up the hierarchy with GetDeclaredMethod
			Class cur = clz;
			// Walks the superclasses with an exact signature match, to reach non-public methods
			// that getMethod cannot see.
			while (me == null && cur != null) {
				try {
					me = ReflectionAccessor.GetDeclaredMethod(cur, name,
							args);
				} catch (NoSuchMethodException ex2) {
					me = null;
				}
				cur = cur.getSuperclass();
			}
			// finally try again with GetDeclaredMethods
			if (me == null) {
				// need security manager permission because we go private
				// this might be an evil spot. We need it only if we want to
				// access members declared as private.
				cur = clz;
				while (me == null && cur != null) {
					Method[] allMe = ReflectionAccessor
							.GetDeclaredMethods(cur);
					for (int i = 0; i < allMe.length; i++) {
						Method cand = allMe[i];
						// Last resort matches only name and parameter count, so the first
						// same-named overload with that arity is taken regardless of parameter
						// types.
						if (cand.getName().equals(name)
								&& cand.getParameterTypes().length == args.length) {
							// take first element with same name
							me = cand;
							break;
						}
					}
					cur = cur.getSuperclass();
				}
			}
		} catch (SecurityException ex) {
			// Returns null instead of throwing when the security manager forbids the lookup.
			return null;
		}
		if (me == null)
			throw new NoSuchMethodException("Method '" + name + "' not found.");
		// Makes private and protected methods callable through reflection.
		if (!me.isAccessible())
			me.setAccessible(true);
		cache.put(cacheKey, me);
		return me;
	}

	static HashMap cache = new HashMap();

	static String getCacheKey(String name, Class clz, Class[] args) {
		StringBuffer buf = new StringBuffer();
		buf.append(name);
		buf.append(clz.getName());
		// args must not be null here; a null array throws NullPointerException. The pieces are
		// joined with no separator.
		for (int i = 0; i < args.length; i++)
			buf.append(args[i].getName());
		return buf.toString();
	}

	// returns a specified field of a class
	// this method returns the field with respect to an inheritance use
	// @param clazz class
	// @param fieldName objects's field name
	public static Field getClassField(Class clazz, String fieldName)
			throws NoSuchFieldException {
		try {
			// Recurses up the superclasses so inherited private fields are found; the first
			// declaring class nearest the given class wins.
			return ReflectionAccessor.GetDeclaredField(clazz, fieldName);
		} catch (NoSuchFieldException e) {
			Class superClass = clazz.getSuperclass();
			if (superClass == null)
				throw e;
			// try base-class
			return getClassField(superClass, fieldName);
		}
	}
	
	// boxing && unboxing
	public static Class mapBoxType(Class type) {
		if (type.getName().equals("java.lang.Integer"))
			return Integer.TYPE;
		if (type.getName().equals("java.lang.Boolean"))
			return Boolean.TYPE;
		if (type.getName().equals("java.lang.Long"))
			return Long.TYPE;
		if (type.getName().equals("java.lang.Float"))
			return Float.TYPE;
		if (type.getName().equals("java.lang.Double"))
			return Double.TYPE;
		return type;
	}

	// AWT/Swing: get member name, requires our object to be addressed by a field
	// in its container
	public static String GetMemberName(Object comp) {
		if (comp instanceof Component) {
			// walk up the parent containers
			Component subComp = (Component)comp;
			Container cont = subComp.getParent();
			while (cont != null) {
				// try to find field name in parent class that 
				// contains the control's object				
				try {
					Field[] fields = ReflectionAccessor.GetDeclaredFields(cont.getClass());
					for (int i=0; i<fields.length; i++) {
						Field f = fields[i];
						// Identity comparison, so only the field holding this exact instance
						// matches, not an equal copy. A field that can't be read is passed over.
						try {
							if (f.get(cont) == comp)
								return f.getName();
						} catch (Throwable ex) {
						}
					}
				} catch (Throwable ex) {
				}
				// try next outer container
				cont = cont.getParent();
			}
		}
		return null;
	}
	
	// get member name, requires our object to be addressed by a field
	// declared in the container's class or one of its superclasses
	public static String GetClassMemberName(Object container, Object member) {
		Class clz = container.getClass();
		while (clz != null) {
			// try to find field name in the class that 
			// contains the member object				
			try {
				Field[] fields = ReflectionAccessor.GetDeclaredFields(clz);
				for (int i=0; i<fields.length; i++) {
					Field f = fields[i];
					try {
						if (f.get(container) == member)
							return f.getName();
					} catch (Throwable ex) {
					}
				}
			} catch (Throwable ex) {
			}
			clz = clz.getSuperclass();
		}
		return null;		
	}
	
	/// Returns the object followed by the names of its class hierarchy
	public static Object[] GetTypeInfo(Object o) {
		// get length of class string
		int count = 0;
		for (Class cls = o.getClass(); cls != null; cls = cls.getSuperclass())
			count++;
		// One slot for the object plus one per class, e.g. a String gives 3: the string,
		// "java.lang.String", "java.lang.Object".
		Object[] result = new Object[count+1];
		result[0] = o;
		count = 1;
		for (Class cls = o.getClass(); cls != null; cls = cls.getSuperclass())
			result[count++] = cls.getName();
		return result;
	}
	
	/// Scans for ctrl by field value identity, returns name if found
	public static String ScanFields(Object container, Object ctrl) {
		try {
			// Only fields declared on the container's own class are checked, not inherited ones.
			Field[] fields = ReflectionAccessor.GetDeclaredFields(container.getClass());
			for (int i=0; i<fields.length; i++) {
				Field f = fields[i];
				// skip the "lastActive" field
				try {
					if (f.get(container) == ctrl && !f.getName().equals("lastActive")) {
						return f.getName();
					}
				} catch (Throwable ex) {
				}
			}
			return null;
		}
		catch (Throwable ex) {
			return null;
		}		
	}	
}
