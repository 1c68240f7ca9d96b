package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.elrobex.gui.util.DialogPanel;
import org.elrobex.gui.zoom.ZoomLayerPanel;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.util.Cache;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * An XComponent is a generic GUI component for binding to
 * an XForm panel. An XComponent is normally associated
 * with an XForm instance.
 */
public abstract class XComponent extends JComponent {

	/**
	 * Shared by all components. It is read when a component element is set and on every mouse
	 * event.
	 */
	static boolean helpEnabled = true;

	private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

	static {
		// Runs once at class load. Any failure is printed and swallowed, so the class still loads
		// with whatever was parsed.
		try {
			//XComponent descriptors..:
			xmlDriver.parseResource("/resources/elrobex.xcomponents.xml");

			//Keep the cached xforms entries across parsing the forms resource
			Hashtable h = new Hashtable();
			// Snapshots the "xforms" cache entries that exist before the forms resource is parsed.
			Cache c = Cache.getCache("xforms");
			if (c != null) {
				Enumeration e = c.getKeys();
				while (e.hasMoreElements()) {
					Object o = e.nextElement();
					h.put(o, c.get(o));
				}
			}

			xmlDriver.parseResource("/resources/elrobex.forms.xml");

			// Restores the snapshot, so entries cached earlier win over same-keyed entries from
			// the forms resource. When there was no cache, the snapshot is empty and nothing is
			// put.
			Enumeration e = h.keys();
			while (e.hasMoreElements()) {
				Object o = e.nextElement();
				c.put(o, h.get(o));
			}

		}catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Enables or disables the help dialog that is shown when an
	 * XComponent in an XForm is clicked.
	 */
	public static void setHelpEnabled(boolean flag) { helpEnabled=flag; }
	public static boolean isHelpEnabled() { return helpEnabled; };

	public static final String PATH_CAPTION = "caption";
	public static final String PATH_REF = "@ref";
	public static final String PATH_HELP = "help";
	/**
	 * Explicit tag-to-class mappings. getMapping checks these before the "xcomponents" cache.
	 */
	private static Hashtable mappings = new Hashtable();

	//Specify an alternative LabelBorder class to be used with this component:
	private static Class labelBorderClass = null;

	private Node parentNode;
	private Element componentElement = null;

	/**
	 * Contains XComponentListener objects (that listens for edit events).
	 */
	private Hashtable listeners = new Hashtable();

	/**
	 * Provide a string to be provided as popup text.
	 */
	String helpText = null;

	/**
	 * Clears the content of this componentn (incl. the ref node).
	 * XForm uses this method to clear information in all its XComponents.
	 */
	public abstract void clear();

	/**
	 * Adds a data node to this component. The node
	 * maybe displayed or associated with the node, depending
	 * on the type of component. This method may be called
	 * more than once, in which case the component is not required
	 * to hold more than one node, since all nodes added has the
	 * same XPath reference. This could be the case in an
	 * XTableModel where the node just contains the ref, not higher
	 * in the tree.
	 * If initializing an XtableModel this method will be called
	 * once for each node in the entire tree (not just the ref 
	 * node)!!
	 */
	public abstract void addDataNode(Node node);

	/**
	 * Call this method to refresh the contents of
	 * this component from all previously added data nodes.
	 */
	public abstract void refreshFromDataNodes();

	/**
	 * Returns true iff the implementing XComponent has 
	 * one focusable child component.
	 */
	public boolean hasFocusableComponent() { return true; }

	public abstract void setEnabled(boolean flag);

	/**
	 * Gives the component an instance of the supplied XForm element.
	 * Normally the XForm element is loaded from a elrobex.forms.xml file
	 * describing how the component should be configured.
	 *
	 * For instance, an XTable must know which data table to use.
	 * This information is contained from the XForm configuration
	 * data. This configuration data will be passed in an XForm node
	 * in this method.
	 *
	 * For XText, which typically does not need any extra configuration
	 * data, a NULL or empty XForm node will be supplied.
	 *
	 * @exception Exception Thrown if there is a problem with the configuration.
	 */
	public abstract void configure(Element element) throws Exception;

	public static void setDefaultLabelBorderClass(Class cls) { labelBorderClass = cls; }

	/**
	 * Memoizes the default LabelBorder class. An explicitly set labelBorderClass always takes
	 * precedence.
	 */
	static private Class labelBorderClassCache=null;

	/**
	 * Returns the label border class used for new components.
	 */
	public static Class getDefaultLabelBorderClass() {

		Class cls=null;

		if (labelBorderClass!=null)
			cls = labelBorderClass;
		else if (labelBorderClassCache!=null)
			cls = labelBorderClassCache;
		else {
			cls = loadClass("org.elrobex.gui.xform.LabelBorder");
			labelBorderClassCache=cls;
		}

		return cls;
	}

	/**
	 * Makes this component display the supplied label.
	 */
	public void setLabel(String labelString) {

		//Check if there is already a border..:
		Border b = getBorder();
		// A border is only installed when there is none. An existing border that is not a
		// LabelBorder is kept, and the label is then not shown.
		if (b==null) {

			b = getNewLabelBorder(labelString);
			setBorder(b);

		} else {

			//If the border is a label border,
			//we simply have to set the labels text:
			if (b instanceof LabelBorder)
				((LabelBorder)b).setLabelString(labelString);

		}
	}

	/**
	 * Gets a new LabelBorder for use with this component. If a specific instance
	 * has been defined to be used, use this, otherwise instantiate the
	 * default label border: org.elrobex.gui.xform.LabelBorder.
	 */
	private LabelBorder getNewLabelBorder(String labelString) {

		//XComponent has explicitly been specified to use a specific 
		//label border, use this from now on:
		if (labelBorderClass!=null) {
			// If instantiation fails, for example because there is no public no-arg constructor or
			// the type is wrong, this falls back to the default LabelBorder.
			try {
				LabelBorder lb = (LabelBorder)labelBorderClass.newInstance();
				lb.setLabelString(labelString);
				return lb;
			}catch(Exception e){}
		}

		return new LabelBorder(labelString);
	}

	/**
	 * Establishes a mapping for the specified xml tagname to a class. Calling
	 * this method for instance with the parameters ("field",XField.class) 
	 * will result in an XField being associated with that tag.
	 */
	public static void addMapping(String tagName, Class cls) {
		mappings.put(tagName, cls);
	}

	/**
	 * Gets the class used for creating the specified xml tagname.
	 * For instance calling this method with the parameter "field"
	 * returns XField.class.
	 */
	public static Class getMapping(String tagName) {

		// On a missing cache entry or a missing class, a warning is printed and null is returned.
		// The warning shows null as the name when the entry itself is missing.
		Class cls = (Class)mappings.get(tagName);

		String className=null;

		//Not an explicit mapping? Try using the global configuration:
		if (cls==null)
		try{

			Element xcompElement = (Element)Cache.get("xcomponents", tagName);
			className = xcompElement.getAttribute("class");
			cls = Class.forName( className );

		} catch (ClassNotFoundException e) {
			System.err.println("Warning: XComponent class not found: " + className);
		} catch (Exception e) {
			System.err.println("Warning: XComponent class not found: " + className);
		}

		return cls;

	}

	/**
	 * Adds a listener that listens for edit events.
	 * An edit event is fired when the value of editable/dynamic value is changed.
	 */
	public void addXComponentListener(XComponentListener listener) {
		// Keyed by the listener itself, so adding one twice registers it once. Notification order
		// follows Hashtable enumeration, not registration order.
		listeners.put(listener, listener);
	}

	/**
	 * Meothd to remove an edit listener from this component.
	 */
	public void removeXComponentListener(XComponentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns true iff this componnt is a zoomable compoent.
	 * Indications of zoomable compoents may be a double click.
	 */
	public boolean isZoomable() { return false;	}

	/**
	 * Fires an edit event to all registered XComponentListeners, informing them
	 * that a specific node that has been edited.
	 */
	protected final void fireEditedEvent(Node node) {

		fireEditedEvent(this, node);

	}

	/**
	 * Fires an edit event to all registered XComponentListeners and 
	 * updates the labels of ZoomLayerPanels showing an XForm to its caption.
	 */
	protected final void fireEditedEvent(XComponent srcComp, Node node) {

		//Tell all registered EditListeners that a node has been edited
		Enumeration list = listeners.elements();
		while (list.hasMoreElements())
			((XComponentListener)list.nextElement()).nodeEdited(srcComp, node);

		//Make sure the label of each ZoomLayerPanel reflects caption changes (if any):
		ZoomMaster zoomer = getZoomMaster();
		// An edit may change a form caption, so each zoom layer whose view is an XForm, directly
		// or inside a JScrollPane, is relabelled. Without a ZoomMaster ancestor the loop does
		// nothing.
		for (int i=0; zoomer!=null && i<zoomer.getLayerCount(); i++) {
			ZoomLayerPanel layer = zoomer.getLayerAt(i);
			Component c = layer.getView();
			if (c instanceof JScrollPane)
				c = ((JScrollPane)c).getViewport().getView();
			if (c instanceof XForm) {
				zoomer.getLayerAt(i).setLabel( ((XForm)c).getCaption() );
				zoomer.getLayerAt(i).repaint();
			}
		}

	}

	/**
	 * Returns wether or not this XComponent creates it's own XPath reference nodes and thereby
	 * needs the source XML document to be available when adding nodes (i.e. in order to create
	 * the nodes...)
	 */
	public boolean createsOwnNodes() { return false; }

	public final Element getComponentElement() { return componentElement; }

	private String prepareHelpString(Element helpNode) {
		if (helpNode==null)
			return null;

		String html = getElementAsString(helpNode);

		// Newlines and tabs become spaces, so the help HTML is laid out as a single flow.
		html = html.trim().replace('\n',' ').replace('\t',' ');

		return html;

	}

	/**
	 * Flattens the element's content into markup. Text nodes are copied verbatim, and child
	 * elements are rewrapped in tags carrying only their name, so attributes and other node types
	 * are dropped. For example, <help>Use <b>this</b></help> becomes "Use <b>this</b>".
	 */
	private String getElementAsString(Element element) {

		String html = "";
		NodeList nodes = element.getChildNodes();

		for (int i=0; i<nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Text)
				html += nodes.item(i).getNodeValue();
			else if (nodes.item(i) instanceof Element) {
				String content = getElementAsString((Element)nodes.item(i));
				html += "<" + nodes.item(i).getNodeName() + ">" + content
						+ "</" + nodes.item(i).getNodeName() + ">";
			}
		}

		return html;
	}

	public String getCaption() {

		// A missing caption yields "", never null.
		String s = XMLUtil.getStringValue(componentElement, PATH_CAPTION);
		if (s==null) s="";
		return s;
	}

	/**
	 * Sets an element associated with this XComponent. Normally the component
	 * element defines properties like caption and other additional parameters for
	 * a component (through XPath ref=".."...)
	 */
	final void setComponentElement(Element element) {

		componentElement = element;

		// Reset first, so reconfiguring with help disabled or without a help element leaves no
		// stale text.
		helpText=null;
		Node node = XMLUtil.dereference(element,PATH_HELP);

		if (helpEnabled) {

			helpText = prepareHelpString((Element)node);

			//No help available? Return
			if (helpText==null || helpText.trim().length()<=0)
				helpText=null;
			else {
				// Help not already starting with <html> gets a heading built from the caption. A
				// trailing colon is dropped when the caption is longer than one character, so
				// "Name:" becomes "Name Field".
				if (!helpText.toLowerCase().startsWith("<html>")) {
					String s = getCaption();
					if (s.length()>1 && s.endsWith(":"))
						s = s.substring(0, s.length()-1);
					helpText = "<html>" +
					"<font size=\"+2\"><b>"+s+" " +
							(this instanceof XTable ? "Table"
							 : this instanceof XZoomButton ? "Button"
							 : this instanceof XColorButton ? "Button"
							 : "Field")+"</b></font><hr></hr><br></br>" + 
					 "<font color=\"#000000\">" +  helpText +
					"</font><br></br></html>";
				}
			}
		}

	}

	/**
	 * Returns the value of the ref attribute of this component's element.
	 * If no ref attribute is set, NULL is returned.
	 */
	public final String getRef() {
		return XMLUtil.getStringValue(componentElement, PATH_REF);
	}

	/**
	 * Sets the current reference for this component (@ref)
	 */
	final void setRef(String ref) {
		// Without a component element there is nothing to store the ref in, so the call is a
		// no-op.
		if (componentElement!=null)
			XMLUtil.setStringValue(componentElement, PATH_REF, ref);
	}

	/**
	 * Gets the XForm, that is the entire form that this compoent is an element of.
	 * In order to retrieve the XForm of this component, a reference to the element containing
	 * the form panel must exist somewhere in the component hierarchy.
	 * This is normally the case...
	 * @return   Retruns the XForm of this component. If no XForm is found, NULL is returned.
	 */
	public final XForm getParentXForm() {

		Component c;

		// Walks up the parent chain and returns null when no XForm ancestor exists. getZoomMaster
		// and getZoomLayer work the same way.
		for (c=this; c!=null && !(c instanceof XForm); c=c.getParent());

		return (XForm)c;
	}

	/**
	 * Returns the first ZoomMaster parent object, if any exists.
	 */
	public ZoomMaster getZoomMaster() {
		Component c;
		for (c=this; c!=null && !(c instanceof ZoomMaster); c=c.getParent());
		return (ZoomMaster)c;
	}

	/**
	 * Returns the ZoomLayerPanel containing this component, if any.
	 */
	protected ZoomLayerPanel getZoomLayer() {
		Component c;

		for (c=this; c!=null && !(c instanceof ZoomLayerPanel); c=c.getParent());

		return (ZoomLayerPanel)c;

	}

	public Frame getFrame()  {
		try {
			// Any exception, such as a window that is not a Frame, yields null.
			return (Frame)SwingUtilities.windowForComponent(this);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gets the parent xml node of the nodes being edited by this component...
	 * After an node has been xerced with XPath references, nodes different
	 * from the node of interest may have been extracted, making it necessary
	 * to find the parent node of the data nodes being edited in order to
	 * create new elements. In that case this simple function returns a node
	 * in order to find it's parent.
	 */
	public Node getDataNodeParent() { return parentNode; }

	void setDataNodeParent(Node value) { parentNode=value; }

	/**
	 * Overriden in order to provide a repaint illustrating key focus...
	 */
	public void paint(Graphics g) {

		// The colour is set to blue only when the focus owner is a direct child of this component,
		// and it is set before super.paint.
		Window window = SwingUtilities.windowForComponent(this);
		Component c = window.getFocusOwner();

		if (c!=null && c.getParent()==this)
			g.setColor(Color.blue);

		super.paint(g);

	}

	static Class xFormClass;

	public  XComponent() {

		//Show a hand cursor and a help dialog when the popup
		//help is enabled:
		addMouseListener( new MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				if (helpEnabled && helpText!=null)
					setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) );
			}
			public void mouseExited(MouseEvent evt) {
				setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
			}
			public void mouseReleased(MouseEvent evt) {

				// Help is shown only when the parent form's class is exactly XForm, not a
				// subclass. The class is loaded lazily and kept in xFormClass.
				if (getParentXForm()==null) return;
				Class parentFormClass = getParentXForm().getClass();
				Class formClass = (xFormClass!=null ? xFormClass : (xFormClass=loadClass("org.elrobex.gui.xform.XForm")) );
				if (parentFormClass!=formClass) return;

				if (helpEnabled && helpText!=null) {

					JEditorPane area = new JEditorPane("text/html",helpText);
					area.setEditable(false);
					JScrollPane scroller = new JScrollPane(area);
					scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

					DialogPanel d = new DialogPanel(XComponent.this, "Field Description", scroller);
					// Caret moved to 0 so the help text opens scrolled to the top.
					d.setBounds(50,50,250,250);
					area.setCaretPosition(0);
					d.run();

				}

			}
		});

	}

	//Loads a class by name, turning a missing class into a NoClassDefFoundError:
	static Class loadClass(String name) {
		// A missing class surfaces as a NoClassDefFoundError, so callers never receive null.
		try {
			return Class.forName( name );
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
