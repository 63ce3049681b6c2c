/*
 * Answers numbered requests about a running JavaFX UI, such as window lookup, child nodes, bounds,
 * visibility and table cell or web DOM values, reaching all JavaFX types through reflection so
 * none are needed at compile time. A caller builds an instance with a function id and arguments
 * and calls safeInvoke, which hands the instance to the platform's runAndWait; run then executes
 * the base class's unsafeInvoke on the FX application thread. dispatch lets the base class try the
 * id first and otherwise branches on the FX ids, writing the answer into Result or the failure
 * into ResultException. Reflected classes, methods and fields are looked up on first need and
 * cached in static fields shared by all instances, and a static map keeps counted strong
 * references to objects handed out.
 */
package com.garsavio;

import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates FX Ui dispatching. Invokes linked functions in dynamically loaded classes and methods.
 * Stores results in Result. Exceptions in ResultException.
 */
public class FxUiDispatch extends UiDispatch implements Runnable
{
	/**
	 * Finds runAndWait once for all instances; if the lookup fails, the error is only printed and
	 * the field stays null, so each later safeInvoke records an exception instead of running.
	 */
	public FxUiDispatch(int fid, Object[] args)
	{
		super(fid, args);
		if (runAndWait==null)
		{
			try
			{
				Class platformImplClass = Class.forName("com.sun.javafx.application.PlatformImpl");
				runAndWait = platformImplClass.getMethod("runAndWait", Runnable.class);
			}
			catch (NoSuchMethodException ex)
			{
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Executed on the FX application thread by runAndWait, so the base class work it starts may
	 * touch scene graph objects directly.
	 */
	public void run()
	{
		super.unsafeInvoke();
	}

	/**
	 * Blocks the calling thread until run has finished on the FX thread; every Throwable raised
	 * along the way ends up in ResultException, not thrown to the caller.
	 */
	public void safeInvoke()
	{
		try
		{
			if (runAndWait==null)
			{
				throw new Exception("fx platformimpl runandwait is not available.");
			}
			runAndWait.invoke(null, new Object[]{this});
		}
		catch (Throwable tt)
		{
			// catch all throwables including Errors
			System.err.print("Garsavio: invokeandwait failed: " + tt);
			tt.printStackTrace(System.err);
			// Errors are not Exceptions, so they are wrapped to fit the ResultException field
			// while keeping the original as cause.
			if(tt instanceof Exception)
			{
				this.ResultException = (Exception) tt;
			}
			else
			{
				this.ResultException = new Exception("FX runAndWait failed",tt);
			}
		}
	}

	/**
	 * Returns true whenever the id was handled, even when handling failed and ResultException was
	 * set; false only for ids neither this class nor the base class knows. Base class ids take
	 * precedence.
	 */
	public boolean dispatch(int fid, Object[] args)
	{
		if (super.dispatch(fid, args))
		{
			return true;
		}
		// Clears a failure left over from an earlier call on this instance; Result is overwritten
		// by each branch instead.
		this.ResultException = null;
		try
		{
			if (fid==FuncGetFxWindow)
			{
				// Null means the window list could not be obtained, which is answered with a
				// single null rather than an exception.
				Iterator wnds = getAllFxWindows();
				if (wnds==null)
				{
					this.Result = new Object[]{null};
					return true;
				}
				// args[0] must be an Integer; anything else throws ClassCastException, which the
				// catch below records. It is widened to long so it compares directly with the
				// native pointer, e.g. Integer 4096 matches a window whose pointer is 4096.
				long hwnd = ((Integer)args[0]).longValue();

				while (wnds.hasNext())
				{
					Object wnd = wnds.next();
					if(hwnd==getWindowPointer(wnd))
					{
						this.Result = Util.GetTypeInfo(wnd);
						return true;
					}
				}
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncGetFxChildren)
			{
				Object parent = args[0];
				// Parent_getChildren doubles as the flag for both cached lookups.
				if (Parent_getChildren==null)
				{
					Parent_getChildren = Class.forName("javafx.scene.Parent").getMethod("getChildrenUnmodifiable");
					Parent_clazz = Class.forName("javafx.scene.Parent");
				}
				// A node that is not a Parent has no children and gets an empty array rather than
				// null.
				if(!Parent_clazz.isInstance(parent))
				{
					this.Result = new Object[0];
					return true;
				}
				List children = (List) Parent_getChildren.invoke(parent);
				ArrayList results = new ArrayList();
				// Flattens each child followed by its class names from most derived up to
				// java.lang.Object, e.g. a Button yields the node then Button, ButtonBase,
				// Labeled, Control, Region, Parent, Node and Object; a reader can split the array
				// where a non-String entry starts.
				for(int k=0;k<children.size();k++)
				{
					Object child = children.get(k);
					results.add(child);
					for(Class c= child.getClass();c!=null;c=c.getSuperclass())
					{
						results.add(c.getName());
					}
				}
				this.Result = results.toArray();
				return true;
			}

			if (fid==FuncGetFxProperty)
			{
				// not yet implemented
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncGetFxSpecialProperty)
			{
				// args[0] is the node and args[1] the property name; some properties read further
				// arguments from args[2] onward.
				Object comp = args[0];
				String propName = (String)args[1];
				// Preset so that an unknown property name, and the reference counting commands,
				// answer a single null.
				this.Result = new Object[]{null};
				if(propName.equals("valid"))
				{
					// Only tests that a component was passed; nothing about the node itself is
					// checked.
					this.Result = new Object[]{(comp!=null)?(Boolean.TRUE):(Boolean.FALSE)};
					return true;
				}
				if (propName.equals("rect"))
				{
					this.Result = new Object[]{getNodeSceneBounds(comp)};
					return true;
				}
				if (propName.equals("layoutrect"))
				{
					this.Result = new Object[]{getNodeSceneLayoutBounds(comp)};
					return true;
				}
				if (propName.equals("visible"))
				{
					// Holds {visible, fully visible}, computed by walking the node's ancestors.
					boolean[] visibility = getNodeClippedVisible(comp);
					this.Result = new Object[]{(visibility[0])?(Boolean.TRUE):(Boolean.FALSE) ,
							(visibility[1])?(Boolean.TRUE):(Boolean.FALSE) };
					return true;
				}
				if (propName.equals("styleclass"))
				{
					if (Styleable_getStyleClass==null)
					{
						fxStylableClass = Class.forName("javafx.css.Styleable");
						Styleable_getStyleClass = fxStylableClass.getMethod("getStyleClass");
					}
					// The style class list is returned as its toString text, such as "[button,
					// default]"; non-Styleable objects answer null.
					if(fxStylableClass.isInstance(comp))
					{
						this.Result = new Object[]{Styleable_getStyleClass.invoke(comp).toString()};
						return true;
					}
					else
					{
						this.Result = new Object[]{null};
						return true;
					}
				}
				if(propName.equals("boundsrect"))
				{
					// Here comp is itself a Bounds object, not a node, so its fields are read as
					// is, with no transform to scene coordinates.
					EnsureNodeMethodsBound();
					this.Result = new Object[]{getRectFromBounds(comp)};
					return true;
				}
				if(propName.equals("cellvaluecallback"))
				{
					// Cdf_ctor acts as the flag for all six lookups in this block.
					if (Cdf_ctor==null)
					{
						Class cdf = Class.forName("javafx.scene.control.TableColumn$CellDataFeatures"); //class
						Class tcol = Class.forName("javafx.scene.control.TableColumn");
						TableColumn_getCellValueFactory = tcol.getMethod("getCellValueFactory"); //method
						TableColumn_getCellData = tcol.getMethod("getCellData", Object.class);
						// Takes the first public constructor, called below with (tableView,
						// column, item) in that order.
						Cdf_ctor = cdf.getConstructors()[0]; //ctor
						Class fxcb = Class.forName("javafx.util.Callback");
						// Callback declares the single method call, so the first public method is
						// taken as it.
						Callback_call = fxcb.getMethods()[0]; //method
						Class obsval = Class.forName("javafx.beans.value.ObservableValue");
						ObservableValue_getValue = obsval.getMethod("getValue"); //method
					}
					// For this property args[2] is the table view, args[3] the row item and
					// args[4] the column.
					Object tableView = args[2];
					Object item = args[3];
					Object tableColumn = args[4];
					Object cellValueFactory = TableColumn_getCellValueFactory.invoke(tableColumn);
					Object cellDataFeatures = Cdf_ctor.newInstance(new Object[]{tableView,tableColumn,item});
					if (cellValueFactory == null)
					{
						this.Result = new Object[]{null, null};
						return true;
					}
					Object cellValue = Callback_call.invoke(cellValueFactory, new Object[]{cellDataFeatures});
					// A non-null factory result is treated as an ObservableValue and unwrapped; a
					// null result falls back to the column's own getCellData for the item. Both
					// paths answer {value, value as text}.
					if(cellValue != null)
					{//responds to observablevalue
						cellValue = ObservableValue_getValue.invoke(cellValue);
						String cellValueStr = (cellValue!=null)?cellValue.toString():null;
						this.Result = new Object[]{cellValue, cellValueStr};
						return true;
					}
					else
					{//direct cell value
						cellValue = TableColumn_getCellData.invoke(tableColumn, item);
						String  cellValueStr = (cellValue!=null)?cellValue.toString():null;
						this.Result = new Object[]{cellValue, cellValueStr};
						return true;
					}
				}
				if(propName.equals("tostringconverter"))
				{
					if (StringConverter_toString==null)
					{
						Class csc = Class.forName("javafx.util.StringConverter");
						StringConverter_toString = csc.getMethod("toString", Object.class);
					}
					// Here comp is a StringConverter and args[2] the value it turns into text.
					this.Result = new Object[]{StringConverter_toString.invoke(comp, new Object[] {args[2]})};
					return true;
				}

				if (propName.equals("webelementchildren"))
				{
					// Only element children are returned, text and comments are skipped, and each
					// one gets a strong reference that lasts until a matching "#releaseref".
					ArrayList resultNodes = new ArrayList();
					org.w3c.dom.Element element = (org.w3c.dom.Element)comp;
					org.w3c.dom.NodeList childNodes = element.getChildNodes();
					
					if(childNodes != null)
					{
						for (int i = 0; i < childNodes.getLength(); i++)
						{
							org.w3c.dom.Node child = childNodes.item(i);
							if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
							{
								AddRef(child);
								resultNodes.add( child );
							}
						}
					}
					this.Result = resultNodes.toArray();
					return true;
				}

				if (propName.equals("webelementattributes"))
				{
					// Only the attribute names are collected, not their values.
					ArrayList resultNodes = new ArrayList();
					org.w3c.dom.Element element = (org.w3c.dom.Element)comp;
					org.w3c.dom.NamedNodeMap attrs = element.getAttributes();
					
					if(attrs != null)
					{
						for (int i = 0; i < attrs.getLength(); i++)
						{
							org.w3c.dom.Node child = attrs.item(i);
							resultNodes.add( child.getNodeName() );
						}
					}
					this.Result = resultNodes.toArray();
					return true;
				}

				if(propName.equals("webelementbounds"))
				{
					// args[2] is the caller's current document; an element from any other document
					// answers an all-zero rectangle instead of running script in it.
					Object currentDoc = args[2];
					org.w3c.dom.Element element = (org.w3c.dom.Element)comp;
					if(currentDoc != element.getOwnerDocument())
					{
						this.Result = new Object[]{new Integer(0),new Integer(0),new Integer(0),new Integer(0)};
						return true;
					}

					// eval is found by name on the element's runtime class, so this works only for
					// elements that offer eval(String). The script returns rounded
					// "left,top,width,height", e.g. "12,40,300,18" becomes the Integers 12, 40,
					// 300 and 18.
					Object result = element.getClass().getMethod("eval", String.class).invoke(element,
							"(function(node){var r = node.getBoundingClientRect(); return Math.round(r.left)+','+Math.round(r.top)+','+Math.round(r.width)+','+Math.round(r.height);})(this)");
					String[] coords = ((String)result).split(",");
					this.Result = new Object[]{new Integer(Integer.parseInt(coords[0])),
							new Integer(Integer.parseInt(coords[1])),
							new Integer(Integer.parseInt(coords[2])),
							new Integer(Integer.parseInt(coords[3]))
					};
					return true;
				}

				if (propName.equals("webelementtext"))
				{
					org.w3c.dom.Element element = (org.w3c.dom.Element)comp;
					org.w3c.dom.NodeList childNodes = element.getChildNodes();
					// Joins the trimmed direct text children with no separator, so "  Hello " and
					// " world" give "Helloworld"; text inside nested elements is ignored, and
					// nothing found answers null.
					StringBuffer buf = new StringBuffer();
					if(childNodes != null)
					{
						for (int i = 0; i < childNodes.getLength(); i++)
						{
							org.w3c.dom.Node child = childNodes.item(i);
							if (child.getNodeType() == org.w3c.dom.Node.TEXT_NODE)
							{
								String text = child.getNodeValue().trim();
								if (text.length() > 0) {
									buf.append(text);
								}
							}
						}
					}
					this.Result = new Object[]{(buf.length() > 0) ? (buf.toString()) : (null)};
					return true;
				}
				if(propName.equals("webelementstyle"))
				{
					org.w3c.dom.Element element = (org.w3c.dom.Element)comp;
					// For this property args[2] is the CSS property name and args[3] the caller's
					// current document.
					Object currentDoc = args[3];
					if(currentDoc != element.getOwnerDocument())
					{
						this.Result = new Object[]{null};
						return true;
					}
					// escape the property name so it stays inside the JS string literal
					String styleName = String.valueOf(args[2]).replace("\\", "\\\\").replace("'", "\\'")
							.replace("\n", "\\n").replace("\r", "\\r");
					// A result that is not a String answers null.
					Object result = element.getClass().getMethod("eval", String.class)
							.invoke(element,
									"(function(node){ return window.getComputedStyle(node).getPropertyValue('"+styleName+"'); })(this)");
					this.Result = new Object[]{(result instanceof String)?(result):(null)};
					return true;
				}
				// Both reference commands change only the count in strongMap and leave Result as
				// the preset null.
				if (propName.equals("#addref"))
				{
					AddRef(comp);
					return true;
				}
				if (propName.equals("#releaseref"))
				{
					ReleaseRef(comp);
					return true;
				}

				// Unknown property names still count as handled, with the preset null as answer.
				return true;
			}

			if (fid==FuncSetFxProperty)
			{
				//not yet implemented
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncFxInvokeSpecial)
			{
				//not yet implemented
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncGetFxChildItems)
			{
				//not yet implemented
				this.Result = new Object[]{null};
				return true;
			}

			if (fid==FuncGetFxItemProperty)
			{
				//not yet implemented
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncGetFxItemSpecialProperty)
			{
				this.Result = new Object[]{null};
				return true;
			}
			if (fid==FuncSetFxItemSpecialProperty)
			{
				//not yet implemented
				this.Result = new Object[]{null};
				return true;
			}

			// Lets the caller know the id is not an FX function.
			return false;
		}
		catch (Exception ex)
		{
			// Only Exceptions are recorded here; Errors leave this method uncaught.
			this.ResultException = ex;
			ex.printStackTrace();
			return true;
		}
	}

	/** Returns all FX Windows by calling the internal javaFX function Window.impl_getWindows() */
	private Iterator getAllFxWindows()
	{
		try
		{
			if (fxStageWindowClass==null)
			{
				Thread.currentThread().getContextClassLoader();
				fxStageWindowClass = Class.forName("javafx.stage.Window");
			}
			if (Window_getWindows==null)
			{
				// Looked up as a declared static method and invoked with no receiver; any failure,
				// including an Error, gives null so FuncGetFxWindow answers null.
				Window_getWindows = fxStageWindowClass.getDeclaredMethod("impl_getWindows");
			}
			return (Iterator) Window_getWindows.invoke(null);
		}
		catch (Throwable e)
		{
			// catch all throwables including Errors
			System.err.println("Garsavio: Error getting Window list: " + e);
			return null;
		}
	}

	/** Returns the native WindowPtr of a FxWindow by extracting the native pointer from the Window.impl_peer field. */
	private long getWindowPointer(Object stageWindow)
	{
		try
		{
			// The field chain impl_peer, platformWindow and ptr is resolved from the first window
			// seen and cached for all later windows.
			if(implPeerField == null)
			{
				Class clz = stageWindow.getClass();
				// Climbs the superclasses because the field is declared on a base class while the
				// object is usually a subclass such as a Stage.
				while(clz != null)
				{
					try
					{
						implPeerField = clz.getDeclaredField("impl_peer");
						break;
					}
					catch(Throwable nsfe)
					{
						implPeerField = null;
						clz = clz.getSuperclass();
					}
				}
			}
			
			implPeerField.setAccessible(true);
			Object implPeer = implPeerField.get(stageWindow);
			if(platformWindowField == null)
			{
				platformWindowField = implPeer.getClass().getDeclaredField("platformWindow");
				platformWindowField.setAccessible(true);
			}
			Object platformWindow = platformWindowField.get(implPeer);
			if(ptrField == null)
			{
				try {
					// ptr is tried on the direct superclass first and then on the platform
					// window's own class.
					ptrField = platformWindow.getClass().getSuperclass().getDeclaredField("ptr");
				}
				catch(NoSuchFieldException nse)
				{
					ptrField = platformWindow.getClass().getDeclaredField("ptr");
				}
				ptrField.setAccessible(true);
			}
			long ptr = ptrField.getLong(platformWindow);
			return ptr;
		}
		catch (Throwable e)
		{
			// catch all throwables including Errors
			System.err.println("Garsavio: Error getting Window Pointer: " + e +
			" clz: "+stageWindow.getClass() + " obj: "+stageWindow);
			e.printStackTrace(System.err);
			// Zero is returned on any failure, after the details are printed.
			return 0;
		}
	}

	/**
	 * Node_getBoundsInLocal acts as the flag that everything below is bound. Bounds is read
	 * through its private fields, made accessible, rather than its getters.
	 */
	private void EnsureNodeMethodsBound()
	{
		try
		{
			//bind methods only once
			if(Node_getBoundsInLocal==null)
			{
				Node_getBoundsInLocal = Class.forName("javafx.scene.Node").getMethod("getBoundsInLocal");
				Node_getLayoutBounds = Class.forName("javafx.scene.Node").getMethod("getLayoutBounds");
				Node_localToScene = Class.forName("javafx.scene.Node").getMethod("localToScene", Class.forName("javafx.geometry.Bounds"));
				boundsMinXField = Class.forName("javafx.geometry.Bounds").getDeclaredField("minX");
				boundsMinXField.setAccessible(true);
				boundsMinYField = Class.forName("javafx.geometry.Bounds").getDeclaredField("minY");
				boundsMinYField.setAccessible(true);
				boundsWidthField = Class.forName("javafx.geometry.Bounds").getDeclaredField("width");
				boundsWidthField.setAccessible(true);
				boundsHeightField = Class.forName("javafx.geometry.Bounds").getDeclaredField("height");
				boundsHeightField.setAccessible(true);
			}
		}
		catch(Exception ex)
		{
			System.err.println("Garsavio: internal error in EnsureNodeMethodsBound: " + ex);
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Converts the node's local bounds to scene coordinates and then to an integer rectangle.
	 */
	private Rectangle getNodeSceneBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds = Node_getBoundsInLocal.invoke(node);
		Object sceneBounds = Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	/**
	 * Same as getNodeSceneBounds but starts from the layout bounds.
	 */
	private Rectangle getNodeSceneLayoutBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds = Node_getLayoutBounds.invoke(node);
		Object sceneBounds = Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	/**
	 * Each double is cast on its own, which truncates toward zero: minX 10.7 gives 10 and a width
	 * of 99.9 gives 99. A failed read leaves the remaining fields at zero.
	 */
	private Rectangle getRectFromBounds(Object bounds)
	{
		Rectangle result = new Rectangle();
		try
		{
			result.x = (int)boundsMinXField.getDouble(bounds);
			result.y = (int)boundsMinYField.getDouble(bounds);
			result.width = (int)boundsWidthField.getDouble(bounds);
			result.height = (int)boundsHeightField.getDouble(bounds);
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.err);
		}
		return result;
	}

	/** Scrollcontrols, tabcontrols, listviews and so on use node clipping extensively to cut off parts of
	 * the visual tree which are not visible. The node's scene bounds are intersected with those of its
	 * ancestors via reflection.
	 * Returns {visible, fully visible}.
	 */
	private boolean[] getNodeClippedVisible(Object node) throws Exception
	{
		// Node_getClip serves as the flag for all three lookups.
		if (Node_getClip==null)
		{
			Node_getClip = Class.forName("javafx.scene.Node").getMethod("getClip");
			Node_getParent = Class.forName("javafx.scene.Node").getMethod("getParent");
			Node_isVisible = Class.forName("javafx.scene.Node").getMethod("isVisible");
		}
		{
			Object parent;
			boolean partialOnly = false;
			Rectangle nodeRect = getNodeSceneBounds(node);
			//each node is intersected with the others
			//if nothing remains, the node is clipped completely
			int Pad = 4;
			// Loops while the current node is visible, so a hidden node or any hidden ancestor
			// ends at the final return with {false, false}.
			while((Boolean)Node_isVisible.invoke(node)) {

				//walk up the tree until we reach the top, or the node is hidden or clipped away
				parent = Node_getParent.invoke(node);
				// Reaching the root without the area vanishing means visible; fully visible unless
				// some ancestor trimmed it beyond the padding.
				if (parent==null)
				{
					return new boolean[]{true, !partialOnly};
				}
				Rectangle parentRect = getNodeSceneBounds(parent);
				int preClipWidth = nodeRect.width;
				int preClipHeight = nodeRect.height;
				// The rectangle only shrinks as it is intersected with each ancestor in turn, so
				// it ends up as the part left by every ancestor up the chain.
				nodeRect = parentRect.intersection(nodeRect);
				if(nodeRect.isEmpty())
				{
					return new boolean[]{false, false};
				}
				// A tolerance of four pixels: a node 100 wide trimmed to 97 still counts as fully
				// visible, trimmed to 95 it counts as partly visible.
				if(nodeRect.width < preClipWidth - Pad || nodeRect.height < preClipHeight - Pad)
				{
					partialOnly = true;
				}
				node = parent;
			}
			return new boolean[]{false, false};
		}
	}

	/**
	 * Counts how often each object was handed out; the map entry keeps it strongly reachable until
	 * the count returns to zero. Keys are matched by equals and hashCode.
	 */
	static void AddRef(final Object o)
	{
		if (!strongMap.containsKey(o))
		{
			strongMap.put(o, new Integer(1));
		}
		else
		{
			int count = ((Integer)strongMap.get(o)).intValue();
			strongMap.put(o, new Integer(count + 1));
		}
	}

	/**
	 * Releasing an object that is not in the map does nothing; the last release removes the entry.
	 */
	static void ReleaseRef(Object o)
	{
		if (strongMap.containsKey(o))
		{
			int count = ((Integer)strongMap.get(o)).intValue();
			if(count > 1)
			{
				strongMap.put(o, new Integer(count-1));
			}
			else
			{
				strongMap.remove(o);
			}
		}
	}

	/**
	 * Function ids are offsets from 100; ids in that range not listed here reach the final return
	 * false in dispatch.
	 */
	static final int FuncFxFirst = 100;
	static final int FuncGetFxWindow = FuncFxFirst+2;
	static final int FuncGetFxChildren = FuncFxFirst+4;
	static final int FuncGetFxProperty = FuncFxFirst+5;
	static final int FuncSetFxProperty = FuncFxFirst+6;
	static final int FuncGetFxSpecialProperty = FuncFxFirst+7;
	static final int FuncFxInvokeSpecial = FuncFxFirst+9;
	static final int FuncGetFxChildItems = FuncFxFirst+10;
	static final int FuncGetFxItemProperty = FuncFxFirst+11;
	static final int FuncGetFxItemSpecialProperty = FuncFxFirst+12;
	static final int FuncSetFxItemSpecialProperty = FuncFxFirst+13;

	/**
	 * Reflection caches shared by all instances and filled on first use; each stays null until its
	 * lookup has run.
	 */
	static Method runAndWait = null;
	static Method Parent_getChildren = null;
	static Class Parent_clazz = null;
	static Constructor Cdf_ctor = null;
	static Method TableColumn_getCellValueFactory = null;
	static Method TableColumn_getCellData = null;
	static Method Callback_call = null;
	static Method ObservableValue_getValue = null;
	static Method StringConverter_toString = null;
	/**
	 * Maps each handed-out object to an Integer count of outstanding references.
	 */
	static HashMap strongMap = new HashMap(100);
	static Field implPeerField = null;
	static Field platformWindowField = null;
	static Field ptrField = null;
	static Method Window_getWindows = null;
	static Class fxStageWindowClass = null;
	static Class fxStylableClass = null;
	static Method Node_getBoundsInLocal = null;
	static Method Node_getLayoutBounds = null;
	static Method Node_localToScene = null;
	static Method Node_getClip = null;
	static Method Node_getParent = null;
	static Method Node_isVisible=null;
	static Method Styleable_getStyleClass = null;
	static Field boundsMinXField=null;
	static Field boundsMinYField=null;
	static Field boundsWidthField=null;
	static Field boundsHeightField=null;
}
