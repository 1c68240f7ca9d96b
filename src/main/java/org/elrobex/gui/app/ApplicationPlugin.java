/*
 * Add-on contract: started with settings, stopped, and told as editors register or unregister.
 */
package org.elrobex.gui.app;

import org.w3c.dom.Element;

public interface ApplicationPlugin
	{
		public boolean start(Application app, Element settings);
		public boolean stop();
		public void editorRegistered(Editor e);
		public void editorUnregistered(Editor e);
	}
