package org.elrobex.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Builds XMLDocuments from XML text and writes them back. A namespace-aware SAX parse appends
 * each node to its parent in document order, so XMLElement's deferred finishing runs the parser
 * utilities while the document is built; what still waits when the parse ends is finished here.
 */
public class XMLDriver {

    private static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    private static final String INDENT = "  ";

    private static XMLDriver defaultDriver = null;

    /**
     * The driver building a document right now, and how many builds are running; an import
     * parses another file while its own document is still being built.
     */
    private static XMLDriver currentDriver = null;
    private static int parsingDepth = 0;

    // document --> Boolean, so a document that is dropped takes its flag with it
    private static Map editedDocuments = new WeakHashMap();

    /**
     * The file that parseFile is reading; ImportUtility resolves relative names against it.
     */
    String parsingFile = null;

    public static XMLDriver getDefaultDriver() {
        if (defaultDriver == null)
            defaultDriver = new XMLDriver();
        return defaultDriver;
    }

    /**
     * Returns the driver that is building a document, or null when none is.
     */
    public static XMLDriver getCurrentXMLDriver() {
        return currentDriver;
    }

    public static boolean isParsing() {
        return parsingDepth > 0;
    }

    public static boolean isDocumentEdited(Document document) {
        return Boolean.TRUE.equals(editedDocuments.get(document));
    }

    public static void setDocumentEdited(Document document, boolean edited) {
        if (document != null)
            editedDocuments.put(document, Boolean.valueOf(edited));
    }

    public Class getDefaultElementClass() {
        return XMLElement.class;
    }

    /**
     * Elements with this tag are built as the named XMLElement subclass from now on.
     */
    public void addMapping(String tagName, String className) {
        XMLDocument.addMapping(tagName, className);
    }

    public XMLDocument parse(InputStream input) throws IOException, SAXException {
        return build(new InputSource(input));
    }

    public XMLDocument parseFile(String fileName) throws IOException, SAXException {
        String previousFile = parsingFile;
        InputStream input = new FileInputStream(fileName);
        try {
            parsingFile = fileName;
            return parse(input);
        } finally {
            parsingFile = previousFile;
            input.close();
        }
    }

    /**
     * Reads a resource from the classpath, such as "/resources/elrobex.forms.xml".
     */
    public XMLDocument parseResource(String resourceName) throws IOException, SAXException {
        InputStream input = XMLDriver.class.getResourceAsStream(resourceName);
        if (input == null)
            throw new FileNotFoundException("resource " + resourceName);
        try {
            return parse(input);
        } finally {
            input.close();
        }
    }

    public XMLDocument getNewDocument() {
        XMLDriver previous = currentDriver;
        currentDriver = this;
        try {
            XMLDocument document = new XMLDocument();
            setDocumentEdited(document, false);
            return document;
        } finally {
            currentDriver = previous;
        }
    }

    /**
     * A new document whose root element has the given tag; a mapped tag gives its mapped class.
     */
    public XMLDocument getNewDocument(String rootTag) {
        XMLDocument document = getNewDocument();
        document.appendChild(document.createElement(rootTag));
        setDocumentEdited(document, false);
        return document;
    }

    private XMLDocument build(InputSource source) throws IOException, SAXException {
        XMLDriver previous = currentDriver;
        currentDriver = this;
        parsingDepth++;
        try {
            XMLDocument document = new XMLDocument();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            SAXParser parser = factory.newSAXParser();
            Builder builder = new Builder(document);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
            parser.parse(source, builder);
            finishParsing(document);
            document.clearModificationStacks();
            setDocumentEdited(document, false);
            return document;
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        } finally {
            parsingDepth--;
            currentDriver = previous;
        }
    }

    /**
     * Finishes the elements still waiting on the document's stack, innermost first, and then the
     * document element, which closes the document-scope utilities.
     */
    private void finishParsing(XMLDocument document) {
        if (!(document.getDocumentElement() instanceof XMLElement))
            return;
        XMLElement root = (XMLElement) document.getDocumentElement();
        Vector stack = root.getStackForDocument(document);
        while (stack.size() > 0) {
            XMLElement element = (XMLElement) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            element._finishedParsing();
        }
        root._finishedParsing();
    }

    /**
     * Appends every element, attribute, text and comment to its parent as soon as it is read.
     */
    private static class Builder extends DefaultHandler2 {
        private XMLDocument document;
        private Node current;
        private StringBuffer text = new StringBuffer();

        Builder(XMLDocument document) {
            this.document = document;
            this.current = document;
        }

        private void flushText() {
            if (text.length() > 0) {
                current.appendChild(document.createTextNode(text.toString()));
                text.setLength(0);
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) {
            flushText();
            Element element = document.createElementNS((uri.length() > 0) ? uri : null, qName);
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                String ns = atts.getURI(i);
                if (name.equals("xmlns") || name.startsWith("xmlns:"))
                    ns = XMLNS_URI;
                element.setAttributeNS((ns.length() > 0) ? ns : null, name, atts.getValue(i));
            }
            current.appendChild(element);
            current = element;
        }

        public void endElement(String uri, String localName, String qName) {
            flushText();
            current = current.getParentNode();
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void comment(char[] ch, int start, int length) {
            flushText();
            current.appendChild(document.createComment(new String(ch, start, length)));
        }
    }

    /**
     * The document as compact XML: every node exactly as it stands.
     */
    public String toXmlString(Document document) {
        return toString(document, null);
    }

    /**
     * The document indented, one element a line. Whitespace-only text between elements is
     * replaced by the indentation, and an element holding other text is written as it stands, so
     * parsing the result back gives the same content.
     */
    public String toPrettyXmlString(Document document) {
        return toString(document, INDENT);
    }

    private String toString(Document document, String indent) {
        StringBuffer buffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (indent != null)
            buffer.append('\n');
        NodeList nodes = document.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
            write(nodes.item(i), buffer, indent, "");
        return buffer.toString();
    }

    /**
     * With a null indent nothing is added; otherwise each element and comment starts a new line.
     */
    private void write(Node node, StringBuffer buffer, String indent, String prefix) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                if (indent == null || node.getNodeValue().trim().length() > 0)
                    buffer.append(escape(node.getNodeValue(), false));
                return;
            case Node.COMMENT_NODE:
                if (indent != null)
                    buffer.append(prefix);
                buffer.append("<!--").append(node.getNodeValue()).append("-->");
                if (indent != null)
                    buffer.append('\n');
                return;
            default:
                return;
        }
        String name = getQualifiedName(node);
        if (indent != null)
            buffer.append(prefix);
        buffer.append('<').append(name);
        NamedNodeMap atts = node.getAttributes();
        for (int i = 0; i < atts.getLength(); i++) {
            Attr att = (Attr) atts.item(i);
            buffer.append(' ').append(att.getNodeName()).append("=\"")
                  .append(escape(att.getNodeValue(), true)).append('"');
        }
        NodeList kids = node.getChildNodes();
        if (kids.getLength() == 0) {
            buffer.append("/>");
        } else {
            buffer.append('>');
            // Mixed content keeps its text exactly, so it is written without indentation.
            String kidIndent = (indent != null && !hasText(node)) ? indent : null;
            if (kidIndent != null)
                buffer.append('\n');
            for (int i = 0; i < kids.getLength(); i++)
                write(kids.item(i), buffer, kidIndent, prefix + ((kidIndent != null) ? kidIndent : ""));
            if (kidIndent != null)
                buffer.append(prefix);
            buffer.append("</").append(name).append('>');
        }
        if (indent != null)
            buffer.append('\n');
    }

    private static boolean hasText(Node node) {
        NodeList kids = node.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node kid = kids.item(i);
            if ((kid.getNodeType() == Node.TEXT_NODE || kid.getNodeType() == Node.CDATA_SECTION_NODE)
                && kid.getNodeValue().trim().length() > 0)
                return true;
        }
        // An element with only whitespace and no elements keeps that whitespace as its value.
        for (int i = 0; i < kids.getLength(); i++) {
            if (kids.item(i).getNodeType() != Node.TEXT_NODE)
                return false;
        }
        return true;
    }

    /**
     * XMLElements keep their local name; a namespace is written back with the prefix that is
     * declared for it, or unprefixed where it is the default namespace.
     */
    private static String getQualifiedName(Node node) {
        if ((node instanceof XMLElement) && (node.getNamespaceURI() != null)) {
            XMLElement element = (XMLElement) node;
            String prefix = element.getNamespacePrefixFor(element.getNamespaceURI());
            if (prefix != null)
                return prefix + ":" + element.getTagName();
        }
        return node.getNodeName();
    }

    private static String escape(String s, boolean attribute) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append(attribute ? "&quot;" : "\""); break;
                case '\n': buffer.append(attribute ? "&#10;" : "\n"); break;
                case '\t': buffer.append(attribute ? "&#9;" : "\t"); break;
                case '\r': buffer.append("&#13;"); break;
                default: buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
