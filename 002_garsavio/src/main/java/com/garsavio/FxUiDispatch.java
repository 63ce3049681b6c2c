/*
 * Answers JavaFX automation requests identified by integer function ids, reaching every FX class,
 * method and field through reflection so the code loads without JavaFX on the class path.
 * safeInvoke passes the instance to PlatformImpl.runAndWait, which calls run on the FX application
 * thread, and run calls the inherited unsafeInvoke. dispatch first offers the id to the
 * superclass, then fills Result with an Object array or stores the failure in ResultException.
 * Reflective handles are looked up on first use and cached in static fields shared by every
 * instance. strongMap keeps reference counts for web DOM nodes handed out across requests.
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

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// --------------------------------------------------------------------------------------------------
//
// Features that require Reflection go in here.
//
// JavaFX might not always be present in the VM, so all FX access
// is done through Reflection.
//
// ----------------------------------------------------------------------------------------------------

public class FxUiDispatch extends UiDispatch implements Runnable{

	/**
	 * The runAndWait handle is looked up only while the static field is still null, so later
	 * instances reuse the cached handle.
	 */
	public FxUiDispatch(int funcId, Object[] args)
	{
		super(funcId, args);
		if(runAndWait==null){
			runAndWait = ReflectionAccessor.GetMethod("com.sun.javafx.application.PlatformImpl", "runAndWait", new Class[]{Runnable.class});
		}
	}

	public void run()
	{
		//called on the FX application thread through runAndWait
		super.unsafeInvoke();
	}
	
	/**
	 * Blocks the caller until runAndWait returns, and records any Throwable from the lookup or the
	 * call in ResultException; a Throwable that is not an Exception, such as an Error, is wrapped
	 * so the field can hold it.
	 */
	public void safeInvoke()
	{
		try
		{
			// A missing handle is thrown into the catch below, so this failure is recorded the
			// same way as a failed invoke.
			if(runAndWait==null){
				throw new Exception("fx platformimpl runandwait is not available.");
			}
			runAndWait.invoke(null, new Object[] {this});
		}
		catch(Throwable tt)
		{
			System.err.print("GarsavioAutomation: invokeandwait failed: " + tt);
			tt.printStackTrace(System.err);
			if(tt instanceof Exception){
				ResultException = (Exception)tt;
			}else{
				ResultException = new Exception("FX runAndWait failed", tt);
			}
		}
	}

	/**
	 * Returns false only for ids that neither the superclass nor this class knows. Every FX id
	 * returns true, even when it fails, and the caller reads ResultException to tell success from
	 * failure.
	 */
	@Override
	public boolean dispatch(int funcId, Object[] args)
	{
		if(super.dispatch(funcId, args)){
			return true;
		}
		//always clear the ResultException field.
		//only set it if one occurs during dispatch.
		this.ResultException = null;
		try {
			if(funcId == FuncGetFxWindow)
			{
				// A null iterator means the window list could not be read, and the result is then
				// a single null rather than an exception.
				Iterator wnds = getAllFxWindows();
				if(wnds == null)
				{
					Result = new Object[]{null};
					return true;
				}
				// args[0] must be an Integer, or the cast throws and the catch at the end records
				// it; the value is widened to long to compare with each window's native ptr.
				// getWindowPointer returns 0 when it cannot read a pointer, so a requested handle
				// of 0 matches the first such window.
				long hwnd = (Integer)args[0];
				for(;;)
				{
					if(!wnds.hasNext())
					{
						Result = new Object[]{null};
						return true;
					}	
				    Object wnd = wnds.next();
				    if(hwnd == getWindowPointer(wnd))
				    {
						Result = Util.GetTypeInfo(wnd);
						return true;
					}
				}
			}
			else if(funcId == FuncGetFxChildren)
			{
				// The result is flat: each child is followed by its class name and every
				// superclass name up to java.lang.Object. A child of class C extending B gives
				// child, "C", "B", "java.lang.Object", and each non-String entry starts the next
				// child.
				Object parent = args[0];
				// Parent_clazz is set in the same block, so the null test on the method also
				// guards the class.
				if(Parent_getChildren==null){
					Parent_getChildren = ReflectionAccessor.GetMethod("javafx.scene.Parent","getChildrenUnmodifiable", null);
					Parent_clazz = Class.forName("javafx.scene.Parent", true, ReflectionAccessor.GetClassLoader());
				}
				// Objects that are not Parents, including null, yield an empty array instead of an
				// error.
				if(!Parent_clazz.isInstance(parent)){
					Result = new Object[]{};
					return true;
				}
				List children = (List) Parent_getChildren.invoke(parent);
				ArrayList results = new ArrayList();
				for(int k=0;k<children.size();k++){
					Object child = children.get(k);
					results.add(child);
					Class c = child.getClass();
					while(c!=null){
						results.add(c.getName());
						c = c.getSuperclass();
					}
				}
				Result = results.toArray();
				return true;
			}
			else if(funcId == FuncGetFxProperty)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncGetFxSpecialProperty)
			{
				Object comp = args[0];
				String propName = (String)args[1];	
				// This preset stays in place for unknown property names and for #addref and
				// #releaseref, which then return a single null.
				Result = new Object[]{null};
				if(propName.equals("valid"))
				{
					// Only tests for null and does not check whether the node is still attached to
					// a scene.
					Result = new Object[]{(comp!=null)?(Boolean.TRUE):(Boolean.FALSE)};
					return true;
				}
				else if(propName.equals("rect"))
				{
					Result = new Object[]{getNodeSceneBounds(comp)};
					return true;
				}
				else if(propName.equals("layoutrect"))
				{
					Result = new Object[]{getNodeSceneLayoutBounds(comp)};
					return true;
				}
				else if(propName.equals("visible"))
				{
					// The two entries are: visible at all, and visible with no side clipped by
					// more than the padding in getNodeClippedVisible.
					boolean[] visibility = getNodeClippedVisible(comp);
					Result = new Object[]{((visibility[0])?(Boolean.TRUE):(Boolean.FALSE)),((visibility[1])?(Boolean.TRUE):(Boolean.FALSE))};
					return true;
				}
				else if(propName.equals("styleclass"))
				{
					if(Styleable_getStyleClass==null)
					{
						fxStylableClass = Class.forName("javafx.css.Styleable", true, ReflectionAccessor.GetClassLoader());
						Styleable_getStyleClass = ReflectionAccessor.GetMethod("javafx.css.Styleable","getStyleClass",null);
					}
					if(fxStylableClass.isInstance(comp)){
						// The style class list is returned as its toString text, not as separate
						// names; non-Styleable components give null.
						Result = new Object[]{Styleable_getStyleClass.invoke(comp).toString()};
						return true; 
					}
					Result = new Object[]{null};
					return true; 
				}
				else if(propName.equals("boundsrect"))
				{
					// Here comp is a Bounds object, not a node, so no scene conversion is done.
					// The bind call is needed because getRectFromBounds reads the cached Bounds
					// fields.
					EnsureNodeMethodsBound();
					Result = new Object[]{getRectFromBounds(comp)};
					return true;
				}
				else if(propName.equals("cellvaluecallback"))
				{
					// Cdf_ctor guards all five handles. Arguments are table view in args[2], row
					// item in args[3] and column in args[4]; the result is {value,
					// value.toString()}.
					if(Cdf_ctor==null)
					{						
						TableColumn_getCellValueFactory = ReflectionAccessor.GetMethod("javafx.scene.control.TableColumn","getCellValueFactory",null);
						TableColumn_getCellData = ReflectionAccessor.GetMethod("javafx.scene.control.TableColumn","getCellData", new Class[]{Object.class});
						Cdf_ctor = ReflectionAccessor.GetConstructor("javafx.scene.control.TableColumn$CellDataFeatures", 0);
						Callback_call = ReflectionAccessor.GetMethod("javafx.util.Callback",0);
						ObservableValue_getValue = ReflectionAccessor.GetMethod("javafx.beans.value.ObservableValue","getValue", null);
					}	
					Object tableView = args[2];
					Object item = args[3];
					Object tableColumn = args[4];	
					Object cellValueFactory = TableColumn_getCellValueFactory.invoke(tableColumn);
					// The features object is built before the null-factory test, so a failing
					// constructor is reported even when no factory is set.
					Object cellDataFeatures = Cdf_ctor.newInstance(tableView,tableColumn,item);
					Object cellValue;
					//check for an observable value set from the cellValueFactory, 
					//if they exist, we use that instead so that the proper Object type is returned.			
					if(cellValueFactory == null){
						Result = new Object[]{null,null};
						return true;
					}else {					
						cellValue = Callback_call.invoke(cellValueFactory, cellDataFeatures);
						if(cellValue!=null){
							cellValue = ObservableValue_getValue.invoke(cellValue);
							String cellValueStr = (cellValue!=null)?(cellValue.toString()):(null);
							Result = new Object[]{cellValue,cellValueStr};
							return true;
						}
					}
					//otherwise fall back to the column's cell data.
					cellValue = TableColumn_getCellData.invoke(tableColumn, item);				
					String cellValueStr = (cellValue!=null)?(cellValue.toString()):(null);
					Result = new Object[]{cellValue,cellValueStr};
					return true;
				}
				else if(propName.equals("tostringconverter"))
				{
					if(StringConverter_toString==null){
						StringConverter_toString = ReflectionAccessor.GetMethod("javafx.util.StringConverter","toString",new Class[]{Object.class});
					}
					//comp is the StringConverter, and the value to convert is parameter 2.
					Result = new Object[]{ StringConverter_toString.invoke(comp, args[2]) };
					return true;
				}
				else if(propName.equals("webelementchildren"))
				{
					// Only element children are returned. Each one gains one count in strongMap
					// that stays until a matching #releaseref.
					ArrayList resultNodes = new ArrayList(); 
					Element element = (Element)comp;
					NodeList childNodes = element.getChildNodes();
				    if(childNodes!=null){
				    	for(int i=0;i<childNodes.getLength();i++){
				    		Node child = childNodes.item(i);
				    		if(child.getNodeType()==Node.ELEMENT_NODE){
				    			AddRef(child);
				    			resultNodes.add(child);
				    		}
				    	}
				    }
					Result = resultNodes.toArray();
					return true;
				}
				else if(propName.equals("webelementattributes"))
				{
					ArrayList resultNodes = new ArrayList(); 
					Element element = (Element)comp;
					NamedNodeMap attrs = element.getAttributes();
				    if(attrs!=null){
				    	for(int i=0;i<attrs.getLength();i++){
				    		Node child = attrs.item(i);
				    		resultNodes.add(child.getNodeName()); //return the names only
				    	}
				    }
					Result = resultNodes.toArray();
					return true;
				}
				else if(propName.equals("webelementbounds"))
				{
					// args[2] is the document currently shown; an element from any other document
					// gets a zero rectangle without running script.
					Object currentDoc = args[2];
					Element element = (Element)comp;
					if(currentDoc!=element.getOwnerDocument()){
						Result = new Object[]{new Integer(0),new Integer(0),new Integer(0),new Integer(0)};
						return true;
					} 
					// eval is looked up on the element's runtime class on each call and is not
					// cached.
					Method eval = ReflectionAccessor.GetMethod(element.getClass().getName(), "eval",  new Class[]{String.class});
					Object result = eval.invoke(element,"(function(node){var r = node.getBoundingClientRect(); return Math.round(r.left)+','+Math.round(r.top)+','+Math.round(r.width)+','+Math.round(r.height);})(this)");
					// The script returns rounded viewport values such as "12,40,300,18", which
					// become {12, 40, 300, 18}. Unlike rect, these values are not passed through
					// OutputScale.
					String[] coords = ((String)result).split(",");
					Result = new Object[]{new Integer(Integer.parseInt(coords[0])),new Integer(Integer.parseInt(coords[1])),new Integer(Integer.parseInt(coords[2])),new Integer(Integer.parseInt(coords[3]))};
					return true;
				}
				else if(propName.equals("webelementtext"))
				{
					// Only direct text children count, each trimmed and joined with no separator:
					// " Hello " and " world" give "Helloworld". No text gives null.
					Element element = (Element)comp;
					NodeList childNodes = element.getChildNodes();				
					StringBuffer buf = new StringBuffer();
				    if(childNodes!=null){
				    	for(int i=0;i<childNodes.getLength();i++){
				    		Node child = childNodes.item(i);
				    		if(child.getNodeType()==Node.TEXT_NODE){
				    			String text = child.getNodeValue().trim();
				    			if(text.length()>0){
				    				buf.append(text);	
				    			}				    			
				    		}
				    	}
				    }					
					Result = new Object[]{(buf.length()>0)?(buf.toString()):(null)};
					return true;
				}
				else if(propName.equals("webelementstyle"))
				{
					Element element = (Element)comp;		
					// Here the property name is in args[2] and the current document in args[3],
					// not in the order used by webelementbounds.
					Object currentDoc = args[3];
					if(currentDoc!=element.getOwnerDocument()){
						Result = new Object[]{null};
						return true;
					} 
					Method eval = ReflectionAccessor.GetMethod(element.getClass().getName(), "eval", new Class[]{String.class});
					//the property name is escaped for the single-quoted script string
					String propertyName = String.valueOf(args[2]).replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
					Object result = eval.invoke(element, "(function(node){ return window.getComputedStyle(node).getPropertyValue('" + propertyName + "'); })(this)");
					Result = new Object[]{ (result instanceof String)?(result):(null) };
					return true;
				}
				else if(propName.equals("#addref"))
				{
					//args: webelement
					AddRef(comp);
					return true;
				}
				else if(propName.equals("#releaseref"))
				{
					//args: webelement
					ReleaseRef(comp);
					return true;
				}
				else{
					return true;	
				}				
			}
			else if(funcId == FuncSetFxProperty)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncFxInvokeSpecial)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncGetFxChildItems)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncGetFxItemProperty)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncGetFxItemSpecialProperty)
			{
				Result = new Object[]{null};
				return true;
			}
			else if(funcId == FuncSetFxItemSpecialProperty)
			{
				Result = new Object[]{null};
				return true;
			}
			else{
				return false;
			}

		} catch (Exception ex) {
			ResultException = ex;
			ex.printStackTrace();
			return true;
		}
	}

	/**
	 * Tries the static getWindows method, then impl_getWindows, then the static windowQueue field.
	 * The lookup runs whenever either handle is null, and at most one of them is set by it.
	 */
	private Iterator getAllFxWindows(){		
		try{
			if(fxStageWindowClass == null)
			{
				fxStageWindowClass = Class.forName( "javafx.stage.Window", true, ReflectionAccessor.GetClassLoader());
			}
			if(Window_getWindows==null || Window_windowQueue==null){
				try{
					Window_getWindows = ReflectionAccessor.GetDeclaredMethod( fxStageWindowClass, "getWindows", null);
				}catch(NoSuchMethodException ex){
					try{
						Window_getWindows = ReflectionAccessor.GetDeclaredMethod( fxStageWindowClass, "impl_getWindows", null);
					}
					catch(NoSuchMethodException ex1){
						try{
							Window_windowQueue =	ReflectionAccessor.GetDeclaredField(fxStageWindowClass, "windowQueue");
						}catch(NoSuchFieldException e){
						}
					}					
				}
			}
			Object ls = null;
			// When the queue field is known it takes precedence over the method.
			if(Window_windowQueue!=null){
				ls = Window_windowQueue.get(null);	
			}else{
				ls = Window_getWindows.invoke( null );
			}
			try{
				//if we have a list of windows.
				return (Iterator)ReflectionAccessor.GetMethod(ls.getClass(), "iterator",null).invoke(ls);
			}
			catch(NoSuchMethodException ex){
				//not a list, just do the fallback.
			}
			return (Iterator)ls;
		}
		catch ( Throwable e )
		{
			System.err.println( "GarsavioAutomation: Error getting Window list: " + e );
			return null;
		}
	}

	/**
	 * Follows window, then peer through getImplPeer, then the platformWindow field, then the long
	 * ptr. The fields are cached from the first window's runtime classes, and 0 is returned on any
	 * failure.
	 */
	private long getWindowPointer(Object stageWindow)	{
		try
		{
			Object implPeerObject = getImplPeer(stageWindow);
			
			if(platformWindowField == null){
				platformWindowField = ReflectionAccessor.GetDeclaredField(implPeerObject.getClass(), "platformWindow");
			}
			
			Object platformWindow = platformWindowField.get(implPeerObject);
			// The ptr field is taken from the platform window's superclass first and from its own
			// class only if the superclass lookup throws NoSuchFieldException. The field is cached
			// from the first window seen.
			if(ptrField==null){
				try{
					ptrField = ReflectionAccessor.GetDeclaredField(platformWindow.getClass().getSuperclass(), "ptr");
				}catch(NoSuchFieldException nse){
					ptrField = ReflectionAccessor.GetDeclaredField(platformWindow.getClass(), "ptr");
				}
			}
			
			long ptr = ptrField.getLong(platformWindow);
			return ptr;
		} catch ( Throwable e ) {
			System.err.println( "GarsavioAutomation: Error getting Window Pointer: " + e + " clz: " + stageWindow.getClass() + " obj: " + stageWindow );
			e.printStackTrace(System.err);
			return 0;
		}
	}


	/**
	 * Only Node_getBoundsInLocal guards the block. Failures are printed, not thrown, so callers
	 * then fail when they use a null handle, and dispatch's catch records that.
	 */
	private void EnsureNodeMethodsBound(){
		try{
			if(Node_getBoundsInLocal==null){
				Class sceneNode = Class.forName( "javafx.scene.Node", true, ReflectionAccessor.GetClassLoader() );
				Node_getBoundsInLocal = ReflectionAccessor.GetMethod(sceneNode, "getBoundsInLocal", null);
				Node_getLayoutBounds = ReflectionAccessor.GetMethod(sceneNode, "getLayoutBounds", null);
				Node_localToScene = ReflectionAccessor.GetMethod(sceneNode, "localToScene", new Class[]{Class.forName( "javafx.geometry.Bounds", true, ReflectionAccessor.GetClassLoader() )});
				Class geometryBounds = Class.forName( "javafx.geometry.Bounds", true, ReflectionAccessor.GetClassLoader() );
				boundsMinXField = ReflectionAccessor.GetDeclaredField(geometryBounds, "minX");
				boundsMinYField = ReflectionAccessor.GetDeclaredField(geometryBounds, "minY");
				boundsWidthField = ReflectionAccessor.GetDeclaredField(geometryBounds, "width");
				boundsHeightField =ReflectionAccessor.GetDeclaredField(geometryBounds, "height");
			}
		}catch(Exception ex){
			System.err.println("GarsavioAutomation: internal error in EnsureNodeMethodsBound: "+ ex);
			ex.printStackTrace(System.err);
		}
	}

	/**
	 * Local bounds, which include effects and clip in JavaFX, are mapped into scene coordinates
	 * before conversion.
	 */
	private Rectangle getNodeSceneBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds = Node_getBoundsInLocal.invoke(node);
		Object sceneBounds = Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	/**
	 * Uses layout bounds, which in JavaFX leave out effects and clip, then maps them to scene
	 * coordinates like the method above.
	 */
	private Rectangle getNodeSceneLayoutBounds(Object node) throws Exception
	{
		EnsureNodeMethodsBound();
		Object bounds = Node_getLayoutBounds.invoke(node);
		Object sceneBounds = Node_localToScene.invoke(node, bounds);
		return getRectFromBounds(sceneBounds);
	}

	/**
	 * The int casts truncate toward zero: minX 10.9 gives 10 and -0.5 gives 0. If a read fails,
	 * the rectangle is returned as filled so far and unscaled, all zeros when the first read
	 * fails.
	 */
	private Rectangle getRectFromBounds(Object bounds)
	{
		Rectangle result = new Rectangle();
		try{
			result.x = (int)boundsMinXField.getDouble(bounds);
		    result.y = (int)boundsMinYField.getDouble(bounds);
		    result.width = (int)boundsWidthField.getDouble(bounds);
		    result.height = (int)boundsHeightField.getDouble(bounds);	
		    result = OutputScale.Scale(result);
		}
		catch(Exception ex){
			ex.printStackTrace(System.err);
		}
		return result;
	}

	/**
	 * Walks from the node toward the scene root while each node is visible, intersecting the
	 * running rectangle with each parent's scene bounds. Reaching a node with no parent returns
	 * {true, fullyVisible}; an invisible node or an empty intersection returns {false, false}.
	 */
	private boolean[] getNodeClippedVisible(Object node) throws Exception
	{
		if(Node_getClip==null){
			Class sceneNode = Class.forName( "javafx.scene.Node", true, ReflectionAccessor.GetClassLoader() );
			Node_getClip = ReflectionAccessor.GetMethod(sceneNode, "getClip", null);
			Node_getParent = ReflectionAccessor.GetMethod(sceneNode, "getParent", null);
			Node_isVisible = ReflectionAccessor.GetMethod(sceneNode, "isVisible", null);
		}
		Rectangle nodeRect = getNodeSceneBounds(node);
		/*
		 * TODO: effects, rotations and transforms are not checked.
		 */
		boolean partialOnly = false;
		// Shrinking by more than this many units marks the node as partly hidden: a width of 100
		// clipped to 95 is partial, 97 is not. The comparison uses the OutputScale-scaled values.
		int Pad = 4;
		//walk up through the visible parents, clipping the node rect by each parent
		while((Boolean)Node_isVisible.invoke(node)) {
		      Object parent = Node_getParent.invoke(node);

		      if (parent != null) {
		        Rectangle parentRect = getNodeSceneBounds(parent);
		        
		        int preClipWidth = nodeRect.width;
				int preClipHeight = nodeRect.height;
				
		    	nodeRect = parentRect.intersection(nodeRect);
		        
		        if(nodeRect.isEmpty()){
		        	return new boolean[]{false,false};
		        }
		        if(nodeRect.width<preClipWidth-Pad || nodeRect.height<preClipHeight-Pad){
		        	partialOnly = true;
		        }
		      }else{
		    	  return new boolean[]{true, (!partialOnly)};
		      }
		      node = parent;
		  }	  
		return  new boolean[]{false,false};
	}
	
	
	/**
	 * Counts are keyed by the object's equals and hashCode, so equal objects share one count.
	 */
	static void AddRef(Object o){
		if(!strongMap.containsKey(o)){
			strongMap.put(o, new Integer(1));
		}else{
			int count = (Integer)strongMap.get(o);
			strongMap.put(o, new Integer(count+1));
		}
	}
	
	/**
	 * Decrements the count and drops the entry at one, so the map releases the object; objects
	 * never added are ignored.
	 */
	static void ReleaseRef(Object o){
		if(strongMap.containsKey(o)){
			int count = (Integer)strongMap.get(o);
			if(count>1){
				strongMap.put(o, new Integer(count-1));
			}else{
				strongMap.remove(o);
			}
		}
	}
	
	
	/**
	 * Searches from the window's runtime class upward. At each level it tries the impl_peer field,
	 * then the getPeer method, and climbs only when both are missing. A found method wins over a
	 * found field, and null is returned when neither exists.
	 */
	private Object getImplPeer(Object stageWindow){
		// Only one of the two handles is set by the search, so this condition holds and the search
		// repeats on each call.
		if(implPeerField==null || implPeerMethod==null)
		{
			Class clz = stageWindow.getClass();
			while(clz != null)
			{
				try 
				{
					try
					{
						implPeerField = ReflectionAccessor.GetDeclaredField(clz, "impl_peer");	
						break;
					}catch(NoSuchFieldException ex){
						implPeerMethod = ReflectionAccessor.GetDeclaredMethod(clz, "getPeer", null);
						break;
					}
				}
				catch(Throwable nsfe)
				{
					implPeerField = null;
					implPeerMethod = null;
					clz = clz.getSuperclass();
				}
			}	
		}
		try {
			if(implPeerMethod!=null){
				return implPeerMethod.invoke(stageWindow);
			}else if(implPeerField==null){
				return null;
			}else{
				implPeerField.setAccessible(true);
				return implPeerField.get( stageWindow );
			}		
		} catch ( Throwable e ) {
			System.err.println( "GarsavioAutomation: Error getting Window Pointer: " + e + " clz: " + stageWindow.getClass() + " obj: " + stageWindow );
			e.printStackTrace(System.err);
			return null;
		}
	}

	//consts
	final static int FuncFxFirst = 100;
	/**
	 * super.dispatch sees every id first, so an id it also handles never reaches these branches.
	 */
	final static int FuncGetFxWindow = FuncFxFirst + 2;
	final static int FuncGetFxChildren = FuncFxFirst + 4;
	final static int FuncGetFxProperty = FuncFxFirst + 5;
	final static int FuncSetFxProperty = FuncFxFirst + 6;
	final static int FuncGetFxSpecialProperty = FuncFxFirst + 7;
	final static int FuncFxInvokeSpecial = FuncFxFirst + 9;
	final static int FuncGetFxChildItems = FuncFxFirst + 10;
	final static int FuncGetFxItemProperty = FuncFxFirst + 11;
	final static int FuncGetFxItemSpecialProperty = FuncFxFirst + 12;
	final static int FuncSetFxItemSpecialProperty = FuncFxFirst + 13;
	//method handles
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
	 * Holds strong references to handed-out web nodes with their counts, so they stay reachable
	 * until released; it is shared by all instances.
	 */
	static HashMap strongMap = new HashMap(100);
	static Method implPeerMethod = null;
	static Field implPeerField = null;
	static Field platformWindowField = null;
	/**
	 * Read with getLong, so the resolved ptr field must be a long.
	 */
	static Field ptrField = null;
	static Method Window_getWindows = null;
	/**
	 * Static field, read with a null receiver.
	 */
	static Field Window_windowQueue = null;
	static Class fxStageWindowClass = null;
	static Class fxStylableClass = null;
	static Method Node_getBoundsInLocal = null;
	static Method Node_getLayoutBounds = null;
	static Method Node_localToScene = null;
	static Method Node_getClip = null;
	static Method Node_getParent = null;
	static Method Node_isVisible = null;
	static Method Styleable_getStyleClass = null;
	static Field boundsMinXField = null;
	static Field boundsMinYField = null;
	static Field boundsWidthField = null;
	static Field boundsHeightField = null;
}
