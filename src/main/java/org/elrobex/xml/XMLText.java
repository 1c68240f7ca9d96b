/*
 * Extends the Xerces text node so that DOM changes to it mark the owning document as edited when
 * the node is attached. When the owning XMLDocument is tracking modifications, it also records an
 * XMLModification that holds undo and redo actions, then hands the change to TextImpl. Each
 * overridden mutator follows the same order: optional debug print, edited flag, undo record, then
 * the superclass call. Undo and redo call back into these same overrides, so replaying a change
 * flags the document again and, if tracking is on at that moment, records another modification.
 */
package org.elrobex.xml;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLText extends TextImpl {

    /**
     * Switch for the console traces; even when it is on, the traces are suppressed while XMLDriver
     * reports that parsing is in progress.
     */
    private static boolean debug = false ;
    
    /**
     * The owner, cast once in the constructor, so each mutator can query isTrackingModifications
     * and call addModification without casting again.
     */
    private XMLDocument ownerDoc ;
    
    /**
     * A split is flagged as an edit but adds no XMLModification of its own.
     */
    public Text splitText(int offset) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [text].splitText: " + offset) ;
        }
        
        // Detached text, such as a node not yet inserted or one under an attribute, leaves the
        // edited flag alone, because isAttached succeeds only through a Document ancestor.
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        return super.splitText(offset);
    }
    
    
    public void setNodeValue(final String nodeValue) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [text].setNodeValue: " + getNodeValue() + " ---> " + nodeValue) ;
        }
        
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        // Unlike the other mutators, this undo record also requires the node to be attached.
        // objectOne holds the new value and objectTwo the old one, read before super.setNodeValue
        // runs; changing "a" to "b" stores ("b", "a"), so undo sets "a" and redo sets "b".
        if (this.ownerDoc.isTrackingModifications() && XMLUtil.isAttached(this)) {
            XMLModification undo = new XMLModification (nodeValue, getNodeValue()) {
                
                public void undo () {
                    XMLText.this.setNodeValue((String)this.getObjectTwo()) ;
                }
                public void redo () {
                    XMLText.this.setNodeValue((String)this.getObjectOne()) ;
                }
                
                public String toString () {
                    return "[text] set node value from: " + this.getObjectTwo() + " to " + this.getObjectOne() ;
                }
                
            } ;
            (this.ownerDoc).addModification(undo) ;
        }
        
        super.setNodeValue(nodeValue) ;
    }
    

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            String nc = newChild == null ? "null" : newChild.getNodeName() ;
            String rc = refChild == null ? "null" : refChild.getNodeName() ;
            System.out.println("- [text].insertBefore: " + nc + " (before " + rc + ")") ;
        }
        
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        if (this.ownerDoc.isTrackingModifications()) {
        	
            // objectOne is the inserted node and objectTwo the reference node; undo removes the
            // inserted node, and redo repeats the insertion before the same reference.
            XMLModification undo = new XMLModification(newChild, refChild) {
                
                public void undo () {
                    XMLText.this.removeChild((Node)this.getObjectOne()) ;
                }
                public void redo () {
                    XMLText.this.insertBefore((Node)this.getObjectOne(), (Node)this.getObjectTwo()) ;
                }
                
                public String toString() {
                    return "[text] inserted "  + ((Node)this.getObjectOne()).getNodeName() + " before " + ((Node)this.getObjectTwo()).getNodeName() ;
                }
                
            } ;
            
            (this.ownerDoc).addModification(undo) ;
        }
        
        return super.insertBefore(newChild, refChild) ;
    }


    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [text].replaceChild: " + oldChild.getNodeName() + " ---> " + newChild.getNodeName()) ;
        }
        
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        if (this.ownerDoc.isTrackingModifications()) {
            // Stores (new, old): undo puts the old node back in place of the new one, and redo
            // swaps them again.
            XMLModification undo = new XMLModification(newChild, oldChild) {
                
                public void undo () {
                    XMLText.this.replaceChild((Node)this.getObjectTwo(), (Node)this.getObjectOne()) ;
                }
                public void redo () {
                    XMLText.this.replaceChild((Node)this.getObjectOne(), (Node)this.getObjectTwo()) ;
                }
                
                public String toString() {
                	return "[text] replaced "  + ((Node)this.getObjectOne()).getNodeName() + " with " + ((Node)this.getObjectTwo()).getNodeName() ;
                }
                
            } ;
            
            (this.ownerDoc).addModification(undo) ;
        }
        
        return super.replaceChild(newChild, oldChild);
    }


    public Node removeChild (Node oldChild) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [text].removeChild: " + oldChild.getNodeName()) ;
        }
        
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        if (this.ownerDoc.isTrackingModifications()) {
            // Undo adds the removed node back with appendChild, which places it at the end of the
            // child list whatever its earlier index.
            XMLModification undo = new XMLModification(oldChild) {
                
                public void undo () {
                    XMLText.this.appendChild((Node)this.getObjectOne()) ;
                }
                public void redo () {
                    XMLText.this.removeChild((Node)this.getObjectOne()) ;
                }
                
                public String toString () {
                    return "[text] removed "  + ((Node)this.getObjectOne()).getNodeName() ;
                }
                
            } ;
            
            (this.ownerDoc).addModification(undo) ;
        }
        
        return super.removeChild(oldChild) ;
    }
    
    
    public Node appendChild(Node newChild) throws DOMException {
        
        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [text].appendChild: " + newChild.getNodeName()) ;
        }
        
        if (XMLUtil.isAttached(this)) {
        	XMLDriver.setDocumentEdited(getOwnerDocument(), true) ;
        }
        
        if (this.ownerDoc.isTrackingModifications()) {
            // Undo removes the appended node; redo appends it again.
            XMLModification undo = new XMLModification(newChild) {
                
                public void undo () {
                    XMLText.this.removeChild((Node)this.getObjectOne()) ;
                }
                public void redo () {
                    XMLText.this.appendChild((Node)this.getObjectOne()) ;
                }
                
                public String toString () {
                    return "[text] appended "  + ((Node)this.getObjectOne()).getNodeName() ;
                }
                
            } ;
            
            (this.ownerDoc).addModification(undo) ;
        }
        
        return super.appendChild(newChild) ;
    }

    
    /**
     * The owner must be an XMLDocument; any other DocumentImpl makes the cast throw
     * ClassCastException after the superclass constructor has run.
     */
    public XMLText(DocumentImpl ownerDoc, String data) {
    	super(ownerDoc,data) ;
        this.ownerDoc = (XMLDocument)ownerDoc ;
    }

    /**
     * Delegates so that the cast and the field assignment happen in one place.
     */
    public XMLText(XMLDocument ownerDoc, String data) {
        this((DocumentImpl)ownerDoc, data) ;
    }
    
    
}

/* end class XMLText */
