package org.elrobex.util;

import org.w3c.dom.Element;

/**
 * An object that sets itself up from an XML element, such as the objects the construct parser
 * utility builds.
 */
public interface Configurable
	{
		public void configure(Element config);
	}
