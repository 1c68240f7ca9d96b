/*
 * Checks how XMLTreeModel presents a DOM document as a Swing tree model: which nodes appear as
 * children and in what order, how tag filters keep or drop elements, and how the add and remove
 * node actions change both the document and a JTree built on the model. setUp parses a fresh
 * document before each test, so edits made by one test never reach another. The `kids` helper
 * reads a node's tree children through the model, turns them into names, and checks that each
 * child's index agrees with the model.
 */
package org.elrobex.gui.util;

import static org.elrobex.TestSupport.onEdt;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.elrobex.xml.XMLDriver;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLTreeModelTest {

    private Document doc;
    private Element root, b;
    private XMLTreeModel model;

    @Before
    public void setUp() throws Exception {
        // Every part of this document tests one listing rule: two namespace declarations, a plain
        // attribute and a prefixed one, a text node and a comment between elements, a nested
        // element with its own attribute and child, and a repeated tag name.
        String xml = "<root xmlns=\"urn:t\" xmlns:p=\"urn:p\" id=\"r\" p:kind=\"k\">"
            + "<a/>text<!--note--><b name=\"n\"><c/></b><a/></root>";
        doc = XMLDriver.getDefaultDriver().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        root = doc.getDocumentElement();
        b = (Element) root.getElementsByTagName("b").item(0);
        model = new XMLTreeModel(doc);
    }

    /** The tree children of the node as names, attributes as "@name". */
    private List<String> kids(Object parent) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < model.getChildCount(parent); i++) {
            Node n = (Node) model.getChild(parent, i);
            // getIndexOfChild must return exactly the index that getChild was given, for every
            // child the model lists.
            assertEquals(i, model.getIndexOfChild(parent, n));
            names.add((n instanceof Attr ? "@" : "") + n.getNodeName());
        }
        return names;
    }

    @Test
    public void childrenAreAttributesThenElementsWithoutXmlns() {
        assertSame(root, model.getRoot());
        // Neither namespace declaration is listed, and the text node and the comment are skipped.
        // Attributes come before elements, and elements keep document order, so the repeated `a`
        // appears twice.
        assertEquals(Arrays.asList("@id", "@p:kind", "a", "b", "a"), kids(root));
        assertEquals(Arrays.asList("@name", "c"), kids(b));
        assertTrue(model.isLeaf(b.getAttributeNode("name")));
        assertTrue(model.isLeaf(root.getElementsByTagName("c").item(0)));
        assertFalse(model.isLeaf(b));
        // `c` is a child of `b`, not of the root, so the model reports -1 for it under the root.
        assertEquals(-1, model.getIndexOfChild(root, b.getFirstChild()));
        // A model built without a document has the string "-" as its root.
        assertEquals("-", new XMLTreeModel().getRoot());
    }

    @Test
    public void filtersKeepOrDropTheNamedElements() {
        // By default the filter excludes: adding "a" drops both `a` elements, and the attributes
        // stay.
        model.addFilterTag("a");
        assertEquals(Arrays.asList("@id", "@p:kind", "b"), kids(root));
        model.setFilterInclusive();
        // Switching to inclusive with the same tag keeps only `a` elements. Attributes are listed
        // in both modes.
        assertEquals(Arrays.asList("@id", "@p:kind", "a", "a"), kids(root));
        model.addFilterTag("c");
        // Asking for `b`'s children directly still shows `c` once "c" is in the inclusive list.
        assertEquals(Arrays.asList("@name", "c"), kids(b));
        model.clearFilter();
        // An inclusive filter with no tags keeps no elements at all; switching back to exclusive
        // with no tags shows every element again.
        assertEquals(Arrays.asList("@id", "@p:kind"), kids(root));
        model.setFilterExclusive();
        assertEquals(Arrays.asList("@id", "@p:kind", "a", "b", "a"), kids(root));
    }

    @Test
    public void addAndRemoveActionsChangeTheDocumentAndTheTree() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                JTree tree = new JTree(model);
                TreePath bPath = new TreePath(new Object[] { root, b });
                tree.expandPath(bPath);
                tree.setSelectionPath(bPath);
                int rows = tree.getRowCount();

                // The action is given a null event, so it must not depend on the event. It appends
                // a `node` element under the selected `b`, selects the new element, and adds one
                // visible row because `b` is expanded.
                new XMLTreeModel.AddTreeNodeAction(model, tree).actionPerformed(null);
                Element added = (Element) b.getLastChild();
                assertEquals("node", added.getNodeName());
                assertEquals(Arrays.asList("@name", "c", "node"), kids(b));
                assertEquals(bPath.pathByAddingChild(added), tree.getSelectionPath());
                assertEquals(rows + 1, tree.getRowCount());

                // Removing the selected element detaches it from the document, moves the selection
                // back to its parent, and takes its row away.
                new XMLTreeModel.RemoveTreeNodeAction(model, tree).actionPerformed(null);
                assertNull(added.getParentNode());
                assertEquals(Arrays.asList("@name", "c"), kids(b));
                assertEquals(bPath, tree.getSelectionPath());
                assertEquals(rows, tree.getRowCount());

                // the top element is never removed
                tree.setSelectionPath(new TreePath(root));
                // With the root element selected, remove leaves the document element where it is.
                new XMLTreeModel.RemoveTreeNodeAction(model, tree).actionPerformed(null);
                assertSame(root, doc.getDocumentElement());

                // without a selection a node is added under the root
                tree.clearSelection();
                // With nothing selected, the new element goes under the root.
                new XMLTreeModel.AddTreeNodeAction(model, tree).actionPerformed(null);
                assertEquals("node", root.getLastChild().getNodeName());

                // attributes are nodes of the tree too: nothing is added under one, but it can be removed
                tree.setSelectionPath(bPath.pathByAddingChild(b.getAttributeNode("name")));
                // An attribute is selected here: add changes nothing, while remove deletes the
                // attribute and selects its element again.
                new XMLTreeModel.AddTreeNodeAction(model, tree).actionPerformed(null);
                assertEquals(Arrays.asList("@name", "c"), kids(b));
                new XMLTreeModel.RemoveTreeNodeAction(model, tree).actionPerformed(null);
                assertFalse(b.hasAttribute("name"));
                assertEquals(Arrays.asList("c"), kids(b));
                assertEquals(bPath, tree.getSelectionPath());
            }
        });
    }
}
