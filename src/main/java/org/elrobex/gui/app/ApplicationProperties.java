/*
 * Keeps an application's user settings in an XML tree whose root element is this object: named
 * values, a most-recently-used file list under files/path, window bounds and boolean flags. load
 * parses or creates the file and records its name, which save later writes to, so instances should
 * come from load; the cast there relies on the tag mapping registered in the static block. Each
 * change made through setProperty, addFileToHistory or removeProperty is saved at once when
 * autosave is on. Boolean properties can be bound to check boxes and menu items, and setProperty
 * keeps every bound button in step with the stored value.
 */
package org.elrobex.gui.app;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;

import org.elrobex.util.TextFile;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The ApplicationProperties class implements the basic user-configured
 * properties of an application.  This class contains all the basic
 * properties you need to store and edit things like most recently used files
 * and custom application settings.
 */
public class ApplicationProperties extends XMLElement
	{
		/**
		 * Shared by load, save and the static tag mapping at the end of the class.
		 */
		private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
		/**
		 * Off by default; when on, each change rewrites the whole file.
		 */
		private boolean autosave = false;
		/**
		 * Set only by load; save writes to this name.
		 */
		private String fileName;
		/**
		 * Maps a property name to a Vector of the buttons bound to it, so one property can drive
		 * several controls.
		 */
		private Hashtable booleanComponentsByProperty = new Hashtable();


	/**
	 * Hook for subclasses to bring names into one form before they are compared and stored in the
	 * history; here the name comes back unchanged.
	 */
	protected String normalizeFileName(String fname)
		{
			return fname;
		}

	/**
	 * This method will add a file to the most recently used file
	 * list.
	 *
	 * @param fname the name of the file to be added.
	 */
	public void addFileToHistory(String fname)
		{
			// Keeps the last five files.
			addFileToHistory(fname, 5);
		}

	/**
	 * The newest entry always ends up first. An existing entry for the same name is moved to the
	 * front, not duplicated, and the list keeps at most maxFiles entries.
	 */
	public void addFileToHistory(String fname, int maxFiles)
		{
			// A null name is ignored rather than stored.
			if(fname == null)
				return;

			fname = normalizeFileName(fname);

			// test if the document is already in the contents
			// of the document. The names are compared as strings, so no character in a name can
			// break the path.

			Node[] nodes = XMLUtil.select(this,"files/path");

			Node fnode = null;

			// Every matching entry is detached; the last one found is reused, so stray duplicates
			// also collapse into a single entry.
			for(int i = 0; i < nodes.length; i++)
				{
					if(!fname.equals(XMLUtil.getStringValue(nodes[i])))
						continue;

					nodes[i].getParentNode().removeChild(nodes[i]);
					fnode = nodes[i];
				}

			// No match was found, so a fresh path element holds the name.
			if(fnode == null)
				{
					fnode = this.getOwnerDocument().createElement("path");

					XMLUtil.setStringValue(fnode,fname);
				}

			// The files container is made on first use.
			Element filesElement = XMLUtil.selectFirstElement(this, "files");

			if(filesElement == null)
				{
					filesElement = this.getOwnerDocument().createElement("files");

					this.appendChild(filesElement);
				}


			// Inserting before the first child puts the entry at the top; on an empty container
			// the first child is null, and DOM insertBefore then appends.
			filesElement.insertBefore(fnode,filesElement.getFirstChild());

			// Entries past maxFiles, the oldest ones, are dropped.
			nodes = XMLUtil.select(filesElement, "path");

			// Example: maxFiles 5 with six entries removes only index 5. A maxFiles of zero
			// removes every entry, the new one included.
			for(int i = maxFiles; i < nodes.length; i++)
				filesElement.removeChild(nodes[i]);

			if(autosave == true)
				save();
		}

		/**
		 * Returns the names newest first, the order addFileToHistory keeps; an empty array when
		 * nothing is stored.
		 */
		public String[] getFileHistory()
			{
				String[] array;

				Node[] nodes = XMLUtil.select(this,"files/path");

				array = new String[nodes.length];

				for(int i = 0; i < nodes.length; i++)
					array[i] = XMLUtil.getStringValue(nodes[i]);

				return array;
			}

		/**
		 * This adds a 'windowTracker' listener to the specified window.  This
		 * tracker will save the window bounds to the specified property each time
		 * the window is deactivated or closed.  It will also check for a window
		 * bounds property and resize the window to the property bounds if the
		 * property is available.
		 */
		public void trackWindowBounds(Window window, String propertyName)
			{
				window.addWindowListener(new WindowTracker(this, propertyName));
				String value = this.getProperty(propertyName);

				if(value != null)
					{
						// A missing or malformed value, such as fewer than four numbers, throws
						// and is swallowed, leaving the window's current bounds.
						try
							{
								// Any of these characters separates the four numbers, so both the
								// x.y.w.h text written by WindowTracker and a form like 10,20
								// 800x600 parse; '-' is not a separator, so negative coordinates
								// survive.
								StringTokenizer stok = new StringTokenizer(value," \t\n,.xX\\/");

								int x = Integer.parseInt(stok.nextToken());
								int y = Integer.parseInt(stok.nextToken());
								int w = Integer.parseInt(stok.nextToken());
								int h = Integer.parseInt(stok.nextToken());

								window.setBounds(x,y,w,h);
							}
						catch(Exception e)
							{
							}
					}
			}

		public static class WindowTracker extends WindowAdapter
			{
				String propName;
				private final ApplicationProperties properties;

				/**
				 * Deactivation saves too, so the latest bounds are stored even if the window is
				 * never closed.
				 */
				public void windowDeactivated(WindowEvent event)
					{
						Rectangle r = event.getWindow().getBounds();
						String str = r.x + "." + r.y + "." + r.width + "." + r.height;

						properties.setProperty(propName,str);
					}

				public void windowClosed(WindowEvent event)
					{
						Rectangle r = event.getWindow().getBounds();
						String str = r.x + "." + r.y + "." + r.width + "." + r.height;

						properties.setProperty(propName,str);
					}

				WindowTracker(ApplicationProperties properties, String propName)
					{
						this.properties = properties;
						this.propName = propName;
					}
			}


		/**
		 * The returned box starts from the stored value or defaultValue and writes back each time
		 * the user toggles it.
		 */
		public JCheckBox getPropertyCheckBox(String propName, String label, boolean defaultValue)
			{
				JCheckBox checkBox = new JCheckBox(label);
				registerPropertyButton(propName,checkBox,defaultValue);
				return checkBox;
			}


		public JCheckBoxMenuItem getPropertyCheckBoxMenuItem(String propName, String label, boolean defaultValue)
			{
				JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem(label);
				registerPropertyButton(propName,checkBoxMenuItem,defaultValue);
				return checkBoxMenuItem;
			}


		/**
		 * Clicks write "true" or "false" back. The initial setSelected fires no action event, so
		 * the default is not written to the file until the user clicks.
		 */
		private void registerPropertyButton(final String propName, final AbstractButton button, boolean defaultValue)
			{
				button.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent evt)
							{
								setProperty(propName, "" + button.isSelected());
							}
					});

				button.setSelected(getBooleanProperty(propName,defaultValue));



				// Registering the button lets setProperty push later changes to it; the same key
				// may collect many buttons.
				Vector v = (Vector)booleanComponentsByProperty.get(propName);

				if(v == null)
					{
						v = new Vector();
						booleanComponentsByProperty.put(propName,v);
					}

				v.addElement(button);
			}


		public static ApplicationProperties load(String fName)
			throws IOException,SAXException
			{
				Document document;

				if(new File(fName).exists())
					document = xmlDriver.parseFile(fName);
					
				else
					{
						// A missing file gets a fresh document with a properties root, written out
						// at once so the file exists for later saves.
						document = xmlDriver.getNewDocument("properties");

						(new TextFile(fName)).write(xmlDriver.toPrettyXmlString(document));
					}

				// The document element is an ApplicationProperties only because the static block
				// mapped the properties tag to this class.
				ApplicationProperties ap = (ApplicationProperties)document.getDocumentElement();

				ap.fileName = fName;

				return ap;
			}


			public String getProperty(String key)
			{
				return XMLUtil.getStringValue(this,key);
			}

			/**
			 * A value of true or false, in any case and with surrounding spaces, also sets every
			 * button bound to the key; other values leave buttons untouched.
			 */
			public void setProperty(String key, String value)
			{
				setProperty(this, key, value);
				
				if(autosave == true)
					save();
				
				// Only the local copy is trimmed and lowered; the stored text keeps its original
				// form.
				value = value.trim().toLowerCase();
				
				if (value.equals("true") || value.equals("false"))
				{
					boolean selected = value.equals("true");
					Vector v = (Vector) booleanComponentsByProperty.get(key);
					
					if (v == null)
						return;
					
					// setSelected raises no action event, so updating the buttons does not loop
					// back into setProperty.
					for (int i = 0; i < v.size(); i++)
					{
						Object comp = v.elementAt(i);
						
						if (comp instanceof AbstractButton)
						((AbstractButton) comp).setSelected(selected);
					}
					return;
				}
			}


			/**
			 * Removes the children reached by key; autosave then persists the removal.
			 */
			public void removeProperty(String key)
			{
				XMLUtil.removeChildren(this, key);

				if(autosave == true)
					save();
			}

			/**
			 * Any failure is printed and swallowed, so callers cannot tell whether the file was
			 * written.
			 */
			public void save()
			{
				try
				{
					// The XML is made before the file is opened, so a failure leaves the file whole.
					String xml = xmlDriver.toPrettyXmlString(this.getOwnerDocument());
					FileOutputStream out = new FileOutputStream(fileName);
					try
					{
						(new TextFile(fileName)).write(xml);
					}
					finally
					{
						out.close();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}


	public boolean getAutosave()
		{
			return autosave;
		}

	/**
	 * Turning autosave on does not save immediately; the next change does.
	 */
	public void setAutosave(boolean value)
		{
			autosave = value;
		}



	/**
	 * Only a trimmed, case-insensitive "true" gives true; a missing value or any other text gives
	 * false.
	 */
	public boolean getBooleanProperty(String propName)
		{
			String value = getProperty(propName);

			if(value != null && value.trim().equalsIgnoreCase("true"))
				return true;
			else
				return false;

		}

	/**
	 * Example: " FALSE " gives false, while "yes" or a missing value gives defaultValue.
	 */
	public boolean getBooleanProperty(String propName, boolean defaultValue)
		{
			String value = getProperty(propName);

			if(value != null && value.trim().length() >= 0)
				{

					if(value.trim().equalsIgnoreCase("true"))
						return true;

					else
						if(value.trim().equalsIgnoreCase("false"))
							return false;
						else
							return defaultValue;
				}

			return defaultValue;
		}

	/**
	 * Static form of the instance write, usable on any element.
	 */
	public static void setProperty(Element baseElement, String propertyName, String value)
		{
			XMLUtil.setStringValue(baseElement,propertyName,value);
		}

			/**
			 * Reads direct children named property (tag matched without case) whose name attribute
			 * equals propertyName exactly; the value attribute of the first such child wins, and
			 * null comes back when none matches.
			 */
			public static String getProperty(Element baseElement, String propertyName)
			{
				NodeList nodes = baseElement.getChildNodes();
				String value = null;
				
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node n = nodes.item(i);
					
					if (n instanceof Element && n.getNodeName().equalsIgnoreCase("property"))
					{
						String name = XMLUtil.getAttribute(n, "name");
						
						if (name != null && name.equals(propertyName))
						{
							if (value == null)
							value = XMLUtil.getAttribute(n, "value");
						}
					}
				}
				
				return value;
			}


	/**
	 * Example: "window/main/bounds" walks or creates window and main below baseElement, then
	 * always appends a new bounds element holding value, so repeated calls add entries instead of
	 * replacing one. An empty name has no tokens and adds nothing.
	 */
	public static void addProperty(Element baseElement, String propertyName, String value)
		{
			Document document = baseElement.getOwnerDocument();
			StringTokenizer stok = new StringTokenizer(propertyName, "/");

			String token = null;
			Node node = baseElement, lastNode = node;

			while(stok.hasMoreTokens())
				{
					token = stok.nextToken().trim();

					if(stok.hasMoreTokens())
						{
							lastNode = node;
							node = XMLUtil.dereference(node,token);

							if(node == null)
								{
									Element n = document.createElement(token);
									lastNode.appendChild(n);

									node = n;
								}
						}
				}


			if(token != null)
				{
					Element prop = document.createElement(token);

					node.appendChild(prop);

					XMLUtil.setStringValue(prop,value);
				}
		}

	public ApplicationProperties(XMLDocument ownerDoc, String namespace, String tag)
		{
			super(ownerDoc, namespace, tag);
		}


    static {
        // Runs when the class is initialised, before load can parse, so properties roots are
        // created as this class.
        xmlDriver.addMapping("properties", ApplicationProperties.class.getName());
    }
}
