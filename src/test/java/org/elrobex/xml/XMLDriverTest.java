/*
 * Tests the default XML driver. It parses a string, a written file and a bundled classpath
 * resource into the package's own node classes, builds registered subclasses for mapped tag names,
 * and prints pretty output that parses back to the same content. It also checks that malformed
 * input raises SAXException. The static parse helper encodes a string as UTF-8 and hands it to one
 * shared driver, and XMLUtilTest reuses it. After parses that succeed and parses that fail, the
 * tests check the static state the driver exposes: no parse should be running and no current
 * driver should be set.
 */
package org.elrobex.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.elrobex.TestSupport;
import org.elrobex.gui.app.ApplicationProperties;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLDriverTest {

    /**
     * One shared instance for every test here, so registrations such as addMapping act on this
     * same object.
     */
    private static final XMLDriver driver = XMLDriver.getDefaultDriver();

    /**
     * Package-private so XMLUtilTest can build its fixtures the same way.
     */
    static XMLDocument parse(String xml) throws Exception {
        return driver.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    /** An XMLElement subclass the driver builds for a mapped tag. */
    public static class Mapped extends XMLElement {
        public Mapped(XMLDocument d, String ns, String tag) { super(d, ns, tag); }
    }

    @Test
    public void parsesStreamsFilesAndResourcesIntoElrobexNodes() throws Exception {
        String path = TestSupport.writeFile("driver-nodes.xml", "<a x=\"1\">hi<b/></a>");
        XMLDocument[] docs = { parse("<a x=\"1\">hi<b/></a>"), driver.parseFile(path),
                               driver.parseResource("/resources/elrobex.xcomponents.xml") };
        // For each of the three sources, the root must be an XMLElement, the new document must not
        // count as edited, and the first attribute must be an XMLAttributeNS, so the resource root
        // needs at least one attribute.
        for (int i = 0; i < docs.length; i++) {
            Element root = docs[i].getDocumentElement();
            assertTrue(root instanceof XMLElement);
            assertFalse(XMLDriver.isDocumentEdited(docs[i]));
            assertTrue(root.getAttributes().item(0) instanceof XMLAttributeNS);
        }
        assertTrue(docs[0].getDocumentElement().getFirstChild() instanceof XMLText);
        assertEquals("b", docs[1].getDocumentElement().getLastChild().getNodeName());
        // The expected count of 8 comes from the bundled resource's content; editing that file
        // means updating this number.
        assertEquals(8, XMLUtil.select(docs[2].getDocumentElement(), "xcomponent").length);
        assertFalse(XMLDriver.isParsing());
        assertNull(XMLDriver.getCurrentXMLDriver());
    }

    @Test
    public void mappedTagsBuildTheirClass() throws Exception {
        // The indented, newline-laden file checks that ApplicationProperties.load takes "red" from
        // the color element's text.
        String path = TestSupport.writeFile("driver-props.xml",
                "<properties>\n  <color>red</color>\n</properties>\n");
        ApplicationProperties props = ApplicationProperties.load(path);
        assertEquals("red", props.getProperty("color"));

        // After this mapping, both parsing and getNewDocument build Mapped for drvMapped, while
        // the unmapped drvPlain must be exactly XMLElement, not a subclass.
        driver.addMapping("drvMapped", Mapped.class.getName());
        Node kid = XMLUtil.selectFirstElement(parse("<r>\n  <drvMapped/>\n</r>").getDocumentElement(), "drvMapped");
        assertTrue(kid instanceof Mapped);

        XMLDocument fresh = driver.getNewDocument("drvMapped");
        assertTrue(fresh.getDocumentElement() instanceof Mapped);
        assertEquals("drvMapped", fresh.getDocumentElement().getTagName());
        assertFalse(XMLDriver.isDocumentEdited(fresh));
        XMLDocument plain = driver.getNewDocument("drvPlain");
        assertEquals("drvPlain", plain.getDocumentElement().getTagName());
        assertEquals(XMLElement.class, plain.getDocumentElement().getClass());
    }

    @Test
    public void prettyXmlParsesBackToTheSameContent() throws Exception {
        // Covers default and prefixed namespaces, a prefixed attribute, entity escapes including a
        // newline in an attribute, a comment, mixed content, whitespace-only text and an empty
        // prefixed element.
        String xml = "<r xmlns=\"urn:default\" xmlns:n=\"urn:n\"><n:item n:k=\"v\" q=\"a&amp;b &lt; &quot;c&quot;&#10;d\">"
                   + "<deep>text &amp; more</deep></n:item><!-- note --><mixed>one<b>two</b> three</mixed>"
                   + "<space>  </space><n:empty/></r>";
        XMLDocument doc = parse(xml);
        String pretty = driver.toPrettyXmlString(doc);
        XMLDocument back = parse(pretty);
        // Printing must be stable: printing a reparsed document, or reparsing twice, gives the
        // identical string.
        assertEquals(pretty, driver.toPrettyXmlString(back));
        assertEquals(pretty, driver.toPrettyXmlString(parse(driver.toPrettyXmlString(back))));
        // Child elements go on new lines indented by two spaces, but mixed content must stay
        // inline so its text is unchanged.
        assertTrue(pretty, pretty.indexOf("\n  <n:item") > 0);
        assertTrue(pretty, pretty.indexOf("<mixed>one<b>two</b> three</mixed>") > 0);

        Element root = back.getDocumentElement();
        assertEquals("urn:default", root.getNamespaceURI());
        Element item = XMLUtil.selectFirstElement(root, "item");
        assertEquals("item", item.getTagName());
        assertEquals("urn:n", item.getNamespaceURI());
        assertEquals("urn:default", XMLUtil.selectFirstElement(item, "deep").getNamespaceURI());
        assertEquals("urn:n", XMLUtil.selectFirstElement(root, "empty").getNamespaceURI());
        // The newline survives only if the printer escapes it, because XML attribute normalization
        // turns a literal newline into a space.
        assertEquals("a&b < \"c\"\nd", item.getAttribute("q"));
        assertEquals("v", item.getAttributeNS("urn:n", "k"));
        assertEquals("text & more", XMLUtil.getStringValue(item, "deep"));
        assertEquals("  ", XMLUtil.getStringValue(root, "space"));
        assertTrue(pretty, pretty.indexOf("\n  <!-- note -->\n") > 0);
        // Compact output is compared after removing whitespace between tags, so only indentation
        // may differ between the two documents.
        assertEquals(driver.toXmlString(doc).replaceAll(">\\s+<", "><"),
                     driver.toXmlString(back).replaceAll(">\\s+<", "><"));
    }

    @Test
    public void textThatIsNotXmlFailsAndLeavesNoParseRunning() throws Exception {
        // Plain text, a mismatched end tag, and an empty string with no root element must each
        // raise SAXException.
        String[] bad = { "not xml at all", "<a><b></a>", "" };
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (SAXException expected) {
            }
            // Each failed parse must still clear the parsing flag and the current driver.
            assertFalse(XMLDriver.isParsing());
            assertNull(XMLDriver.getCurrentXMLDriver());
        }
        // The driver must still work after the failures.
        assertEquals("a", parse("<a/>").getDocumentElement().getTagName());
    }
}
