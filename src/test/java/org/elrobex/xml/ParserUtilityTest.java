/*
 * Tests utility elements in their own namespace that act on other elements while a document is
 * parsed. cache stores matching elements in a named Cache under a key built from attribute
 * templates. construct builds an object for each match, element makes matching tags into a given
 * XMLElement subclass, and import replaces itself with another file's root. The nested classes
 * serve as targets for construct and element. The scope tests check which elements a utility
 * reaches.
 */
package org.elrobex.xml;

import static org.junit.Assert.*;

import org.elrobex.TestSupport;
import org.elrobex.util.Cache;
import org.elrobex.util.Configurable;
import org.junit.Test;
import org.w3c.dom.Element;

public class ParserUtilityTest {

    /**
     * Declares the u prefix that every utility element in these documents uses.
     */
    private static final String U = "xmlns:u=\"http://www.elrobex.org/XMLUtilitySchema\"";
    /**
     * Nested classes are named as P$Name, the binary-name form.
     */
    private static final String P = ParserUtilityTest.class.getName();

    public static class Widget implements Configurable {
        /**
         * Keeps the element it was configured with, so a test can check which element and which
         * document construct passed in.
         */
        Element config;
        public void configure(Element config) { this.config = config; }
    }

    public static class OtherWidget extends Widget {
    }

    /**
     * Not Configurable, so constructing it shows that an object is still made and cached without
     * configuration.
     */
    public static class Plain {
    }

    /**
     * Throws from configure, and the test expects no cache entry for it.
     */
    public static class Failing implements Configurable {
        public void configure(Element config) { throw new IllegalStateException("no"); }
    }

    public static class Thing extends XMLElement {
        /**
         * The element utility instantiates this through the (document, namespace, tag)
         * constructor, its only one.
         */
        public Thing(XMLDocument d, String ns, String tag) { super(d, ns, tag); }
    }

    @Test
    public void cacheAndConstructRunWhileParsing() throws Exception {
        // The key template {@id}-{@kind} gives the keys a-x and b-y. For construct, the text after
        // the colon in pu.widgets:{@id} forms the key within the pu.widgets cache.
        XMLDocument doc = XMLDriverTest.parse("<r " + U + ">\n"
            + "  <u:cache target=\"cEntry\" key=\"{@id}-{@kind}\" name=\"pu.entries\"/>\n"
            + "  <u:construct target=\"cWidget\" class=\"" + P + "$Widget\" cache=\"pu.widgets:{@id}\"/>\n"
            + "  <cEntry id=\"a\" kind=\"x\"/>\n"
            + "  <group>\n    <cEntry id=\"b\" kind=\"y\">text</cEntry>\n  </group>\n"
            + "  <cWidget id=\"w1\"/>\n"
            + "  <cWidget id=\"w2\" class=\"" + P + "$OtherWidget\"/>\n"
            + "  <cWidget id=\"w3\" class=\"" + P + "$Plain\"/>\n"
            + "  <cWidget id=\"w4\" class=\"" + P + "$Failing\"/>\n"
            + "  <cWidget id=\"w5\" class=\"no.such.Clazz\"/>\n"
            + "  <cWidget id=\"w6:x\"/>\n"
            + "</r>\n");
        Element a = XMLUtil.selectFirstElement(doc.getDocumentElement(), "cEntry");
        // Entry a is cached as the very element in the tree, and entry b is found even though it
        // sits inside group.
        assertSame(a, Cache.get("pu.entries", "a-x"));
        assertEquals("text", XMLUtil.getStringValue((Element) Cache.get("pu.entries", "b-y")));

        Widget w1 = (Widget) Cache.get("pu.widgets", "w1");
        assertEquals("w1", w1.config.getAttribute("id"));
        assertSame(doc, w1.config.getOwnerDocument());
        // A class attribute on the element overrides the class named by the utility.
        assertEquals(OtherWidget.class, Cache.get("pu.widgets", "w2").getClass());
        assertEquals(Plain.class, Cache.get("pu.widgets", "w3").getClass());
        // A failing configure and an unknown class both leave no entry, and the parse still
        // completes for the remaining widgets.
        assertNull(Cache.get("pu.widgets", "w4"));
        assertNull(Cache.get("pu.widgets", "w5"));
        // The colon in the id does not split the key: w6:x is stored whole and w6 is absent.
        assertNotNull(Cache.get("pu.widgets", "w6:x"));
        assertNull(Cache.get("pu.widgets", "w6"));
    }

    @Test
    public void documentScopeEndsWithTheDocument() throws Exception {
        XMLDocument doc = XMLDriverTest.parse("<r " + U + ">\n"
            + "  <sEarly id=\"0\"/>\n"
            + "  <u:cache target=\"sItem\" key=\"{@id}\" name=\"pu.doc\"/>\n"
            + "  <u:element target=\"sThing\" class=\"" + P + "$Thing\"/>\n"
            + "  <sItem id=\"1\"/>\n  <sThing/>\n"
            + "</r>\n");
        // The utilities here have no scope attribute; the second parse below shows that their
        // effect ends with this document.
        assertNotNull(Cache.get("pu.doc", "1"));
        assertTrue(XMLUtil.selectFirstElement(doc.getDocumentElement(), "sThing") instanceof Thing);

        // Same tags but no utilities, so neither the cache nor the Thing class carries over to
        // this document.
        XMLDocument later = XMLDriverTest.parse("<r>\n  <sItem id=\"2\"/>\n  <sThing/>\n</r>\n");
        assertNull(Cache.get("pu.doc", "2"));
        assertEquals(XMLElement.class, XMLUtil.selectFirstElement(later.getDocumentElement(), "sThing").getClass());
        // A document made directly by the driver also gets a plain XMLElement root for that tag.
        assertEquals(XMLElement.class, driverDoc("sThing").getDocumentElement().getClass());
    }

    private static XMLDocument driverDoc(String tag) {
        return XMLDriver.getDefaultDriver().getNewDocument(tag);
    }

    @Test
    public void parentAndLevelScopesLimitWhereAUtilityApplies() throws Exception {
        // Two caches on the same target inside g1. Parent scope reaches every descendant of g1,
        // while level scope reaches only g1's direct children, so nested is cached only under
        // pu.parent.
        XMLDriverTest.parse("<r " + U + ">\n"
            + "  <g1>\n"
            + "    <u:cache target=\"pItem\" key=\"{@id}\" name=\"pu.parent\" scope=\"parent\"/>\n"
            + "    <u:cache target=\"pItem\" key=\"{@id}\" name=\"pu.level\" scope=\"level\"/>\n"
            + "    <pItem id=\"sibling\"/>\n"
            + "    <sub>\n      <pItem id=\"nested\"/>\n    </sub>\n"
            + "  </g1>\n"
            + "  <g2>\n    <pItem id=\"outside\"/>\n  </g2>\n"
            + "  <pItem id=\"after\"/>\n"
            + "</r>\n");
        assertNotNull(Cache.get("pu.parent", "sibling"));
        assertNotNull(Cache.get("pu.parent", "nested"));
        assertNull(Cache.get("pu.parent", "outside"));
        assertNull(Cache.get("pu.parent", "after"));
        assertNotNull(Cache.get("pu.level", "sibling"));
        assertNull(Cache.get("pu.level", "nested"));
        assertNull(Cache.get("pu.level", "outside"));
    }

    @Test
    public void importReplacesItselfByTheImportedRoot() throws Exception {
        // The part file carries its own cache utility, which still runs when the file is imported.
        TestSupport.writeFile("pu-part.xml", "<part " + U + ">\n"
            + "  <u:cache target=\"iInner\" key=\"{@id}\" name=\"pu.imported\"/>\n"
            + "  <iInner id=\"in\"/>\n</part>\n");
        String main = TestSupport.writeFile("pu-main.xml", "<r " + U + ">\n"
            + "  <u:cache target=\"iItem\" key=\"{@id}\" name=\"pu.main\"/>\n"
            + "  <first/>\n"
            + "  <u:import file=\"pu-part.xml\"/>\n"
            + "  <u:import file=\"$RESOURCE/elrobex.xcomponents.xml\"/>\n"
            + "  <iItem id=\"after\"/>\n"
            + "</r>\n");
        XMLDocument doc = XMLDriver.getDefaultDriver().parseFile(main);
        Element root = doc.getDocumentElement();
        Element[] kids = (Element[]) XMLUtil.getChildNodesOfClass(root, Element.class).toArray(new Element[0]);
        String names = "";
        for (int i = 0; i < kids.length; i++)
            names += kids[i].getTagName() + " ";
        // Each import element is replaced in place by the imported root, so document order is
        // kept: cache, first, part, xcomponents, iItem.
        assertEquals("cache first part xcomponents iItem ", names);
        assertEquals("in", XMLUtil.getStringValue(kids[2], "iInner/@id"));
        assertNotNull(Cache.get("pu.imported", "in"));
        assertEquals(8, XMLUtil.select(kids[3], "xcomponent").length);
        assertNotNull(Cache.get("pu.main", "after"));
        // Replacing imports during parsing does not mark the document as edited.
        assertFalse(XMLDriver.isDocumentEdited(doc));

        // An import that cannot be resolved stays in the tree as an import element.
        XMLDocument broken = XMLDriverTest.parse("<r " + U + ">\n  <u:import file=\"$RESOURCE/no-such.xml\"/>\n</r>\n");
        assertEquals("import", XMLUtil.selectFirstElement(broken.getDocumentElement()).getTagName());
    }
}
