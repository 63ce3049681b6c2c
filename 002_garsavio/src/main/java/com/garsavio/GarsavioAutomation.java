/*
 * Collects AWT and Swing windows and applet containers together with the native handle reported
 * for each, so a socket server can map a handle back to a live component and list its children.
 * Init builds the instance between RxSecMan.Disable and Enable. The constructor records the
 * library path and Java version that getHandle relies on, then runs SetupRunner, from the thread
 * group named main when one can be found. SetupRunner registers the windows that already exist,
 * installs one global AWT listener that adds further windows and applets as their events arrive,
 * and starts the SocketServer; GetWindow, GetApplet and GetChildren read the two shared maps
 * afterwards.
 */
package com.garsavio;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class GarsavioAutomation {
	/**
	 * Set only by RunSocketServer; SetupRunner treats a non-null value as setup having already
	 * run.
	 */
	static SocketServer srv;

	/**
	 * Both maps are weak-keyed, so a disposed component can be collected. Each value is the handle
	 * that was found when the component was registered. They are synchronized: the event thread,
	 * the setup threads and the socket server use them.
	 */
	static Map <Component, Integer> appletMap;
	static Map <Component, Integer> windowMap;

	static GarsavioAutomation _inst;

	/**
	 * True only when java.version starts with 1.2 or 1.3, e.g. "1.3.1" but not "1.4.2"; it gates
	 * the two reflective fallbacks in getHandle.
	 */
	static boolean isClassicJava = false;
	/**
	 * Passed to the native getHWND on every lookup; EnsureCorrectJrePath may narrow it from the
	 * full library path to one entry.
	 */
	static String jrePath;

	public static void Init() {
		try {
			RxSecMan.Disable();
			System.out.println("GarsavioAutomation: main entry point");
			_inst = new GarsavioAutomation();
		}
		finally {
			RxSecMan.Enable();
			System.out.println("GarsavioAutomation: sync init complete");
		}
	}

	public GarsavioAutomation() {
		System.out.println("GarsavioAutomation: begin setup, version:" + RxVersion.GetVersion());
		
		try {
			// Only the log line reads arch; a missing property is logged as 32.
			String arch = System.getProperty("sun.arch.data.model");			
			System.out.println("GarsavioAutomation: platform is '" + (arch != null ? arch : "32") + "'");
			
			jrePath = System.getProperty("sun.boot.library.path");
			EnsureCorrectJrePath();
			System.out.println("GarsavioAutomation: JRE-PATH: " + jrePath);
			System.out.println("GarsavioAutomation: process: " + getProcessId());
			
			String javaVersion = System.getProperty("java.version");
			System.out.println("GarsavioAutomation: java ver: " + javaVersion);
			isClassicJava = javaVersion != null && (javaVersion.startsWith("1.3") || javaVersion.startsWith("1.2"));	
		}
		catch(Throwable ex) {
			System.out.println("GarsavioAutomation: init failed: " + ex);
		}

		try {
			// Every lookup method needs these maps, so nothing may query before the constructor
			// has reached this point.
			appletMap = Collections.synchronizedMap(new WeakHashMap <Component, Integer>());
			windowMap = Collections.synchronizedMap(new WeakHashMap <Component, Integer>());

			// setup this class only from the main thread group
			ThreadGroup myGroup = Thread.currentThread().getThreadGroup();

			SwtUiDispatch.EnsureInit();

			// Outside the group named main, setup goes to a new thread in a descendant group named
			// main, and the other groups met before it only get window registration.
			if (!myGroup.getName().equals("main")) {
				// but we will register the initial windows from all thread groups as fallback
				ThreadGroup[] tgs = new ThreadGroup[myGroup.activeGroupCount() + 1];
				int tgsLen = myGroup.enumerate(tgs);
				boolean done = false;

				for (int i = 0; i < tgsLen; i++) {
					if (!tgs[i].getName().equals("main")) {
						StartWindowRegisterInAllSubGroups(tgs[i], true);
						continue;
					}
					ThreadGroup mainThreadGroup = tgs[i];
					Thread setupThread = new Thread(mainThreadGroup, new SetupRunner());

					System.out.println("GarsavioAutomation: setup from tg main");
					setupThread.start();
					// Waits at most 10 seconds, so the constructor can go on while setup and
					// server startup are still running.
					setupThread.join(10000);
					StartWindowRegisterInAllSubGroups(tgs[i], false); // "false" because the setup thread already registered this group
					done = true;
					break;
				}

				// handle error case
				if (!done) {
					System.out.println("GarsavioAutomation: tg main not found, running fallback setup from tg "
							+ myGroup.getName());
					// Runs on the current thread, so the constructor blocks until setup finishes.
					new SetupRunner().run();
				}

				// Returning here keeps the direct setup below from running a second time.
				return;
			}

			System.out.println("GarsavioAutomation: setup from tg main (direct)");
			new SetupRunner().run();
		} catch (Throwable ex) {
			System.out.println("GarsavioAutomation: init part II failed: " + ex);
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Keeps the first entry of the semicolon-separated list that holds a regular file named
	 * jawt.dll; for "A;B" where only B holds it, jrePath becomes "B", and if no entry holds it the
	 * value stays unchanged. The entry and file name are joined with a backslash.
	 */
	private void EnsureCorrectJrePath()
	{
		// search jre folder paths and check if jawt.dll is available
		// in case of multiple folders set the one which really contains that dll
		String[] splittedJrePaths = jrePath.split(";");
		for (int i=0; i<splittedJrePaths.length; i++) {
			String path = splittedJrePaths[i];
			File f = new File(path.concat("\\jawt.dll"));
			if (f.exists() && !f.isDirectory()) {
				jrePath = path;
				break;
			}
		}
		
	}

	/**
	 * Recursively walks all thread groups below the given one and
	 * starts initial windows registration on each
	 */
	void StartWindowRegisterInAllSubGroups(ThreadGroup group, boolean self) {
		// With self false the group itself is skipped but its children are still walked with self
		// true; each registration thread is joined for up to 10 seconds, so groups are handled one
		// after another.
		if (self) {
			try
			{
				Thread regThread = new Thread(group, new WindowRegisterRunner());
				System.out.println("GarsavioAutomation: window reg started in tg " + group.getName());
				regThread.start();
				regThread.join(10000);
			}
			catch(InterruptedException ex)
			{
				
			}
		}

		// Same sizing as in the constructor; a group listed here is visited again when the
		// recursion reaches its parent.
		ThreadGroup[] tgs = new ThreadGroup[group.activeGroupCount() + 1];
		int tgsLen = group.enumerate(tgs);

		for (int i = 0; i < tgsLen; i++) {
			StartWindowRegisterInAllSubGroups(tgs[i], true);
		}
	}

	/**
	 * Runs SetupInitialWindows inside the thread group it was started in; any Throwable is logged
	 * and the thread ends.
	 */
	class WindowRegisterRunner implements Runnable {
		public void run() {
			try {
				SetupInitialWindows();
			} catch (Throwable ex) {
				System.out.println("GarsavioAutomation: failed to register initial windows (indirect)");
				ex.printStackTrace();
			}
		}
	}

	class SetupRunner implements Runnable {
		public void run() {
			// srv is assigned only after SetupInitialWindows has finished, so two runners starting
			// at once can both pass this check.
			if (srv != null) { // avoid multiple init cycles
				return;
			}

			try {
				// Windows are registered before the server starts, so its first requests already
				// see the initial maps.
				SetupInitialWindows();
				RunSocketServer();
			} catch (InterruptedException ex) {
				System.out.println("GarsavioAutomation: failed to init part III");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The calling thread does not return until waitStartupComplete returns.
	 */
	private void RunSocketServer() throws InterruptedException {
		srv = new SocketServer(this);
		srv.start();
		srv.waitStartupComplete();
	}

	/**
	 * Receives component, window and paint events from all AWT components. An applet or a direct
	 * child of one stores the applet's parent in appletMap and stops; otherwise a window, or
	 * failing that a container, is picked from the source and its parent and stored in windowMap.
	 */
	private class GlobalAwtListener implements AWTEventListener {
		public void eventDispatched(AWTEvent evt) {
			RxSecMan.Disable();
			try {
				Container target = null;
				Component src = (Component) evt.getSource();
				Component srcParent = src.getParent();

				if (src instanceof Applet)
					target = (Applet) src;
				// Checked second, so when both the source and its parent are applets, the parent
				// wins.
				if (srcParent instanceof Applet)
					target = (Applet) srcParent;

				if (target != null) {
					// The applet's parent is the stored key, and it is what GetApplet returns.
					target = target.getParent();

					int hwnd = getHandle(target);

					// A handle already present under any key is skipped, so each handle is stored
					// once even when several components report it.
					if (hwnd != 0 && !appletMap.containsValue(new Integer(hwnd))) {
						System.out
								.println("GarsavioAutomation: registering new Applet hwnd: " + hwnd + " comp: " 
								+ target.getClass()
								);
						appletMap.put(target, new Integer(hwnd));
					}

					// Applet events never reach windowMap.
					return;
				}

				if (src instanceof Window)
					target = (Window) src;
				else if (srcParent instanceof Window && (srcParent.isVisible() || target == null)) {
					target = (Window) srcParent;
				}

				// not a window: fall back to any container
				if (target == null) {
					if (src instanceof Container)
						target = (Container) src;
					// A visible parent replaces the source: a JButton inside a visible JPanel
					// registers the panel.
					if (srcParent instanceof Container && (srcParent.isVisible() || target == null)) {
						target = (Container) srcParent;
					}
				}

				if (target != null) {
					int hwnd = getHandle(target);

					if (hwnd != 0 && !windowMap.containsValue(new Integer(hwnd))) {
						System.out.println("GarsavioAutomation: registering new Window hwnd: " + hwnd + " comp: "
								+ target.getClass());
						windowMap.put(target, new Integer(hwnd));
					}
				}
			} catch (Exception ex) {
				// Only Exception is caught; an Error propagates, with RxSecMan re-enabled by the
				// finally.
				System.out.println("Garsavio Automation: unexpected error in GlobalAWTListener: " + ex);
			} finally {
				RxSecMan.Enable();
			}
		}
	}

	/**
	 * Reflective handles cached on the first successful lookup and reused for every later
	 * component.
	 */
	static Field WComponentPeer_hwnd = null;
	static Class WComponentPeer = null;
	static Class WCanvasPeer = null;
	static Method WCanvasPeer_getDrawingSurfaceInfo = null;
	static Method DrawingSurfaceInfo_lock = null;
	static Method DrawingSurfaceInfo_unlock = null;
	static Method DrawingSurfaceInfo_getHwnd = null;
	static AWTEventListener awtListener = null;
	
	/**
	 * Registers each existing window whose handle is non-zero, then installs the global listener.
	 * Several thread groups call it, so the same window can be seen repeatedly; the containsValue
	 * check keeps one entry per handle.
	 */
	private void SetupInitialWindows() {
		System.out.println("GarsavioAutomation: retrieving windows");

		// trigger Toolkit to be loaded in the correct process context
		Toolkit tk = Toolkit.getDefaultToolkit();

		try {
			// Window.getWindows is looked up reflectively; if that fails, fall back to Frame.getFrames
			Method m = Window.class.getMethod("getWindows");
			// getWindows is static, hence the null receiver.
			Window[] windows = (Window[]) m.invoke(null);

			System.out.println("GarsavioAutomation: window count: " + windows.length);

			for (int i = 0; i < windows.length; i++) {
				Component target = windows[i];

				int hwnd = getHandle(target);
				if (hwnd != 0) {
					System.out.println("GarsavioAutomation: registering initial window hwnd: " + hwnd + " comp: "
							+ target.getClass());

					if (!windowMap.containsValue(new Integer(hwnd))) {
						windowMap.put(target, new Integer(hwnd));
					}
				}
			}
		} catch (Exception ex) {
			// This fallback sees only frames, so dialogs and other windows wait for the listener.
			Frame[] frames = Frame.getFrames();

			for (int i = 0; i < frames.length; i++) {
				Component target = frames[i];
				int hwnd = getHandle(target);

				if (hwnd != 0) {
					System.out.println("GarsavioAutomation: registering initial frame hwnd: " + hwnd + " comp: "
							+ target.getClass());

					if (!windowMap.containsValue(new Integer(hwnd))) {
						windowMap.put(target, new Integer(hwnd));
					}
				}
			}
		}

		// windows have been found, register us to retrieve newly created ones, once

		if (awtListener == null) {
			// awtListener is static, so the listener is added by the first call that finds it
			// null, whichever thread group makes it.
			awtListener = new GlobalAwtListener();
			tk.addAWTEventListener(awtListener,
					AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.PAINT_EVENT_MASK);
		}
	}

	private static native int getHWND(Component target, String libraryPath);

	/**
	 * Returns 0 for null, on any Throwable (including one from the native call), or when no lookup
	 * finds a handle; the two reflective fallbacks run only on classic Java and only while the
	 * result is still 0.
	 */
	public static int getHandle(Component target) {
		if(target == null)
			return 0;

		try {
			int hwnd = getHWND(target, jrePath);

			if (hwnd == 0 && isClassicJava)
				hwnd = getHandleClassic(target);

			if (hwnd == 0 && isClassicJava)
				hwnd = getHandleClassicAlt(target);

			return hwnd;
		} catch (Throwable t) {
			System.out.println("Garsavio Automation: getHWND failed: " + t + " on component: " + target);
			return 0;
		}
	}

	/**
	 * Reads the private long field hwnd declared by sun.awt.windows.WComponentPeer from the
	 * component's peer. The field is found once by walking the superclasses of the first peer
	 * seen; later peers that are not WComponentPeer instances give 0.
	 */
	public static int getHandleClassic(Component target) {
		if(target == null)
			return 0;

		boolean hwndPropNotFound = false;

		try {
			// getPeer is called through reflection rather than directly.
			Object peer = Component.class.getMethod("getPeer").invoke(target);
			if(peer == null)
				return 0;

			if(WComponentPeer_hwnd == null) {
				// find class that has field
				Class clz = peer.getClass();
				do {
					if(clz.getName().equals("sun.awt.windows.WComponentPeer")) {
						try {
							WComponentPeer = clz;
							WComponentPeer_hwnd = clz.getDeclaredField("hwnd");

							WComponentPeer_hwnd.setAccessible(true);
							break;
						}
						catch(Throwable y) {
							hwndPropNotFound = true;
							// any error is bad, fall out of this
							return 0;
						}
					}

					clz = clz.getSuperclass();
				} while(clz != null);

				// nothing found
				if(WComponentPeer_hwnd == null)
					return 0;
			}

			if(!WComponentPeer.isInstance(peer) || hwndPropNotFound)
				return 0;

			long hwnd = WComponentPeer_hwnd.getLong(peer);
			// The cast keeps only the low 32 bits of the long.
			return (int)hwnd;
		}
		catch(Throwable t) {
			if(!hwndPropNotFound)
				System.out.println("Garsavio Automation:  error in getHandleClassic: " + target + " " + t);
			return 0;
		}
	}

	/**
	 * Gets the drawing surface info from a sun.awt.windows.WCanvasPeer peer and reads getHWnd
	 * between lock and unlock, with unlock in a finally. The peer method is cached like the field
	 * above; the three info methods are taken once from the first non-null info object's class.
	 */
	public static int getHandleClassicAlt(Component target) {
		if(target == null)
			return 0;

		boolean gdsNotFound = false;

		try {
			Object peer = Component.class.getMethod("getPeer").invoke(target);
			if(peer == null)
				return 0;

			if(WCanvasPeer_getDrawingSurfaceInfo == null) {
				// find class that has the method
				Class clz = peer.getClass();
				do {
					if(clz.getName().equals("sun.awt.windows.WCanvasPeer")) {
						try {
							WCanvasPeer_getDrawingSurfaceInfo = clz.getMethod("getDrawingSurfaceInfo");
							WCanvasPeer_getDrawingSurfaceInfo.setAccessible(true);
							WCanvasPeer = clz;
							break;
						}
						catch(Throwable y) {
							gdsNotFound = true;
							// any error is bad, fall out of this
							return 0;
						}
					}

					clz = clz.getSuperclass();
				} while(clz != null);

				// nothing found
				if(WCanvasPeer_getDrawingSurfaceInfo == null)
					return 0;
			}

			if(WCanvasPeer == null || !WCanvasPeer.isInstance(peer) || gdsNotFound)
				return 0;

			Object dsi = WCanvasPeer_getDrawingSurfaceInfo.invoke(peer);
			
			if(DrawingSurfaceInfo_getHwnd == null && dsi != null) {
				DrawingSurfaceInfo_lock = dsi.getClass().getMethod("lock");
				DrawingSurfaceInfo_unlock = dsi.getClass().getMethod("unlock");
				DrawingSurfaceInfo_getHwnd = dsi.getClass().getMethod("getHWnd");

				DrawingSurfaceInfo_getHwnd.setAccessible(true);
			}

			try {
				DrawingSurfaceInfo_lock.invoke(dsi);
				// The boxed Integer from getHWnd is unboxed here.
				int hwnd = (Integer)DrawingSurfaceInfo_getHwnd.invoke(dsi);
				return hwnd;
			}
			finally {
				DrawingSurfaceInfo_unlock.invoke(dsi);
			}
		}
		catch(Throwable t) {
			System.out.println("Garsavio Automation: error in getHandleClassicAlt: " + target + " " + t);
			return 0;
		}
	}
	
	/**
	 * Matches on the handle fetched now for each key, not on the stored value, and returns the
	 * first match or null. It iterates a toArray snapshot, so threads adding entries meanwhile do
	 * not disturb the loop; each call queries every entry's handle.
	 */
	public static Component GetWindow(int hwnd) {
		Object[] windowSet = windowMap.entrySet().toArray();
		for(int i=0; i < windowSet.length; i++)
		{
			Map.Entry entry = (Map.Entry)windowSet[i];
			if(getHandle((Component)entry.getKey()) == hwnd)
				return (Component)entry.getKey();
		}

		return null;
	}

	/**
	 * Same matching as GetWindow, over the applet parents stored by the listener; a miss is
	 * logged.
	 */
	public static Component GetApplet(int hwnd) {
		// search in dynamic applet map
		Object[] appletSet = appletMap.entrySet().toArray();
		for(int i=0; i < appletSet.length; i++)
		{
			Map.Entry entry = (Map.Entry)appletSet[i];
			if(getHandle((Component)entry.getKey()) == hwnd)
				return (Component)entry.getKey();
		}
		
		System.out.println("Garsavio Automation: could not find applet for hwnd: " + hwnd);
		return null;
	}

	/**
	 * Returns an empty array for non-containers. For a RootPaneContainer it lists the other
	 * children of the pane holding the content pane, then the glass pane's children if it is
	 * visible and non-empty, then moves on to the content pane; the two named frame classes then
	 * skip outer containers, and the chosen container's children are added last.
	 */
	public static Object[] GetChildren(Object comp) {
		ArrayList result = new ArrayList();

		if(comp instanceof Container) {
			Container cont = (Container)comp;

			if(cont instanceof RootPaneContainer) {
				RootPaneContainer frame = (RootPaneContainer)cont;
				Container parentPane = frame.getContentPane().getParent();

				int childNum = parentPane.getComponentCount();
				for(int i = 0; i < childNum; i++) {
					Component cand = parentPane.getComponent(i);

					// Skipped here because its children are added by the final
					// AddContainerChildren call.
					if(cand == frame.getContentPane())
						continue;

					// unwrap panels that hold a single child
					if(cand instanceof JPanel && ((JPanel) cand).getComponentCount() == 1)
						result.add(((JPanel) cand).getComponent(0));
					else
						result.add(cand);
				}

				// now handle glass pane
				if(frame.getGlassPane() instanceof Container) {
					Container glassPane = (Container)frame.getGlassPane();

					// only if it contains anything
					if(glassPane.isVisible() && glassPane.getComponentCount() > 0) {
						AddContainerChildren(glassPane, result);
					}
				}

				Container contentPane = frame.getContentPane();

				// descend into the content pane only if it actually holds something visible
				Container newContCand = contentPane;

				// An empty or zero-width content pane leaves cont as the frame itself, so the
				// frame's own children are listed instead.
				if(newContCand != null && newContCand.getComponentCount() > 0 && newContCand.getWidth() > 0)
					cont = newContCand;
			}

			// Oracle Forms reparents its components - skip the outer containers:
			// with 3 children continue at the third one,
			// with 4 children keep the second one and continue at the fourth one

			String fullTypeName = cont.getClass().getName();
			if((fullTypeName.equals("oracle.forms.engine.Main") || fullTypeName.equals("oracle.ewt.swing.JBufferedFrame")) && cont.getComponentCount() >= 3) {
				if(cont.getComponentCount() == 3)
					cont = (Container)cont.getComponent(2);
				else if(cont.getComponentCount() == 4) {
					result.add(cont.getComponent(1));
					cont = (Container)cont.getComponent(3);
				}
			}

			AddContainerChildren(cont, result);
			return result.toArray();
		}

		return new Object[0];
	}

	/**
	 * Appends cont's direct children in order, except the two named wrapper types, which are
	 * unwrapped or dropped. Recursing on the wrapper applies the same rule to its single child.
	 */
	static void AddContainerChildren(Container cont, ArrayList result) {
		// normal children are easy, just add them
		int childNum = cont.getComponentCount();
		for(int i = 0; i < childNum; i++) {
			Component childComp = cont.getComponent(i);

			// handle Oracle LWComponent special case
			String fullTypeName = childComp.getClass().getName();
			if((fullTypeName.equals("oracle.ewt.lwAWT.LWComponent") || fullTypeName.equals("oracle.ewt.EwtComponent"))
					&& childComp instanceof Container) {
				Container realChildCont = (Container)childComp;
				
				if(realChildCont.getComponentCount() == 1) {
					// a wrapper with a single child of the same size is skipped and its children are taken instead;
					// a wrapper with a single child of a different size is left out
					Component onlyChild = realChildCont.getComponent(0);
					// A 100x20 wrapper around a 100x20 child contributes that child; around a
					// 90x20 child it contributes nothing.
					if(onlyChild.getWidth() == childComp.getWidth() && onlyChild.getHeight() == childComp.getHeight())
						AddContainerChildren((Container)childComp, result);
				}
				else
					result.add(childComp);
			}
			else {
				result.add(childComp);
			}
		}
	}

	public static native int getProcessId();
	
}
