package org.elrobex.gui.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JToolBar;

import org.elrobex.util.Configurable;
import org.w3c.dom.Element;

/**
 * The Editor interface represents any editor.  This is flexible enough to
 * include panels, frames, and charts.  Every Editor is also a Configurable.
 */

public interface Editor extends Configurable
	{
		/**
		 * Create a blank document.
		 */
		public abstract void create(Element domHint);
		
		/**
		 * Initiates a read process.
		 */
		public abstract void read(InputStream in, Element domHint) throws IOException;

		/**
		 * Initiates a write process.
		 */
		public abstract void write(OutputStream out) throws IOException;

		/**
		 * Indicates a document has been edited.
		 */
		public abstract boolean isEdited();

		/**
		 * Returns the frame that contains this editor.
		 */
		public abstract JFrame getFrame();

		/**
		 * Returns the toolbar holding this editor's actions, or null if it
		 * has none.
		 */
		public abstract JToolBar getJToolBar();

	}
