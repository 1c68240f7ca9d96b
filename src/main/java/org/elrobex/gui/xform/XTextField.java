package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Instances of this class can be used to render a single-line
 * representation of a data node. This can either be an editable (default)
 * or non-editable (when disabled) string, tied to the value of the
 * underlying node. The data value will be set from the text shown in the
 * text field when ENTER is hit (Java's ActionEvent gets fired) or the
 * field loses focus.
 *
 */
public class XTextField extends XComponent implements ActionListener, FocusListener {

/* ========================================================================= */

/* ========================================================================= */

    private JTextField textField = new JTextField();
    private Node node;

/* ========================================================================= */

    public void clear() {
        node = null;
        textField.setText("");
    }

    public void setEnabled(boolean flag) {
        textField.setEnabled(flag);
    }

    /**
     * Returns the JTextField embedded within this XTextField.
     * @return the JTextField embedded within this XTextField
     */
    public JTextField getTextField() {
        return textField;
    }

    public void refreshFromDataNodes() {
        Node n = node;
        clear();
        addDataNode(n);
    }

    /**
     * An Element is bound through its first child, and an empty Text child is appended when it has
     * none. Attr and Text nodes are bound directly. Other types leave node null and show empty
     * text.
     */
    public void addDataNode(Node aNode) {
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
        // The default applies only to a blank node that is not in a document. actionPerformed
        // writes it to the bound node and fires an edit for that node when the value changed. A
        // second edit is then fired for aNode.
        if (!isAttached(aNode) && value.trim().length() < 1 && dflt != null) {
            value = dflt.trim();
            textField.setText(value);
            actionPerformed(null);
            fireEditedEvent(aNode);
        } else {
            textField.setText(value);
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

    public void configure(Element componentElement) {
        setLabel(getCaption());
    }

    public void focusGained(FocusEvent event) {
        // Select placeholder text such as "(Not Specified)" so typing replaces it.
        String s = "" + textField.getText();
        if (s.startsWith("(") && s.endsWith(")")) {
            textField.selectAll();
        }
    }

    /**
     * Losing focus commits the text and then collapses the selection.
     */
    public void focusLost(FocusEvent event) {
        actionPerformed(null);
        textField.select(0, 0);
    }

    /**
     * Also called with a null event from focusLost and addDataNode. The text is written and an
     * edit fired only when it differs from the node's value; a null value with empty text counts
     * as unchanged.
     */
    public void actionPerformed(ActionEvent event) {
        String text = textField.getText();
        if (node == null || text == null) {
            return;
        }
        if ((node.getNodeValue() == null && text.length() > 0) ||
            (node.getNodeValue() != null && !node.getNodeValue().equals(text))
           ){
            node.setNodeValue(text);
            fireEditedEvent(node);
        }
    }

    /**
     * Creates a new empty XTextField with the given label.
     */
    public XTextField(String label) {
        // The field listens for both ENTER and focus loss; each commits the text through
        // actionPerformed.
        textField.addFocusListener(this);
        textField.addActionListener(this);
        textField.setDisabledTextColor(Color.black);
        setLayout(new BorderLayout());
        add("Center", textField);
        setLabel(label);
    }

    public XTextField() {
        this("New field:");
    }
}
