/*
 * Static helpers for querying and editing a DOM tree: XPath selection through Jaxen, a
 * slash-separated path resolver, reading and writing the text of elements and attributes, bulk
 * child removal, and ancestry tests. dereference and dereferenceSegment form the resolver that
 * getStringValue and setStringValue build on, and setStringValue creates any path segments that
 * are missing. isAttached is what XMLText uses to decide whether an edit marks its document as
 * edited. Text access goes only to the first Text child, so mixed content after it is neither read
 * nor replaced.
 */
package org.elrobex.xml;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class XMLUtil {
    
    
    private static String findNamespace (Node baseNode, String prefix) {
        return "http://www.elrobex.org/ApplicationSchema" ;
    }
    
    
    
    public static Node[] select (Node baseNode, String xpathSpec) {
    	
    	try {
    		
        // "." and ".." skip Jaxen entirely; ".." on a node without a parent yields a one-element
        // array holding null.
        if (xpathSpec.equals(".")) {
            return new Node[] {baseNode} ;
        } else if (xpathSpec.equals("..")) {
            return new Node[] {baseNode.getParentNode()} ;
        }
        
        // A spec with no ':', '/' or '@' is rewritten to match children by local name, so "item"
        // also finds a prefixed "ns:item". Specs such as "*" or "text()" contain none of these
        // characters, so they are rewritten too.
        if (xpathSpec.indexOf(":") < 0 && xpathSpec.indexOf("/") < 0 && xpathSpec.indexOf("@") < 0) {
            // then it is a child element of the current node
        	xpathSpec = "node()[local-name()=\"" + xpathSpec + "\"]" ;
        	
        }
        
        DOMXPath xpath = new DOMXPath(xpathSpec) ;
        
        // Jaxen evaluates the expression with baseNode as the context node, and the returned list
        // is copied into an array in document order.
        List list = xpath.selectNodes(baseNode) ;

        int n = list.size() ;
        Node[] nodes = new Node[n] ;
        for (int i=0; i<n; i++) {
            nodes[i] = (Node)list.get(i) ;
        }

        return nodes ;
    	} catch (Exception ex) {
    		ex.printStackTrace() ;
    		return null ;
    	}
    }
    
    
    /**
     * Skips text, attribute and other non-element matches and returns the first Element in
     * selection order, or null if there is none.
     */
    public static Element selectFirstElement(Node baseNode, String xpathSpec) {
    	
    	Node[] selNodes = XMLUtil.select(baseNode, xpathSpec) ;
    	
    	for (int i=0; i<selNodes.length; i++) {
    		if (selNodes[i] instanceof Element)
    			return (Element)selNodes[i] ;
    	}
    	
    	return null ;
    }
    
    
    public static Element selectFirstElement(Node baseNode) {
    	
    	Node[] nodes = select(baseNode, "./*") ;
    	
    	for (int i=0; i<nodes.length; i++) {
    		
    	}
    	
    	return selectFirstElement(baseNode, "./*") ;
    }
    
    
    
    public static Element addElement(Node base, String nsURI, String tag, String value) {
        
        Element newChild ;
        
        // A non-null nsURI creates a namespaced element, where tag may carry a prefix; a null
        // nsURI gives a plain DOM Level 1 element.
        if (nsURI != null) {
            newChild = base.getOwnerDocument().createElementNS(nsURI, tag) ;
        } else {
            newChild = base.getOwnerDocument().createElement(tag) ;
        }
        
        base.appendChild(newChild) ;
        
        // A null value leaves the new element empty, while an empty string still adds an empty
        // text child.
        if (value != null) {
            newChild.appendChild(base.getOwnerDocument().createTextNode(value)) ;
        }
        
        return newChild ;
    }
    
    
    public static Element addElement(Node base, String tag) {
        Element newChild = base.getOwnerDocument().createElement(tag) ;
        base.appendChild(newChild) ;
        return newChild ;
    }
    
    
    
    public static String getStringValue (Node node, String key) {
        
        // get all the text from the node.  this will not work if there
        // are any PIs or subelements.  if it is an attribute return
        // its value.
        
        return getStringValue(dereference(node, key)) ;
    }
    
    
    
    public static String getStringValue (Node node) {
        
        if (node == null) {
            return null ;
        }
        
        // Attributes return their value directly; for elements only the first Text child counts,
        // so "<a>x<b/>y</a>" gives "x", and an element with no text child gives null.
        if (node instanceof Attr) {
            return node.getNodeValue() ;
        }
        
        NodeList nodes = node.getChildNodes() ;
        
        for (int i=0; i<nodes.getLength(); i++) {
            Node n = nodes.item(i) ;
            if (n instanceof Text) {
                return n.getNodeValue() ;
            }
        }
        return null ;
    }
    
    
    
    
    public static void setStringValue (Node parentNode, String key, String value) {
        
        Document document = parentNode.getOwnerDocument() ;
        
        StringTokenizer stok = new StringTokenizer(key, "/") ;
        
        Node lastNode = parentNode ;
        Node node = parentNode ;
        
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken().trim() ;
            node = dereference(node, token) ;
            
            if (node == null) {
                // if it isn't here, we need to create it.
                if (token.startsWith("@")) {
                    // An attribute segment can only be created on an Element, so lastNode is cast.
                    node = document.createAttribute(token.substring(1)) ;
                    ((Element)lastNode).setAttributeNode((Attr)node) ;
                } else {
                    node = document.createElement(token) ;
                    lastNode.appendChild(node) ;
                }
            }
            lastNode = node ;
        }
        
        // node is the last resolved or created segment; an empty key leaves it as parentNode
        // itself.
        setStringValue (node, value) ;
    }

    

    /**
     * Replaces the value of an attribute or of the first Text child only; an element without text
     * gets a new text node appended at the end of its children.
     */
    public static void setStringValue (Node node, String value) {
        
        if (node == null) {
            System.out.println("Warning!  No node...") ;
            return ;
        }
        
        if (node instanceof Attr) {
            node.setNodeValue(value) ;
            return ;
        }
        
        NodeList nodes = node.getChildNodes() ;
        
        for (int i=0; i<nodes.getLength(); i++) {
            Node n = nodes.item(i) ;
            if (n instanceof Text) {
                n.setNodeValue(value) ;
                return ;
            }
        }
        
        // if we didn't find a text node, then we should add one before returning
        Document document = node.getOwnerDocument() ;
        Text text = document.createTextNode(value) ;
        node.appendChild(text) ;
    }

    
    

    /**
     * Matches by getNodeName, so prefixed children need the full qualified name, and "#text"
     * selects text nodes.
     */
    public static void removeChildren(Node node, String tagName) {
        
        // collect the matching children first, then remove them
        Vector v = new Vector() ;
        // The NodeList is live, so removing nodes while iterating it would shift indices and skip
        // siblings; matches are gathered into a Vector first.
        NodeList nodes = node.getChildNodes() ;
        
        for (int i=0; i<nodes.getLength(); i++) {
            Node n = nodes.item(i) ;
            if (n.getNodeName().equals(tagName)) {
                v.addElement(n) ;
            }
        }
        
        for (int i=0; i<v.size(); i++) {
            node.removeChild((Node)v.elementAt(i)) ;
        }
        
    }
    
    
    
    public static void removeAllChildren(Node node) {
        
        // collect the children first, then remove them
        Vector v = new Vector() ;
        NodeList nodes = node.getChildNodes() ;
        
        for (int i=0; i<nodes.getLength(); i++) {
            v.addElement(nodes.item(i)) ;
        }
        
        for (int i=0; i<v.size(); i++) {
            node.removeChild((Node)v.elementAt(i)) ;
        }
        
    }
    
    
    
    /**
     * A leading "/" restarts resolution at the owner document. StringTokenizer drops empty tokens,
     * so "a//b" resolves like "a/b", and an empty key returns node unchanged.
     */
    public static Node dereference (Node node, String key) {
        
        key = key.trim() ;

        if (key.startsWith("/")) {
            node = node.getOwnerDocument() ;
        }

        StringTokenizer stok = new StringTokenizer(key.trim(), "/") ;
        
        while (stok.hasMoreTokens()) {
            String token = stok.nextToken() ;
            // Once a segment misses, dereferenceSegment returns null for every later segment, so
            // the whole path resolves to null.
            node = dereferenceSegment(node, token) ;
        }
        
        return node ;
    }
    
    
    private static Node dereferenceSegment (Node node, String key) {
        
        if (key == null || node == null) {
            return null ;
        }
        
        if (key.equals(".")) {
            return node ;
        } else if (key.equals("..")) {
            return node.getParentNode() ;
        }
        
        if (key.startsWith("@")) {

            // A bare "@" names no attribute.
            if (key.length() < 2) {
                return null ;
            }
            
            key = key.substring(1).trim() ;

            NamedNodeMap atts = node.getAttributes() ;
            Node att = atts.getNamedItem(key) ;


            // figure out if that att we found really
            // belongs to the node/namespace.
            if (att != null && key.equals(att.getNodeName())) {
                return att ;
            } else {
                return null ;
            }
                
        } else {

            // if key doesn't start with a '@', then we are looking for a node
            // whose name matches key.

            NodeList nodes = node.getChildNodes() ;
            int numNodes = nodes.getLength() ;

            // With several children of the same name, the first in document order wins.
            for (int i=0; i<numNodes; i++) {
                if (key.equals(nodes.item(i).getNodeName())) {
                    return nodes.item(i) ;
                }
            }
        }

        return null  ;
    }



    public static String getAttribute (Node node, String attrName) {
        // Checks for the attribute node first, because Element.getAttribute returns an empty
        // string for a missing attribute; this method returns null in that case.
        if (node instanceof Element) {
            if (((Element)node).getAttributeNode(attrName) == null) {
                return null ;
            } else {
                return ((Element)node).getAttribute(attrName) ;
            }
        }
        
        NamedNodeMap map = node.getAttributes() ;
        // Non-element nodes usually have no attribute map, which gives null.
        if (map == null) {
            return null ;
        }
        
        Node value = map.getNamedItem(attrName) ;
        
        return value != null ? value.getNodeValue() : null ;
    }
    

    /**
     * Only direct children are checked, not deeper descendants; matching uses isAssignableFrom on
     * the runtime class, so passing Element.class matches any element implementation.
     */
    public static Vector getChildNodesOfClass(Node node, Class cls) {
        Vector v = new Vector() ;
        getChildNodesOfClass(node, cls, v) ;
        return v ;
    }
    

    private static void getChildNodesOfClass(Node node, Class cls, Vector v) {
        NodeList kids = node.getChildNodes() ;
        
        int n = kids.getLength() ;
        for (int i=0; i<n; i++) {
            if (cls.isAssignableFrom(kids.item(i).getClass())) {
                v.addElement(kids.item(i)) ;
            }
        }
    }   

    
    
    /**
     * Starts from the parent, so a node is never its own descendant; a null possibleAncestor
     * always gives false.
     */
    public static boolean isNodeDescendentOf(Node nodeInQuestion, Node possibleAncestor) {
        
        Node node = nodeInQuestion.getParentNode() ;
        
        while (node != null) {
            if (node == possibleAncestor) {
                return true ;
            }
            node = node.getParentNode() ;
        }        
        return false ;
    }
    
    
    /**
     * Attr nodes have no DOM parent, so an attribute, and any text inside it, is reported as not
     * attached even when its owner element is in the document.
     */
    public static boolean isAttached(Node node) {
        
        while (node != null) {
            if (node instanceof Document) {
                return true ;
            }
            node = node.getParentNode() ;
        }
        return false ;
    }
    
    
    public static String getAbsoluteXPathTo (Node node) {
    	
    	String path = "" ;
    	
    	while ((node != null) && !(node instanceof Document)) {
    		
    		if (node instanceof Attr) {
    			path = "/@" + node.getNodeName() + path ;
    			node = ((Attr)node).getOwnerElement() ;
    		} else {
    			path = "/" + node.getNodeName() + path ;
        		node = node.getParentNode() ;
    		}
    		
    	}
    	
    	return path ;
    }

    
    
}
