package org.elrobex.xml;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Namespace-aware attribute that marks its document edited when it changes while attached. Each
 * value change is also recorded as an undoable modification on its owning XMLDocument.
 */
public class XMLAttributeNS extends AttrNSImpl {

    private static boolean debug = false;

    private XMLDocument ownerDoc;

    /**
     * Set the node value.
     **/
    public void setNodeValue(String newValue) {
        // Goes through setValue so that changes made through nodeValue are tracked and undoable in
        // the same way.
        setValue(newValue);
    }

    /**
     * Set the value of this attribute node.
     **/
    public void setValue(String newValue) {
        // see if we are attached to the document...
        if (isAttached())
            XMLDriver.setDocumentEdited(getOwnerDocument(), true);

        if (debug && !XMLDriver.isParsing()) {
            System.out.println("- [attribute:'" + getName() +
                               "'].setValue:  '" + getValue() +
                               "' ---> '" + newValue + "'");
        }

        // The old value is read before the change. Undo restores it (object two) and redo
        // reapplies the new value (object one). Both call this setValue again, so they also mark
        // the document edited.
        if (ownerDoc.isTrackingModifications()) {
            final Object oldVal = getValue();
            XMLModification mod = new XMLModification(newValue,oldVal) {
                public String toString() {
                    return "XMLAttribute.setValue():\t" +
                            getNodeName() + ": " +
                            getObjectTwo() + " ---> " +
                            getObjectOne();
                }
                public      void undo() {
                    setValue((String)getObjectTwo());
                }
                public      void redo() {
                    setValue((String)getObjectOne());
                }
            };
            ownerDoc.addModification(mod);
        }

        // Tracking is off during the superclass call, so nothing recorded underneath adds a second
        // entry on top of the one above. The previous flag is put back afterward.
        boolean inMod = ownerDoc.isTrackingModifications();
        ownerDoc.setTrackingModifications(false);
        super.setValue(newValue);
        ownerDoc.setTrackingModifications(inMod);

    }

    // function to see if we are attached to an element of what
    // will be the root of our tree (its document's documentElement)
    private boolean containsUs(Node n) {
        // Depth-first search of n's attributes and of its element descendants, compared by
        // identity. Returns false when the document has no root element.
        if (n==null)
            return false;
        NamedNodeMap nnm = n.getAttributes();
        for(int i=0;i<nnm.getLength();++i)
            if (nnm.item(i) == this)
                return true;
        NodeList nl  = n.getChildNodes();
        for(int i=0;i<nl.getLength();++i)
            if (nl.item(i) instanceof Element)
                if (containsUs(nl.item(i)))
                    return true;
        return false;
    }

    // returns true if we are an attribute on one of the elements
    // found in our document's root element.
    private boolean isAttached() {
        // An attribute that cannot be reached from the document element does not mark the document
        // edited.
        Document d = getOwnerDocument();
        Element e =  d.getDocumentElement();
        return containsUs(e);
    }

    /**
     * Constructs an attribute node for the specified owner document,
     * namespace URI and qualified name.
     *
     * @param ownerDocument - the DocumentImpl that "owns" this object
     * @param namespaceURI - the attribute's namespace URI
     * @param qualifiedName - the attribute's qualified name
     */
    protected XMLAttributeNS(DocumentImpl ownerDocument, String namespaceURI,
                  String qualifiedName) {
        // The owner is cast to XMLDocument, so any other DocumentImpl fails here with
        // ClassCastException.
        super(ownerDocument, namespaceURI,qualifiedName);
        // the owner must be an XMLDocument
        ownerDoc = (XMLDocument)ownerDocument;
    }

    /**
     * Constructs an attribute node for a specified owner document.
     *
     * @param ownerDocument The document that owns this node.
     **/
    protected XMLAttributeNS(DocumentImpl ownerDocument, String name) {
        super(ownerDocument,name);
        // the owner must be an XMLDocument
        ownerDoc = (XMLDocument)ownerDocument;
    }

    /**
     * Constructs an attribute node for a specified owner document and
     * namespace URI.
     *
     * @param ownerDocument The document that owns this node.
     * @param namespaceURI - the namespace URI of the attribute
     * @param qName - The name of the node, which can be qualified
     */
    protected XMLAttributeNS(XMLDocument ownerDocument, String namespaceURI, String qName) {
        // These overloads only delegate to the DocumentImpl forms, which do the cast.
        this((DocumentImpl)ownerDocument,namespaceURI,qName);
    }

    /**
     * Constructs an attribute node for a specified owner document.
     *
     * @param ownerDocument The document that owns this node.
     **/
    protected XMLAttributeNS(XMLDocument ownerDocument, String name) {
        this((DocumentImpl)ownerDocument,name);
    }


}
