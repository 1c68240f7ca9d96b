package org.elrobex.gui.xform;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.elrobex.xml.XMLUtil;

/**
 * An XComponent whose layout gives no height of its own. Its preferred height is read from the
 * "height" attribute of its component element, or is the default. The user changes it by dragging
 * the bottom edge, and the new height is written back into that attribute.
 */
public abstract class XHeightAdjustable extends XComponent {

	private static final String PATH_HEIGHT = "height";

	private static final int DEFAULT_HEIGHT = 100;
	private static final int MINIMUM_HEIGHT = 20;

	/** The strip along the bottom edge that can be dragged. */
	private static final int EDGE = 4;

	private int dragStartY = -1;
	private int dragStartHeight;
	private int draggedHeight = -1;

	/**
	 * The height from the component element's "height" attribute; a missing or unreadable one
	 * gives the default.
	 */
	private int getAdjustedHeight() {
		if (draggedHeight > 0)
			return draggedHeight;
		try {
			return Integer.parseInt(XMLUtil.getAttribute(getComponentElement(), PATH_HEIGHT).trim());
		} catch (Exception ex) {
			return DEFAULT_HEIGHT;
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(super.getPreferredSize().width, getAdjustedHeight());
	}

	/**
	 * Keeps the bottom strip clear of the children, so it can be grabbed.
	 */
	public Insets getInsets() {
		Insets insets = super.getInsets();
		insets.bottom += EDGE;
		return insets;
	}

	private boolean onEdge(MouseEvent e) {
		return e.getY() >= getHeight() - EDGE;
	}

	public XHeightAdjustable() {
		MouseAdapter dragger = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(onEdge(e) ? Cursor.S_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
			}
			public void mousePressed(MouseEvent e) {
				if (onEdge(e)) {
					dragStartY = e.getY();
					dragStartHeight = getHeight();
				}
			}
			public void mouseDragged(MouseEvent e) {
				if (dragStartY < 0)
					return;
				draggedHeight = Math.max(MINIMUM_HEIGHT, dragStartHeight + e.getY() - dragStartY);
				revalidate();
				if (getParent() != null)
					getParent().repaint();
			}
			public void mouseReleased(MouseEvent e) {
				if (dragStartY < 0)
					return;
				dragStartY = -1;
				if (draggedHeight > 0 && getComponentElement() != null) {
					getComponentElement().setAttribute(PATH_HEIGHT, "" + draggedHeight);
					draggedHeight = -1;
				}
				revalidate();
			}
		};
		addMouseListener(dragger);
		addMouseMotionListener(dragger);
	}
}
