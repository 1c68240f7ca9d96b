package org.elrobex.gui.app;

/**
 * The ApplicationDelegate interface can be used to communicate between an
 * Application and another object, such as a 'plugin'.
 */
public interface ApplicationDelegate
	{
		/**
		 * This is the startup method.  The implementer of this should instantiate
		 * and register all 'addon' objects with this application so that they are
		 * managed properly.
		 * 
		 * @param app The parent Application object.
		 */
		public boolean start(Application app);		
		
		/**
		 * This is the stop method.  The implementer of this should clean up all
		 * 'addon' components.
		 * 
		 * @param app The parent Application object.
		 */
		public boolean stop(Application app);		
	}
