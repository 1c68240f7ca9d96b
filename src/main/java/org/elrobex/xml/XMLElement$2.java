/*
 * Stores the XMLElement passed to its constructor; its init step is empty.
 */
package org.elrobex.xml;

class XMLElement$2 {
	private final XMLElement owner;
	XMLElement$2( XMLElement owner ) {
		this.owner = owner;
		init( owner );
	}

	private final void init( XMLElement owner) {
	}
	
}
