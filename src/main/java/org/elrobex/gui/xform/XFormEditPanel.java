/*
 * Provides a form-layout editor in which a user selects, adds, deletes, reorders and edits the
 * components of a form described by a DOM Element. Forms are shown as layers of a ZoomMaster: the
 * base layer holds the root form, and double-clicking a zoomable component pushes a nested form
 * layer on top. Mouse and keyboard input always act on the top layer's form. The selection is kept
 * as the DOM Elements of the chosen components and is shared with the painting code that draws the
 * handles. Each edit changes the DOM first, then calls reconfigure and repaint on the form and
 * fires an edited event, and most edits are wrapped in a compound modification when the document
 * is an XMLDocument.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.elrobex.gui.app.Application;
import org.elrobex.gui.util.DialogPanel;
import org.elrobex.gui.zoom.ZoomAdapter;
import org.elrobex.gui.zoom.ZoomLayerPanel;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XFormEditPanel extends XHeightAdjustable
{
  private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

  /**
   * Form shown on the zoomer's base layer; replaced each time addDataNode loads a new root
   * element.
   */
  private XForm baseForm;
  /**
   * Stack of form layers; its top layer is the one getTopForm reads and every edit action works
   * on.
   */
  ZoomMaster zoomer;
  private JToolBar toolbar;
  /**
   * Root form element being edited; refreshFromDataNodes rebuilds the editor from it.
   */
  Element rootFormElement;
  /**
   * DOM Elements of the selected components on the top form, in the order they were selected.
   * EditableForm.paint and the zoomer's paint read it to draw handles, and an empty selection
   * means the whole form is the target.
   */
  Vector selectedComponents = new Vector();
  /**
   * Actions that setEnabled switches on and off together: the keyboard actions and the toolbar
   * actions.
   */
  private Vector actions = new Vector(); // of generic Action
  /**
   * When false, select ignores mouse releases and no selection handles are painted.
   */
  boolean enabled = true;
  /**
   * Owner document of rootFormElement, set only by addDataNode; while it is null the instanceof
   * checks in the editing actions skip the compound-modification bracket.
   */
  Document document;
  private JSplitPane splitter;
  private JTree sampleDocTree;
  private JScrollPane sampleDocTreeScroller;

  public ZoomMaster getEditingZoomMaster()
  {
    return zoomer;
  }

  /**
   * Stores the flag for select and the painters, then enables or disables every action recorded in
   * actions.
   */
  public void setEnabled(boolean flag)
  {
    enabled = flag;
    for (int i = 0; i < actions.size(); i++)
    {
      ((AbstractAction) actions.elementAt(i)).setEnabled(flag);
    }
  }

  /**
   * Repaints the top form as well as the panel, because the top form's paint draws the selection
   * handles.
   */
  public void clearSelection()
  {
    selectedComponents.removeAllElements();
    if (getTopForm() != null) getTopForm().repaint();
    repaint();
  }

  public JToolBar getToolBar() {return toolbar;}

  public void clear()
  {
    ;
  }

  /**
   * Rebuilds the editor by passing the current root element to addDataNode again; does nothing
   * when no root is set.
   */
  public void refreshFromDataNodes()
  {
    if (rootFormElement != null)
    {
      addDataNode(rootFormElement);
    }
  }

  /**
   * Loads a form element as the new root: builds a fresh EditableForm for it, installs that form
   * as the zoomer's base layer, makes sure the element has a components child and clears the
   * selection.
   */
  public void addDataNode(Node node)
  {
    rootFormElement = (Element) node;
    document = rootFormElement.getOwnerDocument();
    baseForm = new EditableForm(this, rootFormElement);
    baseForm.addMouseListener(clickHandler);
    // The form is wrapped in a JScrollPane, which is why getTopForm looks inside a scroll pane's
    // viewport.
    zoomer.setBaseLayer(baseForm.getCaption(), new JScrollPane(baseForm));
    // The listener is removed before it is added so that repeated loads do not leave several
    // copies of clickHandler on the same header.
    if (zoomer.getTopLayer().getHeader() != null)
    {
      zoomer.getTopLayer().getHeader().removeMouseListener(clickHandler);
      zoomer.getTopLayer().getHeader().addMouseListener(clickHandler);
    }

    Element formElement = rootFormElement;
    // New fields are appended to this components child, so it is created here when the element has
    // none.
    formElement = XMLUtil.selectFirstElement(formElement, "components");

    if (formElement == null)
    {
      formElement = rootFormElement.getOwnerDocument().createElement("components");
      rootFormElement.appendChild(formElement);
    }
    // Elements selected in the old form mean nothing in the new one.
    selectedComponents.removeAllElements();

    // An edited event is fired only when XMLUtil.isAttached reports false for the loaded node.
    if (!XMLUtil.isAttached(node))
    {
      fireEditedEvent(this, node);
    }
  }

  /**
   * Binds an action to a key stroke with WHEN_FOCUSED, so the shortcut fires only while this panel
   * owns the focus; this is why the actions and select call requestFocus.
   */
  private void addAction(int key, int mods, Action action)
  {
    actions.addElement(action);
    registerKeyboardAction(action,
      KeyStroke.getKeyStroke(key, mods),
      JComponent.WHEN_FOCUSED);
  }

  /**
   * Returns the form on the zoomer's top layer, whether the layer view is the form itself or a
   * JScrollPane around it, and returns null for any other view.
   */
  final XForm getTopForm()
  {
    Component c = zoomer.getTopLayer().getView();
    if (c instanceof XForm) return (XForm) c;
    else if (c instanceof JScrollPane)
    {
      c = ((JScrollPane) c).getViewport().getView();
      if (c instanceof XForm) return (XForm) c;
    }
    return null;
  }

  /**
   * Toolbar action that adds a new field element with the configured tag to the top form. The
   * class and tool element given to the constructor are only stored here.
   */
  private class NewFieldAction extends AbstractAction
  {
    Class fieldClass;
    String tag;
    Element toolConfig;

    /**
     * Creates an element named tag with caption "(New Field)", appends it to the top form's
     * components child (creating that child if missing), makes it the only selection, then
     * reconfigures, repaints and fires an edited event for the root.
     */
    public void actionPerformed(ActionEvent event)
    {
      // Takes the focus back from the toolbar so the keyboard shortcuts keep working after a
      // button click.
      requestFocus();
      try
      {
        Document document = rootFormElement.getOwnerDocument();
        Element element = document.createElement(tag);
        XMLUtil.setStringValue(element, "caption", "(New Field)");

        XForm form = getTopForm();
        Element formElement = form.getComponentElement();

        formElement = XMLUtil.selectFirstElement(formElement, "components");

        if (formElement == null)
        {
          formElement = document.createElement("components");
          form.getComponentElement().appendChild(formElement);
        }

          formElement.appendChild(element);
          selectedComponents.removeAllElements();
          selectedComponents.addElement(element);

        form.reconfigure();
        form.repaint();
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    public NewFieldAction(String tag, Class fieldClass, Element toolConfig)
    {
      this.fieldClass = fieldClass;
      this.tag = tag;
      this.toolConfig = toolConfig;
    }
  }

  /**
   * Opens the edit dialog for a component by passing its DOM element to the Element overload.
   */
  private void editComponent(XComponent component)
  {
    editComponent(component.getComponentElement());
  }


  /**
   * Opens a modal dialog for the element when XForm.forElement gives an edit form for it, and does
   * nothing when it gives null. The edit is bracketed as one compound modification; on OK the top
   * form is reconfigured, the layer label is refreshed from the form caption and an edited event
   * is fired, while on cancel the document is asked to undo once if the bracket counted any
   * modifications.
   */
  private void editComponent(Element componentElement)
  {
    XForm editForm = XForm.forElement(componentElement);
    if (editForm != null)
    {
      Document doc = componentElement.getOwnerDocument();

      // Started before the edit form binds to the element, so that changes made through its fields
      // fall inside one compound modification.
      if (doc instanceof XMLDocument)
        ((XMLDocument) doc).beginCompoundModification();

      editForm.clear();
      editForm.addDataNode(componentElement);

      JComponent comp = new JScrollPane(editForm);
      // Zoomable edit forms get their own ZoomMaster, so nested forms can be zoomed inside the
      // dialog.
      if (editForm.isZoomable())
      {
        ZoomMaster zoom = new ZoomMaster();
        zoom.setBaseLayer(editForm.getCaption(), comp);

        comp = zoom;
      }


      // run blocks until the dialog closes and returns true when the user accepts it.
      boolean ok = (new DialogPanel(editForm.getCaption(), comp)).run();
      // Unbinds the dialog's fields, so a field that still had the focus cannot write its text
      // into the document when its focus-lost event arrives after the dialog has closed.
      editForm.clear();

      // The count returned by endCompoundModification decides whether a cancel has anything to
      // undo.
      int numModifications = 0;
      if  (doc instanceof XMLDocument)
        numModifications = ((XMLDocument) doc).endCompoundModification();

      if (ok)
      {
        getTopForm().reconfigure();
        zoomer.getTopLayer().setLabel(getTopForm().getCaption());
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      else if ((doc instanceof XMLDocument) && (numModifications > 0))
      {
        ((XMLDocument) doc).undo();
      }
    }
  }

  /**
   * Enter key: with exactly one component selected it edits that component; with none selected it
   * edits the top form itself, which is the target shown by the zoomer's large handles; with two
   * or more selected it does nothing.
   */
  private AbstractAction enterAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      requestFocus();
      try
      {
        XForm form = getTopForm();

        if (selectedComponents.size() == 1)
        {
          editComponent((Element) selectedComponents.elementAt(0));
        }
        else if (selectedComponents.size() == 0)
        {
          editComponent(form.getComponentElement());
        }

      }
      catch (Exception ex)
      {
      }
    }
  };

  /**
   * Delete key: removes the DOM element of every selected component on the top form, clears the
   * selection and fires an edited event, all inside one compound modification that is ended in
   * finally even when an exception occurs.
   */
  private AbstractAction deleteAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      if (document instanceof XMLDocument) ((XMLDocument) document).beginCompoundModification();
      try
      {
        requestFocus();
        XForm form = getTopForm();
        Element formElement = form.getComponentElement();

        // Iterates over a snapshot of the form's Swing children, so removing DOM nodes does not
        // disturb the loop; only elements that belong to a shown XComponent are removed.
        Component[] components = form.getComponents();
        for (int i = 0; i < components.length; i++)
        {
          if (components[i] instanceof XComponent)
          {
            XComponent xc = (XComponent) components[i];
            if (selectedComponents.contains(xc.getComponentElement()))
            {
              Node node = xc.getComponentElement();
              node.getParentNode().removeChild(node);
            }
          }
        }
        selectedComponents.removeAllElements();

        form.reconfigure();
        form.repaint();
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (document instanceof XMLDocument)
          ((XMLDocument) document).endCompoundModification();

      }
    }
  };

  /**
   * Home key: without Shift it selects only the first component; with Shift it adds components
   * from the first one onward until it reaches one that is already selected.
   */
  private AbstractAction homeAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      requestFocus();
      try
      {
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        if (comps.length > 0)
        {
          XComponent xc;

          // With Shift held and the selection at index 3 of 6, indices 0, 1 and 2 are added and
          // the loop stops at 3.
          if ((event.getModifiers() & KeyEvent.SHIFT_MASK) != 0)
          {
            for (int i = 0; i < comps.length; i++)
            {
              xc = (XComponent) comps[i];
              Element ce = xc.getComponentElement();
              if (selectedComponents.contains(ce)) break;
              else selectedComponents.addElement(ce);
            }
          }
          else
          {
            xc = (XComponent) comps[0];
            selectedComponents.removeAllElements();
            selectedComponents.addElement(xc.getComponentElement());
          }
        }
        form.repaint();
        zoomer.repaint();
      }
      catch (Exception ex)
      {
      }
    }
  };

  /**
   * End key: the mirror of Home, working from the last component backward.
   */
  private AbstractAction endAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      requestFocus();
      try
      {
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        if (comps.length > 0)
        {
          XComponent xc;

          // With Shift held and the selection at index 1 of 5, indices 4, 3 and 2 are added and
          // the loop stops at 1.
          if ((event.getModifiers() & KeyEvent.SHIFT_MASK) != 0)
          {
            for (int i = comps.length - 1; i >= 0; i--)
            {
              xc = (XComponent) comps[i];
              Element ce = xc.getComponentElement();
              if (selectedComponents.contains(ce)) break;
              else selectedComponents.addElement(ce);
            }
          }
          else
          {
            xc = (XComponent) comps[comps.length - 1];
            selectedComponents.removeAllElements();
            selectedComponents.addElement(xc.getComponentElement());
          }
        }
        form.repaint();
        zoomer.repaint();
      }
      catch (Exception ex)
      {
      }
    }
  };

  /**
   * Up arrow: moves the selection to the component just before the topmost selected one, or
   * extends the selection to it when Shift is held.
   */
  private AbstractAction previousAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      requestFocus();
      try
      {
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc;

        // Starting past the end means an empty selection picks the last component: with 5
        // components index goes 5 to 4. With components 2 and 3 selected the minimum is 2, so
        // component 1 is chosen.
        int index = comps.length;
        for (int i = 0; i < selectedComponents.size(); i++)
        {
          Element ce = (Element) selectedComponents.elementAt(i);
          for (int j = 0; j < comps.length; j++)
          {
            if (comps[j] instanceof XComponent)
            {
              xc = (XComponent) comps[j];
              if (xc.getComponentElement() == ce)
              {
                index = Math.min(index, j);
              }
            }
          }
        }

        // When the topmost selected component is already the first one, index drops to -1 and the
        // selection is cleared.
        if (--index >= 0)
        {
          xc = (XComponent) comps[index];
          if ((event.getModifiers() & KeyEvent.SHIFT_MASK) == 0) selectedComponents.removeAllElements();
          selectedComponents.addElement(xc.getComponentElement());
        }
        else
        {
          selectedComponents.removeAllElements();
        }
        form.repaint();
        zoomer.repaint();
      }
      catch (Exception ex)
      {
      }
    }
  };

  /**
   * Down arrow: moves the selection to the component just after the lowest selected one, or
   * extends the selection to it when Shift is held.
   */
  private AbstractAction nextAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      requestFocus();
      try
      {
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc;

        // Starting at -1 means an empty selection picks component 0. With components 1 and 2
        // selected the maximum is 2, so component 3 is chosen; if 2 was the last one the selection
        // is cleared.
        int index = -1;
        for (int i = 0; i < selectedComponents.size(); i++)
        {
          Element ce = (Element) selectedComponents.elementAt(i);
          for (int j = 0; j < comps.length; j++)
          {
            if (comps[j] instanceof XComponent)
            {
              xc = (XComponent) comps[j];
              if (xc.getComponentElement() == ce)
              {
                index = Math.max(index, j);
              }
            }
          }
        }

        if (++index < comps.length)
        {
          xc = (XComponent) comps[index];
          if ((event.getModifiers() & KeyEvent.SHIFT_MASK) == 0) selectedComponents.removeAllElements();
          selectedComponents.addElement(xc.getComponentElement());
        }
        else
        {
          selectedComponents.removeAllElements();
        }
        form.repaint();
        zoomer.repaint();
      }
      catch (Exception ex)
      {
      }
    }
  };


  /**
   * Ctrl+Up and toolbar button: moves each selected component up by one place in both the DOM and
   * the Swing child order, inside one compound modification.
   */
  private AbstractAction moveUpAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      if (document instanceof XMLDocument) ((XMLDocument) document).beginCompoundModification();
      try
      {
        requestFocus();
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc, xcSib;

        // Walking forward, a selected component moves only when the one above it is not selected,
        // so a block keeps its shape. Selected 2 and 3: 2 swaps with 1, then 3 swaps with the old
        // 1, giving order 0, 2, 3, 1. A block that starts at index 0 stays where it is.
        for (int i = 1; i < comps.length; i++)
        {
          if ((comps[i] instanceof XComponent) && (comps[i-1] instanceof XComponent))
          {
            xc = (XComponent) comps[i];
            xcSib = (XComponent) comps[i-1];

            if (selectedComponents.contains(xc.getComponentElement()) &&
                !selectedComponents.contains(xcSib.getComponentElement()))
            {
              Node node = xc.getComponentElement();
              Node sibling = xcSib.getComponentElement();
              Node parent = node.getParentNode();
              // Reinserts the node before its previous sibling in the DOM; the Swing component is
              // moved to the matching index right after.
              parent.removeChild(node);
              parent.insertBefore(node, sibling);
              form.remove(comps[i]);
              form.add(comps[i], i-1);
              // The snapshot is taken again because the child order has just changed and the next
              // pass compares neighbours.
              comps = form.getComponents();
            }
          }
        }

        form.reconfigure();
        form.repaint();
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (document instanceof XMLDocument)
          ((XMLDocument) document).endCompoundModification();
      }
    }
  };


  /**
   * Ctrl+Down and toolbar button: moves each selected component down by one place, the mirror of
   * moveUpAction.
   */
  private AbstractAction moveDownAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      if (document instanceof XMLDocument) ((XMLDocument) document).beginCompoundModification();
      try
      {
        requestFocus();
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc, xcSib;

        // Walks backward, so in a selected block the lowest component moves first and the ones
        // above it then find an unselected neighbour below them.
        for (int i = comps.length-2; i >= 0; i--)
        {
          if ((comps[i] instanceof XComponent) && (comps[i+1] instanceof XComponent))
          {
            xc = (XComponent) comps[i];
            xcSib = (XComponent) comps[i+1];

            if (selectedComponents.contains(xc.getComponentElement()) &&
                !selectedComponents.contains(xcSib.getComponentElement()))
            {
              Node node = xc.getComponentElement();
              Node sibling = xcSib.getComponentElement();
              Node parent = node.getParentNode();
              // In the DOM the following sibling is moved in front of the node, which has the same
              // effect as moving the node after it.
              parent.removeChild(sibling);
              parent.insertBefore(sibling, node);
              form.remove(comps[i]);
              form.add(comps[i], i+1);
              comps = form.getComponents();
            }
          }
        }

        form.reconfigure();
        form.repaint();
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (document instanceof XMLDocument)
          ((XMLDocument) document).endCompoundModification();
      }
    }
  };


  /**
   * Ctrl+Home and toolbar button: moves every selected component in front of the first component
   * in the DOM, keeping their order among themselves.
   */
  public AbstractAction moveToTopAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      if (document instanceof XMLDocument) ((XMLDocument) document).beginCompoundModification();
      try
      {
        requestFocus();

        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc, xcSib;

        // Returning inside try still runs the finally block, so the compound modification is
        // always ended.
        if (comps.length < 2) return;

        xcSib = (XComponent) comps[0];

        // When the first component is selected the action does nothing, even if other selected
        // components lie lower down.
        if (selectedComponents.contains(xcSib.getComponentElement())) return;

        Node sibling = xcSib.getComponentElement();

        // Each selected node is inserted before the same original first node in forward order.
        // Selected 2 and 4 of 0 to 4 gives DOM order 2, 4, 0, 1, 3. Only the DOM is reordered
        // before reconfigure.
        for (int i = 1; i < comps.length; i++)
        {
          if ((comps[i] instanceof XComponent))
          {
            xc = (XComponent) comps[i];

            if (selectedComponents.contains(xc.getComponentElement()))
            {
              Node node = xc.getComponentElement();
              Node parent = node.getParentNode();
              parent.removeChild(node);
              parent.insertBefore(node, sibling);
            }
          }
        }

        form.reconfigure();
        form.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (document instanceof XMLDocument)
          ((XMLDocument) document).endCompoundModification();
      }
    }
  };

  /**
   * Ctrl+End and toolbar button: moves every selected component to the end of its parent in the
   * DOM, keeping their order among themselves.
   */
  public AbstractAction moveToBottomAction = new AbstractAction()
  {
    public void actionPerformed(ActionEvent event)
    {
      if (document instanceof XMLDocument) ((XMLDocument) document).beginCompoundModification();
      try
      {
        requestFocus();
        XForm form = getTopForm();
        Component[] comps = form.getComponents();
        XComponent xc;

        if (comps.length < 2) return;

        // Appending in forward order over a fixed snapshot keeps relative order: selected 0 and 2
        // of 0 to 3 gives 1, 3, 0, 2.
        for (int i = 0; i < comps.length; i++)
        {
          if ((comps[i] instanceof XComponent))
          {
            xc = (XComponent) comps[i];

            if (selectedComponents.contains(xc.getComponentElement()))
            {
              Node node = xc.getComponentElement();
              Node parent = node.getParentNode();
              parent.removeChild(node);
              parent.appendChild(node);
            }
          }
        }

        form.reconfigure();
        form.repaint();
        zoomer.repaint();
        fireEditedEvent(rootFormElement);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        if (document instanceof XMLDocument)
          ((XMLDocument) document).endCompoundModification();
      }
    }
  };


  /**
   * True only when this panel itself, not one of its children, is the focus owner of its window;
   * the painters use it to choose the handle colour.
   */
  final boolean haveFocus()
  {
    Window w = SwingUtilities.windowForComponent(this);

    if ((w != null) && (w.getFocusOwner() == this)) return true;
    else return false;
  }

  /**
   * Builds the toolbar from the config element's tool children, each with tag, class, name and
   * icon attributes, then adds two separators and the four move buttons.
   */
  public void configure(Element configElement)
  {
    try
    {
      Node[] tools = XMLUtil.select(configElement, "tool");

      for (int i = 0; i < tools.length; i++)
      {
        try
        {
          Element toolElement = (Element) tools[i];
          String tag = XMLUtil.getAttribute(toolElement, "tag");
          String className = XMLUtil.getAttribute(toolElement, "class");
          String name = XMLUtil.getAttribute(toolElement, "name");
          String iconName = XMLUtil.getAttribute(toolElement, "icon");

          // A class name that cannot be loaded throws, and that tool is skipped by the inner catch
          // while the rest are still added.
          Class cls = Class.forName(className);

          Action action = new NewFieldAction(tag, cls, toolElement);

          addAction(action, toolbar, iconName, name);
        }
        catch (Exception ex)
        {
          // tools that cannot be loaded are skipped
        }
      }

      toolbar.addSeparator();
      toolbar.addSeparator();

      addAction(moveToTopAction, toolbar, "top", "Move to top");
      addAction(moveUpAction, toolbar, "up", "Move up");
      addAction(moveDownAction, toolbar, "down", "Move down");
      addAction(moveToBottomAction, toolbar, "bottom", "Move to bottom");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Sets the icon only when iconName is not blank and the tooltip only when tip is not null; only
   * actions that get a toolbar button are recorded for setEnabled.
   */
  private void addAction(Action action, JToolBar toolbar, String iconName, String tip)
  {
    if ((iconName != null) && (iconName.trim().length() > 0))
    {
      ImageIcon icon = Application.getIcon(iconName);
      action.putValue(AbstractAction.SMALL_ICON, icon);
    }

    if (toolbar != null)
    {
      // The button is kept out of focus traversal and cannot request the focus, so clicking it
      // leaves the focus with the panel and the WHEN_FOCUSED shortcuts keep working.
      JButton button = new JButton()
      {
        public boolean isFocusTraversable() {return false;}
      };

      button.setAction(action);

      button.setRequestFocusEnabled(false);

      toolbar.add(button);

      actions.addElement(action);
    }

    if (tip != null) action.putValue(AbstractAction.SHORT_DESCRIPTION, tip);
  }


  /**
   * Attached to the zoomer, the base form and the layer headers; a mouse release anywhere on them
   * goes to select.
   */
  private MouseListener clickHandler = new MouseAdapter()
   {
     public void mouseReleased(MouseEvent e)
     {
       select(e);
     }
   };

  /**
   * Handles a mouse release on the top form: finds the clicked XComponent, then either opens a
   * nested form layer, changes the selection, or clears it, and a right click then opens the edit
   * dialog.
   */
  final void select(MouseEvent e)
  {
    if (!enabled) return;

    requestFocus();
    XForm form = getTopForm();
    Container container = (Container) e.getComponent();
    Point p = e.getPoint();
    // getDeepestComponentAt returns the innermost child under the point, so the loop below walks
    // up its parents to the XComponent or form that owns it.
    Component c = SwingUtilities.getDeepestComponentAt(container, p.x, p.y);

    if (c == null) return;

    boolean right = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
    boolean shift = e.isShiftDown();
    boolean control = e.isControlDown();

    while (!(c instanceof XComponent) && (c != form))
    {
      c = c.getParent();
    }

    if ((c instanceof XComponent) && (c != form) && (c != this))
    {
      XComponent comp = (XComponent) c;

      // A double click on a zoomable component pushes a layer for its nested form element instead
      // of changing the selection.
      if ((e.getClickCount() == 2) && comp.isZoomable())
      {
        selectedComponents.removeAllElements();
        Element element = comp.getComponentElement();
        Element nestedFormElement = XMLUtil.selectFirstElement(element, "form");

        // A component with no form child gets a new one with caption "New Form" appended, so
        // double clicking always has a form to show.
        if (nestedFormElement == null)
        {
          nestedFormElement = element.getOwnerDocument().createElement("form");
          XMLUtil.setStringValue(nestedFormElement, "caption", "New Form");

          element.appendChild(nestedFormElement);
        }

        EditableForm nestedForm = new EditableForm(this, nestedFormElement);
        zoomer.addLayer(nestedForm.getCaption(), new JScrollPane(nestedForm));
        nestedForm.addMouseListener(clickHandler);
        if (zoomer.getTopLayer().getHeader() != null)
        {
          zoomer.getTopLayer().getHeader().addMouseListener(clickHandler);
        }
      }
      else
      {
        // Shift or Ctrl toggles the clicked element in the selection; a plain click makes it the
        // only selection.
        if (shift || control)
        {
          if (selectedComponents.contains(comp.getComponentElement()))
          {
            selectedComponents.removeElement(comp.getComponentElement());
          }
          else selectedComponents.addElement(comp.getComponentElement());
        }
        else
        {
          selectedComponents.removeAllElements();
          selectedComponents.addElement(comp.getComponentElement());
        }
      }

      // For a right click the selection marks are repainted and the toolkit is synced first, so
      // they are visible before the modal dialog blocks.
      if (right)
      {
        form.repaint();
        zoomer.repaint();
        Toolkit.getDefaultToolkit().sync();
        editComponent(comp);
      }
    }
    else
    {
      // A click outside any component clears the selection, which brings back the whole-form
      // handles.
      if (selectedComponents.size() > 0)
      {
        selectedComponents.removeAllElements();
        form.repaint();
        zoomer.repaint();
        Toolkit.getDefaultToolkit().sync();
      }

      // A right click on an empty area edits the top form itself.
      if (right)
      {
        editComponent(form.getComponentElement());
      }
    }

    form.repaint();
    zoomer.repaint();
  }

  /**
   * Form used inside the editor: its components are made passive and their mouse releases are sent
   * to the panel's select, and it paints selection handles around the selected components.
   */
  static class EditableForm extends XForm
  {
    private MouseAdapter formClickHandler;
    final XFormEditPanel editPanel;

    /**
     * Ignores a null element, otherwise configures the form and then hooks the shared click
     * handler onto every XComponent, its direct children, the view inside any JScrollPane child
     * and the children of any other container child.
     */
    public void configure(Element componentElement)
    {
      if (componentElement == null) return;

      super.configure(componentElement);

      // One handler is created per form and reused when configure runs again.
      if (formClickHandler == null)
      {
        formClickHandler = new MouseAdapter()
        {
          public void mouseReleased(MouseEvent e)
          {
            editPanel.select(e);
          }
        };
      }

      Component[] components = getComponents();
      for (int i = 0; i < components.length; i++)
      {
        // Each XComponent gets setEnabled(false) so that, while editing, clicks reach the handler
        // instead of the component's own input.
        if (components[i] instanceof XComponent)
        {
          ((XComponent) components[i]).setEnabled(false);
          components[i].addMouseListener(formClickHandler);
          Component[] children = ((XComponent) components[i]).getComponents();
          for (int j = 0; j < children.length; j++)
          {
            Component c = children[j];
            // For a scroll pane the listener goes on the viewport's view, because the view is what
            // receives the clicks.
            if (c instanceof JScrollPane)
            {
              JScrollPane sp = (JScrollPane) children[j];
              c = sp.getViewport().getView();
            }

            // also listen on the children of nested containers
            else if (c instanceof Container)
            {
              Component grandchildren[] = ((Container) c).getComponents();

              for (int h = 0; h < grandchildren.length; h++)
                grandchildren[h].addMouseListener(formClickHandler);
            }

            c.addMouseListener(formClickHandler);
          }
        }
      }
    }


    /**
     * Paints the form, then draws eight small squares on the corners and edge midpoints of every
     * selected component while the panel is enabled, blue-grey when the panel has the focus and
     * gray when not.
     */
    public void paint(Graphics gfx)
    {
      super.paint(gfx);

      Component[] components = getComponents();
      for (int i = 0; i < components.length; i++)
      {
        if (components[i] instanceof XComponent)
        {
          XComponent comp = (XComponent) components[i];

          if (editPanel.selectedComponents.contains(comp.getComponentElement()) && editPanel.enabled)
          {
            // d is the square size and hd half of it, so each square is centred on its anchor
            // point.
            int d = 4; // dimension
            int hd = d/2;
            Rectangle r = components[i].getBounds();
            gfx.setColor(editPanel.haveFocus() ? new Color(110, 110, 185) : Color.gray);

            // The -1 keeps the right and bottom squares on the last pixel row or column. For
            // bounds x=10, y=20, w=100, h=30 the top-left square starts at (8,18) and the
            // bottom-right at (107,47).
            gfx.fillRect(r.x-hd, r.y-hd, d, d);
            gfx.fillRect(r.x-hd, r.y + r.height - hd - 1, d, d);
            gfx.fillRect(r.x + r.width - hd - 1, r.y-hd, d, d);
            gfx.fillRect(r.x + r.width - hd - 1, r.y + r.height - hd - 1, d, d);

            gfx.fillRect(r.x + (r.width/2) - hd, r.y-hd, d, d);
            gfx.fillRect(r.x + (r.width/2) - hd, r.y + r.height - hd - 1, d, d);
            gfx.fillRect(r.x-hd, r.y + (r.height/2) - hd, d, d);
            gfx.fillRect(r.x + r.width - hd - 1, r.y + (r.height/2) - hd, d, d);
          }
        }
      }
    }

    public EditableForm(XFormEditPanel panel)
    {
      editPanel = panel;
      formClickHandler = null;
    }

    /**
     * Builds the form from the given element; the panel is kept for the selection state, the focus
     * test and the click routing.
     */
    public EditableForm(XFormEditPanel panel, Element element)
    {
      super(element);
      editPanel = panel;
      formClickHandler = null;
    }
  }

  /**
   * Lets the panel take the focus, which the WHEN_FOCUSED key bindings need.
   */
  public boolean isFocusTraversable()
  {
    return true;
  }

  /**
   * Builds an empty editor through the Element constructor, then repaints on focus changes so the
   * handle colour follows haveFocus.
   */
  public XFormEditPanel() { this(null);
    setRequestFocusEnabled(true);
    addFocusListener(new FocusAdapter()
    {
      public void focusGained(FocusEvent e) {XFormEditPanel.this.repaint();}
      public void focusLost(FocusEvent e) {XFormEditPanel.this.repaint();}
    });
  }

  /**
   * Sets up the toolbar, a zoomer that draws the whole-form handles, the base layer for formElmt
   * or an empty form, the mouse listeners and the key bindings.
   */
  public XFormEditPanel(Element formElmt)
  {
    rootFormElement = formElmt;
    // Passed to the XForm class, not to a form instance, and set before any form is built here.
    XForm.setDefaultBorder(new EmptyBorder(4, 4, 4, 3));

    toolbar = new JToolBar();
    toolbar.setFloatable(false);

    // The zoomer paints six-pixel handles around its top layer when nothing is selected, marking
    // the whole form as the target of Enter and right click.
    zoomer = new ZoomMaster()
    {
      public void paint(Graphics gfx)
      {
        super.paint(gfx);
        if ((selectedComponents.size() < 1) && enabled)
        {
          try
          {
            int d = 6; // dimension
            int hd = d/2;
            Rectangle r = zoomer.getTopLayer().getBounds();
            gfx.setColor(haveFocus() ? new Color(110, 110, 185) : Color.gray);

            gfx.fillRect(r.x-hd, r.y-hd, d, d);
            gfx.fillRect(r.x-hd, r.y + r.height - hd-1, d, d);
            gfx.fillRect(r.x + r.width - hd-1, r.y-hd, d, d);
            gfx.fillRect(r.x + r.width - hd-1, r.y + r.height - hd-1, d, d);

            gfx.fillRect(r.x + (r.width/2) - hd, r.y-hd, d, d);
            gfx.fillRect(r.x + (r.width/2) - hd, r.y + r.height - hd-1, d, d);
            gfx.fillRect(r.x-hd, r.y + (r.height/2) - hd, d, d);
            gfx.fillRect(r.x + r.width - hd-1, r.y + (r.height/2) - hd, d, d);
          }
          catch (Exception ex)
          {
          }
        }
      }
    };

    zoomer.addMouseListener(clickHandler);
    // Adding or uncovering a layer clears the selection, since the selected elements belong to the
    // form of another layer, and rebuilds the new top form.
    zoomer.addZoomListener(new ZoomAdapter()
    {
      public void zoomLayerExposed(ZoomMaster zoomer, ZoomLayerPanel layer)
      {
        selectedComponents.removeAllElements();
        getTopForm().reconfigure();
        getTopForm().repaint();
      }

      public void zoomLayerAdded(ZoomMaster zoomer, ZoomLayerPanel layer)
      {
        selectedComponents.removeAllElements();
        getTopForm().reconfigure();
        getTopForm().repaint();
        zoomer.repaint();
      }
    });
    zoomer.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(4, 4, 4, 4)));

    // Without an element the base form is built empty; addDataNode can load a root later.
    if (rootFormElement != null)
    {
      baseForm = new EditableForm(this, rootFormElement);
    }
    else baseForm = new EditableForm(this);
    baseForm.addMouseListener(clickHandler);

    zoomer.setBaseLayer(baseForm.getCaption(), new JScrollPane(baseForm));
    JComponent header = zoomer.getTopLayer().getHeader();
    if (header != null) header.addMouseListener(clickHandler);
    selectedComponents.removeAllElements();
    setLayout(new BorderLayout());

    add("Center", zoomer);

    setBackground(Color.lightGray);

    // Up, Down, Home and End select on their own, extend the selection with Shift and move the
    // selected components with Ctrl.
    addAction(KeyEvent.VK_DELETE, 0, deleteAction);

    addAction(KeyEvent.VK_UP, 0, previousAction);
    addAction(KeyEvent.VK_UP, InputEvent.SHIFT_MASK, previousAction);
    addAction(KeyEvent.VK_UP, InputEvent.CTRL_MASK, moveUpAction);
    addAction(KeyEvent.VK_DOWN, 0, nextAction);
    addAction(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK, nextAction);
    addAction(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK, moveDownAction);

    addAction(KeyEvent.VK_HOME, 0, homeAction);
    addAction(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK, homeAction);
    addAction(KeyEvent.VK_HOME, InputEvent.CTRL_MASK, moveToTopAction);
    addAction(KeyEvent.VK_END, 0, endAction);
    addAction(KeyEvent.VK_END, InputEvent.SHIFT_MASK, endAction);
    addAction(KeyEvent.VK_END, InputEvent.CTRL_MASK, moveToBottomAction);

    addAction(KeyEvent.VK_ENTER, 0, enterAction);

    add("North", toolbar);
  }
}
