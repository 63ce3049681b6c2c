/*
 * Reflection helpers that find methods and fields, map wrapper classes to primitives, and find the
 * name of the field that holds a given object. findClassMethod is the only user of the shared
 * static cache: it searches a class hierarchy in three stages, makes the result accessible and
 * stores it under a key from getCacheKey. The member-name helpers compare field values by
 * identity, either across an AWT container's parent chain or across one object's class hierarchy.
 */
package com.garsavio;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Util
{
    /**
     * Raw static map from getCacheKey strings to Method objects, written by findClassMethod and
     * shared by all callers.
     */
    static HashMap cache = new HashMap();

    /**
     * Search order is getMethod, which covers public methods including inherited ones, then
     * getDeclaredMethod on each class from the object's class up to Object, then the first
     * declared method with the same name and parameter count. A SecurityException from getMethod
     * yields null, not an exception. args must be non-null because args.length is read.
     */
    public static Method findClassMethod(Object obj, String name, Class[] args) throws NoSuchMethodException
    {
        Class clz = obj.getClass();
        Method me = null;
        Class cur;

        String cacheKey = getCacheKey(name, clz, args);
        if (cache.containsKey(cacheKey))
        {
            me = (Method)cache.get(cacheKey);
            if (me.getClass().equals(clz))
                return me;

            me = null;
        }

        try
        {
            me = clz.getMethod(name, args);
        }
        catch (NoSuchMethodException ex)
        {
            // look for non-public methods with matching signature up the class hierarchy
            cur = clz;
            // Ends once some class declares the method or getSuperclass returns null above Object.
            while (me == null && cur != null)
            {
                try
                {
                    me = cur.getDeclaredMethod(name, args);
                }
                catch (NoSuchMethodException notFound)
                {
                    me = null;
                }

                cur = cur.getSuperclass();
            }

            // fall back to matching by name and parameter count only
            if (me == null)
            {
                cur = clz;
                while (me == null && cur != null)
                {
                    Method[] allMe = cur.getDeclaredMethods();
                    for (int i=0;i<allMe.length;i++)
                    {
                        Method cand = allMe[i];
                        // Only name and arity are compared, so a lookup of "setValue" with
                        // {Integer.class} can match a declared setValue(int). The first hit in
                        // getDeclaredMethods order is taken, and the reflection API leaves that
                        // order unspecified.
                        if (cand.getName().equals(name) && cand.getParameterTypes().length == args.length)
                        {
                            me = cand;
                            break;
                        }
                    }
                    cur = cur.getSuperclass();
                }
            }
        }
        catch (SecurityException securityEx)
        {
            return null;
        }

        if (me == null)
            throw new NoSuchMethodException("Method '" + name +"' not found.");

        // Lets callers invoke non-public methods found by the declared-method searches.
        if (!(me.isAccessible()))
            me.setAccessible(true);

        cache.put(cacheKey,me);

        return me;
    }

    /**
     * Parts are joined with no separator, so name "run", class java.lang.Thread and no args give
     * "runjava.lang.Thread".
     */
    static String getCacheKey(String name,Class clz,Class[] args)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append(clz.getName());
        for (int i=0;i<args.length;i++)
        {
            buf.append(args[i].getName());
        }
        return buf.toString();
    }

    /**
     * Recurses through superclasses, and the nearest declaration wins. If no class declares the
     * field, the exception thrown is the one from the last class searched.
     */
    public static Field getClassField(Class clazz, String fieldName) throws NoSuchFieldException
    {
        try
        {
            return clazz.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e)
        {
            Class superClass = clazz.getSuperclass();

            if (superClass == null)
            {
                throw e;
            }
            else
            {
                return getClassField(superClass, fieldName);
            }
        }
    }

    /**
     * Matches by class name, and only Integer, Boolean, Long, Float and Double are mapped. Short,
     * Byte, Character and all other classes come back unchanged.
     */
    public static Class mapBoxType(Class type)
    {
        if (type.getName().equals("java.lang.Integer"))
            return int.class;

        if (type.getName().equals("java.lang.Boolean"))
            return boolean.class;

        if (type.getName().equals("java.lang.Long"))
            return long.class;

        if (type.getName().equals("java.lang.Float"))
            return float.class;

        if (type.getName().equals("java.lang.Double"))
            return double.class;

        return type;
    }

    /**
     * Each ancestor container is checked only for fields its own class declares, not inherited
     * ones, and the first field whose value is comp itself gives the name. Returns null for a
     * non-Component or when no ancestor holds comp.
     */
    public static String GetMemberName(Object comp)
    {
        if (!(comp instanceof Component))
            return null;

        Container cont = ((Component)comp).getParent();
        while (cont != null)
        {
            try
            {
                Field[] fields = cont.getClass().getDeclaredFields();
                for (int i = 0; i < fields.length;i++)
                {
                    Field f = fields[i];
                    if (!f.isAccessible())
                        f.setAccessible(true);

                    if (f.get(cont) == comp)
                        return f.getName();
                }
            }
            catch(Throwable ex)
            {
            }
            // Any reflection error in one container is swallowed, and the search goes on to the
            // next parent.
            cont = cont.getParent();
        }
        return null;
    }

    /**
     * Searches the container object's classes from the subclass upward, so a subclass field that
     * holds member is reported before a superclass field.
     */
    public static String GetClassMemberName(Object container, Object member)
    {
        Class clz = container.getClass();

        while (clz != null)
        {
            try
            {
                Field[] fields = clz.getDeclaredFields();
                for (int i = 0; i < fields.length;i++)
                {
                    Field f = fields[i];
                    if (!f.isAccessible())
                        f.setAccessible(true);

                    if (f.get(container) == member)
                        return f.getName();
                }
            }
            catch(Throwable t)
            {
            }
            clz = clz.getSuperclass();
        }
        return null;
    }

    /**
     * For a String the chain is String, then Object, so count is 2 and the result is {o,
     * "java.lang.String", "java.lang.Object"}.
     */
    public static Object[] GetTypeInfo(Object o)
    {
        int count = 0;
        Class cls;

        cls = o.getClass();
        while (cls != null)
        {
            count++;
            cls = cls.getSuperclass();
        }

        // first entry is the object itself, followed by its class hierarchy names
        Object[] result = new Object[count+1];
        result[0] = o;
        // Restarts at 1 so the class names fill the slots after the object at index 0.
        count = 1;

        cls = o.getClass();
        while (cls != null)
        {
            result[count++] = cls.getName();
            cls = cls.getSuperclass();
        }

        return result;
    }

    /**
     * Only fields declared by the container's own class are scanned, and a field named lastActive
     * is skipped even if it refers to ctrl. Any exception returns null, the same result as no
     * match.
     */
    public static String ScanFields(Object container, Object ctrl)
    {
        try
        {
            Field[] fields = container.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length;i++)
            {
                Field f = fields[i];
                if (!f.isAccessible())
                    f.setAccessible(true);

                if (f.get(container) == ctrl && !f.getName().equals("lastActive"))
                    return f.getName();
            }
        }
        catch (Throwable ex)
        {
            return null;
        }
        return null;
    }
}
