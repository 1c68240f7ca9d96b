/*
 * Shows a list of XML nodes as a Swing table, with one row per node in dataNodes and one column
 * per column element in columnElements. The column element's ref path is read from each row node
 * to fill the cell. configure reads the columns, an optional zoom form and button and row-index
 * options from a component element. NodeTableModel reads both vectors live, so each change to
 * columnElements is followed by a fresh model and updateColumnWidths. The create, remove and move
 * actions edit the DOM and dataNodes in step, renumber the optional row-index value, report the
 * change through fireEditedEvent, and bracket the edits in a compound modification when the
 * document is an XMLDocument.
 */
package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table component.
 */
public class XTable
	extends XHeightAdjustable
{
	private static Font defaultButtonFont = new Font("Monospaced", Font.PLAIN, 12);
	private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

	private Node node;
	JTable table;
	private JScrollPane scroller;

	/**
	 * Column definition elements in model order; each supplies the header ("name"), the value path
	 * ("ref") and optional "width" and "fixed" attributes.
	 */
	Vector columnElements = new Vector();
	/**
	 * Row nodes in display order; row r of the table is always dataNodes.elementAt(r), so every
	 * edit to the DOM order must be mirrored here.
	 */
	Vector dataNodes = new Vector();

	private int selectedIndex = -1;

	private Hashtable viewElementsByTag = new Hashtable();
	private Hashtable viewsByTag = new Hashtable();
	private JButton addButton;
	JButton removeButton;

	private NodeTableModel model;

	/**
	 * Optional "form" child of the component element; when set, it is used as the zoom view for
	 * every row instead of a form derived from the row node.
	 */
	private Element zoomViewElement;

	/**
	 * Path, from configure's "row.index.ref", at which each row node stores its own zero-based row
	 * index; null disables the renumbering.
	 */
	private String rowRef = null;

	/**
	 * Moves each selected row one place up, both in the DOM (re-inserting it before its previous
	 * sibling row) and in dataNodes, then reselects the moved rows at their new positions. Rows
	 * are visited top-down so that a row moved earlier has already vacated the slot above the next
	 * one.
	 */
	final void moveSelectionUp ()
	{
		int[] rows = table.getSelectedRows();
		Node parent = null;
		for (int i = 0; i < rows.length; i++)
		{
			int row = rows[i];

			// Row 0 cannot move up, and a table with one row has nothing to swap with.
			if (row < 1 || row >= dataNodes.size() || dataNodes.size() <= 1)
				continue;

			// Ignore contiguous selections.
			//
			if ((i != 0) && (rows[i - 1] == rows[i] - 1))
				continue;

			Node n = (Node) dataNodes.elementAt(row);
			Node sibling = (Node) dataNodes.elementAt(row - 1);

			parent = n.getParentNode();
			parent.removeChild(n);
			parent.insertBefore(n, sibling);
			dataNodes.removeElementAt(row);
			dataNodes.insertElementAt(n, row - 1);

			updateRowRefs();

			table.revalidate();
			table.repaint();

			// Records the new index so that the selection restored below follows the moved node.
			rows[i] = row - 1;
		}

		table.clearSelection();
		for (int i = 0; i < rows.length; i++)
			table.addRowSelectionInterval(rows[i], rows[i]);

		// Scroll first row into view.
		//
		if (rows.length > 0)
			table.scrollRectToVisible(table.getCellRect(rows[0], 0, true));

		// parent is the parent of the last moved node; it stays null when nothing moved, so no
		// edit event is fired then.
		if (parent != null)
			fireEditedEvent(parent);
	}

	/**
	 * Mirror of moveSelectionUp that moves each selected row one place down. Rows are visited
	 * bottom-up so that a lower row moves out of the way before the one above it moves.
	 */
	final void moveSelectionDown ()
	{
		int[] rows = table.getSelectedRows();
		Node parent = null;
		for (int i = rows.length - 1; i >= 0; i--)
		{
			int row = rows[i];

			// The last row cannot move down.
			if (row >= dataNodes.size() - 1 || dataNodes.size() <= 1)
				continue;

			// Ignore contiguous selections.
			//
			if ((i != rows.length - 1) && (rows[i + 1] == rows[i] + 1))
				continue;

			Node n = (Node) dataNodes.elementAt(row);

			parent = n.getParentNode();

			// DOM has only insertBefore, so moving row r down means inserting before the node at r
			// + 2. For example, with 5 rows, row 1 goes before row 3 and ends at index 2. When r +
			// 2 is past the end, the node is appended instead.
			if (row < dataNodes.size() - 2)
			{
				Node sibling = (Node) dataNodes.elementAt(row + 2);
				parent.removeChild(n);
				parent.insertBefore(n, sibling);
				dataNodes.removeElementAt(row);
				dataNodes.insertElementAt(n, row + 1);
			} else
			{
				parent.removeChild(n);
				parent.appendChild(n);
				dataNodes.removeElementAt(row);
				dataNodes.addElement(n);
			}

			updateRowRefs();

			table.revalidate();
			table.repaint();

			rows[i] = row + 1;
		}

		table.clearSelection();
		for (int i = 0; i < rows.length; i++)
			table.addRowSelectionInterval(rows[i], rows[i]);

		// Scroll last row into view.
		//
		if (rows.length > 0)
			table.scrollRectToVisible(table.getCellRect(rows[rows.length - 1], 0, true));

		if (parent != null)
			fireEditedEvent(parent);
	}

	/**
	 * Table should be zoomable!
	 */
	public boolean isZoomable()
	{
		return true;
	}

	/**
	 * The remove button is enabled only when the flag is set and at least one row exists.
	 */
	public void setEnabled(boolean flag)
	{
		table.setEnabled(flag);
		addButton.setEnabled(flag);
		removeButton.setEnabled((flag) && (dataNodes.size() > 0));
	}

	public void setSize(int w, int h)
	{
		setBounds(getX(), getY(), w, h);
	}

	public void setSize(Dimension s)
	{
		setBounds(getX(), getY(), s.width, s.height);
	}

	public void setBounds(Rectangle r)
	{
		setBounds(r.x, r.y, r.width, r.height);
	}

	/**
	 * Lays out the children by hand (the layout is null): the scroller fills the area inside the
	 * border, and the two buttons sit in the left border inset, vertically centred.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		Insets ins = (getBorder() != null) ? getBorder().getBorderInsets(this) : new Insets(0, 0, 0, 0);

		// The two 18-pixel buttons plus a 2-pixel gap are 38 pixels tall, so this centres the
		// pair; for h = 138 the Create button starts at y 50 and Remove at 70.
		int bypos = (h - 38) / 2;
		// Button width is the left inset less 2, capped at 70, and the buttons are right-aligned
		// in that space. For example, an inset of 60 gives width 58 at x 0, and an inset of 100
		// gives width 70 at x 28.
		final int bw = Math.min(ins.left - 2, 70);
		final int bxpos = (ins.left - 2) - bw;

		scroller.setBounds(ins.left, ins.top, w - ins.left - ins.right, h - ins.top - ins.bottom);

		Dimension buttonSize = addButton.getPreferredSize();
		addButton.setBounds(bxpos, bypos, bw, 18);

		buttonSize = removeButton.getPreferredSize();
		removeButton.setBounds(bxpos, bypos + 20, bw, 18);
	}

	/**
	 * Returns true: the create action builds new row nodes in the document itself.
	 */
	public boolean createsOwnNodes()
	{
		return true;
	}

	/**
	 * Empties only the row list; the DOM nodes are untouched.
	 */
	public void clear()
	{
		dataNodes.removeAllElements();
		table.revalidate();
		table.clearSelection();
		table.repaint();
	}

	/**
	 * Appends a row node and, when rowRef is set, stores the new row's index in it. The
	 * updateRowRefs call then makes every row's index agree with its position. Clears the
	 * selection.
	 */
	public void addDataNode(Node aNode)
	{
		dataNodes.addElement(aNode);

		if (rowRef != null)
		{
			try
			{
				String s = XMLUtil.getStringValue(aNode, rowRef);
				// Writes only when the stored value differs, so an already-correct index causes no
				// DOM change.
				if ((s == null) || (!s.trim().equals("" + (dataNodes.size() - 1))))
					XMLUtil.setStringValue(aNode, rowRef, "" + (dataNodes.size() - 1));
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		updateRowRefs();

		table.revalidate();
		table.clearSelection();
		table.repaint();
	}

	/**
	 * Rebuilds the rows from the current node list. A copy is taken first because clear() empties
	 * dataNodes before the nodes are re-added.
	 */
	public void refreshFromDataNodes()
	{
		Vector v = new Vector();
		for (int i = 0; i < dataNodes.size(); i++)
			v.addElement(dataNodes.elementAt(i));
		clear();
		for (int i = 0; i < v.size(); i++)
			addDataNode((Node) v.elementAt(i));
	}

	/**
	 * Reads the table's configuration from its component element. Each "column" child becomes a
	 * column in document order, and the first "form" child becomes the zoom view. create="no" or
	 * remove="no" (case-insensitive, trimmed) takes the matching button off the component. A
	 * non-blank "row.index.ref" enables row numbering. Any exception is printed and the rest of
	 * the setup is skipped.
	 */
	public void configure(Element componentElement)
	{
		try
		{
			setLabel(getCaption());

			Node[] nodes = XMLUtil.select(componentElement, "column");
			columnElements.removeAllElements();
			for (int i = 0; i < nodes.length; i++)
				addColumn((Element) nodes[i]);

			zoomViewElement = XMLUtil.selectFirstElement(componentElement, "form");

			String create = componentElement.getAttribute("create");
			if ((create != null) && (create.trim().toLowerCase().equals("no")))
				this.remove(addButton);

			String remove = componentElement.getAttribute("remove");
			if ((remove != null) && (remove.trim().toLowerCase().equals("no")))
				remove(removeButton);

			String rref = componentElement.getAttribute("row.index.ref");
			if ((rref != null) && (rref.trim().length() > 0))
				rowRef = rref;

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Deletes the selected rows from the DOM and dataNodes. Then it selects the row now at the
	 * first removed index, or the new last row if that index is past the end.
	 */
	final void removeSelection()
	{
		Node parent = null;
		int[] rows = table.getSelectedRows();
		table.clearSelection();
		// Walks from the highest index down so that removing a row does not shift the indices of
		// rows still to be removed; the selection {1,3} removes 3 and then 1.
		for (int i = rows.length - 1; i >= 0; i--)
		{
			int row = rows[i];
			if ((row >= 0) && (row < dataNodes.size()))
			{
				Node n = (Node) dataNodes.elementAt(row);
				parent = n.getParentNode();
				parent.removeChild(n);
				dataNodes.removeElementAt(row);
			}
		}
		updateRowRefs();

		table.revalidate();
		table.repaint();

		// Fires once, with the parent of the lowest removed row, and only if any row was removed.
		if (parent != null)
			fireEditedEvent(parent);

		if ((rows.length > 0) && (dataNodes.size() > 0))
		{
			if (rows[0] < dataNodes.size())
				table.setRowSelectionInterval(rows[0], rows[0]);
			else
				table.setRowSelectionInterval(dataNodes.size() - 1, dataNodes.size() - 1);
		}
	}

	/**
	 * Makes the value at rowRef in each row node equal its zero-based position. For example, after
	 * row 0 of three is removed, the former rows "1" and "2" are rewritten to "0" and "1". Any
	 * exception is printed and stops the pass.
	 */
	private void updateRowRefs()
	{
		if (rowRef != null)
		{
			try
			{
				final int n = dataNodes.size();
				Node node;
				String s;

				for (int i = 0; i < n; i++)
				{
					node = (Node) dataNodes.elementAt(i);
					s = XMLUtil.getStringValue(node, rowRef);

					if ((s == null) || (!s.trim().equals("" + i)))
						XMLUtil.setStringValue(node, rowRef, "" + i);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public JTable getTableComponent()
	{
		return table;
	}

	/**
	 * Appends a column definition. A fresh model makes the JTable rebuild its columns from the
	 * model, which drops any widths, so they are reapplied right after.
	 */
	public void addColumn(Element columnElement)
	{
		columnElements.addElement(columnElement);

		table.setModel(new NodeTableModel());
		updateColumnWidths();
	}

	public void removeColumn(int index)
	{
		if ((index > -1) && (index < columnElements.size()))
		{
			columnElements.removeElementAt(index);
			table.setModel(new NodeTableModel());
			updateColumnWidths();
		}
	}

	/**
	 * Applies each column element's "width" to the table column at the same index. When "fixed" is
	 * "true", min and max width are also locked to it. The width is applied only if the view
	 * column's header still equals the element's name; otherwise a warning is printed. A width
	 * that fails to parse is silently ignored.
	 */
	protected void updateColumnWidths()
	{
		for (int i = 0; i < columnElements.size(); i++)
		{
			try
			{
				Element columnElement = (Element) columnElements.elementAt(i);
				String cname = XMLUtil.getAttribute(columnElement, "name");

				if (cname == null)
					continue;
				if (i >= table.getColumnModel().getColumnCount())
					continue;

				String width = XMLUtil.getAttribute(columnElement, "width");
				if (width != null)
				{
					TableColumn column = table.getColumnModel().getColumn(i);
					if (column.getHeaderValue().equals(cname))
					{
						try
						{
							String fixedStr = XMLUtil.getAttribute(columnElement, "fixed");
							boolean fixed = (fixedStr != null) && (fixedStr.trim().equalsIgnoreCase("true"));

							int w = Integer.parseInt(width);
							column.setPreferredWidth(w);
							column.setWidth(w);
							if (fixed)
							{
								column.setMinWidth(w);
								column.setMaxWidth(w);
							}
						} catch (Exception e)
						{
						}
					} else
					{
						System.out.println("WARNING: table column mismatch");
					}
				}

			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes the user's column layout back into the configuration. Each column's current width is
	 * saved as its "width" attribute, and the column elements are reordered under the component
	 * element to match the on-screen order. A fresh model then shows that order.
	 */
	protected void flushColumnsToConfig()
	{
		Document doc = getComponentElement().getOwnerDocument();
		if (doc instanceof XMLDocument)
			((XMLDocument) doc).beginCompoundModification();

		try
		{
			Hashtable columnsHash = new Hashtable();

			// Remove all children elements from config.
			//
			for (int i = 0; i < columnElements.size(); i++)
			{
				TableColumn column = table.getColumnModel().getColumn(i);

				// View index i may differ from the model index after the user drags a header. If
				// column B is dragged before A, view 0 maps to model 1, so B's element is handled
				// first.
				int ci = table.convertColumnIndexToModel(i);
				Element columnElement = (Element) columnElements.elementAt(ci);
				String cname = XMLUtil.getAttribute(columnElement, "name");

				int w = column.getWidth();
				columnElement.setAttribute("width", "" + w);

				// All column elements are detached first and then appended back in view order, so
				// they end up after any other children of the component element.
				getComponentElement().removeChild(columnElement);
			}

			// Reinsert all children elements in config in their new order.
			//
			Vector v = new Vector();
			for (int i = 0; i < columnElements.size(); i++)
			{
				TableColumn column = table.getColumnModel().getColumn(i);
				int ci = table.convertColumnIndexToModel(i);
				Element columnElement = (Element) columnElements.elementAt(ci);
				getComponentElement().appendChild(columnElement);
				v.addElement(columnElement);
			}
			// columnElements now follows the new view order, so the new model's indices match what
			// the user sees.
			columnElements = v;

			table.setModel(new NodeTableModel());
			updateColumnWidths();

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (doc instanceof XMLDocument)
			((XMLDocument) doc).endCompoundModification();

	}

	/**
	 * Renames the column behind a view column, looked up by its model index, and rebuilds the
	 * model so that the header shows the new name.
	 */
	public void setColumnName(TableColumn column, String s)
	{
		Element element = (Element) columnElements.elementAt(column.getModelIndex());
		if (element != null)
			element.setAttribute("name", s);

		table.setModel(new NodeTableModel());
		updateColumnWidths();
	}

	/**
	 * Changes the value path of a column, looked up by its model index, and rebuilds the model so
	 * that the cells are re-read with it.
	 */
	public void setColumnKey(TableColumn column, String s)
	{
		Element element = (Element) columnElements.elementAt(column.getModelIndex());
		if (element != null)
			element.setAttribute("ref", s);

		table.setModel(new NodeTableModel());
		updateColumnWidths();
	}

	final void zoomIn()
	{
		int row = table.getSelectedRow();
		if ((row < 0) || (row >= dataNodes.size()))
			return;

		zoomIn(row);
	}

	/**
	 * Opens an editing form for the node in the given row as a new zoom layer. It uses the
	 * configured form element if there is one; otherwise it uses XForm.forElement, which is tried
	 * only for Element rows. Nothing opens if no view results or no zoom master is found.
	 */
	private void zoomIn(int row)
	{
		if ((row < 0) || (row >= dataNodes.size()))
			return;

		try
		{
			final Node selNode = (Node) dataNodes.elementAt(row);

			XForm view = null;

			// Get zoom view from component element.
			//
			if (zoomViewElement != null)
			{
				view = new XForm(zoomViewElement);
			} else
			{
				if (selNode instanceof Element)
					view = XForm.forElement((Element) selNode);
			}

			if (view != null)
			{
				// Edits made in the zoomed form are re-fired as this table's edit events.
				view.addXComponentListener
					(new XComponentListener()
						 {
							 public void nodeEdited(XComponent xcomp, Node node)
							 {
								 fireEditedEvent(xcomp, node);
							 }
						 }
					);

				final ZoomMaster zoomer = getZoomMaster();

				if ((zoomer != null) && (view != null))
				{
					view.setBorder(new EmptyBorder(4, 4, 4, 4));
					view.clear();
					view.addDataNode(selNode);
					zoomer.addLayer(view.getCaption(), new JScrollPane(view));
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public AbstractAction zoomInAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			zoomIn();
		}
	};

	public AbstractAction firstRowAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			if (dataNodes.size() > 0)
			{
				table.setRowSelectionInterval(0, 0);
				table.scrollRectToVisible(table.getCellRect(0, 0, true));
			}
		}
	};

	public AbstractAction lastRowAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			if (dataNodes.size() > 0)
			{
				int row = dataNodes.size() - 1;
				table.setRowSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
			}
		}
	};

	public AbstractAction upAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			int row = table.getSelectedRow();
			if ((row < 1) || (row - 1 >= dataNodes.size()) || (dataNodes.size() <= 1))
				return;

			table.setRowSelectionInterval(row - 1, row - 1);
		}
	};

	/**
	 * With no selection, getSelectedRow is -1, so this selects row 0.
	 */
	public AbstractAction downAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			int row = table.getSelectedRow() + 1;
			if ((row < 0) || (row >= dataNodes.size()))
				return;

			table.setRowSelectionInterval(row, row);
		}
	};

	/**
	 * Brackets the move in a compound modification; the finally block ends it even if
	 * moveSelectionUp throws.
	 */
	public AbstractAction moveSelectionUpAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			final Document doc = getDataNodeParent().getOwnerDocument();
			if (doc instanceof XMLDocument)
				((XMLDocument) doc).beginCompoundModification();

			try
			{
				moveSelectionUp();
			} finally
			{
				if (doc instanceof XMLDocument)
					((XMLDocument) doc).endCompoundModification();
			}
		}
	};

	public AbstractAction moveSelectionDownAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			final Document doc = getDataNodeParent().getOwnerDocument();
			if (doc instanceof XMLDocument)
				((XMLDocument) doc).beginCompoundModification();

			try
			{
				moveSelectionDown();
			} finally
			{
				if (doc instanceof XMLDocument)
					((XMLDocument) doc).endCompoundModification();
			}
		}
	};

	public AbstractAction removeAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			final Document doc = getDataNodeParent().getOwnerDocument();
			if (doc instanceof XMLDocument)
				((XMLDocument) doc).beginCompoundModification();

			try
			{
				removeSelection();
			} finally
			{
				if (doc instanceof XMLDocument)
					((XMLDocument) doc).endCompoundModification();
			}
		}
	};

	/**
	 * Creates a new row node under the data node parent and gives it placeholder content for every
	 * column. It then adds the node as the last row, selects it and opens it in a zoom view. The
	 * whole change is bracketed in a compound modification when the document is an XMLDocument.
	 */
	public AbstractAction createAction = new AbstractAction()
	{
		public void actionPerformed(ActionEvent event)
		{
			final Node dataNodeParent = getDataNodeParent();
			final Document doc = dataNodeParent.getOwnerDocument();
			if (doc instanceof XMLDocument)
				((XMLDocument) doc).beginCompoundModification();

			// NODE CREATION
			//
			Element newElement = null;
			// Walks the table's ref path. For each segment but the last, an existing child is
			// reused or a new element is made in the parent's namespace. The last segment, unless
			// it names an attribute, is always a fresh element. For example, "items/item" finds or
			// creates "items" and appends a new "item".
			StringTokenizer stok = new StringTokenizer(getRef(), "/");
			Node newNode = dataNodeParent;
			Node lastNode = dataNodeParent;
			boolean first = true;
			while (stok.hasMoreTokens())
			{
				String token = stok.nextToken();
				if (stok.hasMoreTokens())
				{
					newNode = XMLUtil.dereference(newNode, token);
					if (newNode == null)
					{
						newNode = doc.createElementNS(lastNode.getNamespaceURI(), token);
						lastNode.appendChild(newNode);
					}

				} else
				{
					if (!token.startsWith("@"))
					{
						newNode = doc.createElementNS(lastNode.getNamespaceURI(), token);
						lastNode.appendChild(newNode);
						newElement = (Element) newNode;
					}
				}

				lastNode = newNode;
			}

			Element e;

			// ATTRIBUTE/VALUE CREATION
			//
			Element newElementItem = null;
			for (int i = 0; i < columnElements.size(); i++)
			{
				String ckey = ((Element) columnElements.elementAt(i)).getAttribute("ref");
				if ((ckey == null) || (ckey.length() < 1))
					continue;

				String value;
				// A column ref of "." gives the new element the text "(new <ref>)". A ref of
				// "@name" sets that attribute to "(new value)". A path such as "a/b" or "a/@b"
				// creates missing intermediate elements and puts the placeholder in the last
				// element or attribute.
				if (ckey.equals("."))
				{
					value = "(new " + getRef() + ")";
					newElement.appendChild(doc.createTextNode(value));
				} else
				{
					if (ckey.startsWith("@"))
					{
						value = "(new value)";
						newElement.setAttribute(ckey.substring(1), value);
					} else
					{
						value = "(new value)";
						StringTokenizer stok2 = new StringTokenizer(ckey, "/");
						newElementItem = newElement;
						while (stok2.hasMoreTokens())
						{
							String token2 = stok2.nextToken();
							if (stok2.hasMoreTokens())
							{
								e = (Element) XMLUtil.dereference(newElementItem, token2);
								if (e == null)
								{
									e = doc.createElement(token2);
									newElementItem.appendChild(e);
								}
								newElementItem = e;

							} else
							{
								if (token2.startsWith("@"))
								{
									newElementItem.setAttribute(token2.substring(1), value);

								} else
								{
									e = doc.createElement(token2);
									e.appendChild(doc.createTextNode(value));
									newElementItem.appendChild(e);
								}
							}
						}
					}
				}
			}

			// Fires the edit event before addDataNode, which writes the row index and clears the
			// selection; the new last row is then reselected.
			XTable.this.fireEditedEvent(dataNodeParent);
			XTable.this.addDataNode(newElement);
			XTable.this.table.revalidate();
			int row = XTable.this.dataNodes.size() - 1;
			XTable.this.table.setRowSelectionInterval(row, row);
			XTable.this.table.scrollRectToVisible(XTable.this.table.getCellRect(row, 0, true));
			XTable.this.table.repaint();

			XTable.this.table.requestFocus();

			zoomIn();

			if (doc instanceof XMLDocument)
				((XMLDocument) doc).endCompoundModification();
		}
	};

	/**
	 * A double-click anywhere in the table zooms into the selected row.
	 */
	private MouseListener tableDoubleClickListener = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent evt)
		{
			if (evt.getClickCount() == 2)
				zoomIn();
		}
	};

	public XTable()
	{
		this("Table:");
	}

	/**
	 * Renders every cell as a plain label with a black foreground. A selected cell gets a
	 * blue-grey background while the table has focus and light grey otherwise; other cells are
	 * white.
	 */
	private static class XTableCellRenderer extends JLabel
		implements TableCellRenderer
	{
		private final XTable owner;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			setText("" + value);
			setForeground(Color.black);

			if (isSelected)
			{
				if (table.hasFocus())
				{
					setBackground(new Color(185, 185, 217));
					setForeground(table.getSelectionForeground());

				} else
				{
					setBackground(new Color(0.85f, 0.85f, 0.85f));
				}

			} else
			{
				setBackground(Color.white);
			}

			return this;
		}

		/**
		 * Paints the label by hand: it fills the background and draws the text at x 5 with a fixed
		 * baseline of 12. Label alignment and icons are not used.
		 */
		public void paint(Graphics gfx)
		{
			Rectangle r = getBounds();
			gfx.setColor(getBackground());
			gfx.fillRect(0, 0, r.width, r.height);

			gfx.setColor(getForeground());
			gfx.drawString(getText(), 5, 12);
		}

		XTableCellRenderer(XTable table)
		{
			this.owner = table;
		}
	}

	/**
	 * Watches the table header. A press followed by any drag (a column move or resize) saves the
	 * column order and widths into the configuration on release. A plain click saves nothing.
	 */
	private class ColumnResizeListener
		implements MouseListener, MouseMotionListener
	{
		TableColumn movedColumn;
		TableColumn resizedColumn;
		boolean dragged = false;

		public void mousePressed(MouseEvent e)
		{
			movedColumn = XTable.this.table.getTableHeader().getDraggedColumn();
			resizedColumn = XTable.this.table.getTableHeader().getResizingColumn();
			dragged = false;
		}

		public void mouseReleased(MouseEvent e)
		{
			if (!dragged)
				return;

			XTable.this.flushColumnsToConfig();
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mouseMoved(MouseEvent e)
		{
		}

		public void mouseDragged(MouseEvent e)
		{
			dragged = true;
		}
	}

	private static Class objectClass;
	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError. Here it is only
	 * used, with caching in objectClass, to get Object.class as the key for the default renderer.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);

		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Read-only model that reads dataNodes and columnElements directly each time it is asked.
	 * Callers replace the model instead of firing change events when the columns change.
	 */
	private class NodeTableModel
		implements TableModel
	{
		/**
		 * Listeners are keyed by themselves, so adding the same listener twice registers it once.
		 */
		private Hashtable listeners = new Hashtable();

		private void updateTableListeners()
		{
			Enumeration list = listeners.elements();
			TableModelEvent event = new TableModelEvent(this);
			while (list.hasMoreElements())
			{
				TableModelListener listener = (TableModelListener) list.nextElement();
				listener.tableChanged(event);
			}
		}

		public void addTableModelListener(TableModelListener t)
		{
			listeners.put(t, t);
		}

		public void removeTableModelListener(TableModelListener t)
		{
			listeners.remove(t);
		}

		public boolean isCellEditable(int r, int c)
		{
			return false;
		}

		public void setValueAt(Object o, int r, int c)
		{
		}

		public int getColumnCount()
		{
			return columnElements.size();
		}

		/**
		 * Every column reports Object, so every cell goes through the XTableCellRenderer
		 * registered for Object.
		 */
		public Class getColumnClass(int i)
		{
			Class c;

			if (objectClass != null) {
				c = objectClass;
			} else {
				objectClass = loadClass("java.lang.Object");
				c = objectClass;
			}

			return c;
		}

		public String getColumnName(int i)
		{
			// An index past the configured columns gets the header "?".
			return (i < columnElements.size()) ? "" + ((Element) columnElements.elementAt(i)).getAttribute("name") : "?";
		}

		/**
		 * Evaluates the column's ref path against the row node. A null result shows as the text
		 * "null" because of the string concatenation.
		 */
		public Object getValueAt(int r, int c)
		{
			String prefix = "";
			String dkey = ((Element)columnElements.elementAt(c)).getAttribute("ref");
			Node dnode = (Node) dataNodes.elementAt(r);

			return prefix + XMLUtil.getStringValue(dnode, dkey);
		}

		public int getRowCount()
		{
			return dataNodes.size();
		}

		NodeTableModel()
		{
		}
	}

	/**
	 * Builds the table, its scroller and the two buttons, and binds the keyboard. Tab leaves the
	 * table, Enter zooms, Ctrl+Up and Ctrl+Down move the selection, and Home and End jump to the
	 * first and last rows. Delete removes rows whenever focus is anywhere inside this component.
	 */
	public XTable(String label)
	{
		model = new NodeTableModel();
		table = new JTable(model);
		table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		table.addMouseListener(tableDoubleClickListener);
		table.setDefaultRenderer(objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")), new XTableCellRenderer(this));

		table.addFocusListener(new FocusAdapter()
							   {
								   public void focusGained(FocusEvent event)
								   {
									   // On gaining focus with no selection, the first row is
									   // selected so that keyboard actions have a target.
									   // Repainting on both focus changes updates the selection
									   // colour the renderer picks from table focus.
									   if ((table.getSelectedRow() < 0) && (table.getRowCount() > 0))
										   table.setRowSelectionInterval(0, 0);

									   table.repaint();
								   }

								   public void focusLost(FocusEvent event)
								   {
									   table.repaint();
								   }
							   }
			);

		table.setColumnSelectionAllowed(false);
		scroller = new JScrollPane(table);
		scroller.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		addButton = new JButton("Create")
		{
			// The button is left out of focus traversal and does not take focus on a click, so
			// keyboard focus stays on the table.
			public boolean isFocusTraversable()
			{
				return false;
			}
		};
		addButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		addButton.setRequestFocusEnabled(false);
		addButton.addActionListener(createAction);
		addButton.setFont(defaultButtonFont);
		addButton.setBorder
			(
				new CompoundBorder
					 (
						 new EtchedBorder(Color.white, new Color(0.55f, 0.55f, 0.55f)),
						 new EmptyBorder(1, 1, 2, 1)
					 )
			);

		removeButton = new JButton("Remove")
		{
			public boolean isFocusTraversable()
			{
				return false;
			}
		};
		removeButton.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		removeButton.setRequestFocusEnabled(false);
		removeButton.addActionListener(removeAction);
		removeButton.setFont(defaultButtonFont);
		removeButton.setBorder
			(
				new CompoundBorder
					 (
						 new EtchedBorder(Color.white, new Color(0.55f, 0.55f, 0.55f)),
						 new EmptyBorder(1, 1, 2, 1)
					 )
			);
		removeButton.setEnabled(false);

		setLayout(null);
		add(scroller);
		add(addButton);
		add(removeButton);

		// Tab is rebound to move focus to the next component rather than to the next cell.
		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		table.registerKeyboardAction(new AbstractAction() {
										 public void actionPerformed(ActionEvent event)
										 {
											 FocusManager.getCurrentManager().focusNextComponent(table);
										 }
									 },
									 KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);

		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		table.registerKeyboardAction(new AbstractAction() {
										 public void actionPerformed(ActionEvent event)
										 {
											 zoomIn();
										 }
									 },
									 KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK));
		table.registerKeyboardAction(moveSelectionUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);

		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK));
		table.registerKeyboardAction(moveSelectionDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK), JComponent.WHEN_FOCUSED);

		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
		table.registerKeyboardAction(firstRowAction, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), JComponent.WHEN_FOCUSED);

		table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
		table.registerKeyboardAction(lastRowAction, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), JComponent.WHEN_FOCUSED);

		ColumnResizeListener columnResizeListener = new ColumnResizeListener();
		table.getTableHeader().addMouseListener(columnResizeListener);
		table.getTableHeader().addMouseMotionListener(columnResizeListener);

		setLabel(label);
		((LabelBorder) getBorder()).setMinimumLabelWidth(50);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
														   {
															   public void valueChanged(ListSelectionEvent e)
															   {
																   // The remove button tracks whether any row is
																   // selected.
																   removeButton.setEnabled(table.getSelectedRow() > -1);
															   }
														   }
			);
		registerKeyboardAction(removeAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}
}
