package org.elrobex.gui.util;

import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A convenience to adapt an XML document to look like a Swing TreeModel
 */

public class XMLTreeModel extends BasicTreeModel{
  /**
   * This may be null, in which case getRoot returns the placeholder "-".
   */
  private Element  rootElement;

  private DefaultMutableTreeNode objectTree = null;

  private boolean inclusive = false;
  /**
   * Holds tag-name Strings without duplicates. It is used by getChildren to hide or keep element
   * children.
   */
  private Vector filterTags = new Vector();

  /**
   * Notify renderers and allow apended nodes to be added to the model
   * @param obj associated object that is indicative of the new node
   */
    public void fireTreeNodeAdded(TreePath path, Object obj){
      try{
        Enumeration list = listeners.elements();

        int[] indices = new int[1];
        Object par = path.getLastPathComponent();
        // This assumes the new node is the last visible child of the parent and is already in the
        // DOM, as getNewNode arranges. Example: two attributes plus a newly appended element give
        // a count of 3 and index 2.
        indices[0] = getChildCount(par) - 1;
        Object[] objs = new Object[1];
        objs[0] = obj;

        TreeModelEvent event = new TreeModelEvent(this, path, indices, objs);

        while(list.hasMoreElements()){
          TreeModelListener listener = (TreeModelListener) list.nextElement();
          listener.treeNodesInserted(event);
        }
      }catch(Exception ex){
          ex.printStackTrace();
      }
    }

  /**
   * Notify renderers that a node has been removed
   * @param obj the node that has been removed
   */
   public void fireTreeNodeRemoved(TreePath path, Object obj){
    try{
      Enumeration list = listeners.elements();

      int[] indices = new int[1];
      Object par = path.getLastPathComponent();
      indices[0] = getChildCount(par) - 1;
      Object[] objs = new Object[1];
      objs[0] = obj;

      // Listeners receive a structure change for the parent's subtree rather than a removal event,
      // so the JTree reloads everything under path.
      TreeModelEvent event = new TreeModelEvent(this, path, null, null);

      while(list.hasMoreElements()){
        TreeModelListener listener = (TreeModelListener) list.nextElement();
        listener.treeStructureChanged(event);
      }
    }catch(Exception ex){
        ex.printStackTrace();
    }
  }

  /** Tell the tree which node to display as the root.
   * @return The root Element of the XML document specified in the constructor
   */
  public Object getRoot(){
    // "-" is not a DOM Node, so getChildCount returns 0 and isLeaf returns true for it.
    return (rootElement != null) ? rootElement : "-";
  }

  /**
   * Tells this model to use the filter tags in an inclusive manor, that is,
   * only show child nodes that are defined in the filter tag list.
   * Make sure that you add tag names using addFilterTag(String) before
   * calling this method.
   */
  public void setFilterInclusive(){
    // With an empty filter list, inclusive mode hides every element child. Attributes are still
    // shown.
    inclusive = true;
  }
  /**
   * Tells this model to use the filter tags in an exclusive manner, that is,
   * hide child nodes that are defined in the filter tag list
   */
  public void setFilterExclusive(){
    // Exclusive mode is the default. With an empty list it shows all element children.
    inclusive = false;
  }
  public void clearFilter(){
    filterTags.removeAllElements();
  }
  /**
   * Add a tag name to the filter list, unless it is already there
   */
  public void addFilterTag(String tag){
    // Tags are compared with equals, so a repeated tag is added only once.
    for(int i=0; i<filterTags.size(); i++){
    if(((String)filterTags.elementAt(i)).equals(tag)){

        return;
      }
    }
    filterTags.addElement(tag);
  }

  /** This utility method collects and returns all children of a particular
   * node.  A Vector is used to manage the list of nodes because this method
   * should be used to help answer the methods getChild(Object, int), isLeaf(Object),
   * and getIndexOfChild(Object parent, Object child).
   * @param obj the parent object, usually a DOM Node in this case
   * @return A list contain the parent node's children.
   */
  protected Vector getChildren(Object obj){
    // A fresh Vector is built on every call. getChild, getChildCount, isLeaf and getIndexOfChild
    // each rescan the DOM node, and indices stay consistent only while the DOM and the filter are
    // unchanged.
    Vector v = new Vector();

    // the attributes of an Element are listed as its first children
    if(obj instanceof Element){
      Element element = (Element)obj;

      NamedNodeMap atts = element.getAttributes();
      int n = atts.getLength();
      // extract the attributes as child nodes
      for(int i=0; i<n; i++){
        // Attributes whose name starts with "xmlns" are left out, which drops namespace
        // declarations.
        if(! atts.item(i).getNodeName().startsWith("xmlns")){
          v.addElement(atts.item(i));
        }
      }
    }
    // Attr nodes are Nodes too, but their children are never Elements, so attributes always appear
    // as leaves.
    if(obj instanceof Node){
      try{
        Node node = (Node)obj;

        NodeList nodes = node.getChildNodes();
        int n = filterTags.size();
        // Only Element children are listed. Text, comment and other node types never appear in the
        // tree.
        for(int i=0; i<nodes.getLength(); i++){
          if(nodes.item(i) instanceof Element){
            String tag = nodes.item(i).getNodeName();
            // In inclusive mode an element is kept only if its tag is listed. The continue skips
            // the exclusive test below.
            if(inclusive){
              for(int j=0; j<n; j++){
                if(((String)filterTags.elementAt(j)).equals(tag)){
                  v.addElement(nodes.item(i));
                  break;
                }
              }
              continue;
            }
            boolean found = false;
            for(int j=0; j<n; j++){
              if(((String)filterTags.elementAt(j)).equals(tag)){
                found = true;
                break;
              }
            }
            if(!found){
              v.addElement(nodes.item(i));
            }
          }
        }
      }catch(Exception ex){
        // On an exception, the children collected so far are returned.
        ex.printStackTrace();
      }
    }

    return v;
  }

  /**
   * Get a reference to the specified child of the specified parent
   * @param o Object containing the children
   * @param index Which child should be extracted
   * @return the index-th child of the parent
   */
  public Object getChild(Object o, int index){
    // index must be within 0..getChildCount(o)-1, or Vector.elementAt throws.
    return (o instanceof Node) ? getChildren(o).elementAt(index) : "-";
  }

  /**
   * Get a cound of the number of children
   * @param o Element in question
   * @return the number of children
   */
  public int getChildCount(Object o){
    return (o instanceof Node) ? getChildren(o).size() : 0;
  }

  /**
   * Ask if this object has no children
   * @param o Element in question
   * @return true if there are no children
   */
  public boolean isLeaf(Object o){
    return (o instanceof Node) ? getChildren(o).size() < 1 : true;
  }

  /**
   * Please see TreeModel interface for details about this method
   */
  public void valueForPathChanged(TreePath t, Object o){}

  /**
   * Determine whether a particular child node is a child of another
   * @param parent parent Element
   * @param child child Element
   * @return the index of child (-1 doesn't exist)
   */
  public int getIndexOfChild(Object parent, Object child){
    // A non-Node parent yields an empty list, so the result is -1.
    return getChildren(parent).indexOf(child);
  }

  public XMLTreeModel(){
    // The cast selects the Element constructor; a bare null would match both the Document and
    // Element constructors.
    this((Element)null);
  }
  /**
   * Convert the specified XML Document to a TreeModel suitable for use in
   * a Swing JTree.
   */
  public XMLTreeModel(Document document){ this(document.getDocumentElement());}
  public XMLTreeModel(Element root){
    rootElement = root;
  }
 /*
 =========================================================================

 IIIIIIIII NNNNNNNN    NNNNNNNN TTTTTTTTTTTTTTTTTTTTTTTEEEEEEEEEEEEEEEEEEEEEERRRRRRRRRRRRRRRRR   NNNNNNNN    NNNNNNNNAAA               LLLLLLLLLLL                CCCCCCCCCCCCCLLLLLLLLLLL             AAA               SSSSSSSSSSSSSSS SSSSSSSSSSSSSSS        EEEEEEEEEEEEEEEEEEEEEE
 I::::::::I N:::::::N   N::::::N T:::::::::::::::::::::TE::::::::::::::::::::ER::::::::::::::::R  N:::::::N   N::::::N A:::A              L:::::::::L             CCC::::::::::::CL:::::::::L            A:::A            SS:::::::::::::::SS:::::::::::::::S       E::::::::::::::::::::E
 I::::::::I N::::::::N  N::::::N T:::::::::::::::::::::TE::::::::::::::::::::ER::::::::::::::::R  N::::::::N  N::::::NA:::::A             L:::::::::L          CC:::::::::::::::CL:::::::::L           A:::::A          S:::::SSSSSS::::::SS:::::SSSSSS::::::S       E::::::::::::::::::::E
 II::::::IIN:::::::::N N::::::NT:::::TT:::::::TT:::::TEE::::::EEEEEEEEE::::ERR:::::RRRRRR:::::R N:::::::::N N::::::NA:::::::A            LL:::::::LL         C:::::CCCCCCCC::::CLL:::::::LL          A:::::::A         S:::::S     SSSSSSS S:::::S     SSSSSSS       EE::::::EEEEEEEEE::::E
  I::::I  N::::::::::N N::::::NTTTTTT  T:::::T  TTTTTT  E:::::E       EEEEEE  R::::R     R:::::RN::::::::::N N::::::NA:::::::::A             L:::::L          C:::::C       CCCCCC  L:::::L           A:::::::::A        S:::::S                S:::::S                     E:::::E       EEEEEE
  I::::I  N:::::::::::N N::::::N        T:::::T          E:::::E               R::::R     R:::::RN:::::::::::N N::::::NA:::::A:::::A            L:::::L         C:::::C               L:::::L          A:::::A:::::A       S:::::S                S:::::S                     E:::::E
  I::::I  N:::::::N::::N N::::::N        T:::::T          E::::::EEEEEEEEEE     R::::RRRRRR:::::R N:::::::N::::N N::::::NA:::::A A:::::A           L:::::L         C:::::C               L:::::L         A:::::A A:::::A       S::::SSSS              S::::SSSS                  E::::::EEEEEEEEEE
  I::::I  N::::::N N::::N N::::::N        T:::::T          E:::::::::::::::E     R:::::::::::::RR  N::::::N N::::N N::::::NA:::::A   A:::::A          L:::::L         C:::::C               L:::::L        A:::::A   A:::::A       SS::::::SSSSS          SS::::::SSSSS             E:::::::::::::::E
  I::::I  N::::::N  N::::N:::::::N        T:::::T          E:::::::::::::::E     R::::RRRRRR:::::R N::::::N  N::::N:::::::NA:::::A     A:::::A         L:::::L         C:::::C               L:::::L       A:::::A     A:::::A        SSS::::::::SS          SSS::::::::SS           E:::::::::::::::E
  I::::I  N::::::N   N:::::::::::N        T:::::T          E::::::EEEEEEEEEE     R::::R     R:::::RN::::::N   N:::::::::::NA:::::AAAAAAAAA:::::A        L:::::L         C:::::C               L:::::L      A:::::AAAAAAAAA:::::A          SSSSSS::::S            SSSSSS::::S          E::::::EEEEEEEEEE
  I::::I  N::::::N    N::::::::::N        T:::::T          E:::::E               R::::R     R:::::RN::::::N    N::::::::::NA:::::::::::::::::::::A       L:::::L         C:::::C               L:::::L     A:::::::::::::::::::::A              S:::::S                S:::::S         E:::::E
  I::::I  N::::::N     N:::::::::N        T:::::T          E:::::E       EEEEEE  R::::R     R:::::RN::::::N     N:::::::::NA:::::AAAAAAAAAAAAA:::::A      L:::::L         C:::::C       CCCCCCL:::::L    A:::::AAAAAAAAAAAAA:::::A             S:::::S                S:::::S         E:::::E       EEEEEE
II::::::IIN::::::N      N::::::::N      TT:::::::TT      EE::::::EEEEEEEE:::::ERR:::::R     R:::::RN::::::N      N::::::::NA:::::A             A:::::A   LL:::::::LLLLLLLLL:::::L      CCC::::::::::::CLL:::::::LLA:::::A             A:::::ASSSSSSS     S:::::S    SSSSSSS     S:::::S     EE::::::EEEEEEEE:::::E
I::::::::IN::::::N       N:::::::N      T:::::::::T      E::::::::::::::::::::ER::::::R     R:::::RN::::::N       N:::::::NA:::::A               A:::::A  L::::::::::::::::::::::L       CC:::::::::::::::CL::::::::LA:::::A               A:::::AS::::::SSSSSS:::::S    S::::::SSSSSS:::::S     E::::::::::::::::::::E
I::::::::IN::::::N        N::::::N      T:::::::::T      E::::::::::::::::::::ER::::::R     R:::::RN::::::N        N::::::NA:::::A                 A:::::A L::::::::::::::::::::::L         CCC::::::::::::CL::::::::LA:::::A                 A:::::AS:::::::::::::::SS     S:::::::::::::::SS      E::::::::::::::::::::E
IIIIIIIIIINNNNNNNN         NNNNNNN      TTTTTTTTTTT      EEEEEEEEEEEEEEEEEEEEEERRRRRRRR     RRRRRRRNNNNNNNN         NNNNNNNAAAAAAA                   AAAAAAALLLLLLLLLLLLLLLLLLLLLLLL            CCCCCCCCCCCCCLLLLLLLLLLAAAAAAA                   AAAAAAASSSSSSSSSSSSSSS        SSSSSSSSSSSSSSS        EEEEEEEEEEEEEEEEEEEEEE

=========================================================================
*/

  public static class AddTreeNodeAction extends AbstractAction{
    private JTree jtree;
    private Object info;
    private final XMLTreeModel treeModel;

    public void actionPerformed(ActionEvent event){
      // With no selection, the new node goes under the root of the JTree's current model.
      TreePath path = jtree.getSelectionPath();
      Object parent = null;
      if(path != null){

        parent = path.getLastPathComponent();
      }else{

        parent = jtree.getModel().getRoot();
        path = new TreePath(parent);
      }
      // A null root means there is nowhere to insert, so nothing happens.
      if(parent == null){

        return;
      }

      // Create a node to be inserted at this location
      Object newNode = getNewNode(path, info);
      // A null from getNewNode aborts before any listener is notified.
      if(newNode == null){

        return;
      }

      // Notify the JTree's listener that a new node has been created
      treeModel.fireTreeNodeAdded(path, newNode);

      // Proactively highlight the newly created node.
      path = path.pathByAddingChild(newNode);
      // The selection moves to the newly added child.
      jtree.setSelectionPath(path);
      jtree.repaint();
      // Keyboard focus leaves the tree for the next focusable component.
      jtree.transferFocus();
    }

    /**
     * Override this method to create a node of a specific type or name.
     * @param parentPath the path of the node to which the new node should
     * be attached.
     * @param info whatever information you gave this object when you created it
     * @return the node to attach, or null to abort the create action.
     */
    public Object getNewNode(TreePath parentPath, Object info){
      // Only an Element takes a child. With an attribute or the "-" placeholder root selected,
      // nothing is created.
      if(!(parentPath.getLastPathComponent() instanceof Element)){
        return null;
      }
      Element parent = (Element)parentPath.getLastPathComponent();

      // The element is appended as the last DOM child, which matches the index that
      // fireTreeNodeAdded computes.
      Element kid = parent.getOwnerDocument().createElement("node");
      kid.setAttribute("label", "(new item)");
      parent.appendChild(kid);

      return kid;
    }

    public AddTreeNodeAction(XMLTreeModel model, JTree tree){
      super();
      treeModel = model;
      info = null;
      jtree = tree;
    }
    public AddTreeNodeAction(XMLTreeModel model, JTree tree, Object info){
      super();
      treeModel = model;
      this.info = null;
      jtree = tree;
      this.info = info;
    }
  }

  public static class RemoveTreeNodeAction extends AbstractAction{
    private JTree jtree;
    private final XMLTreeModel treeModel;

    public void actionPerformed(ActionEvent event){
      TreePath path = jtree.getSelectionPath();
      if(path == null){
        return;
      }

      Node node = (Node)(path.getLastPathComponent());
      // Identity comparison with the model's root element prevents removing the document's top
      // element.
      if(node == treeModel.rootElement){
        // don't permit removal of top level element

        return;
      }

      // The path is moved to the parent so the parent can be refreshed and selected after removal.
      path = path.getParentPath();
      if(node == null){

        return;
      }

      // The node is removed from the DOM before notifying listeners, so the reload no longer sees
      // it. An attribute has no parent node; it goes from its owner element.
      if(node instanceof Attr){
        ((Attr)node).getOwnerElement().removeAttributeNode((Attr)node);
      }else{
        node.getParentNode().removeChild(node);
      }
      treeModel.fireTreeNodeRemoved(path, node);
      jtree.setSelectionPath(path);
      jtree.repaint();
    }

    public RemoveTreeNodeAction(XMLTreeModel model, JTree tree){
      super();
      treeModel = model;
      jtree = tree;
    }
  }
 }
