package org.elrobex.gui.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTree onbject requires a TreeModel.
 * This class keeps track of the listeners of the tree and notifies
 * them when the structure of the tree changes.  Use this class for
 * finer control.
 * <p>You must specify a root node, and whether an item is a leaf.
 */

public abstract class BasicTreeModel implements TreeModel{
  /**
   * Listeners are stored as both key and value, so adding the same listener twice keeps one entry.
   * A null listener is rejected by Hashtable with a NullPointerException. Notification order
   * follows the table's enumeration, not the order of addition.
   */
  protected Hashtable listeners = new Hashtable();

  /**
   * {@inheritDoc}
   */
  public TreeModelListener[] getTreeModelListeners(){
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public void addTreeModelListener(TreeModelListener l) {
    // A repeated add replaces the existing entry, so a single removeTreeModelListener call always
    // detaches the listener.
    listeners.put(l, l);
  }
  /**
   * {@inheritDoc}
   */
  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  /**
   * {@inheritDoc}
   */
  public void valueForPathChanged(TreePath t, Object o){}

  /**
   * Classes needing to keep track of nodes about to be removed can
   * override this method
   * @param path the path of the node that is going to be removed
   */
  protected void willRemoveNode(TreePath path){}

  /**
   * Call this method to refresh the contents of a JTree, because
   * it was changed internally within this model.
   * If this TreeModel is tied to a JTree using <B>setModel()</B>,
   * then the view does not know about structure changes.  This method
   * forces the refresh of the JTree display.
   * This method saves a list of expanded nodes, resets the tree (thereby
   * colapsing all paths), and then expands all previously expanded
   * paths.  This methods notifies all listeners of JTree that the structure
   * from the root has change.
   * @param tree The JTree to refresh
   */
  public void refreshTree(JTree tree){
    // Without a root there is nothing to rebuild, so the tree is left untouched.
    Object root = getRoot();

    if(root == null){

      return;
    }

    Vector v = new Vector();

    // Expanded paths must be captured before fireRootChanged, because a structure change at the
    // root collapses every row below it.
    int n = tree.getRowCount();

    // First, store all expanded paths
    for(int i=0; i<n; i++){
      // Rows run from 0 to getRowCount()-1, top to bottom, so a parent is always stored before its
      // expanded children.
      if(tree.isExpanded(tree.getPathForRow(i))){
        v.addElement(tree.getPathForRow(i));
      }
    }

    // This runs between saving and restoring, so the JTree discards its cached layout and
    // expansion state.
    fireRootChanged(root);

    // Now re-expand all the stored paths.
    n = v.size();
    // Stored paths are expanded again by TreePath equality. A path whose nodes the model no longer
    // returns does not reappear.
    for(int i=0; i<n; i++){
      tree.expandPath((TreePath)(v.elementAt(i)));
    }
    tree.revalidate();
    tree.repaint();
  }

  /**
   * Notifies all listeners that there has been a structural change
   * to the selected node.  Only call this method it you really know
   * what you're doing.
   */
  public void fireChangeAtPath(TreePath path){
    // The loop sits inside the try block, so an exception from one listener is printed and the
    // remaining listeners are not notified.
    try{
      Enumeration list = listeners.elements();

      // Null child indices and children make this a treeStructureChanged for the whole subtree
      // under path.
      TreeModelEvent event = new TreeModelEvent(this, path, null, null);

      while(list.hasMoreElements()){
        TreeModelListener listener = (TreeModelListener) list.nextElement();
        listener.treeStructureChanged(event);
      }
    }catch(Exception ex){
        ex.printStackTrace();
    }
  }

  /**
   * Notifies all listeners that there has been a structural change
   * to the root node.  Only call this method if the root node is
   * about to change.  Most JTrees won't allow you to change the
   * root anyway.
   * Please remember to provide a getRoot() method that correctly
   * returns the new root based on the new tree model.
   */
   public void fireRootChanged(Object newRoot){
    try{
      Enumeration list = listeners.elements();

      // The path holds only the new root, so listeners rebuild the entire tree from it.
      TreePath path = new TreePath(newRoot);

      TreeModelEvent event = new TreeModelEvent(this, path, null, null);

      while(list.hasMoreElements()){
        TreeModelListener listener = (TreeModelListener) list.nextElement();
        listener.treeStructureChanged(event);
      }
    }catch(Exception ex){
        ex.printStackTrace();
    }
  }

  /** Get a reference to the root element.
   * Once you know the root, you know nothing else
   * (except of course this directed graph winds up somewhere)
   * @return The root of this tree
   */
  public abstract Object getRoot();

  /**
   * Get a reference to a child.  By knowing the parent,
   * you can get any one of it's children
   * @param parent Object whose children you are interested in
   * @param index the n-th child, where 0 &lt;= index &lt; getChildCount()
   * @return The n-th child of parent
   */
  public abstract Object getChild(Object parent, int index);

  /**
   * Determine the number of children of a given element
   * @param parent Element whose children you are interested in
   * @return the number of children of ths element
   */

  public abstract int getChildCount(Object parent);

  /**
   * ask an element if he is a leaf.  If an element has no children,
   * then he is a leaf.
   * @param node The node for which you are testing for the leaf-ness
   * @return true if this node is a leaf
   */
  public abstract boolean isLeaf(Object node);

  /**
   * Determine a child's index with a parent.  You certainly would
   * like to know if something is even a child of someone else.
   * @return the index of the child (-1 indicates no match)
   */
  public abstract int getIndexOfChild(Object parent, Object child);
}
