package com.garsavio;

import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

///
/// SWT UiDispatch class
///
public class SwtUiDispatch extends UiDispatch implements Runnable {
	// SWT dispatch functions
	static final int FuncSwtFirst = 200;
	static final int FuncGetSwtWindow = 202;
	static final int FuncGetSwtChildren = 204;
	static final int FuncGetSwtProperty = 205;
	static final int FuncSetSwtProperty = 206;
	static final int FuncGetSwtSpecialProperty = 207;
	static final int FuncSwtInvokeSpecial = 209; 
	static final int FuncGetSwtChildItems = 210;
	static final int FuncGetSwtItemProperty = 211;
	static final int FuncGetSwtItemSpecialProperty = 212;
	static final int FuncSetSwtItemSpecialProperty = 213;
	
	// Reflected SWT entities. Don't use them directly, always invoke from
	// SWT UI thread. Only created if instance is available
	static Method syncExec = null;			//< Display.syncExec method
	static Object swtDisplay = null;		//< default Display instance
	static Class clsComposite = null;		//< org.eclipse.swt.widgets.Composite
	static Class clsControl = null;			//< org.eclipse.swt.widgets.Control
	static Class clsWidget = null;			//< org.eclipse.swt.widgets.Widget
	static Class clsPoint = null;			//< org.eclipse.swt.graphics.Point
	static Class clsRectangle = null;		//< org.eclipse.swt.graphics.Rectangle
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
	static Field fieldControlHandle = null;
	static boolean isLongHandle = false;
	
	/** Set to true, if SWT is available */
	public static boolean IsSwtAvailable = false;

	/// Ensures init. Initialization only happens if SWT is present in our VM.
	public static void EnsureInit() {
		// nothing to do if SWT has already been set up
		if (IsSwtAvailable) return;
		try {
			// take the first context class loader found among the active threads
			ClassLoader tccl = null;
			ThreadGroup myGroup = Thread.currentThread().getThreadGroup();
			// The extra slot lets enumerate report a thread started after activeCount; enumerate
			// silently drops threads beyond the array length.
			Thread[] threads = new Thread[myGroup.activeCount() + 1];
			int threadCount = myGroup.enumerate(threads);
			for (int i=0; i<threadCount; i++) {
				ClassLoader loader = threads[i].getContextClassLoader();
				if (loader != null) {
					System.out.println("found active loader");
					tccl = loader;
					break;
				}
			}
			// When no thread has a context loader, tccl stays null and Class.forName below falls
			// back to the bootstrap loader, which normally cannot see SWT, so setup ends at the
			// ClassNotFoundException.
			if (Thread.currentThread().getContextClassLoader() == null)
				Thread.currentThread().setContextClassLoader(tccl);
			if (tccl == null)
				System.out.println("Class loader null");
				
			// reflect SWT display
			System.out.println("GarsavioAutomation: setup SWT dispatch");
			Class swtDisplayClass = null;
			try {
				// A missing Display class means SWT is not in this VM; returning here leaves
				// IsSwtAvailable false and every reflected member null.
				swtDisplayClass = Class.forName("org.eclipse.swt.widgets.Display", true, tccl);
			} catch (ClassNotFoundException notFound) {
				System.out.println("GarsavioAutomation: no SWT found, skipping");
				return;
			}
			// reflect classes and functions
			clsComposite = Class.forName("org.eclipse.swt.widgets.Composite", true, tccl);
			clsControl = Class.forName("org.eclipse.swt.widgets.Control", true, tccl);
			clsWidget = Class.forName("org.eclipse.swt.widgets.Widget", true, tccl);
			
			// findWidget takes either an int or a long handle, so search for both signatures
			try {
				// The int signature is tried first; the long one is looked up only when it is
				// absent, and a NoSuchMethodException from that second lookup falls through to the
				// outer catch.
				methDisplayFindWidget = swtDisplayClass.getMethod("findWidget", new Class[] {Integer.TYPE});
			} catch (NoSuchMethodException e) {
				methDisplayFindWidget = swtDisplayClass.getMethod("findWidget", new Class[] {Long.TYPE});
			}
			methControlGetParent = ReflectionAccessor.GetMethod(clsControl, "getParent", null);
			methControlGetShell = ReflectionAccessor.GetMethod(clsControl, "getShell", null);
			methCompositeGetChildren = ReflectionAccessor.GetMethod(clsComposite, "getChildren", null);
			methWidgetGetData = ReflectionAccessor.GetMethod(clsWidget, "getData", new Class[] { String.class });
			methWidgetGetDefaultData = ReflectionAccessor.GetMethod(clsWidget, "getData", null);
			methControlGetEnabled = ReflectionAccessor.GetMethod(clsControl, "getEnabled", null);
			methControlIsFocusControl = ReflectionAccessor.GetMethod(clsControl, "isFocusControl", null);
			methControlIsVisible = ReflectionAccessor.GetMethod(clsControl, "isVisible", null);
			methControlGetBounds = ReflectionAccessor.GetMethod(clsControl, "getBounds", null);
			methControlToDisplay = ReflectionAccessor.GetMethod(clsControl, "toDisplay", new Class[] {Integer.TYPE, Integer.TYPE});
			
			// get control handle field, keep in mind that it may be an int or long
			fieldControlHandle = ReflectionAccessor.GetField(clsControl, "handle");
			// Recorded once so the "handle" property can narrow a long handle to an int for the
			// caller.
			isLongHandle =  fieldControlHandle.getType() == Long.TYPE;

			// init SWT Point and Rectangle class
			clsPoint = Class.forName("org.eclipse.swt.graphics.Point", true, tccl);
			clsRectangle = Class.forName("org.eclipse.swt.graphics.Rectangle", true, tccl);
						
			Method displayGetDefault = ReflectionAccessor.GetMethod(swtDisplayClass, "getDefault", null);
			syncExec = ReflectionAccessor.GetMethod(swtDisplayClass, "syncExec", new Class[] { Runnable.class });

			// get default display
			swtDisplay = displayGetDefault.invoke(null, (Object[]) null);
			// Only both a default Display and syncExec make SWT count as available; any exception
			// before this line leaves the flag false, so a later EnsureInit call retries the whole
			// setup.
			IsSwtAvailable = (swtDisplay != null) && (syncExec != null);

			System.out.println("GarsavioAutomation: setup SWT dispatch complete, status=" + IsSwtAvailable);
		}
		catch (Throwable tt) {
			// Any reflection failure is printed and swallowed; callers learn of it only through
			// IsSwtAvailable staying false.
			tt.printStackTrace();
		}
	}
	
	/// Creates a dispatch for the given function; requires SWT to be available
	public SwtUiDispatch(int funcId, Object[] args) {
		// construct base dispatch class
		super(funcId, args);
		// Every dispatch goes through syncExec on swtDisplay, so building one without a completed
		// EnsureInit would fail at invoke time.
		if (!IsSwtAvailable)
			throw new Error("Garsavio: fatal error because SWT unexpectedly is not available.");
	}
	
	/// Task entry
	public void run() {
		// Called by Display.syncExec on the SWT UI thread, where the reflected methods may be
		// used.
		super.unsafeInvoke();
	}
	
	/// Synchronizes performing an action to UI thread
	public void safeInvoke() {
		try {
			if (syncExec == null)
				throw new Exception("Garsavio: SWT display syncExec is not available.");
			// syncExec blocks until run has finished, so Result and ResultException are set when
			// this returns.
			syncExec.invoke(swtDisplay, new Object[] { this });
		} catch (Throwable ex) {
			System.err.print("Garsavio: SWT syncExec failed: " + ex);
			ex.printStackTrace(System.err);
			// Throwables that are not Exceptions, such as Errors, are wrapped so ResultException
			// can always hold the failure.
			if (ex instanceof Exception)
				ResultException = (Exception)ex;
			else
				ResultException = new Exception("SWT syncExec failed", ex);
		}
	}
	
	/// Actually invoked method
	public boolean dispatch(int funcId, Object[] args) {
		// Base-class functions take precedence; only unhandled ids reach the SWT branches.
		if (super.dispatch(funcId, args))
			return true;

		// Cleared so an exception left from an earlier dispatch is not reported for this one.
		ResultException = null;

		try {				

			///////////////////////////////////////////////////////////////
			////////////////////////////////////////////////////// SWT stuff
			
			if (funcId == FuncGetSwtWindow) {
				// args: [0] - hwnd
				// return wnd object
				Object wnd = methDisplayFindWidget.invoke(swtDisplay, new Object[] { args[0] } );
				// A handle with no matching widget yields a one-element array holding null instead
				// of a type-info array.
				if (wnd != null)
					Result = Util.GetTypeInfo(wnd);
				else
					Result = new Object[] { null };
				return true;
			} else if (funcId == FuncGetSwtChildren) {
				// args: [0] - root dispatch object
				// returned: each child followed by its class hierarchy names.
				// Only Composite supports getChildren.
				Object comp = args[0];
				// A non-Composite or null root returns true without setting Result, so Result
				// keeps whatever value it had before.
				if (comp == null || !clsComposite.isInstance(comp))
					return true;
				Object children = methCompositeGetChildren.invoke(comp);
				ArrayList results = new ArrayList();
				for (int k=0; k<Array.getLength(children); k++) {
					Object child = Array.get(children, k);
					results.add(child);
					// Each child is followed by its class names from most derived up to
					// java.lang.Object, e.g. child, Button, Control, Widget, Object.
					for (Class c=child.getClass(); c!=null; c=c.getSuperclass())
						results.add(c.getName());
				}
				Result = results.toArray();
				return true;
			} else if (funcId == FuncGetSwtProperty) {
				// args: [0] - root dispatch object, [1] - property name
				// returned: property value
				Object comp = args[0];
				String propName = (String)args[1];
				Result = new Object[] { null };
				// Unknown property names fall through with Result holding a single null.
				if (propName.equals("name")) {
					// -> name comes from the widget's "rx-name" data, else from its e4 CSS id
					try {
						// An explicit "rx-name" entry wins over the e4 CSS id.
						String rxName = (String)methWidgetGetData.invoke(comp, new Object[] { "rx-name" } );
						if (rxName != null) {
							Result = new Object[] { rxName };
							return true;
						}
						String e4id = (String)methWidgetGetData.invoke(comp, new Object[] { "org.eclipse.e4.ui.css.id" } );						
						if (e4id != null)
							Result = new Object[] { e4id };
					} catch (Exception e) {
						// ignore fields we don't get
					}
					return true;
				} else if (propName.equals("membername")) {
					// -> we get name by examining parent windows' fields
					// in hope to find the control
					Result = new Object[] { GetMemberName(comp) };
					return true;
				} else if (propName.equals("itemid")) {
					// support JFace actions for things we can
					Result = new Object[] { GetJFaceItemId(comp) };
					return true;
				}
				return true;
			} else if (funcId == FuncGetSwtSpecialProperty) {
				// args: [0] - root dispatch object, [1] - property name
				// returned: property value
				Object comp = args[0];
				String propName = (String)args[1];
				Result = new Object[] { null };
				if (propName.equals("enabled")) {
					Result = new Object[] { methControlGetEnabled.invoke(comp) };
					return true;
				} else if (propName.equals("hasfocus")) {
					Result = new Object[] { methControlIsFocusControl.invoke(comp) };
					return true;
				} else if (propName.equals("valid")) {
					// Needs no reflection, so it reports false for a null object instead of
					// throwing.
					Result = new Object[] { new Boolean(comp != null) };
					return true;
				} else if (propName.equals("visible")) {
					Result = new Object[] { methControlIsVisible.invoke(comp) };
					return true;
				} else if (propName.equals("rect")) {					
					Object bounds = methControlGetBounds.invoke(comp);
					Object pointUl = methControlToDisplay.invoke(comp, new Object[] { new Integer(0), new Integer(0) });
					// screen position from toDisplay(0, 0), size from the bounds
					int x = ReflectionAccessor.GetField(clsPoint, "x").getInt(pointUl);
					int y = ReflectionAccessor.GetField(clsPoint, "y").getInt(pointUl);
					int width = ReflectionAccessor.GetField(clsRectangle, "width").getInt(bounds);
					int height = ReflectionAccessor.GetField(clsRectangle, "height").getInt(bounds);
					// The rectangle passes through OutputScale before it is returned as four
					// Integers x, y, width, height.
					Rectangle r = OutputScale.Scale(new Rectangle(x, y, width, height));
					Result = new Object[] { new Integer(r.x), new Integer(r.y), new Integer(r.width), new Integer(r.height) };
					return true;
				} else if (propName.equals("handle")) {
					Object handle = fieldControlHandle.get(comp);
					if (handle != null) {
						// A long handle is narrowed to int, dropping its upper 32 bits.
						if (isLongHandle)
							Result = new Object[] { new Integer(((Long)handle).intValue()) };
						else
							Result = new Object[] { handle };
						return true;
					} else {
						// invalid handle, so handle invalid element
						Result = new Object[] { null };
						return true;
					}
				}
				return true;				
			}
			else if (funcId == FuncSetSwtProperty) {
				// args: [0] - root dispatch object, [1] - property name
				// no returned result
				Result = new Object[] { null };				
				return true;
			}
			else if (funcId == FuncSwtInvokeSpecial) {
				// args: [0] - root dispatch object, [1] - action name
				Result = new Object[] { null };
				return true;
			} else if (funcId == FuncGetSwtChildItems) {
				// args: [0] - root dispatch object
				Result = new Object[] { null };
				return true;
			} else if (funcId == FuncGetSwtItemProperty) {
				// args: [0] - root dispatch object, [1] - property name
				// no returned result
				Result = new Object[] { null };
				return true;
			} else if (funcId == FuncGetSwtItemSpecialProperty) {
				// args: [0] - root dispatch object, [1] - property name
				Result = new Object[] { null };
				return true;				
			} else if (funcId == FuncSetSwtItemSpecialProperty) {
				// args: [0] - root dispatch object, [1] - property name
				// no returned result
				Result = new Object[] { null };
				return true;				
			}
			
			// false tells the caller this id is not handled here either.
			return false;

		} catch (Exception ex) {
			
			ResultException = ex;
			ex.printStackTrace();
			// The id was recognised, so true is returned and the failure is carried in
			// ResultException.
			return true;
		}
	}

	public static String GetMemberName(Object ctrl) {
		Object origCtrl = ctrl;
		if (clsControl.isInstance(ctrl)) {
			while (ctrl != null) {
				try {
					// Parents are searched nearest first; the first parent whose own declared
					// fields reference the control gives the name.
					ctrl = methControlGetParent.invoke(ctrl);
				} catch (Throwable ex) {
					ex.printStackTrace();
					break;
				}
				if (ctrl == null)
					break;
				String fieldName = Util.ScanFields(ctrl, origCtrl);
				if (fieldName != null)
					return fieldName;
			}
			try {
				// Widget.getData(String key) is used to get the rx-window data.
				Object shell = methControlGetShell.invoke(origCtrl);
				// Fallback when no parent holds the control: the object stored under "rx-window"
				// on its shell is scanned.
				Object rxWindow = methWidgetGetData.invoke(shell, new Object[] { "rx-window" });
				if (rxWindow == null)
					return null;
				String fieldName = Util.ScanFields(rxWindow, origCtrl);
				if (fieldName == null)
					return null;	// we have a rx-window, that has no name!?
				return fieldName;
			} catch (Throwable ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	///
	/// Returns the Jface action ID of an ActionContributionItem
	///
	public static String GetJFaceItemId(Object obj) {

		try {
			// The default data of a JFace contribution item widget is the item itself, which
			// getAction and getId are looked up on.
			Object defData = methWidgetGetDefaultData.invoke(obj);
			if (defData == null)
				return null;
			try {
				// first try <widget data>.getAction().getActionDefinitionId()
				Method actionGetter = ReflectionAccessor.GetMethod(defData.getClass(), "getAction", null);
				if (actionGetter != null) {
					Object actionObj = actionGetter.invoke(defData);
					if (actionObj != null) {
						Method actIdGetter = ReflectionAccessor.GetMethod(actionObj.getClass(), "getActionDefinitionId", null);
						Object actIdValue = actIdGetter.invoke(actionObj);
						if (actIdValue != null)
							return actIdValue.toString();
					}
				}
			} catch (NoSuchMethodException ex) {
			}
			// then try <widget data>.getId()
			Method idGetter = ReflectionAccessor.GetMethod(defData.getClass(), "getId", null);
			Object idValue = idGetter.invoke(defData);
			if (idValue != null)
				return idValue.toString();
			return null;
		} catch (Throwable ex) {
			// Any reflection failure, including a missing getId, reports no id.
			return null;
		}
	}
}
