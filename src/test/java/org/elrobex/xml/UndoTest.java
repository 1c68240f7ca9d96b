/*
 * Tests the undo and redo of an XMLDocument once modification tracking is switched on with
 * setTrackingModifications. Later changes made through DOM calls or XMLUtil are pushed onto a
 * modification stack. undo moves entries to an undone stack, and redo moves them back. Compound
 * modifications fold nested changes into one entry, and the history keeps at most 50 entries. The
 * last test follows an XMLEditorFrame's edited flag through document changes, write and read.
 */
package org.elrobex.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.elrobex.TestSupport;
import org.elrobex.gui.app.XMLEditorFrame;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UndoTest {

    private static final XMLDriver driver = XMLDriver.getDefaultDriver();

    private static XMLDocument tracked(String xml) throws Exception {
        XMLDocument doc = XMLDriverTest.parse(xml);
        // Tracking starts after parsing, so the parse leaves no entries; the stack size of 6 after
        // six steps depends on this.
        doc.setTrackingModifications(true);
        return doc;
    }

    @Test
    public void readmeExampleUndoesAnAttributeChange() throws Exception {
        String path = TestSupport.writeFile("undo-contacts.xml", "<contacts><contact name=\"Ann\"/></contacts>");
        XMLDocument doc = driver.parseFile(path);
        doc.setTrackingModifications(true);
        Element contact = XMLUtil.selectFirstElement(doc.getDocumentElement(), "contact");
        XMLUtil.setStringValue(contact, "@name", "Bob");
        assertEquals("Bob", XMLUtil.getStringValue(contact, "@name"));
        doc.undo();
        // The pretty-printed output is searched for the original attribute, showing that undo
        // restored it.
        assertTrue(driver.toPrettyXmlString(doc).indexOf("<contact name=\"Ann\"/>") > 0);
        doc.redo();
        assertEquals("Bob", contact.getAttribute("name"));
    }

    @Test
    public void undoRestoresAndRedoReappliesEachKindOfChange() throws Exception {
        // One step for each kind of change: add an attribute, change one through XMLUtil, change
        // text, remove an element, add an element, remove an attribute.
        XMLDocument doc = tracked("<r a=\"1\">\n  <x>old</x>\n  <y/>\n  <z/>\n</r>");
        Element r = doc.getDocumentElement();
        Element x = XMLUtil.selectFirstElement(r, "x");
        List states = new ArrayList();
        for (int step = 0; step < 6; step++) {
            // states.get(i) holds the document before step i, so undoing step i must reproduce it
            // exactly.
            states.add(driver.toXmlString(doc));
            switch (step) {
                case 0: r.setAttribute("b", "new"); break;
                case 1: XMLUtil.setStringValue(r, "@a", "2"); break;
                case 2: x.getFirstChild().setNodeValue("changed"); break;
                case 3: r.removeChild(XMLUtil.selectFirstElement(r, "y")); break;
                case 4: XMLUtil.addElement(x, "added"); break;
                case 5: r.removeAttribute("a"); break;
            }
        }
        String last = driver.toXmlString(doc);
        assertEquals(6, doc.getModificationStackSize());
        for (int i = states.size() - 1; i >= 0; i--) {
            doc.undo();
            assertEquals("undo of step " + i, states.get(i), driver.toXmlString(doc));
        }
        // An undo with nothing left changes nothing, and the same holds for the extra redo below.
        doc.undo();
        assertEquals(states.get(0), driver.toXmlString(doc));
        for (int i = 1; i < states.size(); i++) {
            doc.redo();
            assertEquals("redo of step " + (i - 1), states.get(i), driver.toXmlString(doc));
        }
        doc.redo();
        assertEquals(last, driver.toXmlString(doc));
        assertEquals(0, doc.getUndoneStackSize());
    }

    @Test
    public void changingAnExistingAttributeUndoes() throws Exception {
        XMLDocument doc = tracked("<r a=\"1\" xmlns:n=\"urn:n\" n:b=\"1\"/>");
        Element r = doc.getDocumentElement();
        r.setAttribute("a", "2");
        r.setAttributeNS("urn:n", "n:b", "2");
        // Removing an absent attribute adds no entry. Otherwise the first undo would revert it and
        // n:b would still read 2.
        r.removeAttribute("none");
        doc.undo();
        assertEquals("1", r.getAttributeNS("urn:n", "b"));
        doc.undo();
        assertEquals("1", r.getAttribute("a"));
        // redo(2) reapplies two entries in one call.
        doc.redo(2);
        assertEquals("2", r.getAttribute("a"));
        assertEquals("2", r.getAttributeNS("urn:n", "b"));
    }

    @Test
    public void compoundGroupsListenersAndTheHistoryLimit() throws Exception {
        XMLDocument doc = tracked("<r>\n  <c v=\"0\"/>\n</r>");
        Element r = doc.getDocumentElement();
        // dereference returns the attribute node itself, so setNodeValue on it changes the
        // attribute directly.
        Node v = XMLUtil.dereference(r, "c/@v");
        final List heard = new ArrayList();
        ModificationListener listener = new ModificationListener() {
            public void modificationAdded(XMLModification m) { heard.add(m); }
        };
        doc.addModificationListener(listener);
        // Registered twice, yet heard grows by one per modification, so the duplicate is not
        // notified a second time.
        doc.addModificationListener(listener);
        String before = driver.toXmlString(doc);

        doc.beginCompoundModification();
        XMLUtil.setStringValue(r, "made/deeper/@k", "x");
        doc.beginCompoundModification();
        v.setNodeValue("mid");
        v.setNodeValue("inner");
        // Ending the inner compound returns its change count, 2, and notifies nothing. Only the
        // outermost end pushes one entry and notifies once.
        assertEquals(2, doc.endCompoundModification());
        assertEquals(0, heard.size());
        doc.endCompoundModification();
        assertEquals(1, heard.size());
        assertEquals(1, doc.getModificationStackSize());
        // An empty compound returns 0 and adds no entry. An end with no compound open also returns
        // 0.
        doc.beginCompoundModification();
        assertEquals(0, doc.endCompoundModification());
        assertEquals(0, doc.endCompoundModification());
        assertEquals(1, doc.getModificationStackSize());
        doc.undo();
        assertEquals(before, driver.toXmlString(doc));
        doc.redo();
        assertEquals("x", XMLUtil.getStringValue(r, "made/deeper/@k"));
        assertEquals("inner", v.getNodeValue());

        doc.undo();
        // A new change after undo clears the undone stack, so the following redo does nothing.
        v.setNodeValue("1");
        doc.redo();
        assertEquals("1", v.getNodeValue());
        assertEquals(0, doc.getUndoneStackSize());

        heard.clear();
        // 59 changes, setting the values 2 to 60. Each one is reported, but the stack keeps only
        // the newest 50.
        for (int i = 2; i <= 60; i++)
            v.setNodeValue("" + i);
        assertEquals(59, heard.size());
        assertEquals(50, doc.getModificationStackSize());
        // With the entry that set 1 there were 60 entries, and the 10 oldest were dropped. The
        // oldest kept entry changed 10 to 11, so undoing all 50 leaves 10.
        doc.undo(60);
        assertEquals("10", v.getNodeValue());
        doc.redo(60);
        assertEquals("60", v.getNodeValue());
        assertEquals(50, doc.getModificationStackSize());
    }

    /** The smallest XMLEditorFrame; the frame is never shown. */
    static class Frame extends XMLEditorFrame {
        /**
         * These overrides do nothing; the test uses the one-argument read and write that the frame
         * inherits.
         */
        public void setDocument(Document document) {}
        public void read(InputStream input, Element config) {}
        public void configure(Element config) {}
    }

    @Test
    public void editedFlagFollowsChangesAndIsClearedByWriteAndRead() throws Exception {
        final Frame[] frame = new Frame[1];
        // The frame is built on the event thread and disposed in finally, even if an assertion
        // fails.
        TestSupport.onEdt(new Runnable() { public void run() { frame[0] = new Frame(); } });
        try {
            Frame f = frame[0];
            f.read(new ByteArrayInputStream("<r>\n  <t>a</t>\n</r>".getBytes("UTF-8")));
            XMLDocument doc = (XMLDocument) f.getDocument();
            assertFalse(f.isEdited());
            // Changes to an element not attached to the document tree leave the edited flag off.
            Element loose = doc.createElement("loose");
            loose.setAttribute("k", "v");
            XMLUtil.addElement(loose, "kid");
            assertFalse(f.isEdited());

            Element t = XMLUtil.selectFirstElement(doc.getDocumentElement(), "t");
            t.getFirstChild().setNodeValue("b");
            assertTrue(f.isEdited());
            assertTrue(XMLDriver.isDocumentEdited(doc));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writing clears the flag, and out keeps the written text for the read at the end.
            f.write(out);
            assertFalse(f.isEdited());

            t.setAttribute("k", "v");
            assertTrue(f.isEdited());
            try {
                // A failed read keeps the same document and leaves its edited flag set.
                f.read(new ByteArrayInputStream("no markup".getBytes("UTF-8")));
                fail("text that is not XML is an IOException");
            } catch (IOException expected) {
            }
            assertSame(doc, f.getDocument());
            assertTrue(f.isEdited());
            // Reading valid input replaces the document and clears the flag. Edits to the new
            // document set the flag again.
            f.read(new ByteArrayInputStream(out.toByteArray()));
            assertNotSame(doc, f.getDocument());
            assertFalse(f.isEdited());
            assertEquals("b", XMLUtil.getStringValue(f.getDocument().getDocumentElement(), "t"));
            XMLUtil.removeChildren(f.getDocument().getDocumentElement(), "t");
            assertTrue(f.isEdited());
        } finally {
            TestSupport.onEdt(new Runnable() { public void run() { frame[0].dispose(); } });
        }
    }
}
