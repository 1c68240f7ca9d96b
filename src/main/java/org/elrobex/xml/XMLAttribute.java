package org.elrobex.xml;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLDriver class XMLAttribute  -- The local extension of
 * the Node Unit of XML Parsing
 *
 */
public class XMLAttribute extends AttrImpl {
  private static boolean debug = false;
  private XMLDocument ownerDoc;

  ////////////////////////////////////////////////////////
  //
  // Convenience access methods
  //
  ////////////////////////////////////////////////////////

  /**
   * Extends the DocumentImpl version of <code>setValue()</code>
   * to provide tracking of the modification if the parent
   * document has it set on (an alterable document).
   *
   * @param s The string value to set this to.
   * @see org.apache.xerces.dom.AttrImpl#setValue
   */
  public void setValue(String s) {
    if (isAttached())
      XMLDriver.setDocumentEdited(this.getOwnerDocument(), true);
    if (debug && !XMLDriver.isParsing())
      System.out.println("- [attribute:'" + this.getName() + "'].setValue:  '"
                           + this.getValue() + "' ---> '" + s + "'");
    if (ownerDoc.isTrackingModifications()) {
      String oldValue = this.getValue();
      XMLModification modification = new XMLModification(s, oldValue) {
        public String toString() {
          return "XMLAttribute.setValue():\t" +
              XMLAttribute.this.getNodeName() + ": " +
              getObjectTwo() + " ---> " + getObjectOne();
        }
        public void undo() {
          XMLAttribute.this.setValue((String)getObjectTwo());
        }
        public void redo() {
          XMLAttribute.this.setValue((String)getObjectOne());
        }
      };
      ownerDoc.addModification(modification);
    }
    boolean wasTracking = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.setValue(s);
    ownerDoc.setTrackingModifications(wasTracking);
  }



  /**
   * Returns true if this attribute belongs to the given
   * node or to any element below it.
   * <p>
   * FIXME: This is somewhat slow, slower than is necessary, because
   *   it checks the entire tree, instead of just the parents
   *   of the owning element.
   */
  private boolean containsUs(Node node) {
    if (node == null) return false;
    NamedNodeMap atts = node.getAttributes();
    for (int i = 0; i < atts.getLength(); i++) {
      if (atts.item(i) == this)
        return true;
    }
    NodeList nodes = node.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) {
        if (containsUs(nodes.item(i)))
          return true;
      }
    }
    return false;
  }

  /**
   * Returns true if this attribute is attached to the document tree,
   * i.e. it belongs to the document element or one of its descendants.
   */
  private boolean isAttached() {

    Document document = this.getOwnerDocument();
    Element element = document.getDocumentElement();

    return containsUs(element);
  }



  ////////////////////////////////////////////////////////
  //
  // CONSTRUCTORS
  //
  ////////////////////////////////////////////////////////

  /**
   * Calls super() from the generic node constructor.
   *
   * @param ownerDoc The owner document, which must be
   *                 an XMLDocument.
   * @param name The name of the attribute.
   */
  public XMLAttribute(DocumentImpl ownerDoc, String name) {
    super(ownerDoc, name);
    this.ownerDoc = (XMLDocument)ownerDoc;
  }

  /**
   * Calls XMLAttribute(DocumentImpl, String), setting the
   * ownerDoc property to the given owner document.
   *
   * @param ownerDoc The owner document.
   * @param name The name of the attribute.
   */
  public XMLAttribute(XMLDocument ownerDoc, String name) {
    this((DocumentImpl)ownerDoc, name);
    this.ownerDoc = ownerDoc;
  }
}
