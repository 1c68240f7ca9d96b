package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This component permits separation of XForm components by providing a
 * non-editable area and optionally supporting a horizontal line or a caption.
 *
 */
public class XSeparator extends XComponent {

/* ========================================================================= */

    /** Align at the top of this component's available area. */
    private static final int ALIGN_TOP = 0;

    /** Align at the middle of this components's available area. */
    private static final int ALIGN_CENTER = 1;

    /** Align at the bottom of this components's available area. */
    private static final int ALIGN_BOTTOM = 2;

    /** Render no horizontal line. */
    private static final int LINE_NONE = 0;

    /** Render an etched type of horizontal line. */
    private static final int LINE_ETCHED = 1;

    /** Render a solid type of horizontal line. */
    private static final int LINE_SOLID = 2;

    /** The default height of this component. */
    private static final int DEFAULT_HEIGHT = 15;

    /** The default label for this XSeparator. */
    private static String DEFAULT_LABEL;

/* ========================================================================= */

    public void clear() {
        // do nothing
    }

    /**
     * A separator holds no data, so data nodes are ignored.
     */
    public void addDataNode(Node aNode) {
        // ignore, since we're not grabbing any data values
    }

    public void refreshFromDataNodes() {
        // do nothing
    }

    public void setEnabled(boolean flag) {
        // do nothing
    }

    public boolean hasFocusableComponent() {
        return false;
    }

    /**
     * Each attribute group has its own try, so a missing or malformed attribute keeps only its own
     * default.
     */
    public void configure(Element componentElement) {
        try {
            height = DEFAULT_HEIGHT;
            label = null;
            label = XMLUtil.getAttribute(componentElement, "label");
            // The label is read before height, so a height that is not an integer keeps the label
            // and leaves the height at 15.
            height = Integer.parseInt(componentElement.getAttribute("height"));
        } catch (Exception ex) {
        }

        try {
            align = ALIGN_CENTER;
            String s = XMLUtil.getAttribute(componentElement, "v-align");
            // Any exception here leaves the center alignment set just above.
            if (s.equalsIgnoreCase("top")) {
                align = ALIGN_TOP;
            } else if (s.equalsIgnoreCase("bottom")) {
                align = ALIGN_BOTTOM;
            } else {
                align = ALIGN_CENTER;
            }
        } catch (Exception ex) {
        }

        try {
            line = LINE_NONE;
            // Any exception here leaves LINE_NONE, set just above.
            String s = XMLUtil.getAttribute(componentElement, "line");
            if (s.equalsIgnoreCase("etched")) {
                line = LINE_ETCHED;
            } else if (s.equalsIgnoreCase("solid")) {
                line = LINE_SOLID;
            } else {
                line = LINE_NONE;
            }
        } catch (Exception ex) {
        }
    } // end configure

    private int height = DEFAULT_HEIGHT;
    private int align = ALIGN_CENTER;
    private String label = null;
    private int line = LINE_NONE;

    public Dimension getPreferredSize() {
        return new Dimension(DEFAULT_HEIGHT, height);
    }

    public void paint(Graphics gfx) {
        Rectangle r = getBounds();
        super.paint(gfx);

        // A label reserves 15 pixels, so h is 17 with a label and 2 without.
        int lh = (label != null) ? 15 : 0;
        int h = lh + 2;
        int y = 0;

        // y is the row of the line. Top gives h, bottom gives 5 above the lower edge, and center
        // gives half the height plus half of h. Example: 40 high with a label gives 20 + 8 = 28.
        if (align == ALIGN_TOP) {
            y = h;
        } else if (align == ALIGN_BOTTOM) {
            y = r.height - 5;
        } else {
            y = r.height / 2 + h / 2;
        }

        if (line == LINE_ETCHED) {
            // Etched draws a white line one pixel above a black one.
            gfx.setColor(Color.white);
            gfx.drawLine(0, y - 1, r.x + r.width - 1, y - 1);
            gfx.setColor(Color.black);
            gfx.drawLine(0, y, r.x + r.width - 1, y);
        } else if (line == LINE_SOLID) {
            gfx.setColor(Color.black);
            gfx.drawLine(0, y, r.x + r.width - 1, y);
        }

        if (label != null) {
            gfx.setColor(Color.black);
            // The label starts 15 pixels in, with its baseline 3 pixels above the line.
            gfx.drawString(label, 15, y - 3);
        }
    } // end paint
}
