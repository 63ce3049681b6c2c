/*
 * Carries one automation request, a function id plus an argument array, and answers the requests
 * shared by the plain, JavaFX-oriented and SWT callers. Each shared function has three ids, one
 * per family (1, 101 and 201 for ping), and dispatch treats all three alike. safeInvoke runs
 * unsafeInvoke on the calling thread, and unsafeInvoke calls dispatch. dispatch returns false for
 * ids it does not know, which lets subclasses that override it try this version first and add
 * their own ids. Outcomes go to the public Result array and to ResultException.
 */
package com.garsavio;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class UiDispatch {
    final static int FuncPing = 1;
    final static int FuncGetVersion = 16;

    final static int FuncFxPing = 101;
    final static int FuncFxGetVersion = 116;

    final static int FuncSwtPing = 201;
    final static int FuncSwtGetVersion = 216;

    final static int FuncInvoke = 8;
    final static int FuncGetPropertyAndMethodNames = 14;
    final static int FuncGetField = 15;

    final static int FuncFxInvoke = 108;
    final static int FuncGetFxField = 115;
    final static int FuncGetFxPropertyAndMethodNames = 114;

    final static int FuncSwtInvoke = 208;
    final static int FuncGetSwtField = 215;
    final static int FuncGetSwtPropertyAndMethodNames = 214;

    /**
     * The constructor sets these once, and unsafeInvoke reads them.
     */
    Object[] _args;
    int _funcId;

    /**
     * Result is always an Object array, with a single value wrapped as one element. Most failures
     * in the shared functions give {null} rather than an exception.
     */
    public Object[] Result;
    public Exception ResultException;

    protected UiDispatch(int funcId, Object[] args) {
        _args = args;
        _funcId = funcId;
    }

    // this method should be called in case no thread or dispatch magic
    // is needed (e.g. for getVersion)
    public void safeInvoke() {
        unsafeInvoke();
    }

    /**
     * Any id that dispatch, including an override, reports as unhandled becomes an Exception in
     * ResultException, and Result is left as it was.
     */
    protected void unsafeInvoke() {
        if (!dispatch(_funcId, _args)) {
            ResultException = new Exception("UiDispatch: unknown function "+_funcId);
        }
    }

    protected boolean dispatch(int funcId, Object[] args) {
        // handle common cases
        if (funcId == FuncSwtPing || funcId == FuncFxPing || funcId == FuncPing) {
            Result = new Object[] { "Pong" };
            return true;
        } else if (funcId == FuncSwtGetVersion || funcId == FuncFxGetVersion || funcId == FuncGetVersion) {
            Result = new Object[] { RxVersion.GetVersion() };
            return true;
        } else if (funcId == FuncInvoke || funcId == FuncFxInvoke
                || funcId == FuncSwtInvoke) {
            try {
                // args[0] is the target object and args[1] the method name. Any further elements
                // are the arguments of the call.
                Object comp = args[0];
                String funcName = (String)args[1];
                // special commands starting with #
                if (funcName.equals("#CLAZZ")) {
                    Result = new Object[] {comp.getClass().getName() } ;
                    return true;
                } else if (funcName.equals("#CLAZZMEMBERNAME")) {
                    Result = new Object[] { Util.GetClassMemberName(args[2], comp) };
                    return true;
                } else if (funcName.equals("#LINEAGE")) {
                    Result = Util.GetTypeInfo(comp);
                    return true;
                } else if (funcName.equals("#ARRAYITEMS")) {
                    // An array or a List is copied element by element into Result. Any other
                    // target falls through to the ordinary method lookup below, using the special
                    // name.
                    if (comp.getClass().isArray()) {
                        int len = Array.getLength(comp);
                        Result = new Object[len];
                        for (int i = 0 ; i < len; i++) {
                            Result[i] = Array.get(comp, i);
                        }
                        return true;
                    } else if (comp instanceof List) {
                        List list = (List)comp;
                        int len = list.size();
                        Result = new Object[len];
                        for (int i = 0; i < len; i++) {
                            Result[i] = list.get(i);
                        }
                        return true;
                    }
                } else if (funcName.equals("#ARRAYITEM")) {
                    // args[2] must be an Integer index. An index out of range throws, and the
                    // catch below answers with {null}.
                    if (comp.getClass().isArray()) {
                        int len = Array.getLength(comp);
                        Result = new Object[] {
                          Array.get(comp, ((Integer)args[2]).intValue())
                        };
                        return true;
                    } else if (comp instanceof List) {
                        List list = (List)comp;
                        Result = new Object[] {
                          list.get(((Integer)args[2]).intValue())
                        };
                        return true;
                    }
                }
                // end of specials
                if (funcName.equals("getDisabledIcon") ||
                	funcName.equals("getPredefineNSPGroupComboBox")) {
                     Result = new Object[] { null };
                     return true;
                }
                Method me = null;
                // invoke on argument
                int paramCount = args.length-2;
                if (paramCount == 0) {
                    me = Util.findClassMethod(comp, funcName, new Class[0]);
                   Result = new Object[] { me.invoke(comp, (Object[])null) };
                } else {
                  Class[] argClz = new Class[paramCount];
                  Object[] argVal = new Object[paramCount];
                  for (int k = 2; k < paramCount+2; k++) {
                      // mapping of arg-types is pretty simple. As all parameters are passed as objects,
                      // we use the "best" fitting primitive type if possible,
                      // otherwise object types are used			
                      argClz[k-2] = Util.mapBoxType(args[k].getClass());
                      argVal[k-2] = args[k];
                  }
                  me = Util.findClassMethod(comp, funcName, argClz);
                  Result = new Object[] { me.invoke(comp,argVal) };
                }	
            } catch (Exception ex) {
                // Any failure, whether a missing method, a bad cast, a null target or an exception
                // from the target, gives {null}, and ResultException stays unset.
                Result = new Object[] { null }; // nothing
            }
            return true;
        } else if (funcId == FuncGetField || funcId == FuncGetFxField
                || funcId == FuncGetSwtField) {
            // args are: object, field name
            try {
                Object comp = args[0];
                String fieldName = (String)args[1];
                // The field is looked up on comp's class, and setAccessible lets private fields be
                // read. Any failure, including a null target, returns {null}.
                Field f = Util.getClassField(comp.getClass(), fieldName);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Result = new Object[] { f.get(comp) };
            } catch (Exception ex) {
                // ignore
                Result = new Object[] { null }; // nothing
            }
            return true;
        } else if (funcId == FuncGetPropertyAndMethodNames 
                || funcId == FuncGetFxPropertyAndMethodNames
                || funcId == FuncGetSwtPropertyAndMethodNames) {
            // A null target lists the members of java.lang.Object.
            Object comp = args[0];
            Class c = null;
            if (comp != null) {
                c = comp.getClass();
            } else {
                c = Object.class;
            }
            // Builds one string of entries, each ending in ';', by walking from the class up
            // through every superclass to Object. If reflection fails on a type, the error is
            // printed and that type is skipped, and the walk carries on with its superclass.
            StringBuffer sb = new StringBuffer();
            Class type = c;
            while (type != null) {
              try {
                Field[] fs = type.getDeclaredFields();
                for (int i = 0; i < fs.length; i++) {
                  Field f = fs[i];
                  int mod = f.getModifiers();
                  // Static and volatile fields are left out. Every other field is listed as
                  // F:name:type, even when setAccessible fails.
                  if (Modifier.isVolatile(mod) || Modifier.isNative(mod) || Modifier.isStatic(mod)) {
                      continue;
                  }
                  if (!f.isAccessible()) {
                      try {
                          f.setAccessible(true);
                      } catch (RuntimeException ex) {
                          // a module that is not opened: the field is listed all the same
                      }
                  }
                  sb.append("F");	// create property-(field) entry
                  sb.append(":");
                  sb.append(f.getName());
                  sb.append(":");
                  sb.append(escapeTypeName(f.getType().getName()));
                  sb.append(";");
                }
                Method[] mes = type.getDeclaredMethods();
                for (int i = 0; i < mes.length; i++) {
                  Method m = mes[i];
                  int mod = m.getModifiers();
                  // Only public, non-static, non-abstract methods are listed. An overridden method
                  // is listed once for each class in the chain that declares it.
                  if (Modifier.isAbstract(mod) || !Modifier.isPublic(mod) || Modifier.isStatic(mod)) {
                      continue;
                  }
                  String mn = m.getName();
                  String mnl = mn.toLowerCase();
                  Class rt = m.getReturnType();
                  // Only the JavaFX id filters further. For example, getOnAction returning an
                  // object type is dropped, and so are impl_ methods, getCssMetaData and any name
                  // ending in Property.
                  if (funcId == FuncGetFxPropertyAndMethodNames) {
                      // skip fx "getOn" accessors of object type, impl_ methods,
                      // css metadata and property accessors
		              if (mn.length() > 3 && mn.startsWith("getOn")
                              && !rt.isPrimitive() && !rt.isArray()) {
                          continue;
                      }
                      if (mn.startsWith("impl_")
                                 || mn.equals("getCssMetaData")
                                 || mn.endsWith("Property")) {
                          continue;
                      }
                  }
                  // create property-(method) entry
                  Class[] pts = m.getParameterTypes();
                  // A no-argument is/get/has method with a return value becomes a getter, e.g.
                  // G:getText:java.lang.String. A one-argument void set method becomes a setter,
                  // e.g. S:setText:java.lang.String. Anything else is listed as M with its return
                  // type and then its parameter types, e.g.
                  // M:toDisplay:org.eclipse.swt.graphics.Point,int,int. The prefix test uses the
                  // lowercased name, so hashCode also counts as a getter.
                  if (!(mnl.startsWith("is") || mnl.startsWith("get") || mnl.startsWith("has")) || rt == Void.TYPE || pts.length != 0) {
                      if (!mnl.startsWith("set") || rt != Void.TYPE || pts.length != 1) {
                          sb.append("M");
                          sb.append(":");
                          sb.append(mn);
                          sb.append(":");
                          sb.append(escapeTypeName(rt.getName()));
                          for (int j = 0; j < pts.length; j++) {
                              sb.append(",");
                              sb.append(escapeTypeName(pts[j].getName()));
                          }
                          sb.append(";");
                      } else {
                          // create property entry
                          sb.append("S"); 
                          sb.append(":");
                          sb.append(mn);
                          sb.append(":");
                          sb.append(escapeTypeName(pts[0].getName()));	
                          sb.append(";");
                      }
                  } else {
                      // create property entry
                      sb.append("G");
                      sb.append(":");
                      sb.append(mn);
                      sb.append(":");
                      sb.append(escapeTypeName(rt.getName()));	
                      sb.append(";");
                  }
                }
                                } catch (Throwable t) {
                                        System.out.println("Error while reflecting on type: "+t);
                                }

                  type = type.getSuperclass();
            }
            Result = new Object[] { sb.toString() };
            return true;
        }
        return false;
    }

    /**
     * Array type names contain ';', so [Ljava.lang.String; becomes [Ljava.lang.String_, which
     * keeps the separator unambiguous.
     */
    protected String escapeTypeName(String n) {
        // ';' separates the entries of the result string
        return n.replace(';', '_');
    }
}
