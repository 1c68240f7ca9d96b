package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * The border XComponents show their caption in. The caption is painted in a left margin whose
 * width is the larger of the caption's width and the minimum label width.
 */
public class LabelBorder extends AbstractBorder {

	/** Space between the caption and the component. */
	private static final int GAP = 6;

	private String labelString = "";
	private int minimumLabelWidth = 0;

	public void setLabelString(String labelString) {
		this.labelString = (labelString != null) ? labelString : "";
	}

	public void setMinimumLabelWidth(int width) {
		minimumLabelWidth = width;
	}

	private static Font getFont(Component c) {
		return (c.getFont() != null) ? c.getFont() : UIManager.getFont("Label.font");
	}

	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		int width = 0;
		if (labelString.length() > 0)
			width = c.getFontMetrics(getFont(c)).stringWidth(labelString) + GAP;
		insets.left = Math.max(width, minimumLabelWidth);
		insets.top = insets.right = insets.bottom = 0;
		return insets;
	}

	/**
	 * The caption sits at the top of the margin, level with the first line of the component.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		if (labelString.length() < 1)
			return;
		Font font = getFont(c);
		FontMetrics fm = c.getFontMetrics(font);
		g.setFont(font);
		g.setColor(c.isEnabled() ? Color.black : Color.darkGray);
		g.drawString(labelString, x, y + Math.min(height, fm.getHeight() + 4) - fm.getDescent() - 2);
	}

	public LabelBorder(String labelString) {
		setLabelString(labelString);
	}

	public LabelBorder() {
		this("");
	}
}
