/*
 * Builds a frame's menus, toolbar buttons and Ctrl-key shortcuts from Swing actions. Menu
 * positions are '|'-separated paths whose segments may mark a mnemonic with '^'; getMenu creates
 * the menus along a path on demand and caches them by the path with '^' stripped, attaching
 * top-level menus to the menu bar set in the constructor. All addAction overloads but the key-code
 * one funnel into the six-argument form, which stores the path on the action as "menu.key" and
 * then places it through addMenuAction. The file-history and file-new helpers build their items
 * from actions made on the shared Application.
 */
package org.elrobex.gui.app;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * ElroBex supports a very basic frame that supports menu-based keyboard accelerators
 * and a set of toolbar actions.
 */
public class BasicFrame extends JFrame
{
	public static final String MENU_TYPE = "action.menu.type";


	private Hashtable jmenuBars = new Hashtable();
	/**
	 * Menus created by getMenu, keyed by their '|'-joined path with every '^' removed, e.g.
	 * "File|Recent".
	 */
	private Hashtable menus = new Hashtable();

	protected Hashtable menuItemsByKey = new Hashtable();
	protected Hashtable keysByItem = new Hashtable();
	/**
	 * Source of the New and Open actions built for the file menus.
	 */
	protected Application app = Application.getApplication();

	/**
	 * The base frame has no toolbar.
	 */
	public JToolBar getJToolBar()
	{
		return null;
	}

	/**
	 * Bound to the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key works only
	 * while focus is inside the content pane, unlike the Ctrl hot keys bound on the root pane
	 * below.
	 */
	protected void addAction(int key, int mods, Action action)
	{

		((JComponent)super.getContentPane()).registerKeyboardAction(action,
			KeyStroke.getKeyStroke(key, mods),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	protected void addAction(Action action)
	{
		addAction(null, '\000', action, null, null, null);
	}

	protected void addAction(char hotKey, Action action)
	{
		addAction(null, hotKey, action, null, null, null);
	}

	protected void addAction(String menuPath, char hotKey, Action action)
	{
		addAction(menuPath, hotKey, action, null, null, null);
	}

	protected void addAction(String menuPath, Action action)
	{
		addAction(menuPath, '\000', action, null, null, null);
	}

	protected void addAction(Action action, JToolBar toolbar)
	{
		addAction(null, '\000', action, toolbar, null, null);
	}

	protected void addAction(char hotKey, Action action, JToolBar toolbar)
	{
		addAction(null, hotKey, action, toolbar, null, null);
	}

	protected void addAction(String menuPath, Action action, JToolBar toolbar)
	{
		addAction(menuPath, '\000', action, toolbar, null, null);
	}

	protected void addAction(String menuPath, char hotKey, Action action, JToolBar toolbar)
	{
		addAction(menuPath, hotKey, action, toolbar, null, null);
	}

	protected void addAction(String menuPath, Action action, JToolBar toolbar, String iconName)
	{
		addAction(menuPath, '\000', action, toolbar, iconName, null);
	}

	protected void addAction(String menuPath, Action action, JToolBar toolbar, String iconName, String tip)
	{
		addAction(menuPath, '\000', action, toolbar, iconName, tip);
	}


	protected void addAction(String menuPath, char hotKey, Action action, JToolBar toolbar, String iconName)
	{
		addAction(menuPath, hotKey, action, toolbar, iconName, null);
	}


	/**
	 * menuPath is stored as "menu.key" before addMenuAction(action) reads it, so the action's menu
	 * position follows from this call; a blank path leaves any earlier key in place.
	 */
	protected void addAction(String menuPath, char hotKey, Action action, JToolBar toolbar, String iconName, String tip)
	{
		if((menuPath != null) && (menuPath.trim().length() > 0))
			action.putValue("menu.key", menuPath);

		if((iconName != null) && (iconName.trim().length() > 0))
		{
			// With an icon the name is cleared so toolbar buttons show only the icon; the menu
			// item still gets its text from the path.
			action.putValue(Action.SMALL_ICON, getIcon(iconName));
			action.putValue(Action.NAME, "");
		}

		if(toolbar != null)
		{
			// The button never takes focus, so clicking it leaves keyboard focus in the component
			// that had it.
			JButton button = new JButton()
			{
				public boolean isFocusTraversable()
				{
					return false;
				}
			};

			button.setText("");
			button.setAction(action);
			button.setRequestFocusEnabled(false);

			toolbar.add(button);
		}

		addMenuAction(action);

		// Letters map to 0-25: 'a'..'z' and 'A'..'Z' both give Ctrl+A..Ctrl+Z. Anything below 'A',
		// including the '\000' the short overloads pass, becomes 'd' (100), and characters between
		// 'Z' and 'a' land at 26 or more; both exceed 25, so no shortcut is registered.
		if(hotKey >= 'a')
			hotKey -= 'a';

		else
			if(hotKey >= 'A')
				hotKey -= 'A';

			else
				hotKey = 'd';

		if(hotKey <= 25)
			{
				// WHEN_IN_FOCUSED_WINDOW on the root pane makes the shortcut work from anywhere in
				// the frame.
				super.getRootPane().registerKeyboardAction(action,
					KeyStroke.getKeyStroke(((char)('A' + hotKey)), KeyEvent.CTRL_MASK),JComponent.WHEN_IN_FOCUSED_WINDOW);
			}

		if(tip != null)
		{
			action.putValue(Action.SHORT_DESCRIPTION, tip);
		}
	}


	/**
	 * Menu path whose numbered items mirror the file history; null turns updateFileHistory off.
	 */
	private String fileHistoryMenuPath = null;

	protected void manageFileHistory(String menuPath)
	{
		fileHistoryMenuPath = menuPath;
	}

	/**
	 * Rebuilds the history items: old ones are recognised by a ". " after a one- or two-digit
	 * number, e.g. "3. a.txt" or "12. a.txt", collected first and removed afterwards so removal
	 * does not shift the scan. Each file then gets an item under "^1. name", "^2. name" and so on,
	 * whose '^' makes the digit the mnemonic.
	 */
	void updateFileHistory(String[] files)
	{
		if(fileHistoryMenuPath == null)
			return;

		try
			{
				Vector v = new Vector();

				JMenu menu = getMenu(fileHistoryMenuPath, true);

				int n = menu.getItemCount();

				for(int i = 0; i < n; i++)
					{
						// Texts too short for the substrings throw here and are simply kept.
						try
							{
								if(menu.getItem(i).getText().substring(1,3).equals(". ") || menu.getItem(i).getText().substring(2,4).equals(". "))
									{
										v.addElement(menu.getItem(i));
									}
							}
						catch(Exception e)
							{
							}
					}

				n = v.size();

				for(int i = 0; i < n; i++)
					{
						menu.remove((JMenuItem)v.elementAt(i));
					}


				n = files.length;

				for(int i = 0; i < n; i++)
					{
						String path = fileHistoryMenuPath + "|^" + (i + 1) + ". " + files[i];
						addMenuAction(path, app.new OpenAction(files[i]));
					}
			}
		catch(Exception e)
			{
			}
	}


	/**
	 * Several document types, or none, give a submenu with one New item per type, labelled with
	 * the type; exactly one type puts a single New action straight at menuPath, whose last segment
	 * names it.
	 */
	protected void addFileNewMenu(String menuPath)
	{
		String [] types = app.getDocumentTypes();

		if(types.length != 1)
		{
			JMenu menu = getMenu(menuPath, true);

			for(int i = 0; i < types.length; i++)
			{
				JMenuItem menuItem = menu.add(app.new NewAction(types[i]));
				menuItem.setText(types[i]);
			}
		}

		else
		{
			addMenuAction(menuPath, app.new NewAction(types[0]));
		}
	}



	public static ImageIcon getIcon(String name)
	{
		return Application.getIcon(name);
	}

	public JFrame getFrame()
	{
		return this;
	}

	/**
	 * Looks the whole path up first; otherwise walks its '|' segments, creating each missing menu
	 * and caching it under the prefix path, so "^File|^Recent" makes File, then File|Recent inside
	 * it. Only the first '^' in a segment sets the mnemonic. An empty name has no segments and
	 * returns null.
	 */
	public JMenu getMenu(String menuName, boolean create)
	{
		JMenu menu = (JMenu)menus.get(normalizeMenuPath(menuName));

		if(menu != null)
			return menu;

		if(!create)
			return null;

		StringTokenizer stok = new StringTokenizer(menuName,"|");

		String s = "";
		String token = null;
		JMenu parentMenu = null;

		while(stok.hasMoreTokens())
			{
				token = stok.nextToken();

				s +=  (s.length() > 0) ? "|" : "";
				s += normalizeMenuPath(token);

				menu = (JMenu)menus.get(s);

				if(menu == null)
					{
						menu = new JMenu(normalizeMenuPath(token))
						{
							public boolean isFocusTraversable()
							{
								return false;
							}
						};
						menu.setRequestFocusEnabled(false);

						menus.put(s,menu);

						int p = token.indexOf('^');

						if(p > -1 && p < (token.length() - 1))
							{
								menu.setMnemonic(token.charAt(p + 1));
							}

						if(parentMenu == null)
							{
								// Top-level menus go on the menu bar the constructor installed.
								this.getJMenuBar().add(menu);
								}

						else
							{
								parentMenu.add(menu);
							}
					}

				parentMenu = menu;
			}

		return menu;

	}

	public void addMenuSeparator(String menuName)
	{
		JMenu menu = this.getMenu(menuName, true);

		// The instanceof test also screens out the null getMenu returns for an empty name.
		if(menu instanceof JMenu)
			{
				menu.addSeparator();
			}
	}

	/**
	 * This will add an action to the specified menu path, using the specified name for
	 * the action in the menu.  This is a convenience option for adding menu actions,
	 * if the path+itemName is important enough to predefine in code.  If the item name
	 * is more volatile, then it should be better to use the addMenuAction(Action) method.
	 */
	public JMenuItem addMenuAction(String menuName, String itemName, Action a)
	{
		// Joins with '|' so the item name becomes the last path segment.
		return addMenuAction(menuName + "|" + itemName, a);
	}

	/**
	 * This will add an action to the menu based on the "menu.key" value
	 * of the action.  Always returns null.
	 */
	public JMenuItem addMenuAction(Action a)
	{
		try
			{
				String s = (String)a.getValue("menu.key");

				if(s == null)
					return null;

				if(s.trim().length() < 1)
					return null;

				addMenuAction(s, a);
			}

		catch(Exception ex)
			{
				ex.printStackTrace();
			}

		return null;
	}

	/**
	 * Drops every '^', e.g. "Save ^As" becomes "Save As", so lookups and labels ignore mnemonic
	 * marks.
	 */
	private static String normalizeMenuPath(String path)
	{
		StringTokenizer stok = new StringTokenizer(path,"^");

		String s = "";

		while(stok.hasMoreTokens())
			{
				s += stok.nextToken();
			}

		return s;
	}

	/**
	 * Adds an action to a menu using a menu path and item name to define
	 * the position of the action in the menu hiereachy.
	 */
	public JMenuItem addMenuAction(String menuPath, Action a)
	{
		// The last segment is the item and everything before it the menu: "^File|Save ^As" adds
		// "Save As" to the File menu, and the last '^' in the item sets mnemonic 'A'. A
		// one-segment path leaves no menu and, like any failure here, ends in a printed trace and
		// null.
		if((menuPath == null) || (a == null))
			return null;

		JMenuItem menuItem = null;

		try
			{
				StringTokenizer stok = new StringTokenizer(menuPath,"|");

				String menuName = stok.nextToken();

				JMenu menu = null;
				String itemName = "";

				while(stok.hasMoreTokens())
					{
						itemName = stok.nextToken();

						if(stok.hasMoreTokens())
							{
								menuName += "|" + itemName;
							}

						else
							{
								// Only the final pass creates the menu, once the full menu path
								// has been gathered.
								menu = getMenu(menuName, true);
							}
					}

				menuItem = menu.add(a);
				menuItem.setText(normalizeMenuPath(itemName));

				int p = itemName.lastIndexOf('^');

				if(p > -1 && p < (itemName.length() - 1))
					{
						menuItem.setMnemonic(itemName.charAt(p + 1));
					}

				return menuItem;
			}

		catch(Exception e)
			{
				e.printStackTrace();

				return null;
			}
	}

	/**
	 * This is a convenience method that allows an array of actions to be registered
	 * with the frame.
	 */
	public void addMenuActions(Action[] actions)
	{
		// Actions without a "menu.key" are skipped by addMenuAction.
		for(int i = 0; i < actions.length; i++)
		{
			addMenuAction(actions[i]);
		}
	}


	public BasicFrame()
	{
		// getMenu adds top-level menus to this bar, so it must exist before any action is added.
		this.setJMenuBar(new JMenuBar());
	}


}
