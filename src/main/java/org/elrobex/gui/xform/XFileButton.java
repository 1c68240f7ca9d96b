package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A file-select component. Displays a button with a
 * string value specifying the currently selected
 * file. The component displays a file select
 * dialog when the buttons is pressed and
 * modifies the attached data node whenever
 * a file is selected.
 */
public class XFileButton extends XComponent implements ActionListener {

	/**
	 * node is the single bound data node. clear drops it.
	 */
	private JButton button = new JButton();
	private Node node;

	public void clear() {
		node = null;
	}

	public void setEnabled(boolean flag) {
		button.setEnabled(flag);
	}

	/**
	 * Shows the node's raw value, so node must be non-null here.
	 */
	public void addDataNode(Node node) {
		this.node = node;
		button.setText(node.getNodeValue());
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

	public void actionPerformed(ActionEvent event) {

		// Without a bound node there is nothing to edit.
		if (node==null) return;

		//Load
		String file = node.getNodeValue();

		//Open "Select file" dialog box
		FileDialog openDialog = new FileDialog(getFrame(), "Select file...", FileDialog.LOAD);
		// Preselects the current value in the dialog.
		openDialog.setFile(file);
		openDialog.setVisible(true);

		//Cancel?
		if (openDialog.getDirectory()==null)
			return;
		// A null directory or file means the dialog was cancelled, and the node stays unchanged.
		if (openDialog.getFile()==null)
			return;

		//Save
		String fname = openDialog.getDirectory() + openDialog.getFile();

		//Update the node and spread edit events...
		if (node!=null && fname!=null) {
			// Unlike XColorButton, an edit event fires even when the same file is chosen again.
			button.setText(fname);
			node.setNodeValue(fname);
			fireEditedEvent(node);
		}

	}

	/** 
	 * Creates a component with the given caption.
	 */
	public XFileButton(String label) {

		//Setup button
		button.setBorder(new CompoundBorder(
			new EtchedBorder(Color.white, new Color(0.3f, 0.3f, 0.3f)),
			new EmptyBorder(1,1,1,1)
		));
		button.setHorizontalAlignment(SwingConstants.LEFT); //Align text left
		button.setText(""); //Blank
		button.addActionListener(this); //Respond to pressed buttons

		setLayout(new BorderLayout());
		add("Center", button);

		setLabel(label); //Set style

		//Set a suitable preferred size
		setPreferredSize( new JTextField().getPreferredSize() );
	}

	public XFileButton() { this("New field:"); }
}
