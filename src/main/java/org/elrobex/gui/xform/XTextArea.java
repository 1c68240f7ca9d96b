package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Instances of this class can be used to render a multi-line
 * representation of a data node. This can either be an editable (default)
 * or non-editable (when disabled) string, tied to the value of the
 * underlying node. The data value will be set from the text shown in the
 * text area, but NOT until the text area loses focus.
 *
 */
public class XTextArea extends XHeightAdjustable implements FocusListener {

/* ========================================================================= */

/* ========================================================================= */

    private JScrollPane scroller;
    private JTextArea textArea = new JTextArea();
    private Node node;

/* ========================================================================= */

    public void addDataNode(Node aNode) {
        // An Element is bound through its first child, and an empty Text child is appended when it
        // has none. Attr and Text nodes are bound directly. Other node types leave node null and
        // show empty text.
        if (aNode instanceof Element) {
            // This merely implies that we haven't selected the underlying Text node yet.
            node = aNode.getFirstChild();
            if (node == null) {
                Document document = aNode.getOwnerDocument();
                node = document.createTextNode("");
                aNode.appendChild(node);
            }
        } else if (aNode instanceof Attr) {
            node = aNode;
        } else if (aNode instanceof Text) {
            node = aNode;
        } else {
            node = null;
        }

        String value = (node != null) ? node.getNodeValue() : "";
        String dflt = XMLUtil.getStringValue(getComponentElement(), "default");
        // The default applies only when the value is blank and aNode is not yet in a document, as
        // with trees built by XForm.addDataNode. The edit event then lets a listening form attach
        // the new tree.
        if (!isAttached(aNode) && value.trim().length() < 1 && dflt != null) {
            value = dflt.trim();
            textArea.setText(value);
            node.setNodeValue(value);
            fireEditedEvent(aNode);
        } else {
            textArea.setText(value);
        }
    } // end addDataNode

    /**
     * Returns true if the Node passed in here is attached to any kind of Document
     * object; false otherwise.
     */
    private boolean isAttached(Node n) {
        // Under DOM, an Attr's parent node is null, so an attribute is as attached as its owner
        // element.
        if (n instanceof Attr) {
            n = ((Attr) n).getOwnerElement();
        }
        while (n != null && !(n instanceof Document)) {
            n = n.getParentNode();
        }
        return (n instanceof Document);
    }

    /**
     * Returns the JTextArea embedded within this XTextArea.
     * @return the JTextArea embedded within this XTextArea
     */
    public JTextArea getTextArea() {
        return textArea;
    }

    public void clear() {
        node = null;
        textArea.setText("");
    }

    /**
     * Binds the same node again so the text shows its current value. Without one the area stays
     * empty.
     */
    public void refreshFromDataNodes() {
        Node n = node;
        clear();
        if (n != null)
            addDataNode(n);
    }

    public void setEnabled(boolean flag) {
        textArea.setEnabled(flag);
    }

    public void focusGained(FocusEvent event) {
        // do nothing
    }

    /**
     * Writes back only when focus is lost, and only when the text differs. A null value with empty
     * text counts as unchanged.
     */
    public void focusLost(FocusEvent event) {
        String text = textArea.getText();
        if (node == null || text == null) {
            return;
        }
        if ((node.getNodeValue() == null && text.length() > 0) ||
            (node.getNodeValue() != null && !node.getNodeValue().equals(text))
           ){
            node.setNodeValue(text);
            fireEditedEvent(node);
        }
    } // end focusLost

    public void configure(Element componentElement) {
        setLabel(getCaption());
    }

    /**
     * Creates a new empty XTextArea with the given label.
     */
    public XTextArea(String label) {
        // Disabled text stays black. Lines wrap at words, so horizontal scrolling is turned off.
        textArea.setDisabledTextColor(Color.black);
        textArea.addFocusListener(this);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setTabSize(4);
        scroller = new JScrollPane(textArea);
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setLayout(new BorderLayout());
        add("Center", scroller);
        setLabel(label);
    }

    public XTextArea() {
        this("New field:");
    }
}
