/*
 * Finds SWT through reflection and answers SWT widget queries on the SWT display thread.
 * EnsureInit must succeed before any instance is built: it picks a class loader, loads the SWT
 * widget classes, caches their Method and Field handles in static fields, and fetches the default
 * display. safeInvoke then hands the instance to Display.syncExec, which calls run on the UI
 * thread. run goes through the base class unsafeInvoke into dispatch, which tries the shared
 * UiDispatch functions first and then the SWT ones. Results and errors end up in the inherited
 * Result and ResultException fields.
 */
package com.garsavio;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Each instance carries one function id and its arguments. Being a Runnable lets it be passed
 * straight to syncExec.
 */
public class SwtUiDispatch extends UiDispatch implements Runnable {
    final static int FuncSwtFirst = 200;
    final static int FuncGetSwtWindow = 202;
    final static int FuncGetSwtChildren = 204;
    final static int FuncGetSwtProperty = 205;
    final static int FuncSetSwtProperty = 206;
    final static int FuncGetSwtSpecialProperty = 207;
    final static int FuncSwtInvokeSpecial = 209;
    final static int FuncGetSwtChildItems = 210;
    final static int FuncGetSwtItemProperty = 211;
    final static int FuncGetSwtItemSpecialProperty = 212;
    final static int FuncSetSwtItemSpecialProperty = 213;

    /**
     * syncExec is Display.syncExec(Runnable) and swtDisplay is the default Display it is invoked
     * on. EnsureInit sets both, and both must be non-null for IsSwtAvailable to become true.
     */
    static Method syncExec = null;
    static Object swtDisplay = null;
    static Class clsComposite = null;
    static Class clsControl = null;
    static Class clsWidget = null;
    static Class clsRectangle = null;
    static Class clsPoint = null;

    static Method methCompositeGetChildren = null;
    static Method methDisplayFindWidget = null;
    static Method methControlGetParent = null;
    static Method methControlGetShell = null;
    static Method methWidgetGetData = null;
    static Method methWidgetGetDefaultData = null;
    static Method methControlGetEnabled = null;
    static Method methControlIsFocusControl = null;
    static Method methControlIsVisible = null;
    static Method methControlGetBounds = null;
    static Method methControlToDisplay = null;

    /**
     * Control.handle is an int or a long depending on the SWT build. isLongHandle records which
     * one, so the handle property can be narrowed to an Integer.
     */
    static Field fieldControlHandle = null;
    static boolean isLongHandle = false;

    /**
     * This is set only at the end of a complete EnsureInit. While it is false, every EnsureInit
     * call repeats the whole lookup, and the constructor refuses to build an instance.
     */
    public static boolean IsSwtAvailable = false;

    /**
     * Any failure after the Display class is found is printed, and IsSwtAvailable stays false, so
     * a later call starts over from the beginning.
     */
    public static void EnsureInit() {
        if (!IsSwtAvailable) {
	        try {
                ClassLoader tccl = null;
                ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
                // activeCount is only an estimate, so one extra slot is allocated. enumerate
                // returns how many entries it actually filled.
                Thread[] threads = new Thread[myGroup.activeCount()+1];
                int threadCount = myGroup.enumerate(threads);
                // The first thread in the current group that has a context class loader supplies
                // the loader. That loader is used to load every SWT class below.
                for (int i = 0; i < threadCount; i++) {
                    ClassLoader loader = threads[i].getContextClassLoader();
                    if (loader != null) {
                        System.out.println("found active loader");
                        tccl = loader;
                        break;
                    }
                }
                // Also installs the loader on the current thread, unless it has one of its own.
                if (Thread.currentThread().getContextClassLoader() == null)
                    Thread.currentThread().setContextClassLoader(tccl);

                if (tccl == null) {
                   System.out.println("Class loader null");
                }

                System.out.println("GarsavioAutomation: setup SWT dispatch");
                Class swtDisplayClass = null;
                try {
                    // A missing Display class is the one expected absence. The method returns
                    // quietly and leaves IsSwtAvailable false.
                    swtDisplayClass  = Class.forName("org.eclipse.swt.widgets.Display", true, tccl);
                } catch (ClassNotFoundException cnfEx) {
                    // swt not present => nothing to do
                    System.out.println("GarsavioAutomation: no SWT found, skipping");
                    return; 
                }

                clsComposite = Class.forName("org.eclipse.swt.widgets.Composite", true, tccl);
                clsControl   = Class.forName("org.eclipse.swt.widgets.Control", true, tccl);
                clsWidget    = Class.forName("org.eclipse.swt.widgets.Widget", true, tccl);

                // findWidget takes the native handle type of the SWT build: int on some builds,
                // long on others. If neither exists, the fallback lookup throws and setup ends.
                try {
                    methDisplayFindWidget = swtDisplayClass.getMethod("findWidget" , int.class);
                } catch (NoSuchMethodException nsmEx) {
                    // SWT variants with long handles
                    methDisplayFindWidget = swtDisplayClass.getMethod("findWidget" , long.class);
                }

                methControlGetParent = clsControl.getMethod("getParent", (Class[])null);
                methControlGetShell = clsControl.getMethod("getShell", (Class[])null);
                methCompositeGetChildren = clsComposite.getMethod("getChildren", (Class[])null);
                methWidgetGetData = clsWidget.getMethod("getData", new Class[] { String.class });
                methWidgetGetDefaultData = clsWidget.getMethod("getData", (Class[])null);
                methControlGetEnabled = clsControl.getMethod("getEnabled", (Class[])null);
                methControlIsFocusControl = clsControl.getMethod("isFocusControl", (Class[])null);
                methControlIsVisible = clsControl.getMethod("isVisible", (Class[])null);
                methControlGetBounds = clsControl.getMethod("getBounds", (Class[])null);
                // toDisplay(0, 0) is used later to get the screen position of a control's top-left
                // corner.
                methControlToDisplay = clsControl.getMethod("toDisplay", new Class[] { int.class, int.class });

                fieldControlHandle = clsControl.getField("handle");
                isLongHandle = fieldControlHandle.getType() == long.class;

                clsPoint = Class.forName("org.eclipse.swt.graphics.Point", true, tccl);
                clsRectangle = Class.forName("org.eclipse.swt.graphics.Rectangle", true, tccl);

                Method displayGetDefault = swtDisplayClass.getMethod("getDefault", (Class[])null);
                syncExec = swtDisplayClass.getMethod("syncExec", Runnable.class);

                // getDefault is static, so it is invoked with a null receiver.
                swtDisplay = displayGetDefault.invoke(null, (Object[])null);
                
                IsSwtAvailable = swtDisplay != null && syncExec != null;
                System.out.println("GarsavioAutomation: setup SWT dispatch complete, status="+IsSwtAvailable);
		    } catch (Throwable tt) {
                tt.printStackTrace();
		    }
        }
    }

    /**
     * EnsureInit must have succeeded before construction; otherwise construction fails with an
     * Error.
     */
    public SwtUiDispatch(int funcId, Object[] args) {
        super(funcId, args);
        if (!IsSwtAvailable) {
            throw new Error("Garsavio: fatal error because SWT unexpectedly is not available.");
        }
    }
    
    /**
     * syncExec calls this on the display thread. It runs the actual dispatch, and an unknown id
     * becomes an exception in ResultException.
     */
    public void run() {
      
      super.unsafeInvoke();
        
    }
    
    @Override
    public void safeInvoke() { // runs the dispatch on the SWT display thread
        // syncExec blocks until run has finished, so Result is filled when this returns. A failure
        // of the invocation itself is stored in ResultException, and a throwable that is not an
        // Exception is wrapped in one.
        try {
            if (syncExec == null) {
                throw new Exception("Garsavio: SWT display syncExec is not available.");
            }
            syncExec.invoke(swtDisplay, this);
        } catch (Throwable ex) {
            System.err.print("Garsavio: SWT syncExec failed: "+ex);
            ex.printStackTrace(System.err);
            if (ex instanceof Exception) {
                ResultException = (Exception)ex;
            } else {
                ResultException = new Exception("SWT syncExec failed", ex);
            }
        }
    }

    /**
     * Returns true whenever funcId was handled, even if handling failed; false makes unsafeInvoke
     * report an unknown function. Exceptions from the reflective calls are printed and kept in
     * ResultException, not thrown.
     */
    public boolean dispatch(int funcId, Object[] args) {
        if (super.dispatch(funcId, args)) {
            return true;
        } else {
            // This is cleared before the SWT branches, so only an error raised here is reported.
            ResultException = null;
            try {
                if (funcId == FuncGetSwtWindow) {
                    // args[0] is a native handle, and reflection unboxes it to the int or long
                    // parameter chosen in EnsureInit. A handle with no widget yields a one-element
                    // array holding null.
                    Object wnd = methDisplayFindWidget.invoke(swtDisplay, args[0]);
                    if (wnd != null) {
                      Result = Util.GetTypeInfo(wnd);
                    } else {
                        Result = new Object[] { null };
                    }
                    return true;
                } else if (funcId == FuncGetSwtChildren) {
                    // Result is a flat array: each child is followed by the names of its class and
                    // of every superclass. For example, a Button child adds the widget, then
                    // org.eclipse.swt.widgets.Button, ...Control, ...Widget and java.lang.Object.
                    // A target that is not a Composite leaves Result as it was.
                    Object comp = args[0];
                    if (comp != null && clsComposite.isInstance(comp)) {
                        Object children = methCompositeGetChildren.invoke(comp, (Object[])null);
                        ArrayList results = new ArrayList();
                        for (int k = 0 ; k < Array.getLength(children) ; k++) {
                            Object child = Array.get(children, k);
                            results.add(child);
                            Class c = child.getClass();
                            while (c != null) {
                              results.add(c.getName());
                              c = c.getSuperclass();
                            }
                        }
                        Result = results.toArray();
                    }
                    return true;
                } else if (funcId == FuncGetSwtProperty) {
                    Object comp = args[0];
                    String propName = (String)args[1];
                    Result = new Object[] { null };
                    // The name property prefers the rx-name data key and then the CSS id. If
                    // getData throws, the exception is swallowed and Result stays {null}.
                    if (propName.equals("name")) {
                      	// getData(java.lang.String)
                    	// "org.eclipse.e4.ui.css.id" / "rx-name"
                    	try {
                    		String rxName = (String)methWidgetGetData.invoke(comp, new Object[] { "rx-name" }); 
                    		if (rxName != null) {
								Result = new Object[] { rxName };
								return true;
                    		}
                    		// fall back to CSS("id") for SWT
                    		String e4id = (String)methWidgetGetData.invoke(comp, new Object[] { "org.eclipse.e4.ui.css.id" });
                       		if (e4id != null) {
								Result = new Object[] { e4id };	
                       		}
                       		return true;
                    	} catch (Exception ex) {
                    		// Do nothing	
                    	}
                    } else if (propName.equals("membername")) {
                        // membername is the field name found by GetMemberName, and itemid is the
                        // id from GetJFaceItemId. Any other property name keeps {null}.
                        Result = new Object[] { GetMemberName(comp) };
                    } else if (propName.equals("itemid")) { 
                    	Result = new Object[] { GetJFaceItemId(comp) } ;
                    }
                    return true;
                } else if (funcId == FuncGetSwtSpecialProperty) {
                    Object comp = args[0];
                    String propName = (String)args[1];
                    // Unknown property names return {null}. The getter calls assume a Control; any
                    // other target throws, and the outer catch records that in ResultException.
                    Result = new Object[] { null };
                    if (propName.equals("enabled")) {
                        Result = new Object[] { methControlGetEnabled.invoke(comp, (Object[])null) };
                    } else if (propName.equals("hasfocus")) {
                        Result = new Object[] { methControlIsFocusControl.invoke(comp, (Object[])null) };
                    } else if (propName.equals("valid")) {
                        // valid only checks the target for null and never touches the widget.
                        Result = new Object[] { new Boolean(comp != null) };
                    } else if (propName.equals("visible")) {
                        Result = new Object[] { methControlIsVisible.invoke(comp, (Object[])null) };
                    } else if (propName.equals("rect")) {
                        // x and y are the screen coordinates of the control's top-left corner,
                        // taken from toDisplay(0, 0). width and height come from getBounds. So an
                        // 80x20 control at (5,5) in a parent whose client area starts at screen
                        // (100,200) yields 105, 205, 80, 20.
                        Object bounds = methControlGetBounds.invoke(comp, (Object[])null);
                        Object pointUl = methControlToDisplay.invoke(comp, new Object[] { new Integer(0), new Integer(0) });
                        Result = new Object[] {
                          clsPoint.getField("x").get(pointUl),
                          clsPoint.getField("y").get(pointUl),
                          clsRectangle.getField("width").get(bounds),
                          clsRectangle.getField("height").get(bounds)
                        };
                    } else if (propName.equals("handle")) {
                        Object handle = fieldControlHandle.get(comp);
                        if (handle != null) {
                            // A long handle is narrowed with intValue so callers always get an
                            // Integer; any bits above the low 32 are dropped.
                            if (isLongHandle) {
                                Result = new Object[] { new Integer(((Long)handle).intValue()) };
                            } else {
                                Result = new Object[] { handle };
                            }
                        } else {
                            Result = new Object[] { null };
                        }
                    }
                    return true;
                } else if (funcId == FuncSetSwtProperty) {
                    Result = new Object[] { null };
                    return true;
                } else if (funcId == FuncSwtInvokeSpecial) {
                    Result = new Object[] { null };
                    return true;
                } else if (funcId == FuncGetSwtChildItems) {
                    Result = new Object[] { null };
                    return true;
                } else if (funcId == FuncGetSwtItemProperty) {
                    Result = new Object[] { null };
                    return true;
                } else if (funcId == FuncGetSwtItemSpecialProperty) {
                    Result = new Object[] { null };
                    return true;
                } else if (funcId == FuncSetSwtItemSpecialProperty) {
                    Result = new Object[] { null };
                    return true;
                }
            } catch (Exception ex) {
                ResultException = ex;
                ex.printStackTrace();
                return true;
            }
            // Only ids that neither this class nor UiDispatch handles reach this line.
            return false;
        }
    }

    /**
     * Finds which field refers to this control. It walks up the parents and asks Util.ScanFields
     * whether each ancestor has a field holding the original control, so the nearest ancestor with
     * such a field wins. Targets that are not Controls, and controls found nowhere, return null.
     */
    static public String GetMemberName(Object ctrl) {
      Object origCtrl = ctrl;
      if (clsControl.isInstance(ctrl)) {
        while (ctrl != null) {
          try {
            // The walk ends when getParent returns null at the top of the tree, or when the call
            // fails.
            ctrl = methControlGetParent.invoke(ctrl, (Object[])null);
          } catch (Throwable ex) {
            ex.printStackTrace();
            break;
          }
          if (ctrl == null) {
            break;
          }
          String fieldName = Util.ScanFields(ctrl, origCtrl);
          if (fieldName != null) {
            return fieldName;
          }
        }
        // not found by parent scan => search shell by data
        try {
          Object shell = methControlGetShell.invoke(origCtrl, (Object[])null);
          // The object stored under rx-window on the control's shell is the only second place
          // searched; without it the result is null. Any failure here is printed and also yields
          // null.
          Object rxWindow = methWidgetGetData.invoke(shell, new Object[] { "rx-window" });
          if (rxWindow == null) {
            return null;
          }
          String fieldName = Util.ScanFields(rxWindow, origCtrl);
          if (fieldName == null) {
            return null;
          } else {
            return fieldName;
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
      return null;
    }
    
    /**
     *  Calls the widget's getData() and reflectively reads
     *  getAction().getActionDefinitionId() of the resulting object,
     *  falling back to its getId().
     */
    static public String GetJFaceItemId(Object obj) {
    	// A missing getAction or getActionDefinitionId, a null action or a null id all fall
    	// through to getId. Any other failure, such as an exception thrown by one of these
    	// methods, reaches the outer catch and returns null without trying getId.
    	try {
			Object defData = methWidgetGetDefaultData.invoke(obj, (Object[]) null);
			if (defData != null) {
				try {
					Method actionGetter = defData.getClass().getMethod("getAction", (Class[])null);
					if (actionGetter != null) {
						Object actionObj = actionGetter.invoke(defData, (Object[]) null);
						if (actionObj != null) {
							Method actIdGetter = actionObj.getClass().getMethod("getActionDefinitionId", (Class[])null);
							Object actIdValue = actIdGetter.invoke(actionObj, (Object[]) null);
							if (actIdValue != null) {
								return actIdValue.toString();
							}
						}
					}
				} catch (NoSuchMethodException nm) {
					// ignore
				}
				
				// fallBack
				try {
					// getId is looked up on the getData object itself, not on its action.
					Method idGetter = defData.getClass().getMethod("getId", (Class[])null);
					Object idValue = idGetter.invoke(defData, (Object[]) null);
					if (idValue != null) {
						return idValue.toString();
					}
				} catch (NoSuchMethodException nm) {
					// ignore
				}
			}
		} catch (Throwable e) {
			// ignore
		}
    	
        // This is reached when getData returns null or when neither id yields a value.
        return null;
    }

}
