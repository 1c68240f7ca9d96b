package org.elrobex.xml;

import org.w3c.dom.Node;

/**
 * Told once an XMLElement has finished parsing and its parser utilities have run.
 */
public interface ParsingFinishedListener {
    public void parsingFinished(Node node);
}
