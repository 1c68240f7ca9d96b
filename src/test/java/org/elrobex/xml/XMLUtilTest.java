/*
 * Tests XMLUtil's path helpers and ExpressionUtilities' brace substitution on documents parsed
 * through XMLDriverTest.parse. Paths are slash-separated steps of names, @attributes, "." and
 * "..", with a leading "/" starting at the document. The shared fixture holds four item elements:
 * direct ones with n=1 and n=4, a prefixed one in urn:x with n=2, and one with n=3 nested in
 * group. The tests use that layout to show that a bare name matches by local name and only among
 * direct children.
 */
package org.elrobex.xml;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUtilTest {

    private static final String XML = "<r xmlns:x=\"urn:x\" id=\"root\">\n"
        + "  <item n=\"1\">one<b/>tail</item>\n"
        + "  <x:item n=\"2\"/>\n"
        + "  <group>\n    <item n=\"3\"/>\n  </group>\n"
        + "  <item n=\"4\"/>\n"
        + "</r>\n";

    @Test
    public void setStringValueCreatesThePathThatGetStringValueReads() throws Exception {
        XMLDocument doc = XMLDriverTest.parse("<r>\n  <a/>\n</r>");
        Element r = doc.getDocumentElement();
        // Setting a/b/@c reuses the existing a and creates b and its attribute; the select of "a"
        // below checks that a was not duplicated.
        XMLUtil.setStringValue(r, "a/b/@c", "v");
        XMLUtil.setStringValue(r, "a/b", "text");
        assertEquals("v", XMLUtil.getStringValue(r, "a/b/@c"));
        assertEquals("text", XMLUtil.getStringValue(r, "a/b"));
        assertEquals(1, XMLUtil.select(r, "a").length);
        assertTrue(XMLDriver.getDefaultDriver().toXmlString(doc).indexOf("<a><b c=\"v\">text</b></a>") > 0);
    }

    @Test
    public void selectMatchesBareNamesByLocalName() throws Exception {
        Element r = XMLDriverTest.parse(XML).getDocumentElement();
        Node[] items = XMLUtil.select(r, "item");
        // Three items are n=1, the prefixed n=2 and n=4; group's n=3 is not a direct child.
        assertEquals(3, items.length);
        assertEquals("urn:x", items[1].getNamespaceURI());
        assertEquals("4", ((Element) items[2]).getAttribute("n"));
        assertSame(r, XMLUtil.select(r, ".")[0]);
        // ".." from the root element yields the document node itself.
        assertSame(r.getOwnerDocument(), XMLUtil.select(r, "..")[0]);
        assertEquals(1, XMLUtil.select(r, "group/item").length);
        assertEquals("1", XMLUtil.selectFirstElement(r, "item").getAttribute("n"));
        // Attribute paths give null here, since only elements are returned.
        assertNull(XMLUtil.selectFirstElement(r, "@id"));
        assertNull(XMLUtil.selectFirstElement(r, "missing"));
        // With no path, the first child element is returned and the whitespace text before it is
        // skipped.
        assertEquals("item", XMLUtil.selectFirstElement(r).getTagName());
    }

    @Test
    public void dereferenceAndStringValuesFollowTheirRules() throws Exception {
        XMLDocument doc = XMLDriverTest.parse(XML);
        Element r = doc.getDocumentElement();
        Element group = (Element) XMLUtil.dereference(r, "group");
        Node three = XMLUtil.dereference(group, "item/@n");
        assertTrue(three instanceof Attr);
        assertEquals("3", three.getNodeValue());
        assertEquals("root", XMLUtil.getStringValue(group, "../@id"));
        assertEquals("root", XMLUtil.getStringValue(group, "/r/@id"));
        assertSame(group, XMLUtil.dereference(group, "item/.."));
        assertNull(XMLUtil.dereference(r, "nothing/item"));
        assertNull(XMLUtil.dereference(r, "@nothing"));
        // Item n=1 gives "one", the text before its b child; group's item has no text, so the
        // result is null, not empty.
        assertEquals("one", XMLUtil.getStringValue(r, "item"));
        assertNull(XMLUtil.getStringValue(group, "item"));
        assertEquals("/r/group/item/@n", XMLUtil.getAbsoluteXPathTo(three));

        Element first = XMLUtil.selectFirstElement(r, "item");
        // Only the leading text node is replaced, so b and "tail" keep their places.
        XMLUtil.setStringValue(first, "new");
        assertEquals("new", XMLUtil.getStringValue(first));
        assertEquals("tail", first.getLastChild().getNodeValue());
        assertEquals("b", first.getFirstChild().getNextSibling().getNodeName());

        Element added = XMLUtil.addElement(group, "urn:x", "x:added", "val");
        assertEquals("urn:x", added.getNamespaceURI());
        assertEquals("val", XMLUtil.getStringValue(added));
        XMLUtil.addElement(group, "item");
        XMLUtil.addElement(group, "item");
        // Removes every direct item child of group, including the original n=3, while the three
        // direct items under r remain.
        XMLUtil.removeChildren(group, "item");
        assertEquals(0, XMLUtil.select(group, "item").length);
        assertEquals(3, XMLUtil.select(r, "item").length);
    }

    @Test
    public void dereferencePhraseFillsKnownReferencesOnly() throws Exception {
        Element r = XMLDriverTest.parse("<r a=\"A\">\n  <b>B</b>\n</r>").getDocumentElement();
        // Resolvable braces are filled with their string values, with spaces inside braces
        // ignored; {x} has no match and stays literal.
        assertEquals("A and B, {x}", ExpressionUtilities.dereferencePhrase("{@a} and { b }, {x}", r));
        // Backslash-escaped braces come out as plain braces and are not resolved.
        assertEquals("{@a} is A", ExpressionUtilities.dereferencePhrase("\\{@a\\} is {@a}", r));
        // Only references to the given name are replaced, with or without inner spaces.
        assertEquals("1 + 1 = {y}", ExpressionUtilities.substituteReference("{x} + { x } = {y}", "x", "1"));
        assertEquals("{x} is 1", ExpressionUtilities.substituteReference("\\{x\\} is {x}", "x", "1"));
    }
}
