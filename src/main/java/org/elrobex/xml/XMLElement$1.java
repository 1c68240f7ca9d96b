/*
 * Stores the XMLElement given to its constructor; init does nothing with it.
 */
package org.elrobex.xml;

class XMLElement$1 {
	private final XMLElement owner;
	XMLElement$1( XMLElement owner ) {
		this.owner = owner;
		init( owner );
	}

	private final void init( XMLElement owner) {
	}
	
}
