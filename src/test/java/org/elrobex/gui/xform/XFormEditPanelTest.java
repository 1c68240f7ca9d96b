/*
 * Drives the form designer through its XFormEditPanel: the tool bar, arrow and Ctrl keys for
 * selecting and moving fields, the field edit dialog, and zooming into a table's nested form. The
 * form document tracks modifications, so the tests can check how many undo steps an action leaves
 * and what undo restores. `key` looks up the action bound to a keystroke and runs it on the event
 * thread, passing the modifiers in the event. `fields`, `field` and `selection` read the results
 * back from the document and the panel. Dialogs are modal, so they are opened with invokeLater and
 * answered from the test thread through TestSupport.
 */
package org.elrobex.gui.xform;

import static org.elrobex.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.util.Cache;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The form designer as the editor shows it: the cached "form" settings form on a form document. */
public class XFormEditPanelTest {

    /**
     * Two text fields `a` and `b` and a table `rows` with one column. The table has no nested form
     * yet.
     */
    private static final String FORM = "<form><caption>My Form</caption><components>"
        + "<textfield ref=\"a\"><caption>A:</caption></textfield>"
        + "<textfield ref=\"b\"><caption>B:</caption></textfield>"
        + "<table ref=\"rows\"><caption>Rows:</caption><column name=\"N\" ref=\"@n\"/></table>"
        + "</components></form>";

    private XMLDocument doc;
    private Element root;
    private XFormEditPanel panel;
    private JFrame frame;

    @Before
    public void showDesigner() throws Exception {
        doc = XMLDriver.getDefaultDriver().parse(new ByteArrayInputStream(FORM.getBytes("UTF-8")));
        // Tracking must be on before any edit, so that undo and the modification stack size
        // reflect what the designer did.
        doc.setTrackingModifications(true);
        root = doc.getDocumentElement();
        onEdt(new Runnable() { public void run() {
            // The settings form for this form element is bound to the document root. The edit
            // panel is picked out of its components, and the assertion below fails the setup if
            // there is none.
            XForm designer = XForm.forElement(root);
            designer.addDataNode(root);
            for (XComponent c : designer.getXComponents())
                if (c instanceof XFormEditPanel) panel = (XFormEditPanel) c;
            frame = new JFrame();
            frame.getContentPane().add(designer);
            frame.setSize(800, 700);
            frame.setVisible(true);
        }});
        assertNotNull("designer has a form edit panel", panel);
        flush();
    }

    @After
    public void close() throws Exception {
        while (visibleDialog() != null) answerDialog(null).join();
        onEdt(new Runnable() { public void run() { frame.dispose(); } });
    }

    private void key(int code, int mods) throws Exception {
        // The action is found through the panel's key bindings. The modifiers go into the event
        // itself, so the action reads Shift or Ctrl from the event, not from the keystroke.
        final Action a = (Action) panel.getActionForKeyStroke(KeyStroke.getKeyStroke(code, mods));
        final ActionEvent ev = new ActionEvent(panel, 0, "", mods);
        onEdt(new Runnable() { public void run() { a.actionPerformed(ev); } });
    }

    /** The ref (or tag) of each field element under the given form element, in document order. */
    private static List<String> fields(Element form) {
        List<String> out = new ArrayList<String>();
        // Only element children of `components` count; whitespace text between them is skipped.
        for (Node n = XMLUtil.selectFirstElement(form, "components").getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                String ref = ((Element) n).getAttribute("ref");
                // A field without a ref is listed by tag name, so a newly added text field shows
                // as "textfield".
                out.add(ref.length() > 0 ? ref : ((Element) n).getTagName());
            }
        return out;
    }

    private Element field(String ref) {
        for (Node n = XMLUtil.selectFirstElement(root, "components").getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ref.equals(((Element) n).getAttribute("ref"))) return (Element) n;
        throw new AssertionError("no field " + ref);
    }

    /**
     * A copy, so that later changes to the panel's selection do not change a list that was already
     * taken.
     */
    private List<Object> selection() { return new ArrayList<Object>(panel.selectedComponents); }

    private static String xml(Node n) throws Exception {
        StringWriter w = new StringWriter();
        // A transformer with no stylesheet serialises the node unchanged, so two calls compare
        // whole documents as text.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    @Test
    public void textFieldToolAddsNewSelectedField() throws Exception {
        final AbstractButton tool = toolButton("Text field");
        onEdt(new Runnable() { public void run() { tool.doClick(); } });
        // The tool appends a text field with no ref and the caption "(New Field)". It selects only
        // that field, and the designer's form then shows four components.
        Element added = (Element) XMLUtil.selectFirstElement(root, "components").getLastChild();
        assertEquals(Arrays.asList("a", "b", "rows", "textfield"), fields(root));
        assertEquals("(New Field)", XMLUtil.getStringValue(added, "caption"));
        assertEquals(Arrays.<Object>asList(added), selection());
        assertEquals(4, panel.getTopForm().getXComponents().length);
    }

    private AbstractButton toolButton(String name) {
        // Tool buttons are matched by their action's short description; a missing tool fails the
        // test.
        for (Component c : panel.getToolBar().getComponents())
            if (c instanceof AbstractButton && name.equals(((AbstractButton) c).getAction().getValue(Action.SHORT_DESCRIPTION)))
                return (AbstractButton) c;
        throw new AssertionError("no tool " + name);
    }

    @Test
    public void arrowKeysWalkTheSelectionAndStopAtTheEnds() throws Exception {
        // Down with nothing selected picks the first field.
        key(KeyEvent.VK_DOWN, 0);
        assertEquals(Arrays.<Object>asList(field("a")), selection());
        key(KeyEvent.VK_DOWN, 0);
        assertEquals(Arrays.<Object>asList(field("b")), selection());
        key(KeyEvent.VK_UP, 0);
        assertEquals(Arrays.<Object>asList(field("a")), selection());
        key(KeyEvent.VK_UP, 0);
        assertTrue("Up on the first field clears the selection", selection().isEmpty());
        key(KeyEvent.VK_UP, 0);
        assertEquals("Up with nothing selected picks the last field", Arrays.<Object>asList(field("rows")), selection());
        key(KeyEvent.VK_DOWN, 0);
        assertTrue("Down on the last field clears the selection", selection().isEmpty());
        key(KeyEvent.VK_DOWN, 0);
        key(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK);
        assertEquals("Shift+Down extends", Arrays.<Object>asList(field("a"), field("b")), selection());
    }

    @Test
    public void ctrlKeysMoveTheSelectedFieldAndDeleteRemovesIt() throws Exception {
        // Ctrl+Down swaps `a` with the next field. Ctrl+End moves it last, Ctrl+Up back one,
        // Ctrl+Home first. At an end, these change nothing.
        key(KeyEvent.VK_DOWN, 0); // a
        key(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK);
        assertEquals(Arrays.asList("b", "a", "rows"), fields(root));
        key(KeyEvent.VK_END, InputEvent.CTRL_MASK);
        assertEquals(Arrays.asList("b", "rows", "a"), fields(root));
        key(KeyEvent.VK_END, InputEvent.CTRL_MASK);
        assertEquals("already last", Arrays.asList("b", "rows", "a"), fields(root));
        key(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
        assertEquals(Arrays.asList("b", "a", "rows"), fields(root));
        key(KeyEvent.VK_HOME, InputEvent.CTRL_MASK);
        assertEquals(Arrays.asList("a", "b", "rows"), fields(root));
        key(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
        key(KeyEvent.VK_HOME, InputEvent.CTRL_MASK);
        assertEquals("already first", Arrays.asList("a", "b", "rows"), fields(root));
        assertEquals("the field stays selected", Arrays.<Object>asList(field("a")), selection());
        // The single undo restores the order from before Ctrl+Home, not from before the later
        // moves that did nothing. Moves that change nothing add no undo step.
        doc.undo();
        assertEquals("one undo per move", Arrays.asList("b", "a", "rows"), fields(root));

        // Rebuilds the panel's fields from the undone document before selecting by keys.
        onEdt(new Runnable() { public void run() { panel.refreshFromDataNodes(); } });
        // Up with nothing selected picks the last field, `rows`, and Shift+Up then adds `a` above
        // it.
        key(KeyEvent.VK_UP, 0); // rows
        key(KeyEvent.VK_UP, InputEvent.SHIFT_MASK); // rows and a
        key(KeyEvent.VK_DELETE, 0);
        assertEquals(Arrays.asList("b"), fields(root));
        assertEquals(1, panel.getTopForm().getXComponents().length);
        assertTrue(selection().isEmpty());
        doc.undo();
        assertEquals("one undo restores both fields", Arrays.asList("b", "a", "rows"), fields(root));
    }

    /** Opens the edit dialog with Enter and waits for it. */
    private JDialog openEditor() throws Exception {
        // Run with invokeLater because the modal dialog would block the event thread call until it
        // closed. The loop then polls every 50 ms for up to 10 seconds for the dialog to appear.
        final Action enter = (Action) panel.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            enter.actionPerformed(new ActionEvent(panel, 0, "", 0)); } });
        long end = System.currentTimeMillis() + 10000;
        while (visibleDialog() == null && System.currentTimeMillis() < end) Thread.sleep(50);
        JDialog d = visibleDialog();
        assertNotNull("edit dialog shown", d);
        flush();
        return d;
    }

    /** Clicks into the first field of the dialog's settings form, types the text and commits it. */
    private static void typeCaption(JDialog d, final String text) throws Exception {
        XForm settings = (XForm) find(d.getContentPane(), XForm.class);
        // The settings form's first component is taken to be the caption field.
        final JTextField field = ((XTextField) settings.getXComponents()[0]).getTextField();
        onEdt(new Runnable() { public void run() { field.requestFocusInWindow(); } });
        // Focus arrives asynchronously, so this waits up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && !field.isFocusOwner(); i++) Thread.sleep(50);
        assertTrue("caption field focused", field.isFocusOwner());
        // postActionEvent commits the text as pressing Enter in the field would.
        onEdt(new Runnable() { public void run() { field.setText(text); field.postActionEvent(); } });
    }

    private void answer(String button) throws Exception {
        answerDialog(button).join();
        flush();
        assertNull("dialog closed", visibleDialog());
    }

    @Test
    public void editDialogOkayAppliesTheFieldsSettings() throws Exception {
        key(KeyEvent.VK_DOWN, 0); // a
        JDialog d = openEditor();
        // The title is the field's type name, then its caption.
        assertEquals("Text Field: A:", d.getTitle());
        XForm settings = (XForm) find(d.getContentPane(), XForm.class);
        // The dialog's settings form is built from the cached "textfield" form element.
        assertSame(Cache.get(XForm.FORM_CACHE, "textfield"), settings.getComponentElement());
        assertEquals("A:", ((XTextField) settings.getXComponents()[0]).getTextField().getText());
        typeCaption(d, "Alpha:");
        answer("Okay");
        // Okay keeps the new caption in the document, and the designer's first field shows it.
        assertEquals("Alpha:", XMLUtil.getStringValue(field("a"), "caption"));
        assertEquals("Alpha:", panel.getTopForm().getXComponents()[0].getCaption());
    }

    @Test
    public void editDialogCancelRollsBackAsOneUndo() throws Exception {
        key(KeyEvent.VK_DOWN, 0);
        // Leaves one earlier change on the stack, so the checks can show that cancelling removes
        // only the dialog's own changes.
        key(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK); // an earlier modification: b, a, rows
        String before = xml(doc);
        int mods = doc.getModificationStackSize();

        openEditor();
        answer("Cancel");
        // A dialog cancelled without changes leaves the document text exactly as before.
        assertEquals("a dialog cancelled without changes undoes nothing", before, xml(doc));

        JDialog d = openEditor();
        typeCaption(d, "Changed:");
        // The committed caption is already in the document while the dialog is open.
        assertEquals("Changed:", XMLUtil.getStringValue(field("a"), "caption"));
        answer(null); // closing the window (like Escape) cancels with the focus still in the field
        assertEquals("the cancelled caption change is rolled back", before, xml(doc));
        // Closing the window restores the document and brings the modification stack back to its
        // earlier size.
        assertEquals(mods, doc.getModificationStackSize());
    }

    @Test
    public void doubleClickOnTableZoomsIntoItsNestedForm() throws Exception {
        final XComponent table = panel.getTopForm().getXComponents()[2];
        onEdt(new Runnable() { public void run() {
            // A single click at the centre of the table only selects it; the zoom master keeps its
            // one layer.
            panel.select(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0,
                table.getWidth() / 2, table.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
        }});
        assertEquals("a single click selects", Arrays.<Object>asList(field("rows")), selection());
        assertEquals(1, panel.getEditingZoomMaster().getLayerCount());
        ZoomMaster settings = (ZoomMaster) find(openEditor().getContentPane(), ZoomMaster.class);
        // The dialog's settings ZoomMaster heads its first layer with the type name and caption.
        assertEquals("Table: Rows:", ((JLabel) settings.getLayerAt(0).getHeader()).getText());
        answer("Cancel");

        onEdt(new Runnable() { public void run() {
            // A double click zooms into the table's form, pushing a second layer. It creates a
            // nested `form` with the caption "New Form", makes that form the top form, and clears
            // the selection.
            panel.select(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0,
                table.getWidth() / 2, table.getHeight() / 2, 2, false, MouseEvent.BUTTON1));
        }});
        assertEquals(2, panel.getEditingZoomMaster().getLayerCount());
        Element nested = XMLUtil.selectFirstElement(field("rows"), "form");
        assertNotNull("nested form created", nested);
        assertEquals("New Form", XMLUtil.getStringValue(nested, "caption"));
        assertSame(nested, panel.getTopForm().getComponentElement());
        assertTrue(selection().isEmpty());

        // Tools now add to the nested form, whose components element is created on demand.
        final AbstractButton tool = toolButton("Text field");
        // The tool now adds to the nested form, creating its `components` element, and the
        // top-level fields stay as they were.
        onEdt(new Runnable() { public void run() { tool.doClick(); } });
        assertEquals(Arrays.asList("textfield"), fields(nested));
        assertEquals(Arrays.asList("a", "b", "rows"), fields(root));
    }
}
