/*
 * Extends the Xerces namespace-aware element so that each attribute, value and child change marks
 * an attached document as edited. While the owning XMLDocument tracks modifications, each change
 * also records an undoable XMLModification, and tracking is paused around the superclass call.
 * appendChild keeps a per-document stack of appended elements, and once appending moves outside
 * the top element, that element is finalized through _finishedParsing. Finalizing registers
 * utility config elements and applies the matching ParserUtility objects held in the static
 * utilitiesByTag table. It then drops the utilities whose scope has ended and notifies listeners.
 * Namespace prefixes and URIs are resolved by scanning xmlns attributes up the ancestor chain.
 */
package org.elrobex.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.dom.ChildNode;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.dom.ParentNode;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLElement extends ElementNSImpl {
	/**
	 * Kinds of AttributeModification; its undo and redo switch on these to choose which setter or
	 * remover to call.
	 */
	private static final int REMOVE = 1;
	private static final int SET = 2;
	private static final int SET_NS = 3;
	
	private static final int MOD_SET_ATTR = 0;
	private static final int MOD_SET_ATTR_NODE = 1;
	private static final int MOD_SET_ATTR_NS = 2;
	private static final int MOD_SET_ATTR_NODE_NS = 3;
	private static final int MOD_REMOVE_ATTR = 4;
	private static final int MOD_REMOVE_ATTR_NODE = 5;
	private static final int MOD_APPEND_NODE = 6;
	private static final int MOD_REMOVE_NODE = 7;
	private static final int MOD_SET_NODE_VALUE = 8;
	private static final int MOD_INSERT_NODE = 9;
	private static final int MOD_REPLACE_NODE = 10;
	
	/**
	 * When true, mutations made while XMLDriver reports no parsing in progress, and namespace
	 * prefix lookups, are printed to standard output.
	 */
	private static boolean debug = false;

	// These are the globally known utility configurations
	private static final String[][] utilityClasses;
	static {
		// Each row pairs a config tag name, compared with getTagName by isUtilityConfig and
		// registerUtility, with the class name that registerUtility loads through Class.forName.
		utilityClasses = new String[][] {
			{ "cache", CacheUtility.class.getName() },
			{ "construct", ConstructionUtility.class.getName() },
			{ "element", MappingUtility.class.getName() },
			{ "import", ImportUtility.class.getName() }
		};
	}
	private static Hashtable utilitiesByTag;  // target tag --> Vector of ParserUtility
	private static Hashtable stacks;  // document --> Vector of XMLElements that still do not know if they are finished parsing 

	static {
		utilitiesByTag = new Hashtable();
		stacks = new Hashtable();
	}
	
	private String tagName = null;
	private String className = null;
	private XMLDocument ownerDoc;
	/**
	 * Set on the first _finishedParsing call, so every later call returns at once.
	 */
	private boolean hasFinishedParsing = false;
	private String namespaceURI = null;
	/**
	 * Cache filled by getNamespacePrefix; while no prefix is found it stays null and is computed
	 * again on each call.
	 */
	private String namespacePrefix = null;
	boolean explicitPrefix = true;
	/**
	 * Keyed by the listener itself, so adding the same listener twice keeps one entry; created
	 * lazily and discarded after the listeners are notified.
	 */
	private Hashtable parsingFinishedListeners = null;
	
	void addParsingFinishedListener(ParsingFinishedListener l) {
		if (parsingFinishedListeners==null) {
			parsingFinishedListeners = new Hashtable();
		}
		parsingFinishedListeners.put(l, l);
	}
	
	/**
	 * Hook for subclasses, called once from _finishedParsing before the utility check, so it runs
	 * even when parser utilities are disabled.
	 */
	protected void finishedParsing()  {
	}
	
	/**
	 * Finalizes this element at most once. It runs the hook, then, only if the owning XMLDocument
	 * enables parser utilities, registers and applies utilities and notifies listeners.
	 * appendChild calls it when appending moves past this element.
	 */
	void _finishedParsing()  {
		Vector v;

		
		if (hasFinishedParsing) {
			return;
		} else {
			hasFinishedParsing = true;
			finishedParsing();
		}
		// With utilities disabled the method stops here, so in that case listeners are neither
		// notified nor cleared.
		if (!((XMLDocument)this.getOwnerDocument()).parserUtilitiesEnabled()) {
			return;
		}
		
		// Registration comes before the lookup, so a config element's own utility is already in
		// utilitiesByTag when getUtilitiesInScope runs for this element.
		if (isUtilityConfig(this)) {
			registerUtility(this);
		}
			
		v = getUtilitiesInScope(this);
		ParserUtility utility;
		// v is null when no utility targets this tag; each in-scope utility decides through
		// isMatch whether it applies.
		for (int i = 0; (v!=null) && (i < v.size()); i++) {
			utility = (ParserUtility)v.elementAt(i);
			if (utility.isMatch(this)) {
				utility.apply(this);
			}
			
		}
			
		// Drop the utilities whose scope ends with this element
		Enumeration e = utilitiesByTag.keys();
		// Matches are collected first and removed after the index loop, so removing does not shift
		// entries the loop has not visited yet.
		Vector removals = new Vector();
			
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			v = (Vector)utilitiesByTag.get(o);
			removals.clear();
			int i;
			for (i = 0; i < v.size(); i++) {
				utility = (ParserUtility)v.elementAt(i);
				// Parent and level scopes end when the utility element's parent finishes, and
				// document scope ends with the document element. Other scopes, such as app scope,
				// stay registered. Vectors emptied here remain in the table.
				switch (utility.getScope()) {
					case ParserUtility.SCOPE_PARENT:  // below the utility's parent
					case ParserUtility.SCOPE_LEVEL:  // siblings of the utility element
						if (utility.getUtilityElement().getParentNode() == this) {
							removals.addElement(utility);
						}
						break;
					case ParserUtility.SCOPE_DOCUMENT:  // whole document
						if (utility.getUtilityElement().getOwnerDocument().getDocumentElement() == this) {
							removals.addElement(utility);
						}
						break;
				}
			}
			for (i = 0; i < removals.size(); i++) {
				v.remove(((ParserUtility)removals.elementAt(i)));
			}
		}
		
		// Listeners fire once: the table is cleared and dropped afterwards, so a later
		// registration starts a fresh table.
		if (parsingFinishedListeners!=null) {
			e = parsingFinishedListeners.elements();
			while (e.hasMoreElements()) {
				ParsingFinishedListener l = (ParsingFinishedListener)e.nextElement();
				l.parsingFinished(this);
			}
			parsingFinishedListeners.clear();
			parsingFinishedListeners = null;
		}
		
	}	

	// Whether the element configures one of the known parser utilities
	private static boolean isUtilityConfig(XMLElement e) {
		// Only elements in the utility schema namespace whose tag name appears in the first column
		// of utilityClasses qualify; a null namespace is rejected.
		String ns = e.getNamespaceURI();
		if ((ns==null) || (!ns.equals("http://www.elrobex.org/XMLUtilitySchema"))) {
			return false;
		}
		String utag = e.getTagName();
		for (int i = 0; i < utilityClasses.length; i++) {
			if (utag.equals(utilityClasses[i][0])) {
				return true;
			}
		}
		return false;
	}
	
	// Creates the utility for a config element and registers it under its target tag.
	// One of our classnames should be found here, 
	// since the previous function should be true before calling this function.
	private void registerUtility(XMLElement configElement) {
		// Finds the class for the tag, creates an instance through its no-argument constructor,
		// and sets the utility element before calling configure. The utility is then stored under
		// its resolved target. Any failure is printed and leaves the utility unregistered.
		try {
			String utag = configElement.getTagName();
			String utilityClassName = null;
			for (int i = 0; (utilityClassName == null) && (i < utilityClasses.length); i++) {
				if (utag.equals(utilityClasses[i][0])) {
					utilityClassName = utilityClasses[i][1];
				}
			}
			if (utilityClassName==null) {
				System.out.println("No such utility found: "+utag);
				return;
			}			


			ParserUtility utility = null;
			try {
				Class utilityClass = Class.forName(utilityClassName);
				utility = (ParserUtility)utilityClass.newInstance();
				utility.setUtilityElement(configElement);
				utility.configure(configElement);
			} catch (ClassNotFoundException e) {
				System.out.println("Utility class not found: "+utilityClassName);
				return;
			} catch (java.lang.NoClassDefFoundError ex) {
				System.out.println("Utility class not found: "+utilityClassName);
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				return;
			}
		
			String target = XMLUtil.getAttribute(configElement, "target");
			// A missing target attribute or SCOPE_EMPTY leaves the configured utility unstored, so
			// getUtilitiesInScope never returns it.
			if ((target!=null) && (utility.getScope() != ParserUtility.SCOPE_EMPTY)) {
				// handle namespace prefixes
				if (target.indexOf(':') > -1) {
					// The prefix is resolved from xmlns declarations on this element and its
					// ancestors, and the colon is kept: target p:item with p bound to urn:x
					// becomes urn:x:item. An unbound prefix leaves the target as written.
					String prefix = target.substring(0, target.indexOf(':'));
					String uri = getNamespaceURIFor(prefix);
					if (uri != null) {
						target = uri + target.substring(target.indexOf(':'));
					}
				}
				// store locally
				Vector v = (Vector)utilitiesByTag.get(target);
				// Several utilities may share one target; they are kept in registration order.
				if (v==null) {
					v = new Vector();
					utilitiesByTag.put(target, v);
				}
				v.addElement(utility);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds its key as namespace URI, a colon, then the tag name, or the tag name alone when
	 * there is no namespace; namespace urn:x with tag item gives urn:x:item. Returns null when
	 * nothing is registered under the key, otherwise the utilities whose scope covers the element.
	 */
	private static Vector getUtilitiesInScope(XMLElement element) {
		String s = element.getNamespaceURI();
		s = ((s!=null) ? (s+":"): "") + element.getTagName();
		
		Vector v = (Vector)utilitiesByTag.get(s);
		if (v==null) {
			return null;
		}
		
		Vector inScope = new Vector();
		for (int i = 0; i < v.size(); i++) {
			ParserUtility utility = (ParserUtility)v.elementAt(i);
			XMLElement utilityElement = utility.getUtilityElement();
			int scope = utility.getScope();
			// App scope crosses documents; every other scope requires the utility element to be in
			// the element's document.
			if (scope == ParserUtility.SCOPE_APP)  {  // any document
				inScope.addElement(utility);
			} else if (element.getOwnerDocument() == utilityElement.getOwnerDocument()) {
				if (scope == ParserUtility.SCOPE_DOCUMENT) {  // whole document
					inScope.addElement(utility);
				} else if (scope == ParserUtility.SCOPE_PARENT) {  // below the utility's parent
					// The walk starts at the element itself, so the utility's parent and
					// everything below it match; with utility element U under P, an element at
					// P/Q/E reaches P after two steps.
					Node n = element;
					while (n != null) {
						if (n == utilityElement.getParentNode()) {
							break;
						}
						n = n.getParentNode();
					}
					if (n == utilityElement.getParentNode()) {
						inScope.addElement(utility);
					}
				} else if (scope == ParserUtility.SCOPE_LEVEL) {  // siblings of the utility element
					// Level scope matches only children of the utility element's parent, the
					// utility element included.
					if (element.getParentNode() == utilityElement.getParentNode()) {
						inScope.addElement(utility);
					}
				}	
			}
		}
		return inScope;
	}
	
	
	
	/** Return the NAMESPACE URI of this element.
	 */
	public String getNamespaceURI() {
		// The URI given to the constructor, or null for the constructors without a namespace.
		return namespaceURI;
	}
	
	/** Return the namespace prefix of this element. For example,
	 *  if this element has the tagname "html:div" it will return "html"
	 *  as a namespace.
	 */
	public String getNamespacePrefix() {
		// Lookup order: first an xmlns:p attribute whose value is the URI, then an attribute named
		// xmlns: plus the URI, which makes the URI itself the prefix. Next come ancestors via
		// getNamespacePrefixFor, and last the URI itself if it has no colon. So urn:a with xmlns:a
		// set to urn:a gives a, html with nothing declared gives html, and an undeclared urn:a
		// gives null.
		if (namespaceURI == null) {
			return null;
		}
		if (debug) System.out.println("Checking "+this.getTagName()+" for: " + namespaceURI);
		if (namespacePrefix==null) {
			NamedNodeMap atts = this.getAttributes();
			int n = atts.getLength();
			String name;
			for (int i = 0; i < n; i++) {
				Node att = atts.item(i);
				name = att.getNodeName();
				String value = att.getNodeValue();
				if (debug) System.out.println("    "+att.getNodeName()+"="+att.getNodeValue());
				if (namespaceURI.equals(value) && (name.startsWith("xmlns:"))) {
					namespacePrefix = name.substring(6); // after xmlns:
					if (debug) System.out.println("    found: "+namespacePrefix);
					break;
				}
				if (("xmlns:"+namespaceURI).equals(name)) {
					if (debug) System.out.println("    interesting: " + name);
				}
			}
			if (namespacePrefix==null) {
				// searching unnormalized namespaces...
				for (int i = 0; i < n; i++) {
					Node att = atts.item(i);
					name = att.getNodeName();
					if (("xmlns:"+namespaceURI).equals(name)) {
						if (debug) System.out.println("    ...interesting: " + name);
						namespacePrefix = namespaceURI;
						break;
					}
				}
			}
			if (namespacePrefix == null) {
				namespacePrefix = getNamespacePrefixFor(namespaceURI);
			}
			if (namespacePrefix == null) {
				namespacePrefix = (((namespaceURI!=null) && (namespaceURI.indexOf(':') < 0)) ? namespaceURI : null);
				if (debug) System.out.println("Possibly found namespace: "+namespacePrefix);
			}
		}
		return namespacePrefix;
	}
	
	
	// Retrieve the namespacePrefix that is mapped to the requested namespace
	// (Here, the Namespace URI is equivalent to the Namespace itself)
	public String getNamespacePrefixFor(String nsURI) {
		// Checks this element's own xmlns:p declarations first, so the nearest declaration wins,
		// then recurses into an XMLElement parent. It returns null at the first ancestor that is
		// not an XMLElement. Any exception, such as from a null nsURI, is swallowed and yields
		// null.
		try {
			NamedNodeMap atts = this.getAttributes();
			int n = atts.getLength();
			String name;
			for (int i = 0; i < n; i++) {
				Node att = atts.item(i);
				name = att.getNodeName();
				String value = att.getNodeValue();
				if (nsURI.equals(value)) {
				
					if (name.startsWith("xmlns:")) {
						return name.substring(6); // after xmlns:
					}
				}
				if (("xmlns:"+namespaceURI).equals(name)) {
				}
			}
			if (this.getParentNode() instanceof XMLElement) {
				return ((XMLElement)(this.getParentNode())).getNamespacePrefixFor(nsURI);
			} else {
				return null;
			}
		} catch (Exception e) {}
		return null;
	}

	// Retrieve the namespaceURI that is mapped to the requested namespace prefix
	public String getNamespaceURIFor(String prefix) {
		try {
			// Same nearest-first walk as getNamespacePrefixFor, but matched on the declaration
			// name, so prefix p looks for the attribute xmlns:p; exceptions are printed and yield
			// null.
			String declarationName = "xmlns:" + prefix;
			NamedNodeMap atts = this.getAttributes();
			int n = atts.getLength();
			String name;
			for (int i = 0; i < n; i++) {
				Node att = atts.item(i);
				name = att.getNodeName();
				String value = att.getNodeValue();
				if (declarationName.equals(name)) {
					return value;
				}
			}
			if (this.getParentNode() instanceof XMLElement) {
				return ((XMLElement)(this.getParentNode())).getNamespaceURIFor(prefix);
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The mutators from here on share one pattern. They mark an attached document edited and
	 * record a modification if tracking is on. They pause tracking around the superclass call so
	 * nothing reached inside it records an extra entry, then restore the previous flag.
	 */
	public void setAttribute(String name, String value) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].setAttribute: "+name+"="+value);
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		// The node and its value are read before the change; newAttr is read afterwards for the
		// case where the attribute did not exist yet.
		Attr oldAttr = getAttributeNode(name);
		String oldValue = (oldAttr != null) ? oldAttr.getValue() : null;
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		super.setAttribute(name, value);
		ownerDoc.setTrackingModifications(b);
		Attr newAttr = getAttributeNode(name);
		// Tracking was restored to b just above, so this tests the caller's setting. Example: with
		// x equal to 1, setting x to 2 records value 2 and oldValue 1, and undo calls setAttribute
		// with x and 1.
		if (ownerDoc.isTrackingModifications()) {
			// An existing attribute is changed in place, so its old value is kept as a string.
			XMLModification mod = (oldAttr != null)
				? new AttributeModification(SET, name, null, value, oldValue)
				: new AttributeModification(SET, name, null, newAttr, (Attr) null);
			ownerDoc.addModification(mod);
		}

	}

	public void setAttributeNS(String nsURI, String qualifiedName, String value)
		throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].setAttribute: "+qualifiedName+"="+value);
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		// The local name is the text after the first colon: a:b gives b, and plain b also gives b
		// because indexOf returns -1.
		String localName = qualifiedName.substring(qualifiedName.indexOf(':') + 1);
		Attr oldAttr = getAttributeNodeNS(nsURI, localName);
		String oldValue = (oldAttr != null) ? oldAttr.getValue() : null;
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		super.setAttributeNS(nsURI, qualifiedName, value);
		ownerDoc.setTrackingModifications(b);
		Attr newAttr = getAttributeNodeNS(nsURI, localName);
		if (ownerDoc.isTrackingModifications()) {
			XMLModification mod = (oldAttr != null)
				? new AttributeModification(SET_NS, qualifiedName, nsURI, value, oldValue)
				: new AttributeModification(SET_NS, qualifiedName, nsURI, newAttr, (Attr) null);
			ownerDoc.addModification(mod);
		}
	}

	public void removeAttribute(String name) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].removeAttribute: "+name);
		if (this.isAttached() ) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		// Recorded before the superclass removes it, while the Attr can still be fetched; an
		// absent attribute records nothing.
		if (ownerDoc.isTrackingModifications() && (getAttributeNode(name) != null)) {
			XMLModification mod = new AttributeModification(REMOVE, getAttributeNode(name));
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		super.removeAttribute(name);
		ownerDoc.setTrackingModifications(b);
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].setAttributeNode: "+newAttr.getName()+"="+newAttr.getValue());
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// The attribute being replaced is fetched by name before super replaces it, so undo
			// can put it back and redo can remove it again.
			Attr oldAttr = getAttributeNode(newAttr.getName());
			XMLModification mod = new AttributeModification(SET, newAttr.getName(), null, newAttr, oldAttr);
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Attr a =  super.setAttributeNode(newAttr);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].setAttributeNode: "+newAttr.getName()+"="+newAttr.getValue());
		if (this.isAttached() ) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			Attr oldAttr = getAttributeNode(newAttr.getName());
			XMLModification mod = new AttributeModification(SET, newAttr.getName(), null, newAttr, oldAttr);
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Attr a =  super.setAttributeNodeNS(newAttr);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].removeAttributeNode: "+oldAttr.getName());
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// The removed node itself is kept, and undo sets that same Attr again through
			// setAttributeNode.
			XMLModification mod = new AttributeModification(REMOVE, oldAttr);
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Attr a = super.removeAttributeNode(oldAttr);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	public void setNodeValue(String nodeValue) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].setNodeValue: "+nodeValue);
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// The previous value is read before the change; getObjectOne holds the new value for
			// redo and getObjectTwo the old one for undo.
			String oldValue = getNodeValue();
			XMLModification mod = new XMLModification(nodeValue, oldValue) {
				public void undo() {
					setNodeValue( (String)getObjectTwo() );
				}

				public void redo() {
					setNodeValue( (String)getObjectOne() );
				}
			};
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		super.setNodeValue(nodeValue);
		ownerDoc.setTrackingModifications(b);
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		if (debug && !XMLDriver.isParsing()) {
			String a = (newChild==null)?"null":newChild.getNodeName();
			String b = (refChild==null)?"null":refChild.getNodeName();
			System.out.println("- [element:'"+this.getNodeName()+"'].insertBefore: "+a+" (before "+b+")");
		}
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// Undo removes the inserted node; redo inserts it again before the same reference
			// node, which per DOM means at the end when refChild is null.
			XMLModification mod = new XMLModification(newChild, refChild) {
				public void undo() {
					removeChild((Node)getObjectOne());
				}

				public void redo() {
					insertBefore( (Node)getObjectOne(), (Node)getObjectTwo() );
				}

				public String toString() {
					return XMLElement.this.getTagName() + " insertBefore " + ((Node)getObjectOne()).getNodeName()+ " " +((getObjectTwo() == null) ? "null" : ((Node)getObjectTwo()).getNodeName());
				}
			};
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Node a = super.insertBefore(newChild, refChild);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	/**
	 * As in DOM, newChild is the new child and oldChild the replaced one. Undo swaps them back.
	 */
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].replaceChild: "+oldChild.getNodeName()+" ---> " + newChild.getNodeName());
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// Undo and redo go through this element's own overridden methods, so whether they
			// record again depends on the tracking flag at that moment.
			XMLModification mod = new XMLModification(newChild, oldChild) {
				public void undo() {
					replaceChild((Node)getObjectTwo(), (Node)getObjectOne());
				}
	
				public void redo() {
					replaceChild((Node)getObjectOne(), (Node)getObjectTwo());
				}

			};
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Node a = super.replaceChild(newChild, oldChild);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	public Node removeChild(Node oldChild) throws DOMException {
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].removeChild: "+oldChild.getNodeName());
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		if (ownerDoc.isTrackingModifications()) {
			// The next sibling is captured before removal so that undo reinserts the node at its
			// old position; a null sibling means the node was last, and undo appends it.
			final Node refNode = oldChild.getNextSibling();
			XMLModification mod = new XMLModification(oldChild, refNode) {
				public void undo() {
					if (getObjectTwo() != null) {
						insertBefore((Node)getObjectOne(), (Node)getObjectTwo());
					} else {
						appendChild( (Node)getObjectOne() );
					}
				}

				public void redo() {
					removeChild((Node)getObjectOne());
				}

				public String toString() {
					return XMLElement.this.getTagName() + " removed " + ((Node)getObjectOne()).getNodeName();
				}
			};
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Node a = super.removeChild(oldChild);
		ownerDoc.setTrackingModifications(b);
		return a;
	}

	// True if this element hangs below a document
	private boolean isAttached() {
		// Walks the parent chain up to a Document; a subtree not inserted into one gives false, so
		// its changes mark no document edited.
		for (Node node = this; node != null; node = node.getParentNode()) {
			if (node instanceof Document) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the stack for a document lazily in the static stacks table; later calls for that
	 * document return the same Vector.
	 */
	Vector getStackForDocument(Document document) {
		Vector v = (Vector)stacks.get(document);
		if (v == null) {
			v = new Vector();
			stacks.put(document, v);
		}
		return v;
	}

	/**
	 * Undo entry for one attribute change. It holds Attr nodes for new attributes and the node
	 * setters, strings for an in-place change of an existing attribute, or the removed node for
	 * REMOVE. undo and redo choose their action by which of these fields are non-null.
	 */
	private class AttributeModification extends XMLModification {
		Attr removedNode = null;
		
		String name = null;
		String ns = null;
		String value = null;
		String oldValue = null;

		int modificationType;
		Attr newAttr = null;
		Attr oldAttr = null;

		public String toString() {
			return XMLElement.this.getTagName() + " set attribute " + name + " = " + value;
		}
		
		public void undo() {
			switch (modificationType) {
				case REMOVE:
					setAttributeNode(removedNode);
					break;
				case SET:
					// For SET, remove the added node if one was recorded, then restore the old
					// node, else the old string value, else delete any attribute that now has the
					// name. A new attribute records only newAttr, so undo just removes that node.
					if (newAttr != null) {
						removeAttributeNode(newAttr);
					}
					if (oldAttr != null) {
						setAttributeNode(oldAttr);
					} else if (oldValue != null) {
						setAttribute(name, oldValue);
					} else {
						if (XMLUtil.getAttribute(XMLElement.this, name) != null) {
							removeAttribute(name);
						}
					}
					break;
				case SET_NS:
					if (newAttr != null) {
						removeAttributeNode(newAttr);
					}
					if (oldAttr != null) {
						setAttributeNodeNS(oldAttr);
					} else if (oldValue != null) {
						setAttributeNS(ns, name, oldValue);
					} else {
						if (XMLUtil.getAttribute(XMLElement.this, name) != null) {
							removeAttribute(name);
						}
					}
					break;
			}
		}

		public void redo() {
			switch (modificationType) {
				case REMOVE:
					removeAttributeNode(removedNode);
					break;
				case SET:
					// Reverse of undo: drop the old node, then put back the new node or else the
					// new string value; with neither, nothing is set.
					if (oldAttr != null) {
						removeAttributeNode(oldAttr);
					}
					if (newAttr != null) {
						setAttributeNode(newAttr);
					} else if (value != null) {
						setAttribute(name, value);
					}
					break;
				case SET_NS:
					if (oldAttr != null) {
						removeAttributeNode(oldAttr);
					}
					if (newAttr != null) {
						setAttributeNodeNS(newAttr);
					} else if (value != null) {
						setAttributeNS(ns, name, value);
					}
					break;
			}
		}
		
		/**
		 * String form, used when an existing attribute is changed in place; the node fields stay
		 * null.
		 */
		private AttributeModification(int modType, String name, String ns, String value, String oldValue) {
			this.modificationType = modType;
			this.name = name;
			this.ns = ns;
			this.value = value;
			this.oldValue = oldValue;
		}

		/**
		 * Node form; oldAttr is null when no attribute of that name existed before.
		 */
		private AttributeModification(int modType, String name, String ns, Attr newAttr, Attr oldAttr) {
			this.modificationType = modType;
			this.name = name;
			this.ns = ns;
			this.newAttr = newAttr;
			this.oldAttr = oldAttr;
		}
		
		/**
		 * Only REMOVE stores the node; for any other type this constructor leaves the node and
		 * string fields null.
		 */
		private AttributeModification(int modType, Attr attrNode) {
			this.modificationType = modType;
			if (modType == REMOVE) {
				removedNode = attrNode;
			}
		}

	}
	
	/**
	 * Before appending, closes the element on top of this document's stack when this element is
	 * neither it nor below it; at most one element is closed per call. Example: after b is
	 * appended to a, appending c to a finds b on top and a outside b, so b is finished and popped
	 * before c is pushed.
	 */
	public Node appendChild(Node newChildNode) throws DOMException {
		// For deferred parsing utilities
		Vector v = getStackForDocument(ownerDoc);
		if ((v.size() > 0) && (v.lastElement() instanceof XMLElement)) {
			if ((this != v.lastElement())) {
				if (!XMLUtil.isNodeDescendentOf(this, (Node)v.lastElement() )) {
					((XMLElement)v.lastElement())._finishedParsing();
					v.removeElement(v.lastElement());
				}
			}
		}
		// Only XMLElement children are pushed; text and other nodes never become the stack top.
		// This bookkeeping runs whether or not tracking is on.
		if (newChildNode instanceof XMLElement) {
			v.addElement(newChildNode);
		}

		
		
		
		if (debug && !XMLDriver.isParsing()) System.out.println("- [element:'"+this.getNodeName()+"'].appendChild: "+newChildNode.getNodeName());
		if (this.isAttached()) {
			XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
		}
		// Unlike the other mutators, recording here also requires XMLUtil.isAttached(this) to be
		// true.
		if (ownerDoc.isTrackingModifications() && XMLUtil.isAttached(this)) {
			XMLModification mod = new XMLModification(newChildNode) {
				public void undo() {
					removeChild((Node)getObjectOne());
				}

				public void redo() {
					appendChild( (Node)getObjectOne() );
				}

				public String toString() {
					return XMLElement.this.getTagName() + " appended " + ((Node)getObjectOne()).getNodeName();
				}
			};
			ownerDoc.addModification(mod);
		}
		boolean b = ownerDoc.isTrackingModifications();
		ownerDoc.setTrackingModifications(false);
		Node newNode = super.appendChild(newChildNode);
		ownerDoc.setTrackingModifications(b);
		return newNode;
	}

	/**
	 * document must be an XMLDocument, or the cast throws ClassCastException; ns is kept for
	 * getNamespaceURI.
	 */
	public XMLElement(DocumentImpl document, String ns, String qualifiedName) {
		super(document, ns, qualifiedName);
		ownerDoc = (XMLDocument)document;
		namespaceURI = ns;
	}
	
	/**
	 * Delegates to the DocumentImpl form, then assigns the same owner and URI again.
	 */
	public XMLElement(XMLDocument document, String ns, String qualifiedName) {
		this((DocumentImpl)document, ns, qualifiedName);
		ownerDoc = document;
		namespaceURI = ns;
	}
	
	public XMLElement(XMLDocument document, String name) {
		this((DocumentImpl)document, name);
		ownerDoc = document;
		namespaceURI = null;		
	}
	
	/**
	 * Non-namespace form: getNamespaceURI returns null, so getNamespacePrefix returns null as
	 * well.
	 */
	public XMLElement(DocumentImpl document, String name) {
		super(document, name);		
		ownerDoc = (XMLDocument)document;
		namespaceURI = null;
	}
}
