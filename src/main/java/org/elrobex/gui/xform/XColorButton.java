package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A component that lets the user browse to and select any color
 * with the JColorChooser. The selected color is that of the background
 * of the button. When the currently selected color is requested,
 * the value is converted into literal hex values.
 * i.e '#RRGGBB'.
 */
public class XColorButton extends XComponent implements ActionListener {

	private JButton button = new JButton();
	private Node node;

	public void refreshFromDataNodes() {
		Node n = node;
		clear();
		addDataNode(n);
	}

	public void clear() {
		node = null;
	}

	public void setEnabled(boolean flag) {
		button.setEnabled(flag);
	}

	/**
	 * An unparsable value makes getColor return null, and that null is passed to setBackground.
	 */
	public void addDataNode(Node node) {
		this.node = node;
		try {
			button.setBackground( getColor() );
		} catch(Exception e) {}
	}

	public void configure(Element element) {
		setLabel(getCaption());
	}

	/**
	 * Returns the color that the node contains. If the node
	 * does not contain valid data, NULL is returned.
	 */
	protected Color getColor() {

		// Expects six hex digits after an optional '#'. For example, "#FF8000" gives r=1.0,
		// g=128/255 (about 0.502) and b=0. A null node or value, fewer than six digits, or a
		// character that is no hex digit ends in the catch and returns null. Characters after the
		// sixth are ignored.
		try {

			String s = node.getNodeValue();

			//Strip off # (if any)
			if (s.startsWith("#"))
				s = s.substring(1);

			//Parse rgb values
			float r = (float)((float)getDecimalValue( s.substring(0,2) ) / 255.0);
			float g = (float)((float)getDecimalValue( s.substring(2,4) ) / 255.0);
			float b = (float)((float)getDecimalValue( s.substring(4,6) ) / 255.0);

			//Create the color
			return new Color(r,g,b);

		} catch (Exception e) { return null; }

	}

	protected void setColor(Color color) {

		String s = "#";
		s = s.concat( getHexadecimalValue(color.getRed()) );
		s = s.concat( getHexadecimalValue(color.getGreen()) );
		s = s.concat( getHexadecimalValue(color.getBlue()) );

		// Writes and fires an edit event only when the text differs. Picking the same colour again
		// fires nothing. The comparison is case-sensitive, so a stored "#ff8000" is rewritten as
		// "#FF8000" and fires.
		if (node.getNodeValue()==null || (node.getNodeValue()!=null && !node.getNodeValue().equals(s))) {
			node.setNodeValue(s);
			fireEditedEvent(node);
		}

		button.setBackground(color);

	}

	public void actionPerformed(ActionEvent event) {

		Color color = getColor();
		color = JColorChooser.showDialog(button, "Select color:", color);

		// A cancelled chooser returns null, and the node is left as it was.
		if (node==null || color==null)
			return;

		setColor(color);
	}

	/**
	 * Returns the hexadimal value of an integer value.
	 * For example: getHexadimalValue(255) returns the string
	 * 'FF'.
	 */
	protected static String getHexadecimalValue(int value) {

		// Each digit defaults to "0", so the result always has two characters. For example, 10
		// gives "0A" and 0 gives "00".
		String highDigit="0", lowDigit="0";

		// 55+d yields 'A'..'F' for d 10..15, and 48+d yields '1'..'9'. For example, 171 gives 'A'
		// (171/16=10) and 'B' (171%16=11).
		if (value / 16 > 9)
			highDigit = "".concat( String.valueOf((char) (55 + value / 16)) );
		else if (value / 16 > 0)
			highDigit = "".concat( String.valueOf((char) (48 + value / 16)) );
		if (value % 16 > 9)
			lowDigit = "".concat( String.valueOf((char) (55 + value % 16)) );
		else if (value % 16 > 0)
			lowDigit = "".concat( String.valueOf((char) (48 + value % 16)) );

		return highDigit.concat(lowDigit);
	}

	/**
	 * Returns the decimal value of a hexadimal string.
	 */
	protected static int getDecimalValue(String hexValue) {

		hexValue = hexValue.toLowerCase().trim();
		char hexChar=0;
		int decValue=0;
		int decInt=0;

		// Positional sum of the digits, most significant first. For example, "8F" is lowercased to
		// "8f" and gives 8*16+15=143.
		for (int i=0; i<hexValue.length(); i++) {

			hexChar = hexValue.charAt(i);

			if (hexChar>='0' && hexChar<='9')
				decInt = hexChar-'0';
			else if (hexChar>='a' && hexChar<='f')
				decInt = 10 + (hexChar-'a');
			else
				throw new NumberFormatException("Not a hexadecimal value: " + hexValue);

			decValue += decInt * ((int)Math.pow(16, hexValue.length()-i-1));
		}
		return decValue;
	}

	/** 
	 * Creates a component with the given caption.
	 */
	public XColorButton(String label) {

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

		// Installs the label border around the button. The preferred size below is taken from a
		// default JTextField so the button matches text field height.
		setLabel(label); //Set style

		//Set a suitable preferred size
		setPreferredSize( new JTextField().getPreferredSize() );
	}

	public XColorButton() { this("New field:"); }
}
