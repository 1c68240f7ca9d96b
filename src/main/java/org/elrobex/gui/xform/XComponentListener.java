package org.elrobex.gui.xform;

import org.w3c.dom.Node;

/**
 * Listens for edit events: an XComponent has changed the value of a data node.
 */
public interface XComponentListener {
    public void nodeEdited(XComponent xcomp, Node node);
}
