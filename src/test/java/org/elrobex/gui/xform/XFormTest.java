/*
 * Checks that XForm forms, whether loaded from a file, built from inline markup, taken from the
 * settings-form cache or assembled with add calls, show bound data and write edits back into it.
 * Every test runs its Swing work through onEdt, builds a form and binds it with bind. bind records
 * each nodeEdited event in the shared edited list, so a test can count the edits made since that
 * bind. Tests pick components by their position in getXComponents, which follows the order of the
 * components markup. After typing, they check both the displayed text and the data element.
 */
package org.elrobex.gui.xform;

import static org.elrobex.TestSupport.onEdt;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.elrobex.TestSupport;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** XForm binding: forms from files, the settings-form cache and code, bound to made-up data. */
public class XFormTest {

    static Element parse(String xml) throws Exception {
        // Encodes the text as UTF-8, parses it with the default driver and returns only the root
        // element, so each call yields a separate data tree.
        return XMLDriver.getDefaultDriver().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    static String xml(Node n) {
        // Serializes the whole owner document rather than the node alone. Comparing two results
        // therefore catches a change anywhere in the data, such as an element or attribute created
        // during binding.
        return XMLDriver.getDefaultDriver().toXmlString(n.getOwnerDocument());
    }

    /** Sets the field's text and commits it the way ENTER does. */
    static void type(XTextField f, String text) {
        f.getTextField().setText(text);
        // postActionEvent notifies the field's action listeners as ENTER would, and that is the
        // commit path every data assertion after type depends on.
        f.getTextField().postActionEvent();
    }

    /**
     * Static and cleared by every bind, so it holds only the nodes reported since the most recent
     * bind.
     */
    static final List<Node> edited = new ArrayList<Node>();

    static XForm bind(final XForm form, Element data) {
        // The listener is added before addDataNode. The check that edited is still empty right
        // after binding therefore also covers anything the binding step itself reports.
        edited.clear();
        form.addXComponentListener(new XComponentListener() {
            public void nodeEdited(XComponent c, Node n) { edited.add(n); }
        });
        form.addDataNode(data);
        return form;
    }

    static Element form(String components) throws Exception {
        // Wraps component markup in a form root with a fixed caption and a components element, the
        // shape the XForm(Element) constructor reads in these tests.
        return parse("<form>\n  <caption>Test</caption>\n  <components>\n" + components + "\n  </components>\n</form>");
    }

    @Test
    public void loadedFormShowsDataAndWritesEdits() throws Exception {
        // The form is written to disk so loadForm reads it by path. The caption template {name} is
        // filled from the bound data, so the caption follows edits to the name element.
        final String path = TestSupport.writeFile("person-form.xml",
            "<person>\n  <caption>Person {name}</caption>\n  <components>\n"
            + "    <textfield ref=\"name\"><caption>Name:</caption></textfield>\n"
            + "    <textfield ref=\"@id\"><caption>Id:</caption></textfield>\n"
            + "    <textarea ref=\"notes\"><caption>Notes:</caption></textarea>\n"
            + "  </components>\n</person>\n");
        // id is an attribute while name and notes are child elements, so the refs cover both an
        // element path and an @ attribute path.
        final Element data = parse("<person id=\"7\">\n  <name>Bob</name>\n  <notes>likes tea</notes>\n</person>");
        onEdt(new Runnable() { public void run() {
            XForm form = bind(XForm.loadForm(path), data);
            XComponent[] kids = form.getXComponents();
            // Three components come back in markup order: two text fields, then the text area.
            assertEquals(3, kids.length);
            XTextField name = (XTextField) kids[0];
            assertEquals("Bob", name.getTextField().getText());
            assertEquals("7", ((XTextField) kids[1]).getTextField().getText());
            assertEquals("likes tea", ((XTextArea) kids[2]).getTextArea().getText());
            assertEquals("Person Bob", form.getCaption());

            // Committing a new name writes it into the existing name element and fires exactly one
            // nodeEdited, for a node whose parent is name. The caption is then recomputed from the
            // template.
            type(name, "Ann");
            assertEquals("Ann", XMLUtil.getStringValue(data, "name"));
            assertEquals(1, edited.size());
            assertEquals("name", edited.get(0).getParentNode().getNodeName());
            assertEquals("Person Ann", form.getCaption());
            // The file's root tag is registered: forElement builds the same form for <person> data.
            assertEquals(3, XForm.forElement(data).getXComponents().length);
        }});
    }

    @Test
    public void missingRefsStayDetachedUntilEdited() throws Exception {
        // None of these refs exist in the data: two paths below a missing address element and one
        // missing attribute.
        final Element formElement = form(
              "<textfield ref=\"address/city\"><caption>City:</caption></textfield>\n"
            + "<textfield ref=\"address/zip\"><caption>Zip:</caption></textfield>\n"
            + "<textfield ref=\"@code\"><caption>Code:</caption></textfield>");
        final Element data = parse("<person>\n  <name>Bob</name>\n</person>");
        onEdt(new Runnable() { public void run() {
            // Snapshot taken before binding. If it still equals the document after binding, no
            // address element or code attribute was made just to back empty fields.
            String before = xml(data);
            XForm form = bind(new XForm(formElement), data);
            XComponent[] kids = form.getXComponents();
            // Binding alone changes nothing in the document.
            assertEquals(before, xml(data));
            assertTrue(edited.isEmpty());

            // The first edit creates address and city. The attribute field is still untouched, so
            // code stays absent and only one edit is recorded.
            type((XTextField) kids[0], "Oslo");
            assertEquals("Oslo", XMLUtil.getStringValue(data, "address/city"));
            assertEquals(1, XMLUtil.select(data, "address").length);
            assertNull(data.getAttributeNode("code"));
            assertEquals(1, edited.size());

            // The second path reuses the address element that the first edit created instead of
            // adding another one.
            type((XTextField) kids[1], "0150");
            assertEquals("0150", XMLUtil.getStringValue(data, "address/zip"));
            assertEquals("the two refs share one new <address>", 1, XMLUtil.select(data, "address").length);

            type((XTextField) kids[2], "X1");
            assertEquals("X1", data.getAttribute("code"));
        }});
    }

    @Test
    public void defaultFillsOnlyNewNodes() throws Exception {
        // Defaults for name, lang and notes apply because those nodes are missing. The nick
        // element and the tag attribute already exist, so their defaults are ignored.
        final Element formElement = form(
              "<textfield ref=\"name\"><caption>Name:</caption><default>Bob</default></textfield>\n"
            + "<textfield ref=\"nick\"><caption>Nick:</caption><default>Bobby</default></textfield>\n"
            + "<textfield ref=\"@lang\"><caption>Lang:</caption><default>en</default></textfield>\n"
            + "<textarea ref=\"notes\"><caption>Notes:</caption><default>none yet</default></textarea>\n"
            + "<textarea ref=\"@tag\"><caption>Tag:</caption><default>t</default></textarea>");
        // tag is present but empty, which shows that an empty value alone does not bring in a
        // default.
        final Element data = parse("<person tag=\"\">\n  <nick>Al</nick>\n</person>");
        onEdt(new Runnable() { public void run() {
            XForm form = bind(new XForm(formElement), data);
            XComponent[] kids = form.getXComponents();
            // The default is written into the data as well as shown, so the data gains a name
            // element as soon as binding is done.
            assertEquals("Bob", XMLUtil.getStringValue(data, "name"));
            assertEquals("Bob", ((XTextField) kids[0]).getTextField().getText());
            assertEquals("Al", XMLUtil.getStringValue(data, "nick"));
            assertEquals("en", data.getAttribute("lang"));
            assertEquals("none yet", ((XTextArea) kids[3]).getTextArea().getText());
            assertEquals("none yet", XMLUtil.getStringValue(data, "notes"));
            // an attribute already in the document is not new, even when empty
            assertEquals("", data.getAttribute("tag"));
            // with no node bound, a refresh shows nothing and writes nowhere
            kids[3].clear();
            kids[3].refreshFromDataNodes();
            // The notes element still holds the default, so an empty area shows it no longer reads
            // from the data after clear.
            assertEquals("", ((XTextArea) kids[3]).getTextArea().getText());
        }});
    }

    @Test
    public void formRefIsFollowedOnceAlsoOnRefresh() throws Exception {
        // The form's own ref selects address in the data, and the field ref city is resolved from
        // that node.
        final Element formElement = parse("<form ref=\"address\">\n  <components>\n"
            + "    <textfield ref=\"city\"><caption>City:</caption></textfield>\n  </components>\n</form>");
        final Element data = parse("<person>\n  <address>\n    <city>Oslo</city>\n  </address>\n</person>");
        onEdt(new Runnable() { public void run() {
            XForm form = bind(new XForm(formElement), data);
            // A refresh must not resolve address a second time from the address node. The count of
            // 0 below shows that no address/address element was created.
            form.refreshFromDataNodes();
            assertEquals(0, XMLUtil.select(data, "address/address").length);
            assertEquals("Oslo", ((XTextField) form.getXComponents()[0]).getTextField().getText());
        }});
    }

    @Test
    public void cachedSettingsFormsBindTheirElements() throws Exception {
        // The data here is a component definition itself: a textfield element with caption, ref,
        // default and help children.
        final Element field = parse("<textfield ref=\"name\">\n  <caption>Name:</caption>\n  <default>x</default>\n"
            + "  <help>Who it is.</help>\n</textfield>");
        final Element table = parse("<table ref=\"items/item\">\n  <caption>Items:</caption>\n"
            + "  <column name=\"Name\" ref=\"@name\" width=\"80\"/>\n  <column name=\"Qty\" ref=\"@qty\"/>\n</table>");
        onEdt(new Runnable() { public void run() {
            // forElement chooses the cached settings form by the element's tag. Its caption joins
            // a kind label with the element's own caption.
            XForm form = bind(XForm.forElement(field), field);
            assertEquals("Text Field: Name:", form.getCaption());
            XComponent[] kids = form.getXComponents();
            assertEquals("Name:", ((XTextField) kids[0]).getTextField().getText());
            assertEquals("name", ((XTextField) kids[1]).getTextField().getText());
            assertEquals("x", ((XTextField) kids[2]).getTextField().getText());
            assertEquals("Who it is.", ((XTextArea) kids[3]).getTextArea().getText().trim());
            // Editing the second field rewrites the ref attribute of the definition element and
            // counts as one edit.
            type((XTextField) kids[1], "@nick");
            assertEquals("@nick", field.getAttribute("ref"));
            assertEquals(1, edited.size());

            // getNamedForm looks up a cached form by name. Component 2 lists each column element
            // as a row, with name, ref and width in table columns 0 to 2, for example row 0 shows
            // @name and 80.
            XForm tableForm = bind(XForm.getNamedForm("table"), table);
            assertEquals("Table: Items:", tableForm.getCaption());
            XTable columns = (XTable) tableForm.getXComponents()[2];
            assertEquals(2, columns.getTableComponent().getRowCount());
            assertEquals("Qty", columns.getTableComponent().getValueAt(1, 0));
            assertEquals("@name", columns.getTableComponent().getValueAt(0, 1));
            assertEquals("80", columns.getTableComponent().getValueAt(0, 2));
            assertEquals("items/item", ((XTextField) tableForm.getXComponents()[1]).getTextField().getText());

            // An unknown form name and an unregistered root tag both yield null.
            assertNull(XForm.getNamedForm("no-such-form"));
            assertNull(XForm.forElement(XMLDriver.getDefaultDriver().getNewDocument("no-such-tag").getDocumentElement()));
        }});
    }

    @Test
    public void addMethodsAddBoundComponents() throws Exception {
        // Two row elements let the table bound to ref row show one row for each matching element.
        final Element data = parse("<order>\n  <name>Tea</name>\n  <notes>hot</notes>\n  <row/>\n  <row/>\n</order>");
        onEdt(new Runnable() { public void run() {
            // Components are added in code before any data is bound, and binding afterwards still
            // fills every one of them.
            XForm form = new XForm();
            form.addTextField("Name:", "name");
            form.addTextArea("Notes:", "notes");
            // addTable returns the table definition element it made, not the component.
            Element t = form.addTable("Rows:", "row");
            assertEquals("table", t.getTagName());
            XComponent[] kids = form.getXComponents();
            assertEquals(3, kids.length);
            assertEquals("Rows:", kids[2].getCaption());
            bind(form, data);
            assertEquals("Tea", ((XTextField) kids[0]).getTextField().getText());
            assertEquals("hot", ((XTextArea) kids[1]).getTextArea().getText());
            assertEquals(2, ((XTable) kids[2]).getTableComponent().getRowCount());
        }});
    }

    @Test
    public void unknownTagIsReportedAndSkipped() throws Exception {
        // The unknown gizmo tag sits between two valid fields, so skipping it must not shift the
        // binding of the field after it.
        final Element formElement = form(
              "<textfield ref=\"a\"><caption>A:</caption></textfield>\n"
            + "<gizmo ref=\"b\"><caption>B:</caption></gizmo>\n"
            + "<textfield ref=\"c\"><caption>C:</caption></textfield>");
        final Element data = parse("<data>\n  <a>1</a>\n  <c>3</c>\n</data>");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldErr = System.err;
        // System.err is redirected so the report about the unknown tag can be read. The finally
        // block restores the old stream even if construction throws.
        System.setErr(new PrintStream(err, true));
        final XForm[] form = new XForm[1];
        try {
            onEdt(new Runnable() { public void run() { form[0] = new XForm(formElement); } });
        } finally {
            System.setErr(oldErr);
        }
        // The message only has to name the tag. Skipping leaves two components, and the second one
        // still binds to c and writes edits back.
        assertTrue(err.toString(), err.toString().contains("gizmo"));
        onEdt(new Runnable() { public void run() {
            XComponent[] kids = bind(form[0], data).getXComponents();
            assertEquals(2, kids.length);
            assertEquals("1", ((XTextField) kids[0]).getTextField().getText());
            assertEquals("3", ((XTextField) kids[1]).getTextField().getText());
            type((XTextField) kids[1], "33");
            assertEquals("33", XMLUtil.getStringValue(data, "c"));
        }});
    }
}
