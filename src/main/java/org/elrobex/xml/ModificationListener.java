package org.elrobex.xml;

/**
 * Hears each modification that an XMLDocument adds to its undo history. Changes made inside a
 * compound modification arrive once, as the group, when it closes.
 */
public interface ModificationListener {
    public void modificationAdded(XMLModification modification);
}
