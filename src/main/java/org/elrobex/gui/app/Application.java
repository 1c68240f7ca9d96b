package org.elrobex.gui.app;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.elrobex.gui.util.DialogPanel;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The root element of an application's configuration. It names the document types and their
 * editors, the plugins and the delegate to start, the properties file and the tips. It keeps the
 * open editors and the file history, and it ends when its last editor closes.
 */
public class Application extends XMLElement
	{
		/**
		 * The static block at the end registers a mapping on this driver, so this field must stay
		 * declared above that block.
		 */
		private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
		private static final String CONFIGURATION = "/resources/application.xml";
		private static final String ICONS = "/resources/icons/";

		private static Application application = null;

		private ApplicationProperties properties = null;
		private Vector editors = new Vector();
		private Hashtable fileNamesByEditor = new Hashtable();
		private Vector plugins = new Vector();
		private ApplicationDelegate delegate = null;
		private boolean running = false;

	/**
	 * The current application. Without one, the configuration resource is loaded.
	 */
	public static Application getApplication()
		{
			if(application == null)
				{
					try
						{
							application = (Application)xmlDriver.parseResource(CONFIGURATION).getDocumentElement();
						}
					catch(Exception ex)
						{
							ex.printStackTrace();
						}
				}

			return application;
		}

	/**
	 * Makes the application configured in the given file the current one.
	 */
	public static Application load(String fileName)
		throws IOException,SAXException
		{
			application = (Application)xmlDriver.parseFile(fileName).getDocumentElement();
			return application;
		}

	/**
	 * An icon from the resources' icons folder, or null when there is none by that name.
	 */
	public static ImageIcon getIcon(String name)
		{
			URL url = Application.class.getResource(ICONS + name + ".png");
			return (url != null) ? new ImageIcon(url) : null;
		}

	/**
	 * The user's properties, kept in the file named by the "properties" attribute in the user's
	 * home directory and saved on every change.
	 */
	public ApplicationProperties getProperties()
		{
			if(properties == null)
				{
					String name = XMLUtil.getAttribute(this, "properties");
					if(name == null)
						name = ".application.xml";

					try
						{
							properties = ApplicationProperties.load(new File(System.getProperty("user.home"), name).getPath());
							properties.setAutosave(true);
						}
					catch(Exception ex)
						{
							ex.printStackTrace();
						}
				}

			return properties;
		}

	/**
	 * The names of the configured document types, in their order.
	 */
	public String[] getDocumentTypes()
		{
			Node[] nodes = XMLUtil.select(this, "documents/document");
			String[] names = new String[nodes.length];

			for(int i = 0; i < nodes.length; i++)
				names[i] = XMLUtil.getAttribute(nodes[i], "name");

			return names;
		}

	private Element getDocumentType(String name)
		{
			Node[] nodes = XMLUtil.select(this, "documents/document");

			for(int i = 0; i < nodes.length; i++)
				if(name.equals(XMLUtil.getAttribute(nodes[i], "name")))
					return (Element)nodes[i];

			return null;
		}

	/**
	 * Builds the editor that the type names, or else the application's own "editor", configured
	 * with the type's element.
	 */
	private Editor createEditor(Element type)
		throws Exception
		{
			String className = XMLUtil.getAttribute(type, "editor");
			if(className == null)
				className = XMLUtil.getAttribute(this, "editor");

			Editor editor = (Editor)Class.forName(className).newInstance();
			editor.configure(type);
			return editor;
		}

	private void show(Editor editor)
		{
			registerEditor(editor);
			editor.getFrame().setVisible(true);
		}

	/**
	 * Opens a new editor on a new document of the named type.
	 */
	public Editor newDocument(String typeName)
		{
			try
				{
					Element type = getDocumentType(typeName);
					Editor editor = createEditor(type);
					editor.create(type);
					show(editor);
					return editor;
				}
			catch(Exception ex)
				{
					ex.printStackTrace();
					DialogPanel.showError("<html>Cannot create a new " + typeName + ":<br>" + ex + "</html>");
					return null;
				}
		}

	/**
	 * Opens the file in a new editor and puts it at the top of the history. A file that cannot be
	 * read is reported, and no editor is opened.
	 */
	public Editor open(String fileName)
		{
			Editor editor = null;

			try
				{
					Element type = getDocumentType(getDocumentTypes()[0]);
					editor = createEditor(type);
					InputStream input = new FileInputStream(fileName);

					try
						{
							editor.read(input, type);
						}
					finally
						{
							input.close();
						}

					fileNamesByEditor.put(editor, fileName);
					editor.getFrame().setTitle(fileName);
					show(editor);
					addFileToHistory(fileName);
					return editor;
				}
			catch(Exception ex)
				{
					if((editor != null) && (editor.getFrame() != null))
						editor.getFrame().dispose();

					DialogPanel.showError("<html>Cannot open " + fileName + ":<br>" + ex.getMessage() + "</html>");
					return null;
				}
		}

	/**
	 * Puts the file at the top of the history and shows the new history in every open editor.
	 */
	public void addFileToHistory(String fileName)
		{
			getProperties().addFileToHistory(fileName);
			String[] files = getProperties().getFileHistory();

			for(int i = 0; i < editors.size(); i++)
				{
					JFrame frame = ((Editor)editors.elementAt(i)).getFrame();

					if(frame instanceof BasicFrame)
						((BasicFrame)frame).updateFileHistory(files);
				}
		}

	public void registerEditor(Editor editor)
		{
			if(editors.contains(editor))
				return;

			editors.addElement(editor);

			if(editor.getFrame() instanceof BasicFrame)
				((BasicFrame)editor.getFrame()).updateFileHistory(getProperties().getFileHistory());

			for(int i = 0; i < plugins.size(); i++)
				((ApplicationPlugin)plugins.elementAt(i)).editorRegistered(editor);
		}

	/**
	 * Once the last editor is gone, the application stops.
	 */
	public void unregisterEditor(Editor editor)
		{
			if(!editors.removeElement(editor))
				return;

			fileNamesByEditor.remove(editor);

			for(int i = 0; i < plugins.size(); i++)
				((ApplicationPlugin)plugins.elementAt(i)).editorUnregistered(editor);

			if(editors.isEmpty())
				stop();
		}

	/**
	 * The file the editor was opened from or last saved to, or null.
	 */
	public String getFileName(Editor editor)
		{
			return (String)fileNamesByEditor.get(editor);
		}

	/**
	 * Writes the editor's document to the file, which becomes its file and the newest in the
	 * history.
	 */
	public void save(Editor editor, String fileName)
		throws IOException
		{
			editor.write(new FileOutputStream(fileName));
			fileNamesByEditor.put(editor, fileName);
			editor.getFrame().setTitle(fileName);
			addFileToHistory(fileName);
		}

	/**
	 * Starts each "plugin" with its own element and the "delegate", then opens the files, or a new
	 * document of the first type when there are none.
	 */
	public void start(String[] files)
		{
			running = true;
			Node[] nodes = XMLUtil.select(this, "plugin");

			for(int i = 0; i < nodes.length; i++)
				{
					try
						{
							ApplicationPlugin plugin = (ApplicationPlugin)Class.forName(XMLUtil.getAttribute(nodes[i], "class")).newInstance();

							if(plugin.start(this, (Element)nodes[i]))
								plugins.addElement(plugin);
						}
					catch(Exception ex)
						{
							ex.printStackTrace();
						}
				}

			Element element = XMLUtil.selectFirstElement(this, "delegate");

			if(element != null)
				{
					try
						{
							delegate = (ApplicationDelegate)Class.forName(element.getAttribute("class")).newInstance();
							delegate.start(this);
						}
					catch(Exception ex)
						{
							ex.printStackTrace();
						}
				}

			for(int i = 0; i < files.length; i++)
				open(files[i]);

			if(editors.isEmpty() && (getDocumentTypes().length > 0))
				newDocument(getDocumentTypes()[0]);

			if(editors.isEmpty())
				stop();
		}

	/**
	 * Stops the plugins and the delegate, and wakes whoever waits for the end.
	 */
	public void stop()
		{
			for(int i = 0; i < plugins.size(); i++)
				((ApplicationPlugin)plugins.elementAt(i)).stop();

			plugins.removeAllElements();

			if(delegate != null)
				delegate.stop(this);

			delegate = null;

			synchronized(this)
				{
					running = false;
					notifyAll();
				}
		}

	public synchronized void waitForStop()
		throws InterruptedException
		{
			while(running)
				wait();
		}

	/**
	 * Opens a file in a new editor; with no file name a file chooser asks for one.
	 */
	public class OpenAction extends AbstractAction
		{
			private String fileName;

			public void actionPerformed(ActionEvent event)
				{
					String name = fileName;

					if(name == null)
						{
							JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));

							if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
								return;

							name = chooser.getSelectedFile().getPath();
						}

					open(name);
				}

			public OpenAction(String fileName)
				{
					super((fileName != null) ? fileName : "Open...");
					this.fileName = fileName;
				}
		}

	/**
	 * Opens a new document of one type in a new editor.
	 */
	public class NewAction extends AbstractAction
		{
			private String type;

			public void actionPerformed(ActionEvent event)
				{
					newDocument(type);
				}

			public NewAction(String type)
				{
					super(type);
					this.type = type;
				}
		}

	public Application(XMLDocument ownerDoc, String namespace, String tag)
		{
			super(ownerDoc, namespace, tag);
		}


	static {
		// Makes the parser build an Application for the "application" root of a configuration.
		xmlDriver.addMapping("application", Application.class.getName());
	}
}
