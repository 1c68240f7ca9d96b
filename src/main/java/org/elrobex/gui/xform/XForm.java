package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.Scrollable;
import javax.swing.border.Border;

import org.elrobex.util.Cache;
import org.elrobex.xml.ExpressionUtilities;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A form that lays out the XComponents described by its component element.
 *
 */
public class XForm extends XComponent
                   implements Scrollable, XComponentListener {
/* ========================================================================= */

    /** The cache key used to map XForm names to the forms themselves. */
    public static final String FORM_CACHE = "xforms";

    /**
     * Tag of the child element whose element children become this form's XComponents, one per
     * child, in document order. configure reads it and addXComponent creates it when it is absent.
     */
    private static final String PATH_COMPONENTS = "components";

/* ========================================================================= */

    /** A map of the form elements that this class maintains, keyed by tag name. */
    private static Hashtable formsByTag = new Hashtable();

    /**
     * Shared by every form, both for parsing form files and for creating the empty "form"
     * documents used by the no-element constructors.
     */
    private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

    /**
     * Only the constructor reads this, so changing it affects forms created afterwards and not
     * existing ones.
     */
    private static Border defaultBorder = null;

    private VerticalStackLayout layout;
    /**
     * Children built by the last configure call. clear, setEnabled and addDataNode walk this
     * array, not the Swing children. It is never null and is empty when there is no components
     * element.
     */
    private XComponent[] xkids = new XComponent[0];
    /**
     * Both maps are keyed by the leaf node that addDataNode creates for a ref that matched
     * nothing. Roots maps the leaf to the topmost new node, or to the leaf itself. Parents maps it
     * to the data node the new tree belongs under. nodeEdited uses them to attach the tree only
     * once it is edited.
     */
    private Hashtable newNodeTreeRoots = new Hashtable();
    private Hashtable newNodeTreeParents = new Hashtable();
    /**
     * The data node chosen by the last addDataNode, after this form's own ref was applied.
     * getCaption and refreshFromDataNodes use it.
     */
    private Node dataNode = null;

/* ========================================================================= */

    /**
     * Loads a form from the specified file.
     */
    public static XForm loadForm(String fname) {
        // Any parse or I/O failure is printed and yields null instead of a form.
        try {
            InputStream input = new FileInputStream(fname);
            Document doc;
            try {
                doc = xmlDriver.parse(input);
            } finally {
                input.close();
            }
            Element element = doc.getDocumentElement();
            XForm form = new XForm(element);
            // The root is registered by tag name so that forElement can build forms for data
            // elements with the same tag. This happens after construction, so a constructor
            // failure registers nothing.
            formsByTag.put(element.getTagName(), element);
            return form;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a named form.
     */
    public static XForm getNamedForm(String name) {
        // Each call builds a new XForm over the cached element. Returns null when nothing is
        // cached under the name.
        Element formElement = (Element) Cache.get(FORM_CACHE, name);
        if (formElement != null) {
            return new XForm(formElement);
        }
        return null;
    }

    /**
     * Returns a XForm for the specified Element.
     */
    public static XForm forElement(Element dataElement) {
        String tag = dataElement.getTagName();
        // Looks in the local tag map first, then in the shared cache. A cache hit is copied into
        // the local map so later lookups for that tag skip the cache. Returns null when neither
        // has the tag.
        Element formElement = (Element) formsByTag.get(tag);
        if (formElement == null) {
            formElement = (Element) Cache.get(FORM_CACHE, tag);
            if (formElement != null) {
                formsByTag.put(tag, formElement);
            }
        }
        if (formElement != null) {
            return new XForm(formElement);
        }
        return null;
    }

    /**
     * Returns a list of components managed by this form.
     */
    public XComponent[] getXComponents() {
        // Only XComponent children are kept, in the container's child order.
        Component[] components = getComponents();
        Vector v = new Vector();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof XComponent)
                v.addElement(components[i]);
        }
        int n = v.size();
        XComponent[] xcomps = new XComponent[n];
        for (int i = 0; i < n; i++) {
            xcomps[i] = (XComponent) v.elementAt(i);
        }
        return xcomps;
    }

    public boolean isZoomable() {
        // The form is zoomable as soon as any one child is.
        XComponent[] comps = getXComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i].isZoomable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the vertical spacing between rendered components in this XForm.
     */
    public void setSpacing(int value) {
        // layout is assigned only after configure has run in the constructor, so nothing reached
        // from configure may call this.
        layout.setSpacing(value);
    }

    /**
     * Returns the vertical spacing between rendered components in this XForm.
     */
    public int getSpacing() {
        return layout.getSpacing();
    }

    /**
     * Adds a new XTextField to the form.
     */
    public Element addTextField(String label, String ref) {
        return addXComponent("textfield", label, ref);
    }

    /**
     * Adds a new XTextArea to the form.
     */
    public Element addTextArea(String label, String ref) {
        return addXComponent("textarea", label, ref);
    }

    /**
     * Adds a new XTable to the form.
     */
    public Element addTable(String label, String ref) {
        return addXComponent("table", label, ref);
    }

    /**
     * Adds a new XTable to the form, using a copy of the nested form's element.
     */
    public Element addTable(String label, String ref, XForm nestedForm) {
        // The deep importNode copies the nested form's element into this document, so the two
        // forms do not share nodes. addXComponent has already reconfigured without the copy, so
        // reconfigure runs again so the table sees it.
        Element e = addXComponent("table", label, ref);
        Node nestedFormElement = nestedForm.getComponentElement();
        nestedFormElement = e.getOwnerDocument().importNode(nestedFormElement, true);
        e.appendChild(nestedFormElement);
        reconfigure();
        return e;
    } // end addTable

    /**
     * Adds an XComponent to the form.
     */
    public Element addXComponent(String compName, String label, String ref) {
        // New elements must come from the form element's own document so they can be appended
        // under it.
        Document doc = getComponentElement().getOwnerDocument();

        // Create the component element.
        Element xcomp = doc.createElement(compName);
        XMLUtil.setStringValue(xcomp, "caption", label);
        xcomp.setAttribute("ref", ref);

        // Get the "components" node. If it doesn't exist, then create it first.
        Element extendedChildren = XMLUtil.selectFirstElement(getComponentElement(), PATH_COMPONENTS);
        if (extendedChildren == null) {
            extendedChildren = doc.createElement(PATH_COMPONENTS);
            getComponentElement().appendChild(extendedChildren);
        }

        // Append the child to the "components" node.
        extendedChildren.appendChild(xcomp);
        // Every child component is rebuilt, not just the new one. The new instances hold no data
        // nodes until addDataNode is called again.
        reconfigure();
        return xcomp;
    } // end addXComponent

    /**
     * Returns the default border this class uses for forms.
     * @return the default border
     */
    public static Border getDefaultBorder() {
        return defaultBorder;
    }

    /**
     * Sets the default border for this class.
     * @param border the new default border
     */
    public static void setDefaultBorder(Border border) {
        defaultBorder = border;
    }

    /**
     * Only the children are cleared. dataNode is kept so that refreshFromDataNodes can bind them
     * again.
     */
    public void clear() {
        for (int i = 0; i < xkids.length; i++) {
            xkids[i].clear();
        }
    }

    /**
     * This reaches only the children from the last configure; the form's own enabled state is left
     * as it was.
     */
    public void setEnabled(boolean flag) {
        for (int i = 0; i < xkids.length; i++) {
            xkids[i].setEnabled(flag);
        }
    }

    /**
     * Binds each child to the nodes its ref selects under aNode. First, unless this form's ref is
     * empty or "." or aNode is the node already bound (as refreshFromDataNodes passes it), aNode
     * moves to its first matching child element, which is created and appended when missing.
     * Children without a ref are disabled.
     */
    public void addDataNode(Node aNode) {
        String key = getRef();
        if (key != null && key.trim().length() >= 1 && !key.equals(".") && aNode != dataNode) {
            Node n = XMLUtil.selectFirstElement(aNode, key);
            if (n == null) {
                n = aNode.getOwnerDocument().createElement(key);
                aNode.appendChild(n);
                aNode = n;
            } else {
                aNode = n;
            }
        }

        Document doc = aNode.getOwnerDocument();
        Node[] nodes = null;
        dataNode = aNode;
        // This map lives for one call. It maps a created ref prefix such as "./a/b" to its
        // element, so children with refs a/b/c and a/b/d share the same new a and b instead of two
        // copies.
        Hashtable newNodeTable = new Hashtable();

        // A failure for one child is printed, and the remaining children are still bound.
        for (int i = 0; i < xkids.length; i++) {
            try {
                String ref = xkids[i].getRef();
                if (ref == null) {
                    xkids[i].setEnabled(false);
                } else {
                    ref = ref.trim();
                    // Test whether the XComponent's 'ref' is pointing to the
                    // current node by convention.
                    if (ref.equals(".")) {
                        // The child's parent node is aNode's parent, because the child is bound to
                        // aNode itself.
                        xkids[i].setDataNodeParent(aNode.getParentNode());
                        nodes = new Node[1];
                        if (aNode instanceof Element) {
                            nodes[0] = aNode;
                        } else if (aNode instanceof Attr) {
                            nodes[0] = aNode;
                        } else if (aNode instanceof Text) {
                            nodes[0] = aNode;
                        }
                    } else {
                        // Any other ref is evaluated relative to aNode, and aNode becomes the
                        // parent of the nodes the child creates.
                        xkids[i].setDataNodeParent(aNode);
                        nodes = XMLUtil.select(aNode, ref);
                    }
                    if (nodes.length > 0) {
                        for (int j = 0; j < nodes.length; j++) {
                            xkids[i].addDataNode(nodes[j]);
                        }
                    } else {
                        if (xkids[i].createsOwnNodes()) {
                            // The component creates its own nodes.
                        } else {
                            // Create the missing nodes along the ref path.
                            StringTokenizer stok = new StringTokenizer(ref, "/");
                            Node newNode = aNode;
                            Node lastNode = null;
                            Node nroot = null;
                            String token;
                            String refPath = ".";
                            while (true) {
                                if (!stok.hasMoreTokens()) {
                                    // Remember where the new tree is to be attached once edited.
                                    newNodeTreeParents.put(newNode, aNode);
                                    // A one-step ref has no intermediate element, so the leaf is
                                    // its own root.
                                    newNodeTreeRoots.put(newNode, (nroot != null) ? nroot : newNode);
                                    xkids[i].addDataNode(newNode);
                                    break;
                                }

                                token = stok.nextToken();
                                refPath = refPath + "/" + token;

                                if (stok.hasMoreTokens()) {
                                    // Not the last step in the ref, so reuse or create an ELEMENT.
                                    newNode = XMLUtil.dereference(newNode, token);
                                    if (newNode == null) {
                                        // A sibling child already created this prefix during this
                                        // call; dereference cannot find it while it is still
                                        // detached.
                                        if (newNodeTable.get(refPath) != null) {
                                            // We've been already in this route, so we reuse our tree.
                                            newNode = (Node) newNodeTable.get(refPath);
                                        }
                                    }
                                    if (newNode == null) {
                                        newNode = doc.createElement(token);
                                        newNodeTable.put(refPath, newNode);
                                    }
                                    // The first step becomes the root of the new tree, and each
                                    // later step hangs under the one before it.
                                    if (lastNode != null) {
                                        lastNode.appendChild(newNode);
                                    } else {
                                        nroot = newNode;
                                    }
                                } else {
                                    // The last thing in the Xpath
                                    if (token.startsWith("@")) {
                                        // The leading "@" is stripped. A single-step "@x" has no
                                        // element to hold the attribute, so nodeEdited later sets
                                        // it on aNode.
                                        newNode = doc.createAttribute(token.substring(1).trim());
                                        if (lastNode != null) {
                                            // If we don't have a parent, then we can't set the
                                            // attribute node here.
                                            ((Element) lastNode).setAttributeNode((Attr) newNode);
                                        }
                                    } else {
                                        newNode = doc.createElement(token.trim());
                                        if (lastNode != null) {
                                            // If we don't have a parent, then we can't set the
                                            // element node here.
                                            lastNode.appendChild(newNode);
                                        }
                                    }
                                }
                                lastNode = newNode;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
        }
    } // end addDataNode

    /**
     * Attaches a tree created by addDataNode once its leaf is edited, then passes the edit on to
     * this form's listeners. A node whose value is "(Not Specified)" is neither attached nor
     * passed on.
     */
    public void nodeEdited(XComponent xcomp, Node node) {
        if (node == null) {
            return;
        }
        if (node.getNodeValue() != null &&
            node.getNodeValue().equals("(Not Specified)"))
        {
            return;
        }
        Node nodeParent = (Node) newNodeTreeParents.get(node);
        Node kidNode = (Node) newNodeTreeRoots.get(node);
        // A component bound to a new element edits that element's Text child, so the lookup is
        // retried with the parent element.
        if (nodeParent == null && kidNode == null && node instanceof Text) {
            nodeParent = (Node) newNodeTreeParents.get(node.getParentNode());
            kidNode = (Node) newNodeTreeRoots.get(node.getParentNode());
        }

        if (nodeParent != null) {
            // Then tag this newly modified data tree on to the old tree root.
            if (kidNode instanceof Attr) {
                if (nodeParent instanceof Element) {
                    ((Element) nodeParent).setAttributeNode((Attr) kidNode);
                }
            } else {
                // Appending again would move an already attached root to the end of its parent's
                // children.
                if (kidNode.getParentNode() != nodeParent) {
                    // Only append the kid node if it hasn't already been appended to something.
                    nodeParent.appendChild(kidNode);
                }
            }
        } else {
            if (kidNode instanceof Text) {
                // Move up to the Element kids.
                kidNode = kidNode.getParentNode();
                nodeParent = (Node) newNodeTreeParents.get(kidNode);
                if (nodeParent != null) {
                    nodeParent.appendChild(kidNode);
                }
            }
        }
        // Only the parents entry for node itself is dropped; the roots entry stays.
        newNodeTreeParents.remove(node);
        fireEditedEvent(xcomp, node);
    } // end nodeEdited

    public void reconfigure() {
        configure(getComponentElement());
        revalidate();
        repaint();
    }

    /**
     * A null element changes nothing. Without a components element, xkids is emptied but the
     * existing Swing children stay. Otherwise all children are removed, and one XComponent is
     * built for each element child whose tag has a mapping. Unmapped tags are reported and
     * skipped.
     */
    public void configure(Element componentElement) {
        if (componentElement == null) {
            return;
        }

        Element extendedChildren =
            XMLUtil.selectFirstElement(componentElement, PATH_COMPONENTS);
        if (extendedChildren == null) {
            xkids = new XComponent[0];
            return;
        }

        NodeList nodes = extendedChildren.getChildNodes();

        int n = nodes.getLength();
        Vector v = new Vector();
        Node node;
        removeAll();
        for (int i = 0; i < n; i++) {
            node = nodes.item(i);
            if (node instanceof Element) {
                String tag = node.getNodeName();
                Class cls = XComponent.getMapping(tag);
                if (cls == null) {
                    System.err.println("No XComponent found for element " +
                        "tag: " + tag);
                    continue;
                }
                XComponent xcomp;
                try {
                    // Mapped classes are created through their no-argument constructor. Any
                    // failure while building one is printed, and that element is skipped in xkids.
                    xcomp = (XComponent) cls.newInstance();
                    xcomp.setRef(((Element) node).getAttribute("ref"));
                    xcomp.setComponentElement((Element) node);
                    xcomp.configure((Element) node);
                    // The form listens to each child so that nodeEdited can attach newly created
                    // data trees.
                    xcomp.addXComponentListener(this);
                    add(xcomp);
                    v.addElement(xcomp);
                    // Focus changes on the first focus-traversable descendant repaint the whole
                    // child.
                    Component c = getFocusableComponent(xcomp);
                    if (c != null) {
                        c.addFocusListener(new FocusListener() {
                            public void focusGained(FocusEvent event) {
                                xcomp.repaint();
                            }
                            public void focusLost(FocusEvent event) {
                                xcomp.repaint();
                            }
                        }  // end FocusListener
                        );  // end addFocusListener
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } // end for

        n = v.size();
        xkids = new XComponent[n];
        for (int i = 0; i < n; i++) {
            xkids[i] = (XComponent) v.elementAt(i);
        }
    } // end configure

    /**
     * Searches depth-first and returns c or its first focus-traversable descendant, or null when
     * there is none.
     */
    private Component getFocusableComponent(Component c) {
        if (c.isFocusTraversable()) {
            return c;
        }
        if (c instanceof Container) {
            Container container = (Container) c;
            Component[] comps = container.getComponents();
            for (int i = 0; i < comps.length; i++) {
                c = getFocusableComponent(comps[i]);
                if (c != null && c.isFocusTraversable()) {
                    return c;
                }
            }
            return null;
        }
        return null;
    } // end getFocusableComponent

    /**
     * The height is the sum of the children's preferred heights, plus spacing between neighbours,
     * plus the top and bottom border insets. Example: children of 20 and 30 with spacing 3 and no
     * border give 53. The width is the current width plus the left and right insets. A zero height
     * becomes 25.
     */
    public Dimension getPreferredSize() {
        Border border = getBorder();
        Component[] components = getComponents();
        Dimension dim = new Dimension(getSize().width, 0);
        for (int i = 0; i < components.length; i++) {
            dim.height += components[i].getPreferredSize().height;
            if (i < components.length - 1) {
                dim.height += getSpacing();
            }
        }
        if (border != null) {
            Insets ins = border.getBorderInsets(this);
            dim.width += ins.left + ins.right;
            dim.height += ins.top + ins.bottom;
        }
        if (dim.height < 1) {
            dim.height = 25;
        }
        return dim;
    }

    // Scrollable interface
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }
    public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) {
        // The scroll steps are fixed pixel counts, whatever the orientation or direction.
        return 15;
    }
    public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) {
        return 100;
    }
    public boolean getScrollableTracksViewportWidth() {
        // The form follows the viewport's width, so it scrolls only vertically.
        return true;
    }
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
    // End Scrollable interface

    public String getCaption() {
        // With a data node, the caption is resolved as a phrase against that node. If the result
        // is blank, the pieces of the raw caption between the @, { and } characters are
        // concatenated onto it.
        if (dataNode != null) {
            String caption = ExpressionUtilities.dereferencePhrase(super.getCaption(), dataNode);
            if (caption == null || caption.trim().length() < 1) {
                String s = super.getCaption();
                StringTokenizer stok = new StringTokenizer(s, "@{}");
                while (stok.hasMoreTokens()) {
                    caption += stok.nextToken();
                }
            }
            return caption;
        }
        return super.getCaption();
    }

    public void paint(Graphics gfx) {
        // Fills the whole area with the background before the children are painted over it.
        gfx.setColor(getBackground());
        Rectangle r = getBounds();
        gfx.fillRect(0, 0, r.width, r.height);
        super.paint(gfx);
    }

    /**
     * Binds the children again from the stored data node, then lets each child refresh itself.
     */
    public void refreshFromDataNodes() {
        Node n = dataNode;
        clear();
        addDataNode(n);
        for (int i = 0; i < xkids.length; i++) {
            xkids[i].refreshFromDataNodes();
        }
    }

    /**
     * Creates a new form.
     *
     * @param element the Element from which form attributes should be
     *                extracted
     */
    public XForm(Element element) {
        // configure runs here before layout exists, so it must not touch spacing or layout.
        super();
        setComponentElement(element);
        configure(element);
        // Takes its background from a fresh JButton, so the form matches the current look and
        // feel's button background.
        setBackground(new JButton().getBackground());
        layout = new VerticalStackLayout();
        setLayout(layout);
        if (defaultBorder != null) {
            setBorder(defaultBorder);
        }
        setSpacing(3);
    } // end XForm

    /**
     * Creates a new, empty form.
     */
    public XForm() {
        // The new document has no components element, so the form starts with no children until
        // addXComponent is called.
        this(xmlDriver.getNewDocument("form").getDocumentElement());
    }

    /**
     * Creates a new form.
     */
    public XForm(String name, String ref) {
        // These attributes are written after configure has already run.
        this(xmlDriver.getNewDocument("form").getDocumentElement());
        getComponentElement().setAttribute("name", name);
        getComponentElement().setAttribute("ref", ref);
    }
}
