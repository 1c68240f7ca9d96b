package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Stacks the children top to bottom, each stretched to the parent's width minus the border's left
 * and right insets and given its own preferred height, with spacing pixels between neighbours.
 */
public class VerticalStackLayout implements LayoutManager {

	private int spacing = 0;

	public void setSpacing(int value) {
		spacing = value;
	}

	public int getSpacing() {
		return spacing;
	}

	public void addLayoutComponent(String name, Component comp) {
		
	}

	public void removeLayoutComponent(Component comp) {
		
	}

	public void layoutContainer(Container parent) {

		Component[] components = parent.getComponents();
		int top=0;
		int bottom=0;
		int left=0;
		int right=0;
		int surplusHeight=0;
		if (parent instanceof JComponent) {
			Border border = ((JComponent)parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				top = border.getBorderInsets(parent).top;
				bottom = border.getBorderInsets(parent).bottom;
			}
		}

		//Start layout with inset if there is a border (see above)
		int ypos = top;
		int width = parent.getSize().width - left - right;

		// Each child is first given the target width, with 5 as a placeholder height, so that a
		// preferred height depending on width is computed for this width before it is read.
		for (int i=0; i<components.length; i++) {

			//If width is wrong, set it right
			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			//Layout components in this panel
			int height = components[i].getPreferredSize().height;
			components[i].setBounds(left, ypos, width, height);
			// For example, with a top inset of 2, heights 20 and 30 and spacing 4, the children
			// start at y 2 and 26.
			ypos += height + spacing;

		}

		//Resize parents in order to make this panel change size
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			((JComponent)parent.getParent()).revalidate();
		}});
	}

	/**
	 * The height is the sum of the preferred heights plus spacing between neighbours only, n-1
	 * gaps, plus the border's top and bottom insets. Heights 20, 30 and 10 with spacing 4 and no
	 * border give 68. An empty container without a border gives height 0.
	 */
	public Dimension minimumLayoutSize(Container parent) {

		Component[] components = parent.getComponents();
		Dimension dimension = new Dimension(parent.getSize().width, 0);
		int width;
		int left=0;
		int right=0;

		if (parent instanceof JComponent) {
			Border border = ((JComponent)parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				dimension.height = border.getBorderInsets(parent).top + border.getBorderInsets(parent).bottom;
			}
		}

		width = parent.getSize().width - left - right;

		for (int i=0; i<components.length; i++) {

			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			dimension.height += components[i].getPreferredSize().height;
			if (i<components.length-1)
				dimension.height += spacing;

		}
		return dimension;
	}

	/**
	 * Computed exactly as minimumLayoutSize, so the minimum and preferred sizes always agree.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Component[] components = parent.getComponents();
		Dimension dimension = new Dimension(parent.getSize().width,0);
		int width;
		int left=0;
		int right=0;

		if (parent instanceof JComponent) {
			Border border = ((JComponent)parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				dimension.height = border.getBorderInsets(parent).top + border.getBorderInsets(parent).bottom;
			}
		}

		width = parent.getSize().width - left - right;

		for (int i=0; i<components.length; i++) {

			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			dimension.height += components[i].getPreferredSize().height;
			if (i<components.length-1)
				dimension.height += spacing;

		}

		return dimension;
	}

}
