package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.ExpressionUtilities;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A button that opens the nested "form" child of its component element, bound to this
 * component's data node, as a new layer of the enclosing ZoomMaster.
 */
public class XZoomButton extends XComponent implements ActionListener {

	private JButton button = new JButton();
	private Node node;

	public boolean isZoomable() {
		return true;
	}

	public void clear() {
		node = null;
		button.setText("");
	}

	public void setEnabled(boolean flag) {
		button.setEnabled(flag);
	}

	/**
	 * The button shows the nested form's caption, read against the node.
	 */
	public void addDataNode(Node node) {
		this.node = node;
		String caption = XMLUtil.getStringValue(getNestedFormElement(), PATH_CAPTION);
		if (caption != null)
			button.setText(ExpressionUtilities.dereferencePhrase(caption, node));
	}

	public void refreshFromDataNodes() {
		Node n = node;
		clear();
		if (n != null)
			addDataNode(n);
	}

	public void configure(Element element) {
		setLabel(getCaption());
	}

	private Element getNestedFormElement() {
		if (getComponentElement() == null)
			return null;
		return XMLUtil.selectFirstElement(getComponentElement(), "form");
	}

	/**
	 * Edits in the nested form are passed on as an edit of this component's node, so a form that
	 * created the node attaches it; the button reads its caption again.
	 */
	public void actionPerformed(ActionEvent event) {
		Element formElement = getNestedFormElement();
		ZoomMaster zoomer = getZoomMaster();
		if (formElement == null || zoomer == null || node == null)
			return;

		XForm view = new XForm(formElement);
		view.addXComponentListener(new XComponentListener() {
			public void nodeEdited(XComponent xcomp, Node editedNode) {
				refreshFromDataNodes();
				fireEditedEvent(node);
			}
		});
		view.setBorder(new EmptyBorder(4, 4, 4, 4));
		view.clear();
		view.addDataNode(node);
		zoomer.addLayer(view.getCaption(), new JScrollPane(view));
	}

	public XZoomButton(String label) {
		button.addActionListener(this);
		setLayout(new BorderLayout());
		add("Center", button);
		setLabel(label);
		setPreferredSize(new JTextField().getPreferredSize());
	}

	public XZoomButton() { this("New field:"); }
}
